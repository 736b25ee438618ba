/*
 * Runs when the time-limit broadcast arrives. It shows a long toast in the kid toast layout, with
 * its text replaced by the end-of-day message, then signs the logged-in user out through
 * UserAccountController.
 */
package com.lorlalin.admin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.lockedlauncher.R;

public class SetTimeReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		Toast t = new Toast(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastCustomView = inflater.inflate(R.layout.cstm_toast_msg_for_kid, null);
		TextView toastText = (TextView) toastCustomView.findViewById(R.id.txtCustomText);
		toastText.setText("Your time limit for the day is over. See you tommorrow!");
		t.setView(toastCustomView);
		t.setDuration(Toast.LENGTH_LONG);
		t.show();
		// The toast is shown before the sign-out call, so the message is queued before the user's
		// session ends.
		UserAccountController.getInstance().signout(context, false);
	}

}
