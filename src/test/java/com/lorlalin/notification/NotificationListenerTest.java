/*
 * Drives the notification listener both directly and through broadcasts, with users and approvals
 * set up by the shared helpers. Posted notifications are kept in a static list on Utilities. A
 * "show" command sent on the listener's action posts the held notifications that the logged-in
 * user may see, and the test expects the rest to stay held. The test also checks that the same
 * command sent from another package's context has no effect.
 */
package com.lorlalin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.lorlalin.TestSupport;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.lockedlauncher.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Notifications of apps the user may not use are held, and shown to one who may. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /**
     * Posting under this package is what gives the shown notification the mail status-bar icon
     * checked below.
     */
    private static final String MAIL = "com.google.android.gm";
    private static final String ACTION =
            "com.lorlalin.notification.NOTIFICATION_LISTENER_SERVICE_EXAMPLE";
    private Application mContext;
    private ServiceController<NotificationListener> mService;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        // A fresh service is created for each test and destroyed in tearDown.
        mService = Robolectric.buildService(NotificationListener.class).create();
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    @Test
    public void heldFromOneUserAndShownToAnotherWhoMaySeeIt() throws Exception {
        UserAccountController uac = UserAccountController.getInstance();
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.addUser(mContext, "mom", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.approve(mContext, "mom", MAIL);
        // Both users may receive notifications, but only mom is approved for the mail app, so only
        // she can see it.
        uac.setUserForNotificationPermission(mContext, "kid", true);
        uac.setUserForNotificationPermission(mContext, "mom", true);
        TestSupport.login(mContext, "kid", "");

        Notification notification = new Notification.Builder(mContext, "mail")
                .setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle("New mail").build();
        // Id 7 with tag inbox is the key used later to look it up in the notification manager; the
        // second post below uses id 8.
        StatusBarNotification sbn = new StatusBarNotification(MAIL, MAIL, 7, "inbox",
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0L);
        mService.get().onNotificationPosted(sbn);
        mService.get().onNotificationPosted(new StatusBarNotification(MAIL, MAIL, 8, "inbox",
                Process.myUid(), 0, notification, Process.myUserHandle(), null, 0L));
        assertEquals(2, Utilities.notifications.size());
        // Held notifications keep their arrival order and the original object.
        assertSame(sbn, Utilities.notifications.get(0).getSbn());

        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        command("show");
        assertNull("kid may not see it", shadowOf(nm).getNotification("inbox", 7));

        TestSupport.login(mContext, "mom", "");
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(mContext.getPackageManager()).installPackage(other);
        // This is sent from another package's context with the same action and command, and the
        // test expects it to be ignored.
        mContext.createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent(ACTION).putExtra("command", "show"));
        TestSupport.idle();
        assertNull("another app's command", shadowOf(nm).getNotification("inbox", 7));
        command("show");
        Notification shown = shadowOf(nm).getNotification("inbox", 7);
        assertNotNull(shown);
        assertEquals(R.drawable.ico_statusbar_gmail, shown.icon);
        assertNotNull(shadowOf(nm).getNotification("inbox", 8));
        // Both shown notifications are removed from the held list.
        assertEquals("shown ones are held no more", 0, Utilities.notifications.size());
    }

    private void command(String command) {
        mContext.sendBroadcast(new Intent(ACTION).putExtra("command", command));
        // Runs the broadcast receiver on the main looper before the caller makes its assertions.
        TestSupport.idle();
    }
}
