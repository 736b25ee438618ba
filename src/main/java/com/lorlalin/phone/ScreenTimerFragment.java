/*
 * Shows a list of screen-off delays for a role and stores the chosen one in seconds, or, when
 * cancelled, turns the role's screen-off delay setting off. The caller calls setArguments(int,
 * CompoundButton) first. onCreateDialog inflates the layout and finds the views, and
 * onActivityCreated, which the fragment lifecycle runs later, attaches this fragment as the click
 * listener to each of them. onClick maps the clicked view's id to seconds and stores the value
 * through ScreenTimer, then dismisses. The Cancel button and onCancel both go through
 * dismissDialog, which unchecks the switch, sets SCREENOFFDELAY to false and stores a delay of 0.
 */
package com.lorlalin.phone;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.lorlalin.account.ScreenTimer;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserAccountController.SystemSettings;
import com.lorlalin.lockedlauncher.R;

public class ScreenTimerFragment extends DialogFragment implements OnClickListener {

    /**
     * The checked state of these buttons is never read; only the id of the clicked view picks the
     * delay.
     */
    RadioButton         mImmediately, m3Sec, m5Sec, m10Sec, m15Sec, m30Sec, m1Min, m5Min, m10Min, m15Min, m30Min;

    Button              mBtnCancel;

    /**
     * Stays -1 until setArguments or onCreateDialog sets it.
     */
    int                 mRoleId    = -1;

    /**
     * Null after the fragment is recreated, so dismissDialog checks it before use.
     */
    CompoundButton      mSwitchBtn;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated fragment starts with its field defaults, so the role id must come back from
        // the arguments here.
        mRoleId = getArguments().getInt("role_id");

        Dialog dialog = new Dialog(getActivity());

        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.screen_timer_layout, null);

        dialog.setContentView(rootView);

        // The title is the toString of the enum constant.
        dialog.setTitle(SystemSettings.SCREENOFFDELAY.toString());

        findViews(rootView);
        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views found in onCreateDialog must exist here, or attaching the listeners would
        // fail.
        setClickListeners();
    }

    /**
     * Must be called before the dialog is shown; the cancel path unchecks mSwitchBtn and writes to
     * mRoleId. The role id is also kept in the arguments, so it survives recreation; the switch
     * does not, and is null then.
     */
    public void setArguments(int role_id, CompoundButton switchBtn) {
        mRoleId = role_id;
        mSwitchBtn = switchBtn;
        Bundle args = new Bundle();
        args.putInt("role_id", role_id);
        setArguments(args);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or outside touch takes the same undo path as the Cancel button.
        dismissDialog();
    }

    private void findViews(View rootView) {
        mImmediately = (RadioButton) rootView.findViewById(R.id.rdbtn_immediately);
        m3Sec = (RadioButton) rootView.findViewById(R.id.rdbtn_3sec);
        m5Sec = (RadioButton) rootView.findViewById(R.id.rdbtn_5sec);
        m10Sec = (RadioButton) rootView.findViewById(R.id.rdbtn_10sec);
        m15Sec = (RadioButton) rootView.findViewById(R.id.rdbtn_15sec);
        m30Sec = (RadioButton) rootView.findViewById(R.id.rdbtn_30sec);
        m1Min = (RadioButton) rootView.findViewById(R.id.rdbtn_1min);
        m5Min = (RadioButton) rootView.findViewById(R.id.rdbtn_5min);
        m10Min = (RadioButton) rootView.findViewById(R.id.rdbtn_10min);
        m15Min = (RadioButton) rootView.findViewById(R.id.rdbtn_15min);
        m30Min = (RadioButton) rootView.findViewById(R.id.rdbtn_30min);

        mBtnCancel = (Button) rootView.findViewById(R.id.btn_screen_timer_cancel);

    }

    private void setClickListeners() {

        mImmediately.setOnClickListener(this);
        m3Sec.setOnClickListener(this);
        m5Sec.setOnClickListener(this);
        m10Sec.setOnClickListener(this);
        m15Sec.setOnClickListener(this);
        m30Sec.setOnClickListener(this);
        m1Min.setOnClickListener(this);
        m5Min.setOnClickListener(this);
        m10Min.setOnClickListener(this);
        m15Min.setOnClickListener(this);
        m30Min.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);

    }

    /**
     * Delays are in seconds; for example the 5-minute button gives 5 × 60 = 300, and "immediately"
     * gives 0.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.rdbtn_immediately)
            addToPreference(0);

        else if (v.getId() == R.id.rdbtn_3sec)
            addToPreference(3);

        else if (v.getId() == R.id.rdbtn_5sec)
            addToPreference(5);

        else if (v.getId() == R.id.rdbtn_10sec)
            addToPreference(10);

        else if (v.getId() == R.id.rdbtn_15sec)
            addToPreference(15);

        else if (v.getId() == R.id.rdbtn_30sec)
            addToPreference(30);

        else if (v.getId() == R.id.rdbtn_1min)
            addToPreference(60);

        else if (v.getId() == R.id.rdbtn_5min)
            addToPreference(300);

        else if (v.getId() == R.id.rdbtn_10min)
            addToPreference(600);

        else if (v.getId() == R.id.rdbtn_15min)
            addToPreference(900);

        else if (v.getId() == R.id.rdbtn_30min)
            addToPreference(1800);

        else if (v.getId() == R.id.btn_screen_timer_cancel)
            dismissDialog();
    }

    /**
     * Stores the delay, then closes the dialog; dismiss is not a cancel, so onCancel and its undo
     * steps do not run.
     */
    private void addToPreference(int time) {
        ScreenTimer.addDelayToPreference(time, getActivity(), mRoleId);
        dismiss();
    }

    /**
     * Undoes the setting: the switch, the role flag and the stored delay are all reset.
     */
    private void dismissDialog() {
        if (mSwitchBtn != null)
            mSwitchBtn.setChecked(false);
        UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId, SystemSettings.SCREENOFFDELAY,
                false);
        // Storing 0 leaves no earlier delay behind for this role.
        ScreenTimer.addDelayToPreference(0, getActivity(), mRoleId);
        dismiss();
    }

}
