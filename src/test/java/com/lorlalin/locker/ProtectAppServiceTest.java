/*
 * Runs the app-protection service under Robolectric with one fake running task whose top activity
 * the test swaps, and watches what its monitor thread does. A non-admin user with two approved
 * apps is logged in first. Each test then puts an app in front, starts the service with or without
 * the block-all flag, and polls for either a started blocker activity or stored usage seconds.
 * Because the thread runs in the background, every check waits up to five seconds. The service is
 * destroyed and its thread joined after each test.
 */
package com.lorlalin.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lorlalin.TestSupport;
import com.lorlalin.account.AppBlockerActivity;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/** The monitor thread covers apps the user may not use and times the ones used. */
@RunWith(RobolectricTestRunner.class)
public class ProtectAppServiceTest {
    /**
     * BOOKS and PAINT are approved for the user in setUp; GAME is not.
     */
    private static final String BOOKS = "com.example.books";
    private static final String PAINT = "com.example.paint";
    private static final String GAME = "com.example.game";

    private Application mContext;
    private UserAccountController mUac;
    private ServiceController<ProtectAppService> mService;
    /**
     * This is the single task entry handed to the shadow ActivityManager; the test changes its top
     * activity in place.
     */
    private ActivityManager.RunningTaskInfo mTask;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mUac = UserAccountController.getInstance();
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.approve(mContext, "kid", BOOKS, PAINT);
        TestSupport.login(mContext, "kid", "");
    }

    /** Stops the service; onDestroy interrupts the monitor thread, which is then awaited. */
    @After
    public void stop() throws Exception {
        if (mService != null) {
            mService.destroy();
            mService = null;
            // The thread is kept in a static field, so it is read with get(null) and joined for up
            // to five seconds, which stops it running into the next test.
            Field field = ProtectAppService.class.getDeclaredField("mThread");
            field.setAccessible(true);
            ((Thread) field.get(null)).join(5000);
        }
    }

    @Test
    public void unapprovedAppInFrontIsCovered() throws Exception {
        showInFront(GAME);
        start(false);
        // The blocker is started from the monitor thread, so the test polls for it instead of
        // reading it at once.
        Intent blocker = awaitStartedActivity();
        assertEquals(AppBlockerActivity.class.getName(), blocker.getComponent().getClassName());
        assertEquals(GAME, blocker.getStringExtra("locked package name"));
    }

    @Test
    public void blockAllAppsCoversEvenAnApprovedApp() throws Exception {
        showInFront(BOOKS);
        start(true);
        Intent blocker = awaitStartedActivity();
        assertEquals(AppBlockerActivity.class.getName(), blocker.getComponent().getClassName());
        assertEquals(BOOKS, blocker.getStringExtra("locked package name"));
        // The blocker also receives the block-all flag that the service was started with.
        assertTrue(blocker.getBooleanExtra("BLOCK_ALL_APPS", false));
    }

    @Test
    public void twoSpellsInOneAppAddUpAndAreSavedAtSignOut() throws Exception {
        showInFront(BOOKS);
        start(false);
        // A zero entry for the launcher's own package shows that the monitor thread has begun
        // storing durations.
        awaitDuration("com.lorlalin.lockedlauncher", 0);
        Thread.sleep(1300);
        showInFront(PAINT);
        // Leaving BOOKS after 1.3 s stores one whole second for it.
        awaitDuration(BOOKS, 1);
        Thread.sleep(1300);
        showInFront(BOOKS);
        awaitDuration(PAINT, 1);
        Thread.sleep(1300);
        showInFront(PAINT);
        // 1.3 s + 1.3 s: the first spell's whole second plus the second spell.
        awaitDuration(BOOKS, 2);
        assertNull("approved apps are not covered", shadowOf(mContext).getNextStartedActivity());

        // Stopping first ends and joins the thread, so it cannot change durations while sign-out
        // saves them; mService is then null, so the After method does nothing more.
        stop();
        mUac.signout(mContext, false);
        Map<String, Long> statistics = mUac.getUserStatisticsMap(mContext, "kid");
        // The last PAINT spell is ended by the stop almost at once, so PAINT keeps its single
        // second.
        assertEquals(Long.valueOf(2), statistics.get(BOOKS));
        assertEquals(Long.valueOf(1), statistics.get(PAINT));
    }

    /**
     * Puts the app in front by changing the one task in place: setTasks clears and refills the
     * list that the monitor thread is reading.
     */
    private void showInFront(String packageName) {
        // JUnit builds a new test object for each test, so each test creates and registers its own
        // task once.
        if (mTask == null) {
            mTask = new ActivityManager.RunningTaskInfo();
            ActivityManager am = (ActivityManager) mContext.getSystemService(
                    Context.ACTIVITY_SERVICE);
            shadowOf(am).setTasks(Collections.singletonList(mTask));
        }
        mTask.topActivity = new ComponentName(packageName, packageName + ".Main");
    }

    private void start(boolean blockAllApps) {
        Intent intent = new Intent(mContext, ProtectAppService.class);
        intent.putExtra("BLOCK_ALL_APPS", blockAllApps);
        // Creates the service and delivers one start command with flags 0 and start id 1.
        mService = Robolectric.buildService(ProtectAppService.class, intent).create()
                .startCommand(0, 1);
    }

    private Intent awaitStartedActivity() throws InterruptedException {
        // Checks every 10 ms for up to 5 s, and the assertion fails if nothing has been started by
        // then.
        long end = System.currentTimeMillis() + 5000;
        Intent intent = shadowOf(mContext).getNextStartedActivity();
        while (intent == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            intent = shadowOf(mContext).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Waits until the monitor thread has stored at least the given seconds for the app. */
    private void awaitDuration(String packageName, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Long duration = mUac.getAppDuration(packageName);
        while ((duration == null || duration < seconds) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            duration = mUac.getAppDuration(packageName);
        }
        // The check is exact, so overshooting also fails: a count of 3 where 2 is expected is an
        // error, reported with the package name as the message.
        assertEquals(packageName, Long.valueOf(seconds), duration);
    }
}
