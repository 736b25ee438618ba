/*
 * Gives a non-admin kid the LOGOUTONSCREENOFF setting and a stored delay of 1 for its role. It
 * logs the kid in, applies the settings, and creates ScreenListenerService. Screen-off and
 * screen-on broadcasts then drive ScreenTimer. One test waits for the sign-out and the lock screen
 * it launches; the other turns the screen back on in time and checks the user stays signed in
 * while ProtectAppService is started. tearDown cancels any pending timer and destroys the service.
 */
package com.lorlalin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lorlalin.TestSupport;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.locker.ProtectAppService;
import com.lorlalin.locker.ScreenListenerService;
import com.lorlalin.phone.PhoneLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** With logout on screen off, screen off signs out after the role's delay. */
@RunWith(RobolectricTestRunner.class)
public class ScreenReceiverTest {
    private Application mContext;
    private UserAccountController mUac;
    private ServiceController<ScreenListenerService> mService;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mUac = UserAccountController.getInstance();
        int roleId = TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        mUac.toggleUserSetting(mContext, "kid",
                UserAccountController.SystemSettings.LOGOUTONSCREENOFF, true);
        // The delay is stored per role, so it uses the role id returned when the kid was added.
        ScreenTimer.addDelayToPreference(1, mContext, roleId);
        TestSupport.login(mContext, "kid", "");
        mUac.setupSettingsForLoggedInUser(mContext);
        // The service is only created, not started; tearDown destroys it.
        mService = Robolectric.buildService(ScreenListenerService.class).create();
    }

    @After
    public void tearDown() {
        // Cancelling the timer keeps a pending sign-out from firing during a later test in the
        // same JVM.
        ScreenTimer.getInstance().cancelTimer();
        mService.destroy();
    }

    @Test
    public void screenOffSignsOutAfterTheStoredDelay() throws Exception {
        screen(Intent.ACTION_SCREEN_OFF);
        // Right after screen off the user is still logged in; the sign-out waits for the delay.
        assertTrue("not before the delay", mUac.mIsLoggedIn);

        // The timer signs out on its own thread; the lock screen is the last thing it does.
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms for up to 5 s. After the deadline lock may still be null, and the
        // assertions below then fail.
        Intent lock = shadowOf(mContext).getNextStartedActivity();
        while (lock == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            lock = shadowOf(mContext).getNextStartedActivity();
        }
        assertFalse(mUac.mIsLoggedIn);
        assertEquals(PhoneLoginActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen is started with is_locked set to true.
        assertTrue(lock.getBooleanExtra("is_locked", false));
    }

    @Test
    public void screenOnInTimeCancelsTheSignOut() throws Exception {
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        // The 1.5 s sleep is shorter than the other test's 5 s wait but must cover the delay; a
        // sign-out that ran anyway would clear mIsLoggedIn.
        Thread.sleep(1500);
        assertTrue(mUac.mIsLoggedIn);
        // Back on, every app is blocked until the user logs in again.
        Intent protect = shadowOf(mContext).getNextStartedService();
        assertEquals(ProtectAppService.class.getName(), protect.getComponent().getClassName());
        assertTrue(protect.getBooleanExtra("BLOCK_ALL_APPS", false));
    }

    private void screen(String action) {
        mContext.sendBroadcast(new Intent(action));
        TestSupport.idle();
    }
}
