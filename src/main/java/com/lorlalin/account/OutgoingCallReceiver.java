/*
 * Cancels outgoing calls when the admin has disallowed calls and this launcher is the default home
 * screen. It does this by clearing the dialled number in the ordered NEW_OUTGOING_CALL broadcast
 * and showing a toast.
 */
package com.lorlalin.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.lorlalin.lockedlauncher.Launcher;

public class OutgoingCallReceiver extends BroadcastReceiver {
	private static final String TAG = "OutgoingCallReceiver";

	private static final String OUTGOING_CALL_ACTION = "android.intent.action.NEW_OUTGOING_CALL";
	
	public static final String ABORT_PHONE_NUMBER = "1231231234";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v(TAG, "OutgoingCallReceiver onReceive");
		if (intent.getAction().equals(OUTGOING_CALL_ACTION)) {
			Log.v(TAG, "OutgoingCallReceiver NEW_OUTGOING_CALL received");
			if(!UserAccountController.getInstance().isCallsAllowed() && Launcher.isMyLauncherDefault(context)){
				Toast.makeText(context, "Outgoing Call Blocked by Admin - Aborting call", Toast.LENGTH_LONG).show();
				// Null result data stops the call from being placed.
				setResultData(null);
			}
		}
	}
}
