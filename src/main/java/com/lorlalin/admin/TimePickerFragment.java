/*
 * Dialog for picking a daily time limit as hours and minutes. The chosen time is converted to
 * seconds and stored, through TimeUtility, for every user with the role model taken from the
 * hosting AdminHomeActivity. Cancelling, by the Cancel button or by dismissing the dialog,
 * unchecks the settings screen's switch and turns the role's SETTIME setting off.
 * generalSettingsFragment must be assigned before the dialog can be cancelled.
 */
package com.lorlalin.admin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import com.lorlalin.account.UserAccountController;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener{
    TimePickerDialog timePickerDialog;
    RoleModel roleModel;
    public GeneralSettingsFragment generalSettingsFragment;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Opens at 2 hours 0 minutes, in 24-hour mode.
		timePickerDialog = new TimePickerDialog(getActivity(),this,2,0,true);
		timePickerDialog.setTitle("Set Timer (HH:MM)");
		timePickerDialog.setButton2("Cancel", listener);
		// The cast requires the host to be an AdminHomeActivity; the role is read once, when the
		// dialog is created.
		roleModel=((AdminHomeActivity) getActivity()).roleModel;		
		return timePickerDialog;
	}
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			generalSettingsFragment.swt_setTime.setChecked(false);
			UserAccountController.getInstance().toggleRoleSetting(getActivity(), roleModel.getRole_id(),UserAccountController.SystemSettings.SETTIME,false );			
		}
	};
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		TimeUtility timeUtility = TimeUtility.getInstance();
		TimeUnit timeUnit = new TimeUnit();
		timeUnit.setHours(hourOfDay);
		timeUnit.setMin(minute);
		timeUnit.setSec(0);		
		// The picker's hours and minutes become the limit itself, not a clock time. For example,
		// 1:30 gives 1*3600 + 30*60 = 5400 seconds.
		Long timeInSeconds = timeUtility.TimeInHoursMinSecondsToSeconds(timeUnit);
		timeUtility.setTimeAndStoreItInDB(getActivity(), timeInSeconds,roleModel, timeUnit);
		
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		generalSettingsFragment.swt_setTime.setChecked(false);
		UserAccountController.getInstance().toggleRoleSetting(getActivity(), roleModel.getRole_id(),UserAccountController.SystemSettings.SETTIME,false);
	}
	

}
