/*
 * Lets the user pick an hour and minute for a role's timer and stores it, or, when cancelled,
 * turns that timer off again. The caller calls setArguments(int, CompoundButton) before showing
 * the dialog, and onCreateDialog then reads the role id back from the arguments. A chosen time
 * goes to onTimeSet, which builds a TimeUnit and a RoleModel and hands them, with a seconds value
 * from TimeUtility, to TimeUtility for storage. The Cancel button and onCancel share the same undo
 * steps: uncheck the switch and set the role's SETTIME setting to false.
 */
package com.lorlalin.phone;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserAccountController.SystemSettings;
import com.lorlalin.admin.RoleModel;
import com.lorlalin.admin.TimeUnit;
import com.lorlalin.admin.TimeUtility;

public class PhoneTimePickerFragment extends DialogFragment implements OnTimeSetListener {

    /**
     * Stays -1 until setArguments or onCreateDialog sets it.
     */
    private int                                mRoleId       = -1;

    /**
     * The switch that opened the dialog; it is null after the fragment is recreated, so every use
     * checks for null.
     */
    private CompoundButton                     mButton       = null;

    TimePickerDialog                           timePickerDialog;

    /**
     * Runs for the Cancel button and repeats the undo steps of onCancel.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                 @Override
                                                 public void onClick(DialogInterface dialog, int which) {
                                                     if (mButton != null)
                                                         mButton.setChecked(false);
                                                     UserAccountController.getInstance().toggleRoleSetting(getActivity(),
                                                             mRoleId, SystemSettings.SETTIME, false);
                                                 }
                                             };

    /**
     * Must be called before the dialog is shown; both cancel paths use mButton and mRoleId. The
     * role id is also kept in the arguments, so it survives recreation; the switch does not, and
     * is null then.
     */
    public void setArguments(int roleId, CompoundButton b) {
        mRoleId = roleId;
        mButton = b;
        Bundle args = new Bundle();
        args.putInt("role_id", roleId);
        setArguments(args);
    }

    /**
     * Shows a 24-hour time picker preset to 02:00 with a cancel button.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with its field defaults, so the role id must come back from
        // the arguments here.
        mRoleId = getArguments().getInt("role_id");

        // The arguments are hour 2, minute 0 and a 24-hour view.
        timePickerDialog = new TimePickerDialog(getActivity(), this, 2, 0, true);
        timePickerDialog.setTitle("Set Timer (HH:MM)");
        // setButton2 sets the negative button of the dialog.
        timePickerDialog.setButton2("Cancel", listener);
        return timePickerDialog;

    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        TimeUtility timeUtility = TimeUtility.getInstance();
        TimeUnit timeUnit = new TimeUnit();
        timeUnit.setHours(hourOfDay);
        timeUnit.setMin(minute);
        // The picker only gives hours and minutes, so seconds are always 0.
        timeUnit.setSec(0);
        // The RoleModel carries nothing but the role id.
        RoleModel currentRole = new RoleModel();
        currentRole.setRole_id(mRoleId);
        Long timeInSeconds = timeUtility.TimeInHoursMinSecondsToSeconds(timeUnit);
        timeUtility.setTimeAndStoreItInDB(getActivity(), timeInSeconds, currentRole, timeUnit);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mButton != null)
            mButton.setChecked(false);
        UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId, SystemSettings.SETTIME, false);
    }
}
