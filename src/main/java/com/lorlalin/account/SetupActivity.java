package com.lorlalin.account;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.phone.MobileBaseActivity;
import com.lorlalin.phone.UserFormDialog;

import org.json.JSONArray;

/**
 * First run: the user form creates the admin, who is then logged in and taken to the Launcher.
 * The form cannot be cancelled.
 */
public class SetupActivity extends MobileBaseActivity implements UserCallBack {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserAccountController.getInstance().registerCallbacks(this);

        mUserFormDialog = new UserFormDialog(this, null);
        mUserFormDialog.setActivity(this);
        mUserFormDialog.setOnImageClickListener(this);
        mUserFormDialog.setUserDisplayImage(BitmapFactory.decodeResource(getResources(),
                R.drawable.img_user_profile));
        mUserFormDialog.customUserImage(false);
        mUserFormDialog.setCancelable(false);
        mUserFormDialog.show();
    }

    @Override
    protected void onDestroy() {
        UserAccountController.getInstance().unRegisterCallbacks(this);
        super.onDestroy();
    }

    @Override
    public void onStartOperation() {
    }

    @Override
    public void onFinishedOperationWithResult(JSONArray Data) {
    }

    /** The setup's operations end with the admin's login; then the home screen opens. */
    @Override
    public void onFinishedOperation() {
        if (UserAccountController.getInstance().mIsLoggedIn && !isFinishing()) {
            startActivity(new Intent(this, Launcher.class));
            finish();
        }
    }

    @Override
    public void onErrorofOperation(Exception e) {
        Toast.makeText(this, "Error while doing the requested action", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUserIdChanged(String oldId, String newId) {
    }
}
