/*
 * Checks the account controller's data calls against the provider inside a Robolectric
 * application. The calls cover users, roles, approved apps, role settings, usage statistics and
 * the wallpaper. Each test resets the singletons, seeds users and apps through TestSupport, then
 * reads the results back through the same controller. Where work finishes later, such as the
 * callback list or the approval of apps, TestSupport.idle() runs before anything is read. The
 * statistics test chains logins and sign-outs, so that one user's recorded times must survive
 * another user's session.
 */
package com.lorlalin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.lorlalin.TestSupport;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.lockedlauncher.LauncherSettings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The account data calls, through the controller on the real provider. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountControllerTest {
    /**
     * Reassigned in setUp before every test, so no test sees a context or controller left by
     * another.
     */
    private Context mContext;
    private UserAccountController mUac;

    @Before
    public void setUp() {
        // The reset comes before getInstance, so the controller kept in mUac is taken after the
        // reset rather than before it.
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        mUac = UserAccountController.getInstance();
    }

    @Test
    public void usersAreStoredReadBackAndUpdated() throws Exception {
        // The admin user is added before kid, and the order asserted further down follows this
        // insertion order.
        TestSupport.addUser(mContext, "admin", true, UserSettings.LOCK_MODE.PIN, "1234");
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.PASSWORD, "secret");
        // A one-element array lets the anonymous callback store a list that the test method then
        // reads, since a captured local variable cannot itself be reassigned.
        final JSONArray[] result = new JSONArray[1];
        mUac.registerCallbacks(new RecordingCallBack() {
            @Override
            public void onFinishedOperationWithResult(JSONArray list) {
                result[0] = list;
            }
        });
        // The list comes back through the registered callback, not as a return value. Without the
        // idle below, result[0] could still be null, and length() would throw a
        // NullPointerException.
        mUac.getAllUsersInOrder(mContext);
        TestSupport.idle();
        assertEquals(2, result[0].length());
        assertEquals("admin", result[0].getJSONObject(0).getString("username"));
        assertEquals("kid", result[0].getJSONObject(1).getString("username"));

        // The arguments are positional. The ones checked below are display name "Kiddo", pin
        // "4321", username "kid", LOCK_MODE.PIN and reset pin "1111", and the rest are empty
        // strings or null.
        mUac.updateUsertoDB(mContext, "Kiddo", "4321", "", null, "", "", "", null, "kid",
                UserSettings.LOCK_MODE.PIN, "", "1111");
        JSONObject kid = mUac.getUserInfoForEdit("kid", mContext);
        assertEquals("Kiddo", kid.getString("display_name"));
        assertEquals("4321", kid.getString("pin"));
        // The lock mode is read back as the enum's ordinal, not its name.
        assertEquals(UserSettings.LOCK_MODE.PIN.ordinal(), kid.getInt("lockmode"));
        assertEquals("1111", kid.getString("resetPin"));
    }

    @Test
    public void takenUsernameOrRoleTypeIsRefused() throws Exception {
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        // "kid" already exists, so addUsertoDB must throw UserException; fail is only reached if
        // the call returns normally.
        try {
            mUac.addUsertoDB(mContext, "kid", "Other", "", "", 1, "", "", TestSupport.icon(),
                    UserSettings.LOCK_MODE.NONE, "", "");
            fail("a taken username was stored");
        } catch (UserException expected) {
        }
        try {
            // A role under the name "kid", which is already taken, must also be refused with
            // UserException.
            mUac.addNewRole(mContext, TestSupport.icon(), "kid", 3);
            fail("a taken role type was stored");
        } catch (UserException expected) {
        }
        // The admin role is found with _id 1 although no admin user was added in this test. With
        // exactly 2 roles in total, neither refused call left a role behind.
        JSONObject admin = mUac.getRoledetailsByRoleName(mContext, "admin");
        assertEquals(1, admin.getInt("_id"));
        assertEquals(2, mUac.getAllRoles(mContext).length());
    }

    @Test
    public void appsApprovedForARoleReachEachUserOnceAndCanBeRemoved() throws Exception {
        TestSupport.installApp(mContext, "com.example.game");
        TestSupport.installApp(mContext, "com.example.books");
        // addUser returns the new user's role id, which becomes role_id in the approval object.
        int role = TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        // An approval holds role_id plus approved_apps, an array of objects each with package_name
        // and app_category.
        JSONObject approval = new JSONObject();
        approval.put("role_id", role);
        JSONArray apps = new JSONArray();
        apps.put(new JSONObject().put("package_name", "com.example.game").put("app_category", "Games"));
        apps.put(new JSONObject().put("package_name", "com.example.books").put("app_category", "Books"));
        approval.put("approved_apps", apps);
        mUac.setUserApprovedAppsForRoleId(mContext, approval);
        TestSupport.idle();
        // Both approved apps must show up as kid's hot seat items, so the approval reaches the
        // role's user and not only the approval table.
        assertEquals(2, mUac.getHotSeatItemsCount(mContext, "kid"));
        // The same approval is applied a second time, and kid must still have 2 approved apps, not
        // 4.
        mUac.setUserApprovedAppsForRoleId(mContext, approval);
        TestSupport.idle();
        assertEquals(2, mUac.getUserApprovedApps(mContext, "kid").length());

        mUac.deleteApprovedAppForRole(mContext, "com.example.game", role);
        TestSupport.idle();
        JSONArray left = mUac.getUserApprovedApps(mContext, "kid");
        assertEquals(1, left.length());
        assertEquals("com.example.books", left.getJSONObject(0).getString("package_name"));
        // After the delete, no launcher Favorites row may remain for kid under the title ".game".
        Cursor c = mContext.getContentResolver().query(LauncherSettings.Favorites.CONTENT_URI, null,
                "username = ? and title = ?", new String[] {"kid", ".game"}, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void anAppWithNoLauncherEntryIsRemovedForEveryUserOfTheRole() throws Exception {
        TestSupport.addUser(mContext, "dad", true, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.addUser(mContext, "mum", true, UserSettings.LOCK_MODE.NONE, "");
        // com.example.gone is never installed, so it is approved for both admins with no launcher
        // entry behind it.
        TestSupport.approve(mContext, "dad", "com.example.gone");
        TestSupport.approve(mContext, "mum", "com.example.gone");
        // Role 1 is the admin role that dad and mum share, so a single delete must clear the app
        // for both of them.
        mUac.deleteApprovedAppForRole(mContext, "com.example.gone", 1);
        TestSupport.idle();
        assertEquals(0, mUac.getUserApprovedApps(mContext, "dad").length());
        assertEquals(0, mUac.getUserApprovedApps(mContext, "mum").length());
    }

    @Test
    public void roleSettingsAreStoredForItsUsers() throws Exception {
        int role = TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        // WIFI is toggled on and then off, so exactly one WIFI row must remain and it must hold
        // the last value. With OUTGOINGCALLS that makes 2 settings, with WIFI at 0 and
        // OUTGOINGCALLS at 1.
        mUac.toggleRoleSetting(mContext, role, UserAccountController.SystemSettings.WIFI, true);
        mUac.toggleRoleSetting(mContext, role, UserAccountController.SystemSettings.WIFI, false);
        mUac.toggleRoleSetting(mContext, role, UserAccountController.SystemSettings.OUTGOINGCALLS, true);
        TestSupport.idle();
        JSONArray settings = mUac.getSettingsForRoleId(mContext, role);
        assertEquals(2, settings.length());
        assertEquals(0, mUac.getSettingStatusForUser(mContext, "kid", "WIFI"));
        assertEquals(1, mUac.getSettingStatusForUser(mContext, "kid", "OUTGOINGCALLS"));
    }

    @Test
    public void statisticsAreSavedAtSignOutAndReset() throws Exception {
        TestSupport.installApp(mContext, "com.example.game");
        TestSupport.addUser(mContext, "admin", true, UserSettings.LOCK_MODE.NONE, "");
        mUac.setUserApprovedAppsByBatch(mContext, new JSONArray().put(new JSONObject()
                .put("package_name", "com.example.game").put("app_category", "Games")), "admin");
        // Names that contain "admin" and "com.example.game" keep their own figures.
        TestSupport.approve(mContext, "admin", "com.example.game2");
        TestSupport.addUser(mContext, "sysadmin", false, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.approve(mContext, "sysadmin", "com.example.game");
        // sysadmin records 7 for com.example.game, and the sign-out stores that figure under
        // sysadmin only.
        TestSupport.login(mContext, "sysadmin", "");
        mUac.addToStatistics("com.example.game", 7L);
        mUac.signout(mContext, false);
        TestSupport.login(mContext, "admin", "");
        assertTrue(mUac.mIsLoggedIn);
        // admin records 42 for the same package during its own session.
        mUac.addToStatistics("com.example.game", 42L);
        mUac.signout(mContext, false);
        // admin's map holds one entry, 42 for com.example.game. com.example.game2 has no recorded
        // time, and sysadmin's 7 is neither added in nor allowed to overwrite it.
        Map<String, Long> stats = mUac.getUserStatisticsMap(mContext, "admin");
        assertEquals(1, stats.size());
        assertEquals(Long.valueOf(42), stats.get("com.example.game"));
        assertFalse(mUac.mIsLoggedIn);
        assertEquals(Long.valueOf(7),
                mUac.getUserStatisticsMap(mContext, "sysadmin").get("com.example.game"));

        // Resetting admin empties only admin's figures, and sysadmin's 7 stays.
        mUac.resetStatisticsForUser(mContext, "admin");
        assertTrue(mUac.getUserStatisticsMap(mContext, "admin").isEmpty());
        assertEquals(Long.valueOf(7),
                mUac.getUserStatisticsMap(mContext, "sysadmin").get("com.example.game"));
    }

    @Test
    public void wallpaperIsKeptPerLoggedInUser() throws Exception {
        TestSupport.addUser(mContext, "admin", true, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.login(mContext, "admin", "");
        // The 7 by 5 size is arbitrary, but reading back width 7 ties the returned bitmap to the
        // one stored here.
        mUac.setWallpaperForLoggedInUser(mContext, Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        Bitmap wallpaper = mUac.getWallpaperForLoggedInUser(mContext);
        assertNotNull(wallpaper);
        assertEquals(7, wallpaper.getWidth());
    }

    /** A callback that ignores what a test does not look at. */
    private static class RecordingCallBack implements UserCallBack {
        @Override
        public void onStartOperation() {
        }

        @Override
        public void onFinishedOperation() {
        }

        /**
         * Empty here; the first test overrides it to capture the list.
         */
        @Override
        public void onFinishedOperationWithResult(JSONArray list) {
        }

        @Override
        public void onErrorofOperation(Exception e) {
        }

        @Override
        public void onUserIdChanged(String oldUser, String newUser) {
        }
    }
}
