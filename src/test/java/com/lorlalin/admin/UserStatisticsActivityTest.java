/*
 * Opens the statistics screen for kid. Three apps are approved for kid, with durations written
 * straight into the approved-apps table: 3600 s, 125 s and 0 s. Only com.example.one is installed.
 * The tests check the listed rows and their total, blocking an app through the confirm dialog, and
 * resetting the statistics from the menu.
 */
package com.lorlalin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.lockedlauncher.LauncherSettings;
import com.lorlalin.lockedlauncher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A user's usage statistics, blocking an app from them, and reset. */
@RunWith(RobolectricTestRunner.class)
public class UserStatisticsActivityTest {
    private Context mContext;
    private UserStatisticsActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.addUser(mContext, "admin", true, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.installApp(mContext, "com.example.one");
        store("com.example.one", 3600);
        store("com.example.two", 125);
        // com.example.unused is stored with 0 s and must not appear, which is why the list has 2
        // rows and not 3.
        store("com.example.unused", 0);
        Intent intent = new Intent(mContext, UserStatisticsActivity.class).putExtra("username", "kid");
        mActivity = Robolectric.buildActivity(UserStatisticsActivity.class, intent).setup().get();
        TestSupport.idle();
        mList = mActivity.getListView();
    }

    /** Approves the app for kid and stores its recorded duration in seconds. */
    private void store(String pkg, long seconds) throws Exception {
        JSONObject app = new JSONObject();
        app.put("username", "kid");
        app.put("app_category", "");
        app.put("package_name", pkg);
        // setUserApprovedApp creates the row, and the update below then overwrites its duration,
        // matched by username and package.
        UserAccountController.getInstance().setUserApprovedApp(mContext, app);
        ContentValues values = new ContentValues();
        values.put("duration", seconds);
        mContext.getContentResolver().update(LauncherSettings.APPROVED_APPS.CONTENT_URI, values,
                "username=? and package_name=?", new String[] {"kid", pkg});
    }

    private String total() {
        return ((TextView) mActivity.findViewById(R.id.statisticsTotalHours)).getText().toString();
    }

    private View row(int position) {
        return mActivity.getListAdapter().getView(position, null, mList);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Presses the positive button of the latest AlertDialog, then idles so the confirmed action
     * has run.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        TestSupport.idle();
    }

    @Test
    public void listsStoredDurationsWithTheirTotal() {
        assertEquals("kid's Profile", mActivity.getActionBar().getTitle().toString());
        // 3600 + 125 = 3725 s, which is 1 h 2 min 5 s, shown as "01:02:05Hrs".
        assertEquals("01:02:05Hrs", total());
        ListAdapter adapter = mActivity.getListAdapter();
        assertEquals(2, adapter.getCount());
        View first = row(0);
        assertEquals("01:00:00Hrs", text(first, R.id.statDurationTv));
        assertEquals("com.example.one", text(first, R.id.statappName));
        // 3600 × 100 / 3725 is about 96.6, and the bar shows 97.
        assertEquals(97, ((ProgressBar) first.findViewById(R.id.durationBar)).getProgress());
        View second = row(1);
        // 125 s is 2 min 5 s.
        assertEquals("00:02:05Hrs", text(second, R.id.statDurationTv));
        // com.example.two is not installed: its row is named and tagged by its package.
        assertEquals("com.example.two", text(second, R.id.statappName));
        assertEquals("com.example.two", second.getTag());
    }

    @Test
    public void blockingAnAppRemovesItForTheRole() throws Exception {
        // Clicking com.example.one and confirming blocks it, so the total falls to the 125 s of
        // com.example.two.
        mList.performItemClick(row(0), 0, 0);
        confirm();
        assertEquals(1, mActivity.getListAdapter().getCount());
        assertEquals("00:02:05Hrs", total());
        assertEquals("00:02:05Hrs", text(row(0), R.id.statDurationTv));
        // kid's approved apps lose com.example.one but keep com.example.two.
        JSONArray apps = UserAccountController.getInstance().getUserApprovedApps(mContext, "kid");
        String approved = apps.toString();
        assertFalse(approved.contains("com.example.one"));
        assertTrue(approved.contains("com.example.two"));
    }

    @Test
    public void resetClearsTheStatistics() {
        // The reset menu item and its confirmation empty the list, zero the total and clear kid's
        // stored statistics.
        shadowOf(mActivity).clickMenuItem(R.id.action_statistics_reset);
        confirm();
        assertEquals(0, mActivity.getListAdapter().getCount());
        assertEquals("00:00:00Hrs", total());
        assertTrue(UserAccountController.getInstance().getUserStatisticsMap(mContext, "kid")
                .isEmpty());
    }
}
