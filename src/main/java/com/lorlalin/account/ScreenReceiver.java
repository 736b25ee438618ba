/*
 * Arranges a delayed logout when the screen turns off and restarts app protection when it turns on
 * again. On screen off, when this launcher is the default, logout-on-screen-off is enabled and the
 * phone is idle, it records the logged-in user and passes that user to ScreenTimer; otherwise it
 * either marks a call as active or stops ScreenListenerService. On screen on it cancels that timer
 * and starts ProtectAppService, unless an admin is in a call. Both branches use mContext and the
 * telephony manager loaded by setContext, so setContext has to have run before broadcasts arrive.
 * The static flags carry state from one broadcast to the next.
 */
package com.lorlalin.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.locker.ProtectAppService;
import com.lorlalin.locker.ScreenListenerService;

public class ScreenReceiver extends BroadcastReceiver {

	private final String BLOCK_ALL_APPS = "BLOCK_ALL_APPS";
	private final String PHONE_SERVICE = "phone";
	private static final String TAG = ScreenReceiver.class.getSimpleName();
	/**
	 * Set false only on the idle-phone screen-off path and set back to true on every screen-on
	 * broadcast.
	 */
	public static boolean isScreenOn = true;
	/**
	 * Set true when the screen turns off while the phone is not idle, or when no telephony manager
	 * was loaded, so the next screen-on can skip restarting protection for an admin.
	 */
	private static boolean isCallActive = false;
	/**
	 * The user captured at screen off; this user's stored delay decides when ScreenTimer signs
	 * out.
	 */
	public static String mLoggedInUserWhileLock = null;
	private Context mContext;

	private TelephonyManager mTelephonyMgr = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

			Log.v(TAG, "Screen OFF");
			// schedule delayed logout of the user

			//if lucnher is default and LOGOUT ON SCREEN OFF is ON
			if (Launcher.isMyLauncherDefault(context)
					&& UserAccountController.getInstance().logoutOnScreenOff()) {
				Log.e(TAG,
						"Logout on Screenoff is On and Personal Launcher is default- from screen reciever!!!");
				// A null telephony manager fails this check, so the call-active branch is taken.
				if (mTelephonyMgr != null
						&& mTelephonyMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

					isScreenOn = false;
					isCallActive = false;

					if (mContext 
							!=null && UserAccountController.getInstance().logoutOnScreenOff()) {

						mLoggedInUserWhileLock = UserAccountController
								.getInstance().getLoggedInUser(mContext);
						// The outer context from the broadcast is passed here, while the user name
						// is read through mContext.
						ScreenTimer.getInstance().scheduleLogoutDelay(context,mLoggedInUserWhileLock);
					} else {
						Intent protectService = new Intent(mContext,
								ProtectAppService.class);
						if (protectService != null)
							mContext.stopService(protectService);
					}
				} else {
					isCallActive = true;
				}
			} else {
				Intent screenService = new Intent(mContext,
						ScreenListenerService.class);
				mContext.stopService(screenService);
				Log.e(TAG,
						"Logout on Screenoff is Off (or) Personal Launcher is not default- from screen reciever!!!");
			}

		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

			Log.v(TAG, "Screen ON");
			// stop delay for logout user
			ScreenTimer.getInstance().cancelTimer(); // cancel timer

			isScreenOn = true;

			// An admin in a call gets nothing restarted, and isCallActive stays true until a
			// screen-on that takes the else branch finds the phone idle.
			if (isCallActive
					&& UserAccountController.getInstance()
							.isLoggedInUserAnAdmin()) {

			} else {
				if (UserAccountController.getInstance().logoutOnScreenOff()) {
					Intent protectService = new Intent(mContext,
							ProtectAppService.class);
					// With logout-on-screen-off enabled the service is asked to block every app;
					// without it, protection starts only for non-admin users.
					protectService.putExtra(BLOCK_ALL_APPS, true);
					mContext.startService(protectService); // start service
				} else {
					if (!UserAccountController.getInstance()
							.isLoggedInUserAnAdmin()) {
						Intent protectService = new Intent(mContext,
								ProtectAppService.class);
						mContext.startService(protectService); // start service
					}
				}
				// The call flag is cleared only once the phone is idle again, so a screen-on
				// during a call keeps it set.
				if (mTelephonyMgr != null) {
					if (mTelephonyMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
						isCallActive = false;
					}
				}
			}
		}

	}

	/**
	 * Loads the telephony manager from the given context, which both broadcast branches rely on.
	 */
	public void setContext(Context context) {
		mContext = context;
		initParams();
	}

	private void initParams() {
		mTelephonyMgr = (TelephonyManager) mContext
				.getSystemService(PHONE_SERVICE);
	}

}
