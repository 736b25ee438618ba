/*
 * Builds SetupActivity, which shows the first-run form as a dialog, and keeps that dialog.
 * saveWithPin picks PIN mode, fills the fields and saves. pickPattern picks pattern mode and
 * checks that the pattern screen is requested. The tests check what the controller stored, the
 * QUICK_SET_UP flag, the login and the launch of the Launcher. They also check that a wrong
 * confirmation creates no one and that a pattern result, or a cancel, updates the chooser and what
 * is saved.
 */
package com.lorlalin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.libs.PatternLockActivity;
import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.phone.SecuritySpinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

/** The first-run form creates the admin, who lands on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    private static final String GAME = "com.example.game";
    private static final String MAPS = "com.example.maps";

    private Application mContext;
    private SetupActivity mActivity;
    private Dialog mForm;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mActivity = Robolectric.buildActivity(SetupActivity.class).setup().get();
        TestSupport.idle();
        // The form is the latest dialog Robolectric saw after setup() and idling.
        mForm = ShadowDialog.getLatestDialog();
    }

    /** Fills the form in PIN mode and saves it. */
    private void saveWithPin(String pin, String confirmation) {
        ((SecuritySpinner) mForm.findViewById(R.id.user_screen_lock_chooser)).setSelection(1);
        // Position 1 is PIN mode; idling lets the selection listener show the confirmation field
        // that the next line checks.
        TestSupport.idle();
        assertEquals(View.VISIBLE, mForm.findViewById(R.id.et_confirmpassword).getVisibility());
        ((EditText) mForm.findViewById(R.id.user_name)).setText("boss");
        ((EditText) mForm.findViewById(R.id.et_password)).setText(pin);
        ((EditText) mForm.findViewById(R.id.et_confirmpassword)).setText(confirmation);
        ((EditText) mForm.findViewById(R.id.et_resetPin)).setText("5555");
        mForm.findViewById(R.id.user_save).performClick();
        TestSupport.idle();
    }

    private boolean setUpDone() {
        return mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",
                Context.MODE_PRIVATE).getBoolean("QUICK_SET_UP", false);
    }

    @Test
    public void pinFormCreatesTheAdminWithTheAppsAndOpensTheLauncher() throws Exception {
        TestSupport.installApp(mContext, GAME);
        TestSupport.installApp(mContext, MAPS);
        assertTrue(mForm.isShowing());
        // On first run the form cannot be cancelled and its close control is hidden, so set-up
        // cannot be skipped.
        assertFalse(shadowOf(mForm).isCancelable());
        assertEquals(View.GONE, mForm.findViewById(R.id.user_form_close).getVisibility());

        saveWithPin("1234", "1234");

        assertFalse(mForm.isShowing());
        UserAccountController uac = UserAccountController.getInstance();
        JSONObject boss = uac.getUserInfoForEdit("boss", mContext);
        // The first-run user gets role 1, the admin role in TestSupport.addUser.
        assertEquals(1, boss.getInt("role_id"));
        assertEquals("1234", boss.getString("pin"));
        assertEquals("5555", boss.getString("resetPin"));
        Set<String> approved = new HashSet<String>();
        JSONArray apps = uac.getUserApprovedApps(mContext, "boss");
        for (int i = 0; i < apps.length(); i++) {
            approved.add(apps.getJSONObject(i).getString("package_name"));
        }
        // Both apps installed before saving are approved for the new admin.
        assertTrue(approved.contains(GAME) && approved.contains(MAPS));
        assertTrue(setUpDone());
        assertTrue(uac.mIsLoggedIn);
        assertEquals("boss", uac.getLoggedInUser(mContext));

        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertTrue(mActivity.isFinishing());

        // Opens the Launcher with the same intent, so it shows what the first run stored for boss.
        Launcher launcher = Robolectric.buildActivity(Launcher.class, next).setup().get();
        TestSupport.idle();
        GridView grid = (GridView) launcher.findViewById(R.id.workspace);
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built from the adapter directly, so cells the grid has not laid out
            // still count.
            View cell = grid.getAdapter().getView(i, null, grid);
            shown.add(((TextView) cell.findViewById(R.id.label)).getText().toString());
        }
        // Equal sizes plus the two contains checks mean each approved app shows one distinct
        // label. The label checked is the package name, com.example.game, not the activity name
        // com.example.game.game.
        assertEquals(approved.size(), shown.size());
        assertTrue(shown.contains(GAME) && shown.contains(MAPS));
    }

    @Test
    public void differentPinConfirmationShowsTheErrorAndCreatesNobody() {
        // A confirmation that differs from the PIN is rejected before anything is stored.
        saveWithPin("1234", "4321");

        TextView error = (TextView) mForm.findViewById(R.id.user_form_error_text);
        assertTrue(mForm.isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("请输入有效的PIN/密码", error.getText().toString());
        // getUserInfo returning null shows no user row was written, and the set-up flag stays
        // false.
        assertNull(UserAccountController.getInstance().getUserInfo("boss", mContext));
        assertFalse(setUpDone());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    /** Picking pattern opens the pattern screen, again when it is picked again. */
    private Intent pickPattern(SecuritySpinner chooser) {
        // Position 2 is pattern mode; selecting it starts the pattern screen for a result with
        // request code 5.
        chooser.setSelection(2);
        TestSupport.idle();
        ShadowActivity.IntentForResult request = shadowOf(mActivity)
                .getNextStartedActivityForResult();
        assertEquals(PatternLockActivity.class.getName(),
                request.intent.getComponent().getClassName());
        assertEquals(5, request.requestCode);
        return request.intent;
    }

    /** With only this app installed, the admin's hotseat holds it once. */
    @Test
    public void patternFromThePatternScreenIsStoredAndCancelResetsTheMode() throws Exception {
        SecuritySpinner chooser = (SecuritySpinner) mForm.findViewById(R.id.user_screen_lock_chooser);
        Intent request = pickPattern(chooser);
        // A cancelled pattern screen sets the chooser back to position 0.
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_CANCELED, null);
        TestSupport.idle();
        assertEquals(0, chooser.getSelectedItemPosition());

        // Picking pattern again starts a new request each time, so each result answers its own
        // request.
        request = pickPattern(chooser);
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PatternLockActivity._Pattern, "first"));
        // Two OK results come back, first then abc123. Only the later one is stored, so a new
        // pattern replaces the earlier one.
        request = pickPattern(chooser);
        shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PatternLockActivity._Pattern, "abc123"));
        ((EditText) mForm.findViewById(R.id.user_name)).setText("boss");
        // In pattern mode only the name is filled in before saving; no PIN fields are set.
        mForm.findViewById(R.id.user_save).performClick();
        TestSupport.idle();

        JSONObject boss = UserAccountController.getInstance().getUserInfoForEdit("boss", mContext);
        assertEquals(UserSettings.LOCK_MODE.PATTERN.ordinal(), boss.getInt("lockmode"));
        assertEquals("abc123", boss.getString("patternValue"));
        assertEquals(Launcher.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

        UserAccountController uac = UserAccountController.getInstance();
        // The hotseat is filled on the controller's own threads, so this polls up to 40 rounds,
        // each about 150 ms of sleeps, until boss has an item.
        for (int i = 0; i < 40 && uac.getHotSeatItemsCount(mContext, "boss") == 0; i++) {
            TestSupport.idle();
        }
        TestSupport.idle();
        // Only this app is installed in this test, and it appears in the hotseat exactly once, not
        // once per save or pattern pick.
        assertEquals(1, uac.getHotSeatItemsCount(mContext, "boss"));
    }
}
