/*
 * Opens UsersSettingsActivity for the non-admin user kid, with the admin logged in and two example
 * apps installed, and checks that taps on the Settings and Apps tabs are stored for kid's role.
 * Settings rows are driven by tapSetting(), which clicks the switch container of a newly built
 * row, and results are read back through status(), prefs() and approvedForKid(). Dialogs opened by
 * a row, such as the notification prompt, the screen-off timer and the time picker, are answered
 * through ShadowDialog.getLatestDialog(), in two tests after mController.recreate() stands in for
 * a rotation. openAppsTab() waits for the Apps grid to finish loading before tapApp() or the
 * select-all menu item is used.
 */
package com.lorlalin.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;

import com.lorlalin.TestSupport;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.admin.UserStatisticsActivity;
import com.lorlalin.lockedlauncher.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** A user's Settings and Apps tabs store their choices for the user's role. */
@RunWith(RobolectricTestRunner.class)
public class UsersSettingsActivityTest {
    // Rows of the settings list (the notification row is shown from API 18).
    private static final int WIFI = 1;
    /**
     * Positions 5 and up assume the notification row is present; without it every later row would
     * sit one position higher.
     */
    private static final int NOTIFICATION = 5;
    private static final int LOGOUT_ON_SCREEN_OFF = 11;
    private static final int SCREEN_OFF_DELAY = 12;
    private static final int TIMER = 13;

    private Context mContext;
    /**
     * Kept so tests can call recreate() on the running activity.
     */
    private ActivityController<UsersSettingsActivity> mController;
    private UsersSettingsActivity mActivity;
    private ListView mSettings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.addUser(mContext, "admin", true, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.login(mContext, "admin", "");
        TestSupport.installApp(mContext, "com.example.one");
        TestSupport.installApp(mContext, "com.example.two");
        // The username extra picks kid, so every status read below is for kid's role, and the
        // title is expected to read kid's Profile.
        Intent intent = new Intent(mContext, UsersSettingsActivity.class).putExtra("username", "kid");
        mController = Robolectric.buildActivity(UsersSettingsActivity.class, intent).setup();
        mActivity = mController.get();
        TestSupport.idle();
        mSettings = (ListView) mActivity.findViewById(R.id.mobile_settings_list);
    }

    /** Taps a settings row (its switch container) and returns the row's switch. */
    private Switch tapSetting(int position) {
        // A null convertView builds a new row on each call, bound to the stored state, and the
        // click goes to that detached row.
        View row = mSettings.getAdapter().getView(position, null, mSettings);
        row.findViewById(R.id.settings_item_switch_container).performClick();
        TestSupport.idle();
        // Returning the same row's switch shows the state that click left behind.
        return (Switch) row.findViewById(R.id.settings_item_switch);
    }

