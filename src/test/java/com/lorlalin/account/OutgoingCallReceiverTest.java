/*
 * Logs in a non-admin kid. Each test stores the OUTGOINGCALLS setting and then sends an ordered
 * NEW_OUTGOING_CALL broadcast, much as the phone app would. call() returns the result data the
 * final receiver sees: null means a receiver in the chain cleared it and so cancelled the call,
 * and the number means the call goes on.
 */
package com.lorlalin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.lorlalin.TestSupport;
import com.lorlalin.accountsettings.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Outgoing calls are cancelled when not allowed and this launcher is the home. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallReceiverTest {
    private static final String NUMBER = "5551234";
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.login(mContext, "kid", "");
    }

    @Test
    public void callIsCancelledWhenCallsAreNotAllowed() throws Exception {
        storeCallsAllowed(false);
        // Null result data is how the call is cancelled; the toast shows the blocking receiver
        // ran.
        assertNull(call());
        assertEquals("Outgoing Call Blocked by Admin - Aborting call",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callGoesOnWhenCallsAreAllowed() throws Exception {
        storeCallsAllowed(true);
        assertEquals(NUMBER, call());
    }

    @Test
    public void callGoesOnWhenAnotherHomeIsTheDefault() throws Exception {
        storeCallsAllowed(false);
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        PackageManager pm = mContext.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(other);
        shadowOf(pm).addIntentFilterForActivity(other, filter);
        // Registers the other home both as an activity with a HOME/DEFAULT filter and as the
        // preferred match for that filter.
        pm.addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, other);
        assertEquals(NUMBER, call());
    }

    private void storeCallsAllowed(boolean allowed) throws Exception {
        UserAccountController uac = UserAccountController.getInstance();
        uac.toggleUserSetting(mContext, "kid", UserAccountController.SystemSettings.OUTGOINGCALLS,
                allowed);
        // toggleUserSetting only stores the value; it takes effect for the logged-in user after
        // this call, so the order matters.
        uac.setupSettingsForLoggedInUser(mContext);
    }

    /** Places a call as the phone app does; returns the number left at the end of the chain. */
    private String call() {
        // A marker that stays only if the final receiver never ran; this tells it apart from null,
        // which is a cancelled call.
        final String[] result = new String[] {"not delivered"};
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER);
        // The initial result data is NUMBER. Receivers in the chain may change or clear it, and
        // the anonymous receiver runs last and copies what is left.
        mContext.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                result[0] = getResultData();
            }
        }, null, Activity.RESULT_OK, NUMBER, null);
        // Dispatches the ordered broadcast and its final receiver before the result is read.
        TestSupport.idle();
        return result[0];
    }
}
