/*
 * Drives the tablet admin activity under the "large" qualifier, with the admin dad logged in and a
 * non-admin kid. Helpers click rows of the options list fragment; in these tests row 0 shows the
 * users list, row 1 the settings controls and row 2 the apps pane. Other helpers read stored
 * setting status and approved packages back through the controller. The tests check that settings,
 * the time limit and app approvals reach the role picked under the users list, and that the add
 * action opens UsersListActivity.
 */
package com.lorlalin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ListFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.ListView;

import com.lorlalin.TestSupport;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.phone.UsersListActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tablet admin console edits the role of the user picked under USERS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class AdminHomeActivityTest {
    private Context mContext;
    private AdminHomeActivity mActivity;
    /**
     * The role id returned for kid, compared with the activity's roleModel once kid is picked.
     */
    private int mKidRole;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.PASSWORD, "secret");
        mKidRole = TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.login(mContext, "dad", "secret");
        // The activity is built after both users exist and dad has logged in, so it starts with
        // them in place.
        mActivity = Robolectric.buildActivity(AdminHomeActivity.class).setup().get();
        TestSupport.idle();
    }

    private void click(ListView list, int position) {
        // Passes the row's own view and uses the position as the id, then idles so the work queued
        // by the click has run.
        list.performItemClick(list.getChildAt(position), position, position);
        TestSupport.idle();
    }

    private void option(int position) {
        // The options list lives in R.id.listFragment, and the pane it opens is placed in
        // R.id.secondFragment, as apps() reads it.
        ListFragment options = (ListFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.listFragment);
        click(options.getListView(), position);
    }

    private int status(String username, String setting) throws Exception {
        return UserAccountController.getInstance().getSettingStatusForUser(mContext, username,
                setting);
    }

    private List<String> packages(List<ApplicationInfo> apps) {
        List<String> names = new ArrayList<String>();
        for (ApplicationInfo app : apps)
            names.add(app.packageName);
        return names;
    }

    private List<String> approved(String username) throws Exception {
        JSONArray apps = UserAccountController.getInstance().getUserApprovedApps(mContext, username);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < apps.length(); i++)
            names.add(apps.getJSONObject(i).getString("package_name"));
        return names;
    }

    /**
     * Opens the apps pane and idles up to 40 times until its progress bar is gone. The assertion
     * afterwards makes a load that never finishes fail here, rather than in a later read of the
     * adapters.
     */
    private AllAppsFragment apps() {
        option(2);
        AllAppsFragment apps = (AllAppsFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.secondFragment);
        for (int i = 0; i < 40 && apps.progressBarForAllApps.getVisibility() != View.GONE; i++)
            TestSupport.idle();
        assertEquals(View.GONE, apps.progressBarForAllApps.getVisibility());
        return apps;
    }

    @Test
    public void settingsAndTimeLimitGoToTheRolePickedUnderUsers() throws Exception {
        // Before any user is picked, the role shown is the admin role with id 1.
        assertEquals(1, mActivity.roleModel.getRole_id());
        assertEquals("admin", mActivity.roleModel.getRole_name());
        ListView users = (ListView) mActivity.findViewById(R.id.users_list_view);
        assertEquals(2, users.getCount());
        // Row 1 is kid, and clicking it switches roleModel to kid's role.
        click(users, 1);
        assertEquals(mKidRole, mActivity.roleModel.getRole_id());
        assertEquals("kid", mActivity.roleModel.getRole_name());

        option(1);
        mActivity.findViewById(R.id.tgb_wifi).performClick();
        TestSupport.idle();
        // The wifi toggle was stored for kid only; dad's status stays 0.
        assertEquals(1, status("kid", "WIFI"));
        assertEquals(0, status("dad", "WIFI"));
        // The screen-off delay needs the kid role's logout on screen off, not the admin's.
        mActivity.findViewById(R.id.switchForLogoutOnScreenOff).performClick();
        TestSupport.idle();
        mActivity.findViewById(R.id.switchForscreenOffDelay).performClick();
        TestSupport.idle();
        assertEquals(1, status("kid", "SCREENOFFDELAY"));

        // The set-time switch must be on screen before it is clicked, and its click opens the time
        // picker.
        View setTime = mActivity.findViewById(R.id.switchForSetTime);
        assertTrue(setTime.isShown());
        setTime.performClick();
        TestSupport.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof TimePickerDialog);
        ((TimePickerDialog) picker).updateTime(1, 30);
        ((TimePickerDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(1, status("kid", "SETTIME"));
        assertEquals(5400000L, mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs",
                Context.MODE_PRIVATE).getLong("kidset", 0));
        // Loading a role with set-time on opens no picker by itself.
        option(2);
        option(1);
        // The latest dialog is still the earlier picker, so reloading the settings opened no new
        // one.
        assertSame(picker, ShadowDialog.getLatestDialog());
    }

    @Test
    public void appsMoveBetweenGridsForTheRoleAndRemoveAllClearsIt() throws Exception {
        TestSupport.installApp(mContext, "com.example.game");
        TestSupport.installApp(mContext, "com.example.paint");
        // paint is approved for kid in advance, so the later checks show kid's approvals are left
        // alone.
        TestSupport.approve(mContext, "kid", "com.example.paint");
        // The loading thread hands its lists to the grids on the UI thread, never behind them.
        ListFragment options = (ListFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.listFragment);
        options.getListView().performItemClick(null, 2, 2);
        mActivity.getFragmentManager().executePendingTransactions();
        AllAppsFragment loading = (AllAppsFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.secondFragment);
        // The thread is joined first, so the grid and adapter counts are compared only after
        // loading has ended.
        loading.allAppsThread.join();
        assertEquals(loading.gridViewOfAllApps.getCount(), loading.allAppsAdapter.getCount());
        AllAppsFragment apps = apps();
        // No user has been picked yet, so the pane shows the admin role, which has no approvals;
        // kid's paint is not shown.
        assertTrue(packages(apps.approvedAppsAdapter.mListAppInfo).isEmpty());

        int game = packages(apps.allAppsAdapter.mListAppInfo).indexOf("com.example.game");
        // Clicking game in the all-apps grid moves it to the approved grid and approves it for dad
        // only.
        apps.gridViewOfAllApps.performItemClick(null, game, game);
        TestSupport.idle();
        assertEquals("[com.example.game]", packages(apps.approvedAppsAdapter.mListAppInfo).toString());
        assertFalse(packages(apps.allAppsAdapter.mListAppInfo).contains("com.example.game"));
        assertEquals("[com.example.game]", approved("dad").toString());
        assertEquals("[com.example.paint]", approved("kid").toString());

        // Remove-all clears dad's approvals and returns game to the all-apps grid, while kid's
        // paint remains.
        apps.removeAll.performClick();
        TestSupport.idle();
        assertTrue(apps.approvedAppsAdapter.mListAppInfo.isEmpty());
        assertTrue(packages(apps.allAppsAdapter.mListAppInfo).contains("com.example.game"));
        assertTrue(approved("dad").isEmpty());
        assertEquals("[com.example.paint]", approved("kid").toString());

        // Back on USERS the list is read again, with the apps pane's callback gone first.
        TestSupport.addUser(mContext, "mum", false, UserSettings.LOCK_MODE.NONE, "");
        option(0);
        ListView users = (ListView) mActivity.findViewById(R.id.users_list_view);
        assertTrue(users.isShown());
        // There are now three users: dad, kid and mum.
        assertEquals(3, users.getCount());

        // A package approved but not installed is skipped; the apps after it still load.
        TestSupport.approve(mContext, "kid", "com.example.gone", "com.example.game");
        // Picking kid again means the pane below shows paint and game as approved for kid, with
        // neither left in the all-apps grid.
        click(users, 1);
        apps = apps();
        List<String> shown = packages(apps.approvedAppsAdapter.mListAppInfo);
        assertTrue(shown.contains("com.example.paint") && shown.contains("com.example.game"));
        shown = packages(apps.allAppsAdapter.mListAppInfo);
        assertFalse(shown.contains("com.example.paint") || shown.contains("com.example.game"));
    }

    @Test
    public void addActionOpensTheUsersManager() {
        // The add menu item must start UsersListActivity.
        shadowOf(mActivity).clickMenuItem(R.id.action_add);
        assertEquals(UsersListActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