    private int status(String setting) throws Exception {
        // Reads kid's stored status for one setting; the tests treat 1 as on and 0 as off.
        return UserAccountController.getInstance().getSettingStatusForUser(mContext, "kid", setting);
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",
                Context.MODE_PRIVATE);
    }

    /**
     * Package names go into a set, so order and duplicates in the stored list don't matter.
     */
    private Set<String> approvedForKid() throws Exception {
        JSONArray apps = UserAccountController.getInstance().getUserApprovedApps(mContext, "kid");
        Set<String> packages = new HashSet<String>();
        for (int i = 0; i < apps.length(); i++) {
            packages.add(apps.getJSONObject(i).getString("package_name"));
        }
        return packages;
    }

    @Test
    public void settingSwitchIsStoredForTheRole() throws Exception {
        assertEquals("kid's Profile", mActivity.getActionBar().getTitle().toString());
        // The first tap turns WIFI on and stores 1; the second tap works on a new row built with
        // WIFI on, so it turns it off and stores 0.
        assertTrue(tapSetting(WIFI).isChecked());
        assertEquals(1, status("WIFI"));
        assertFalse(tapSetting(WIFI).isChecked());
        assertEquals(0, status("WIFI"));
    }

    @Test
    public void cancelledNotificationPromptShowsTheSwitchOff() throws Exception {
        // Uses the list's laid-out child rather than a new adapter view, so the switch checked at
        // the end is the one on screen.
        mSettings.getChildAt(NOTIFICATION).findViewById(R.id.settings_item_switch_container)
                .performClick();
        TestSupport.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .performClick();
        TestSupport.idle();
        // Answering the prompt with its negative button leaves the setting at 0 and the shown
        // switch off.
        assertEquals(0, status("NOTIFICATION"));
        assertFalse(((Switch) mSettings.getChildAt(NOTIFICATION)
                .findViewById(R.id.settings_item_switch)).isChecked());
    }

    @Test
    public void screenOffDelayNeedsLogoutOnScreenOff() throws Exception {
        // Tapped while Logout On Screen Off is off: a toast asks for it, and the delay switch
        // stays off with nothing stored.
        Switch delay = tapSetting(SCREEN_OFF_DELAY);
        assertEquals("Enable Logout On Screen Off", ShadowToast.getTextOfLatestToast());
        assertFalse(delay.isChecked());
        assertEquals(0, status("SCREENOFFDELAY"));
    }

    @Test
    public void screenTimerChoiceStoresItsDelayForTheRole() throws Exception {
        // Turns on the Logout On Screen Off setting first, so that the delay tap opens its timer
        // dialog instead of the toast.
        tapSetting(LOGOUT_ON_SCREEN_OFF);
        assertEquals(1, status("LOGOUTONSCREENOFF"));
        Switch delay = tapSetting(SCREEN_OFF_DELAY);
        Dialog timer = ShadowDialog.getLatestDialog();
        // Picking 30 seconds closes the dialog and stores 30 s as 30000 ms under
        // kidscreenDelayTimer; the default of -1 tells a missing key from a stored value.
        timer.findViewById(R.id.rdbtn_30sec).performClick();
        TestSupport.idle();
        assertFalse(timer.isShowing());
        assertTrue(delay.isChecked());
        assertEquals(1, status("SCREENOFFDELAY"));
        assertEquals(30000L, prefs().getLong("kidscreenDelayTimer", -1));
    }

    @Test
    public void timerChoiceStoresTheTimeForTheRole() throws Exception {
        tapSetting(TIMER);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 1 hour 30 minutes is (1 * 60 + 30) * 60 * 1000 = 5400000 ms, which is expected in both
        // kidset and kidleft.
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, status("SETTIME"));
        assertEquals(5400000L, prefs().getLong("kidset", -1));
        assertEquals(5400000L, prefs().getLong("kidleft", -1));
    }

    @Test
    public void screenTimerCancelAfterRotationTurnsTheRolesDelayOff() throws Exception {
        tapSetting(LOGOUT_ON_SCREEN_OFF);
        tapSetting(SCREEN_OFF_DELAY);
        // recreate() destroys and rebuilds the activity as a rotation would, after the timer
        // dialog has been opened; pressing cancel afterwards must still turn kid's delay off.
        mController.recreate();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_screen_timer_cancel).performClick();
        TestSupport.idle();
        assertEquals(0, status("SCREENOFFDELAY"));
    }

    @Test
    public void timePickedAfterRotationIsStoredForTheRole() throws Exception {
        tapSetting(TIMER);
        // Same as above for the time picker: the picker found after recreate() still has to store
        // 5400000 ms for kid.
        mController.recreate();
        TestSupport.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(5400000L, prefs().getLong("kidset", -1));
    }

    @Test
    public void statisticsMenuOpensTheUsersStatistics() {
        shadowOf(mActivity).clickMenuItem(R.id.user_statistics);
        // getNextStartedActivity gives the Intent the menu item launched; it has to name
        // UserStatisticsActivity and pass kid on as the username extra.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(UserStatisticsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("kid", next.getStringExtra("username"));
    }

    /** Selects the Apps tab and waits for its grid to load. */
    private GridView openAppsTab() throws Exception {
        // Tab 1 is Apps; executePendingTransactions attaches its fragment now instead of on a
        // later pass of the main looper.
        mActivity.getActionBar().selectTab(mActivity.getActionBar().getTabAt(1));
        mActivity.getFragmentManager().executePendingTransactions();
        // The loading thread hands its lists to the shown grid on the UI thread, never behind it.
        Thread.sleep(300);
        GridView loading = (GridView) mActivity.findViewById(R.id.all_apps_grid_view);
        // Fails if the adapter's count differs from the count the grid last saw, which would mean
        // the lists were changed without the grid being told.
        assertEquals(loading.getCount(), loading.getAdapter().getCount());
        TestSupport.idle();
        View progress = mActivity.findViewById(R.id.all_apps_progress_bar);
        // Idles at most 40 times while the progress bar is visible, so a load that never finishes
        // ends the wait instead of hanging the test.
        for (int i = 0; i < 40 && progress.getVisibility() == View.VISIBLE; i++) {
            TestSupport.idle();
        }
        // Looked up again after idling rather than reusing the earlier reference.
        return (GridView) mActivity.findViewById(R.id.all_apps_grid_view);
    }

    private void tapApp(GridView grid, String packageName) {
        // Searches the adapter by package name and clicks the match with its position as the id,
        // using a newly built view.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (packageName.equals(((ApplicationInfo) grid.getAdapter()
                    .getItem(i)).packageName)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                TestSupport.idle();
                return;
            }
        }
        // Reaching the end means the package is not in the grid; failing with its name is better
        // than silently doing nothing.
        throw new AssertionError(packageName + " is not listed");
    }

    @Test
    public void appsTabApprovesAndRemovesAnAppForTheRole() throws Exception {
        GridView grid = openAppsTab();
        // One tap approves com.example.one only; a second tap on the same app removes the
        // approval.
        tapApp(grid, "com.example.one");
        assertTrue(approvedForKid().contains("com.example.one"));
        assertFalse(approvedForKid().contains("com.example.two"));
        tapApp(grid, "com.example.one");
        assertFalse(approvedForKid().contains("com.example.one"));
    }

    @Test
    public void selectAllApprovesEveryListedApp() throws Exception {
        GridView grid = openAppsTab();
        // At least the two installed example apps have to be listed before select-all is tried.
        assertTrue(grid.getAdapter().getCount() >= 2);
        shadowOf(mActivity).clickMenuItem(R.id.select_all_apps);
        TestSupport.idle();
        Set<String> approved = approvedForKid();
        // Every listed package, whatever else the grid holds, must be approved, and
        // com.example.two is also checked by name.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String pkg = ((ApplicationInfo) grid.getAdapter().getItem(i))
                    .packageName;
            assertTrue(pkg, approved.contains(pkg));
        }
        assertTrue(approved.contains("com.example.two"));
    }
}
