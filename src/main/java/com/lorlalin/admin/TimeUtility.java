/*
 * A process-wide singleton that tracks a daily time limit for each user. The values live in one
 * private SharedPreferences file, under keys made of the username plus a suffix: "set" holds the
 * daily limit in ms, "left" the remaining ms, and "login" and "logout" hold epoch-ms timestamps.
 * setTimeAndStoreItInDB writes the limit. setUserSetting decides whether to start the in-process
 * timers. clearSignoutProcess charges the session time against "left" and cancels the timers. The
 * timers broadcast "Set Time" when the limit is reached and "Pre Set Time" five minutes before it.
 */
package com.lorlalin.admin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lorlalin.account.UserAccountController;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class TimeUtility {
	private static TimeUtility mTimeUtilityInstance;
	/**
	 * Kept in fields so clearSignoutProcess can cancel them; each task sets its own field back to
	 * null after firing.
	 */
	Timer mTimer = null, mNotifyTimer = null;


	public static TimeUtility getInstance() {

		if (mTimeUtilityInstance == null) {
			mTimeUtilityInstance = new TimeUtility();
		}

		return mTimeUtilityInstance;
	}

	/**
	 * Converts the limit to ms and writes it as both "set" and "left" for every user with the
	 * role, so a new limit replaces any remaining time. For example, 5400 s becomes 5,400,000 ms.
	 * It then updates the login time of the logged-in user. Any exception is printed and
	 * swallowed.
	 */
	public void setTimeAndStoreItInDB(Context context, Long timeInSeconds,RoleModel roleModel, TimeUnit timeUnit){
			
		try {			
			final SharedPreferences prefs = context.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit ();
			JSONArray usersList = UserAccountController.getInstance().getUsersWithRoleId(context, roleModel.getRole_id());
			if ( usersList != null ){
				for ( int i = 0; i < usersList.length(); i++ ) {
					// Expects each entry's "username" to be a String; any other type throws and
					// stops the loop, with the catch below handling it.
					final String userName = (String) usersList.getJSONObject(i).get("username");				
					editor.putLong (userName+"set", timeInSeconds*1000);				
					editor.putLong (userName+"left", timeInSeconds*1000);
					editor.commit();
				}
			}
			UserAccountController.getInstance().updateLoginTimeForUserToDB (context, UserAccountController.getInstance().getLoggedInUser(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when a sign-out timer was started and 1 when the user has no time for today. A
	 * positive "left" is used as is. Otherwise, if the last logout was on an earlier date, "left"
	 * is refilled from "set". If "left" is zero or negative and the logout was today, no timer
	 * starts. A missing "logout" reads as 0, which falls on an earlier date, so it triggers a
	 * refill.
	 */
	public int setUserSetting(final Context context, final String userName) {
		final SharedPreferences prefs = context.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit ();
		int flag = 1;
		long time_left = prefs.getLong(userName+"left", 0);

		//time left is > 0 then for means it was not cleared propertly, maybe 1) sign out not called 2) alarm not triggered
		//in this case the timer is simply started with the remaining time. 
		if ( time_left > 0 ) { 
			flag = 0;

		} else {

			long logout_time = prefs.getLong(userName+"logout", 0);
			Calendar logout	= Calendar.getInstance();
			Calendar today = Calendar.getInstance();
			logout.setTimeInMillis(logout_time);
			// If the last logout was on a different date, the remaining time is refilled from the
			// daily limit.
			if(today.get(Calendar.DAY_OF_YEAR) != logout.get(Calendar.DAY_OF_YEAR) || today.get(Calendar.YEAR) != logout.get(Calendar.YEAR)) {
				editor.putLong (userName+"left", prefs.getLong(userName+"set", 0));
				editor.commit();  
				time_left = prefs.getLong(userName+"set", 0);
				flag = 0;
			}
		}


		// java.util.Timer runs its task on its own background thread, so the task only touches
		// preferences and sends a broadcast.
		if ( flag == 0 ) {
			// Start the sign-out timer here.
			mTimer = new Timer();
			TimerTask task =  new TimerTask() {

				@Override
				public void run() {
					// Send broadcast to all screen to signout user.	
					final SharedPreferences prefs = context.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",Context.MODE_PRIVATE);
					final SharedPreferences.Editor editor = prefs.edit ();
					// Zeroing "left" before the broadcast means a later login on the same day
					// takes the logout-date path and gets flag 1.
					editor.putLong(userName+"left",0);
					editor.commit();
					Intent intent = new Intent("Set Time");
					context.sendBroadcast(intent);
					mTimer = null;
				}
			}; 
			// Delay is in ms. A missing "set" refills "left" with 0, so the task fires almost at
			// once.
			mTimer.schedule(task, time_left);   
			// 300000 ms is five minutes. The warning is set only when more time than that remains;
			// for example, 3,600,000 ms left gives a warning at 3,300,000 ms.
			if (time_left > 300000) {
				mNotifyTimer = new Timer();
				TimerTask notifyTask = new TimerTask() {

					@Override
					public void run() {	// Warn the user five minutes before sign-out.
						Intent intent = new Intent("Pre Set Time");
						context.sendBroadcast(intent);
						mNotifyTimer = null;
					}
				};
				mNotifyTimer.schedule(notifyTask, time_left - 300000); 
			}

		}
		return flag;
	}

	/**
	 * Stores the remaining time at sign-out as "left" minus the time since login, stamps the
	 * logout time, and stops both timers and the warning's pending alarm.
	 */
	public void clearSignoutProcess(Context context) {
		String userName = UserAccountController.getInstance().getLoggedInUser(context);
		final SharedPreferences prefs = context.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",Context.MODE_PRIVATE);
		Date  todaysDate =  new Date();
		Long loginTime = prefs.getLong(userName+"login", 0);
		Long sessionTime;
		// A missing login time counts as no time spent, so "left" is stored unchanged.
		if ( loginTime == 0 ){ 
			sessionTime = 0l;
		}
		else { 
			sessionTime = todaysDate.getTime() - loginTime;
		}
		Long leftTime = prefs.getLong(userName+"left", 0);
		// For example, 3,600,000 ms left and a login 20 minutes ago (1,200,000 ms) leave 2,400,000
		// ms. An overrun can make it negative, which setUserSetting treats the same as zero.
		leftTime = leftTime - sessionTime;

		final SharedPreferences.Editor editor = prefs.edit ();
		editor.putLong(userName+"left", leftTime);
		editor.putLong(userName+"logout", todaysDate.getTime());
		editor.commit();

		// cancel stops pending tasks; the fields are not cleared here.
		if ( mTimer != null ) {
			mTimer.cancel();
		}

		if ( mNotifyTimer != null ) {
			mNotifyTimer.cancel();
		}
		clearAllAlarms(context);
	}

	/**
	 * PendingIntents are matched on action and request code, so these equal the ones used when the
	 * alarms were set, and cancel removes any such pending alarms.
	 */
	public void clearAllAlarms(Context context) {
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intentForPreSetTime = new Intent("Pre Set Time");
		PendingIntent senderForPreSet = PendingIntent.getBroadcast(context, 0,intentForPreSetTime, 0);
		alarmManager.cancel(senderForPreSet);

		Intent intent = new Intent("Set Time");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.cancel(sender);
	}

	/**
	 * Changes the given calendar in place and returns it; the date and milliseconds stay as they
	 * were.
	 */
	public Calendar modifyTimeInCalendar(Calendar calendar, int hour,int min, int sec){

		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, sec);
		return calendar;
	}

	private Calendar createCalendarObjectFromTimeInMillis(Long timeInMillis){
		Date date = new Date(timeInMillis);
		Calendar calendarForStoredDate=Calendar.getInstance();
		calendarForStoredDate.setTime(date);
		return calendarForStoredDate;
	}

	/**
	 * Splits seconds into hours, minutes and seconds. For example, 3725 gives 62 min and 5 s, then
	 * 1 h, 2 min and 5 s. Parsing via toString requires each part to fit in an int.
	 */
	public TimeUnit secondsToHoursMinAndSeconds(Long seconds){

		Long hour = 0l, min = 0l;
		if (seconds >= 60) {
			min = seconds / 60;		
			seconds = seconds % 60;
		}
		if (min >= 60) {
			hour = min / 60;
			min = min % 60;		
		}		

		TimeUnit timeUnit = new TimeUnit();
		timeUnit.setHours(Integer.parseInt(hour.toString()));
		timeUnit.setMin(Integer.parseInt(min.toString()));
		timeUnit.setSec(Integer.parseInt(seconds.toString()));		

		return timeUnit;
	}

	public Long TimeInHoursMinSecondsToSeconds(TimeUnit time){	

		// Computed in int arithmetic, then widened to long; 1 h 30 min 0 s gives 5400.
		return (long) (time.getHours()*60*60 + time.getMin()*60 + time.getSec());
	}
}
