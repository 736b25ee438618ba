/*
 * Tests the phone lock screen under Robolectric. Users are added with a lock mode and secret, the
 * activity is started, and the glow pad handle is dragged onto the first user with synthetic touch
 * events. What follows depends on the user: with no lock the user logs in at once, a PIN, password
 * or pattern must match first, and a user with no apps or no time left gets a toast and stays on
 * the lock screen. A success means three things together: the launcher is started, the user is
 * logged in and the lock screen finishes. The last test starts the timer service and checks that
 * its tick writes the current time into the clock.
 */
package com.lorlalin.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.account.LoginActivity;
import com.lorlalin.account.TimerService;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.R;
import com.nordavo.glowpadview.GlowPadView;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The phone lock screen's glow pad, PIN, password and pattern, and its clock. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginActivityTest {
    private Context mContext;
    private PhoneLoginActivity mActivity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // A static field survives between tests, so it is reset here.
        LoginActivity.isAdmin = false;
        mContext = RuntimeEnvironment.getApplication();
    }

    private void start() {
        mActivity = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        // Runs work the activity posted during setup before the test looks at its views.
        TestSupport.idle();
    }

    /** Drags the handle from the centre of the pad straight up, onto the first user, and lets go. */
    private void dragToFirstUser() {
        ViewGroup ctr = (ViewGroup) mActivity.findViewById(R.id.rlCtr);
        GlowPadView pad = (GlowPadView) ctr.getChildAt(0);
        // A zero width means the pad has not been laid out, and the touch coordinates below would
        // be meaningless.
        assertTrue(pad.getWidth() > 0);
        float x = pad.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, pad.getHeight() / 2f, 0));
        // Moving from the centre to the top edge at the same x is the drag onto the first user.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 0, 0));
        // The pad must report a selected target before release, so a failed drag is caught here
        // rather than at the login checks.
        assertTrue(pad.mIsSelected);
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 0, 0));
        TestSupport.idle();
    }

    private void press(int... ids) {
        for (int id : ids) {
            mActivity.findViewById(id).performClick();
        }
        TestSupport.idle();
    }

    private void assertLauncherOpenedFor(String username) {
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertEquals(username, UserAccountController.getInstance().getLoggedInUser(mContext));
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void triggerOnAUserWithoutLockLogsInAndOpensTheLauncher() throws Exception {
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.NONE, "");
        start();
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        dragToFirstUser();
        assertLauncherOpenedFor("dad");
    }

    @Test
    public void pinPadWrongPinClearsTheFieldRightPinLogsIn() throws Exception {
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.PIN, "1234");
        start();
        dragToFirstUser();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.pin_pad).getVisibility());
        assertEquals("Hi dad", ((TextView) mActivity.findViewById(R.id.selected_user_name)).getText().toString());

        press(R.id.pad_1, R.id.pad_2, R.id.pad_3, R.id.pad_5);
        TextView pin = (TextView) mActivity.findViewById(R.id.et_pin);
        // The keys append digits in the order they are pressed.
        assertEquals("1235", pin.getText().toString());
        press(R.id.pad_done);
        // Pressing done with a wrong PIN empties the field and starts nothing.
        assertEquals("", pin.getText().toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        press(R.id.pad_1, R.id.pad_2, R.id.pad_3, R.id.pad_4, R.id.pad_done);
        assertLauncherOpenedFor("dad");
    }

    @Test
    public void fourWrongPinsOpenTheResetScreenWhoseResetPinLogsIn() throws Exception {
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.PIN, "1234");
        start();
        dragToFirstUser();
        // After three misses the hint view is still absent; the fourth miss brings up the reset
        // screen.
        for (int i = 0; i < 3; i++) {
            press(R.id.pad_8, R.id.pad_done);
        }
        assertNull(mActivity.findViewById(R.id.tv_pinHint));
        press(R.id.pad_8, R.id.pad_done);
        assertNotNull(mActivity.findViewById(R.id.tv_pinHint));

        // The test expects this fixed PIN, entered on the reset screen, to log in.
        press(R.id.pad_9, R.id.pad_9, R.id.pad_9, R.id.pad_9, R.id.pad_done);
        assertLauncherOpenedFor("dad");
    }

    @Test
    public void passwordModeLogsInWithThePassword() throws Exception {
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.PASSWORD, "secret");
        start();
        dragToFirstUser();
        EditText password = (EditText) mActivity.findViewById(R.id.et_password);
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.pin_pad).getVisibility());

        password.setText("nope");
        // IME_ACTION_DONE on the field submits it, as the done key on the soft keyboard would.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        assertEquals("", password.getText().toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        password.setText("secret");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.idle();
        assertLauncherOpenedFor("dad");
    }

    @Test
    public void patternModeComparesTheSha1OfTheDrawnCells() throws Exception {
        // The stored secret is the SHA-1 of cells (0,0), (1,1), (2,2) and (2,1), which are dots 0,
        // 4, 8 and 7 at row i / 3, column i % 3.
        String sha1 = LockPatternUtils.patternToSha1(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(1, 1), LockPatternView.Cell.of(2, 2), LockPatternView.Cell.of(2, 1)));
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.PATTERN, sha1);
        start();
        dragToFirstUser();
        View pattern = mActivity.findViewById(R.id.plv_patternlock);
        assertEquals(View.VISIBLE, pattern.getVisibility());
        assertFalse("PIN box shown", mActivity.findViewById(R.id.et_pin).isShown());

        // The last dot, 5, is cell (1,2) rather than (2,1), so the hash differs and nobody is
        // logged in.
        TestSupport.drawPattern(pattern, 0, 4, 8, 5);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(UserAccountController.getInstance().mIsLoggedIn);

        TestSupport.drawPattern(pattern, 0, 4, 8, 7);
        assertLauncherOpenedFor("dad");
    }

    @Test
    public void userWithoutAppsGetsToughLuckAndStays() throws Exception {
        // This user has no approved apps, which is what triggers the toast.
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        start();
        dragToFirstUser();
        assertEquals("Tough luck. You haven't been assigned any app. Contact Admin",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(UserAccountController.getInstance().mIsLoggedIn);
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void usedUpDailyTimeShowsTheToastAndKeepsTheLockScreen() throws Exception {
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.approve(mContext, "kid", "com.example.game");
        // SETTIME turns on the daily time limit for the user.
        UserAccountController.getInstance().toggleUserSetting(mContext, "kid",
                UserAccountController.SystemSettings.SETTIME, true);
        // Stores zero time left and a logout time of now under the user's keys, so the limit
        // counts as used up for today.
        mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE).edit()
                .putLong("kidleft", 0).putLong("kidlogout", System.currentTimeMillis()).commit();
        start();
        dragToFirstUser();
        // The message is in a custom toast view, so it is read from that view rather than from the
        // toast text.
        TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtCustomText);
        assertEquals("Your time limit for the day is over. See you tommorrow!", text.getText().toString());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void timerServiceTickUpdatesTheClock() throws Exception {
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.NONE, "");
        start();
        TextView time = (TextView) mActivity.findViewById(R.id.tvTime);
        // The clock is blanked so that only a tick from the service can make it show a time again.
        time.setText("");
        ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class);
        timer.create().startCommand(0, 1);
        TestSupport.idle();
        // The clock shows the hour without a leading zero, then the minutes, in the default
        // locale.
        assertEquals(new SimpleDateFormat("h:mm", Locale.getDefault()).format(new Date()),
                time.getText().toString());
        // A stopped clock service sends no more ticks.
        timer.destroy();
        time.setText("");
        // Runs every main-looper task that falls due in the next two minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("", time.getText().toString());
    }
}
