package com.lorlalin.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.lorlalin.libs.PatternLockActivity;
import com.lorlalin.lockedlauncher.Utilities;

/**
 * Base of the phone's user screens. It holds the user form that the screen shows, picks an avatar
 * for it from the gallery and hands it the pattern drawn on the pattern screen.
 */
public class MobileBaseActivity extends Activity implements UserFormDialog.OnImageClickListener {

    private static final int PICK_IMAGE = 1;
    /** The request code that UserFormDialog opens the pattern screen with, in create mode. */
    static final int CREATE_PATTERN = 5;

    protected UserFormDialog mUserFormDialog;

    @Override
    public void onImageClick() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mUserFormDialog == null) {
            return;
        }
        if (requestCode == CREATE_PATTERN) {
            String pattern = null;
            if (resultCode == RESULT_OK && data != null) {
                pattern = data.getStringExtra(PatternLockActivity._Pattern);
            }
            if (pattern == null) {
                mUserFormDialog.setPatternValue("reset");
            } else {
                mUserFormDialog.setPatternValue(pattern);
            }
        } else if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            Bitmap photo = Utilities.decodePickedImage(this, data);
            if (photo != null) {
                mUserFormDialog.setUserDisplayImage(photo);
            }
        }
    }
}
