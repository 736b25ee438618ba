/*
 * Each test starts from reset singletons and reset static login counters. It adds an admin dad
 * with a password, a guest with no lock, and a kid with a password and one approved app. The large
 * qualifier picks the tablet layout. start() builds a fresh LoginActivity, idles and returns its
 * container of rows, and saves the controller and activity for later steps. The tests cover row
 * order, whether the guest row is shown, reloading on a user change, and the password flow up to
 * launching the Launcher.
 */
package com.lorlalin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.libs.ProgressWheel;
import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The tablet login screen, one row per user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class LoginActivityTest {
    private Context mContext;
    private LoginActivity mActivity;
    private ActivityController<LoginActivity> mController;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // These static fields outlive an activity and a test, so they are cleared here.
        LoginActivity.unsuccessfulLoginCount = 0;
        LoginActivity.isAdmin = false;
        mContext = RuntimeEnvironment.getApplication();
        // Sets QUICK_SET_UP, the flag SetupActivityTest shows the first-run form setting, so the
        // app starts as it is after set-up.
        mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("QUICK_SET_UP", true).commit();
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.PASSWORD, "secret");
        TestSupport.addUser(mContext, "guest", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.PASSWORD, "kidpw");
        TestSupport.approve(mContext, "kid", "com.example.game");
    }

    private LinearLayout start() {
        mController = Robolectric.buildActivity(LoginActivity.class).setup();
        mActivity = mController.get();
        TestSupport.idle();
        return (LinearLayout) mActivity.findViewById(R.id.container);
    }

    private String name(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.txt_user_name)).getText()
                .toString();
    }

    @Test
    public void oneRowPerUserWithTheGuestLastOrHidden() {
        LinearLayout rows = start();
        assertEquals(3, rows.getChildCount());
        assertEquals("dad", name(rows, 0));
        assertEquals("kid", name(rows, 1));
        // guest was added before kid but is listed after it, so the guest row comes last rather
        // than in order of adding.
        assertEquals("guest", name(rows, 2));

        // Turning EnableGuest off takes effect on the next start(), which builds a new activity: 3
        // rows become 2.
        mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("EnableGuest", false).commit();
        rows = start();
        assertEquals(2, rows.getChildCount());
        // kid stays at index 1 because the row that went was the last one.
        assertEquals("kid", name(rows, 1));
    }

    @Test
    public void aChangedUserReloadsTheRowsOnceAndAClosedScreenNoMore() throws Exception {
        LinearLayout rows = start();
        // A change to kid's record reloads the rows. A count of 3, not 6, shows the reload
        // replaced the rows instead of adding to them.
        UserAccountController.getInstance().updateLoginTimeForUserToDB(mContext, "kid");
        TestSupport.idle();
        assertEquals(3, rows.getChildCount());
        mController.pause().stop().destroy();
        TestSupport.addUser(mContext, "mum", true, UserSettings.LOCK_MODE.NONE, "");
        // After destroy, adding mum leaves the old screen's rows at 3, so a closed screen no
        // longer reloads.
        assertEquals(3, rows.getChildCount());
    }

    @Test
    public void wrongPasswordToastsThenRightOneRunsTheWheelAndOpensTheLauncher() {
        LinearLayout rows = start();
        View kidRow = rows.getChildAt(1);
        kidRow.performClick();
        EditText password = (EditText) kidRow.findViewById(R.id.edt_user_password);
        assertEquals(View.VISIBLE, password.getVisibility());

        password.setText("nope");
        // Sends the editor action as the soft keyboard's Done key would.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        assertEquals("Oops, wrong password!", ShadowToast.getTextOfLatestToast());

        ProgressWheel wheel = (ProgressWheel) kidRow.findViewById(R.id.progressBar);
        password.setText("kidpw");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        assertTrue(wheel.isLoading());
        // The correct password starts the wheel, but nothing is launched yet; the launch is
        // delayed.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // Moves the main looper's clock ahead 2 s, which runs the delayed work behind the wheel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(wheel.isLoading());
        // When the wheel stops, the first progress value is 200; only then does the Launcher start
        // and the screen finish.
        assertEquals(200, wheel.getProgress()[0]);
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertEquals("kid", UserAccountController.getInstance().getLoggedInUser(mContext));
        assertTrue(mActivity.isFinishing());
    }
}
