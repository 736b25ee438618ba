/*
 * A service that, while it runs, registers a ScreenReceiver for screen-on and screen-off
 * broadcasts and unregisters it when destroyed.
 */
package com.lorlalin.locker;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.lorlalin.account.ScreenReceiver;

public class ScreenListenerService extends Service {
	private final ScreenReceiver mScreenReceiver = new ScreenReceiver();

	public ScreenListenerService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);

		// The receiver gets the service as its context before it can receive any broadcast.
		mScreenReceiver.setContext(this);
		registerReceiver(mScreenReceiver, filter);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Balances the registration in onCreate, so the same receiver instance is used for both
		// calls.
		unregisterReceiver(mScreenReceiver);
		super.onDestroy();
	}
}
