/*
 * Runs when the five-minute warning broadcast arrives. It shows a long toast built from the kid
 * toast layout, leaving that layout's own text unchanged. It then uses AlarmManager with
 * RTC_WAKEUP to schedule a "Set Time" broadcast five minutes from now, waking the device if
 * needed.
 */
package com.lorlalin.admin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.lorlalin.lockedlauncher.R;

import java.util.Calendar;

public class PreSetTimeReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		
		Intent intent = new Intent("Set Time");
		Toast t = new Toast(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View toastCustomView = inflater.inflate(R.layout.cstm_toast_msg_for_kid, null);
		t.setView(toastCustomView);
		t.setDuration(Toast.LENGTH_LONG);
		t.show();	    	     
		Calendar calendarForSettingAlarm=Calendar.getInstance();         
		calendarForSettingAlarm.add(Calendar.MINUTE, 5);		 
		// Request code 0 and the "Set Time" action match the PendingIntent that
		// TimeUtility.clearAllAlarms builds, which is what lets sign-out cancel this alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendarForSettingAlarm.getTimeInMillis(),sender);
		
	}

}
