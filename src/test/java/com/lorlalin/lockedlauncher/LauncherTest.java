/*
 * Tests the home activity under Robolectric, using state built by shared helpers: users, approved
 * apps, logins and the setup flag kept in the app's preferences. Each test resets the singletons,
 * seeds that state and starts the launcher with a HOME intent. It then checks what the launcher
 * started, which views it shows and which wallpaper it draws behind the drag layer. The wallpaper
 * test keeps one activity controller so it can pause and resume around a delivered picker result,
 * while other tests start a fresh launcher after each login change.
 */
package com.lorlalin.lockedlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.account.SetupActivity;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.admin.AdminHomeActivity;
import com.lorlalin.locker.ScreenListenerService;
import com.lorlalin.phone.PhoneLoginActivity;
import com.lorlalin.phone.UsersListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * HOME on a new install opens the setup; the home screen of a logged-in user, with
 * the wallpaper that the user picks.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * These are package names of fake installed apps. In the visibility test only GAME and MAPS
     * are approved, so CHAT must not appear.
     */
    private static final String GAME = "com.example.game";
    private static final String MAPS = "com.example.maps";
    private static final String CHAT = "com.example.chat";

    private Application mContext;

    @Before
    public void setUp() {
        // Clears the singleton controller between tests, so one test's users and logins do not
        // carry into the next.
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
    }

    private Launcher startLauncher() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        // Runs queued main-looper work, so anything the launcher posted during setup has already
        // happened when the caller checks it.
        TestSupport.idle();
        return launcher;
    }

    private void setUpDone() {
        // With this flag set, HOME no longer redirects to the setup screen; the new-install test
        // relies on it being absent.
        mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("QUICK_SET_UP", true).commit();
    }

    private void loginAdmin() throws Exception {
        setUpDone();
        TestSupport.addUser(mContext, "admin", true, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.login(mContext, "admin", "");
    }

    /**
     * Reads the target class of an explicit intent and throws on an implicit one, which has no
     * component.
     */
    private static String component(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void homeOnANewInstallOpensTheSetup() {
        Launcher launcher = startLauncher();
        assertEquals(SetupActivity.class.getName(),
                component(shadowOf(launcher).getNextStartedActivity()));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void nonAdminSeesOnlyTheirAppsHotseatAndWallpaper() throws Exception {
        for (String pkg : new String[] {GAME, MAPS, CHAT}) {
            TestSupport.installApp(mContext, pkg);
        }
        setUpDone();
        int role = TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        JSONArray apps = new JSONArray();
        for (String pkg : new String[] {GAME, MAPS}) {
            apps.put(new JSONObject().put("package_name", pkg).put("app_category", ""));
        }
        UserAccountController uac = UserAccountController.getInstance();
        uac.setUserApprovedAppsForRoleId(mContext,
                new JSONObject().put("role_id", role).put("approved_apps", apps));
        // Polls up to 40 times, running queued work on each pass, until the user has two hot-seat
        // items; the hotseat checks below expect both approved apps there.
        for (int i = 0; i < 40 && uac.getHotSeatItemsCount(mContext, "kid") < 2; i++) {
            TestSupport.idle();
        }
        TestSupport.login(mContext, "kid", "");
        // Sets the wallpaper for whoever is logged in, so this call must come after the login.
        uac.setWallpaperForLoggedInUser(mContext, TestSupport.icon());

        Launcher launcher = startLauncher();
        // Starting the launcher for a logged-in user also starts the screen listener service.
        assertEquals(ScreenListenerService.class.getName(),
                component(shadowOf(mContext).getNextStartedService()));
        GridView grid = (GridView) launcher.findViewById(R.id.workspace);
        // Two of the three installed apps are approved, which gives two cells; position 1 holds
        // MAPS, the second approved app.
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals(MAPS, ((TextView) cell.findViewById(R.id.label)).getText().toString());
        // The admin entry is hidden because this user was added as a non-admin.
        assertEquals(View.GONE, launcher.findViewById(R.id.edit_user).getVisibility());
        assertTrue(launcher.findViewById(R.id.drag_layer).getBackground()
                instanceof BitmapDrawable);

        grid.performItemClick(cell, 1, 1);
        assertEquals(MAPS, shadowOf(launcher).getNextStartedActivity().getComponent()
                .getPackageName());

        LinearLayout hotseat = (LinearLayout) launcher.findViewById(R.id.hotseat);
        assertEquals(2, hotseat.getChildCount());
        // The first hotseat child opens GAME, the first approved app.
        hotseat.getChildAt(0).performClick();
        assertEquals(GAME, shadowOf(launcher).getNextStartedActivity().getComponent()
                .getPackageName());
    }

    /**
     * Returns the width of the wallpaper bitmap, or 0 when the drag layer's background is not a
     * bitmap; the test's 6-by-3 image makes 6 a distinct marker.
     */
    private static int wallpaperWidth(Launcher launcher) {
        Drawable background = launcher.findViewById(R.id.drag_layer).getBackground();
        if (background instanceof BitmapDrawable) {
            return ((BitmapDrawable) background).getBitmap().getWidth();
        }
        return 0;
    }

    @Test
    public void pickedWallpaperStaysWithItsUserAcrossSignOuts() throws Exception {
        loginAdmin();
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        // Keeps the controller rather than just the activity, so the test can pause and resume it
        // around the result.
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        Launcher launcher = home.get();
        launcher.findViewById(R.id.wallpaper_image).performClick();
        // Clicking the wallpaper tile must ask for any image type through ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File image = new File(mContext.getCacheDir(), "beach.png");
        FileOutputStream out = new FileOutputStream(image);
        // Writes a 6-by-3 PNG into the cache directory for the picker result to point at.
        Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                out);
        out.close();
        // The result is delivered while the activity is paused and is followed by a resume, which
        // is the order Android uses for activity results.
        home.pause();
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        home.resume();
        // A width of 6 shows that the picked image is now the background.
        assertEquals(6, wallpaperWidth(launcher));

        launcher.findViewById(R.id.user_logout).performClick();
        TestSupport.login(mContext, "kid", "");
        // The kid picked nothing and gets no bitmap wallpaper; after the kid signs out, the admin
        // gets the 6-pixel image back.
        assertEquals(0, wallpaperWidth(startLauncher()));
        UserAccountController.getInstance().signout(mContext, false);
        TestSupport.login(mContext, "admin", "");
        assertEquals(6, wallpaperWidth(startLauncher()));
    }

    @Test
    public void signOutSendsLogoutAndOpensTheLoginScreen() throws Exception {
        loginAdmin();
        Launcher launcher = startLauncher();
        shadowOf(launcher).clearNextStartedActivities();
        launcher.findViewById(R.id.user_logout).performClick();
        TestSupport.idle();

        List<Intent> sent = shadowOf(mContext).getBroadcastIntents();
        // Only the latest broadcast is checked, and it must carry the logout command.
        assertEquals("logout", sent.get(sent.size() - 1).getStringExtra("command"));
        assertTrue(!UserAccountController.getInstance().mIsLoggedIn);
        // The login screen is read from the application's shadow rather than the launcher's,
        // because it is started through the application context.
        assertEquals(PhoneLoginActivity.class.getName(),
                component(shadowOf(mContext).getNextStartedActivity()));
    }

    @Test
    public void adminEntryOpensTheUsersListOnAPhone() throws Exception {
        loginAdmin();
        Launcher launcher = startLauncher();
        View entry = launcher.findViewById(R.id.edit_user);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertEquals(UsersListActivity.class.getName(),
                component(shadowOf(launcher).getNextStartedActivity()));
    }

    /**
     * The large qualifier makes Robolectric report a large screen, where the same entry opens the
     * admin console instead of the users list.
     */
    @Test
    @Config(qualifiers = "large")
    public void adminEntryOpensTheAdminConsoleOnALargeScreen() throws Exception {
        loginAdmin();
        Launcher launcher = startLauncher();
        launcher.findViewById(R.id.edit_user).performClick();
        assertEquals(AdminHomeActivity.class.getName(),
                component(shadowOf(launcher).getNextStartedActivity()));
    }
}
