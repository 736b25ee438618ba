/*
 * Tests kid's daily time limit, with kid logged in fresh before each test. The figures live in the
 * shared prefs file, under keys made of the username followed by "set", "left", "login" or
 * "logout". The tests cover a used-up allowance signing kid out, the "Pre Set Time" broadcast
 * warning kid and scheduling a "Set Time" alarm, and sign-out keeping the rest of the time while a
 * new day refills it.
 */
package com.lorlalin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.phone.PhoneLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

/** The daily time limit signs out when used up, warns, keeps and refills the rest. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilityTest {
    private Application mContext;
    private UserAccountController mUac;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mUac = UserAccountController.getInstance();
        mPrefs = mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",
                Context.MODE_PRIVATE);
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.login(mContext, "kid", "");
    }

    @Test
    public void usedUpTimeSignsTheUserOut() throws Exception {
        // With only 300 left, setUserSetting still returns 0, and the sign-out follows afterwards.
        mPrefs.edit().putLong("kidleft", 300).commit();
        assertEquals(0, TimeUtility.getInstance().setUserSetting(mContext, "kid"));

        // The sign-out does not happen within the call, so the loop polls for up to 5 s of real
        // time, idling between checks.
        long end = System.currentTimeMillis() + 5000;
        while (mUac.mIsLoggedIn && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestSupport.idle();
        }
        assertFalse(mUac.mIsLoggedIn);
        // After the sign-out, the time left is 0, the toast ends the day and the login activity is
        // started.
        assertEquals(0, mPrefs.getLong("kidleft", -1));
        TextView text = (TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.txtCustomText);
        assertEquals("Your time limit for the day is over. See you tommorrow!", text.getText());
        Intent lock = shadowOf(mContext).getNextStartedActivity();
        assertEquals(PhoneLoginActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void warningFiveMinutesBeforeSchedulesTheSignOut() {
        // now is taken before the broadcast, so the measured delay is never shorter than the real
        // one. The 299000 to 310000 window centres on 5 minutes, which is 300000 ms.
        long now = System.currentTimeMillis();
        mContext.sendBroadcast(new Intent("Pre Set Time"));
        TestSupport.idle();
        TextView text = (TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.txtCustomText);
        assertEquals("Only 5 minutes are left for today!", text.getText().toString());
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals("Set Time", shadowOf(alarm.operation).getSavedIntent().getAction());
        long in = alarm.getTriggerAtMs() - now;
        assertTrue(in > 299000 && in < 310000);
        // The warning alone does not sign the user out.
        assertTrue(mUac.mIsLoggedIn);
    }

    @Test
    public void signOutKeepsTheTimeLeftAndANewDayRefillsIt() throws Exception {
        long now = new Date().getTime();
        // The set time is 2 h, 1 h is left, and the login was 10 min ago. Signing out leaves
        // 3600000 − 600000 = 3000000, and the lower bound of 2990000 allows for the time the test
        // itself takes.
        mPrefs.edit().putLong("kidset", 7200000).putLong("kidleft", 3600000)
                .putLong("kidlogin", now - 600000).commit();
        mContext.sendBroadcast(new Intent("Pre Set Time"));
        TestSupport.idle();
        mUac.signout(mContext, false);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        assertNull("the warning's Set Time alarm is left", shadowOf(am).getNextScheduledAlarm());
        long left = mPrefs.getLong("kidleft", -1);
        assertTrue("left " + left, left <= 3000000 && left > 2990000);

        TimeUtility timeUtility = TimeUtility.getInstance();
        mPrefs.edit().putLong("kidleft", 0).commit();
        // The sign-out above recorded today's logout, so with 0 left the call returns 1.
        assertEquals("used up today", 1, timeUtility.setUserSetting(mContext, "kid"));

        // A logout 36 h ago counts as another day, so the call returns 0 and the time left is
        // refilled to the set 7200000.
        mPrefs.edit().putLong("kidlogout", now - 36 * 3600000L).commit();
        assertEquals(0, timeUtility.setUserSetting(mContext, "kid"));
        assertEquals(7200000, mPrefs.getLong("kidleft", -1));
        timeUtility.clearSignoutProcess(mContext);

        // The same day number a year earlier is another day too.
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // The set time is changed to 1 h, so the refill to 3600000 shows the set value is read
        // again.
        mPrefs.edit().putLong("kidleft", 0).putLong("kidset", 3600000)
                .putLong("kidlogout", lastYear.getTimeInMillis()).commit();
        assertEquals(0, timeUtility.setUserSetting(mContext, "kid"));
        assertEquals(3600000, mPrefs.getLong("kidleft", -1));
        timeUtility.clearSignoutProcess(mContext);
    }
}
