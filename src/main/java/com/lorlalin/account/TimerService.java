/*
 * Broadcasts BROADCAST_ACTION once at start and then at the top of every minute, so receivers can
 * refresh a clock. onStartCommand sends one update at once, waits until the next minute boundary,
 * and then starts a runnable that reposts itself every 60 seconds. onDestroy removes every pending
 * post. Binding is not supported.
 */
package com.lorlalin.account;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Calendar;

public class TimerService extends Service {

	private static final String TAG = "TimerService";
	private final Handler handler = new Handler();
	public static final String BROADCAST_ACTION = "com.lorlalin.timerupdate";
	Intent mIntent;
	int counter = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mIntent = new Intent(BROADCAST_ACTION);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Calendar now = Calendar.getInstance();
		int seconds = now.get(Calendar.SECOND);
		// For example, at second 45 the value is 15, so the first repeating update fires 15
		// seconds later.
		int diff = 60 - seconds;

		// Removing the repeating runnable first stops repeated starts from stacking several minute
		// loops.
		handler.removeCallbacks(sendUpdatesToUI);
		handler.post(new Runnable() {
			public void run() {
				sendBroadcast(mIntent);
			}
		});

		// wait until the start of the next minute
		handler.postDelayed(sendUpdatesToUI, diff * 1000L);

		return super.onStartCommand(intent, flags, startId);
	}

	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			sendBroadcast(mIntent);
			// 60000 ms is one minute, which keeps later updates on minute boundaries after the
			// aligned first one.
			handler.postDelayed(this, 60000); // 1 sec=1000ms
		}
	};

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
