/*
 * Keeps one shared Timer that signs the user out after a delay stored per user.
 * addDelayToPreference writes the delay in milliseconds under the key user name plus SCREEN_TIMER
 * for every user of a role. scheduleLogoutDelay reads that key and schedules a signout.
 * cancelTimer stops any pending task. ScreenReceiver calls schedule on screen off and cancel on
 * screen on.
 */
package com.lorlalin.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ScreenTimer {
	private static ScreenTimer mScreenTimer = null;
	private Timer mTimer;
	public static String SCREEN_TIMER = "screenDelayTimer";

	private ScreenTimer() {
	}

	public static ScreenTimer getInstance() {
		if (mScreenTimer == null) {
			mScreenTimer = new ScreenTimer();
		}
		return mScreenTimer;
	}

	public void scheduleLogoutDelay(final Context context, String userName) {
		// A new Timer is made for each schedule because a cancelled Timer cannot accept new tasks.
		mTimer = new Timer();
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE);
		// With no stored delay the value is 0, so the signout runs almost at once.
		long delayTime = prefs.getLong(userName + SCREEN_TIMER, 0);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				UserAccountController.getInstance()
						.signout(context, true);
				// After signing out, the timer is cancelled and cleared, so a later cancelTimer
				// does nothing.
				cancelTimer();

			}
		};

		mTimer.schedule(timerTask, delayTime);
	}

	public void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			
			mTimer = null;
		}
	}

	public static void addDelayToPreference(int sec, Context context,
			int roleId) {

		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		JSONArray usersList = UserAccountController.getInstance()
				.getUsersWithRoleId(context, roleId);

		if (usersList != null) {
			for (int i = 0; i < usersList.length(); i++) {
				try {
					String userName = (String) usersList.getJSONObject(i).get(
							"username");
					// Seconds become milliseconds: for example, sec 30 stores 30000 under userA
					// plus SCREEN_TIMER.
					editor.putLong(userName + ScreenTimer.SCREEN_TIMER,
							sec * 1000);
					// Each user's entry is committed inside the loop, so a JSON error on one user
					// keeps the entries already written.
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
