package com.lorlalin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lorlalin.account.ScreenReceiver;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.admin.TimeUtility;
import com.lorlalin.lockedlauncher.Utilities;

import org.robolectric.Shadows;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;

/** Shared test set-up: fresh singletons per test, users made through the controller. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Drops the app's singletons, which outlive a test inside Robolectric's sandbox. */
    public static void resetSingletons() {
        setStatic(UserAccountController.class, "mInstance", null);
        setStatic(TimeUtility.class, "mTimeUtilityInstance", null);
        setStatic(UserSettings.class, "mInstance", null);
        Utilities.notifications.clear();
        ScreenReceiver.mLoggedInUserWhileLock = null;
    }

    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a user with its own role (role 1, the admin role, when admin is true). */
    public static int addUser(Context context, String username, boolean admin,
            UserSettings.LOCK_MODE mode, String secret) throws Exception {
        UserAccountController uac = UserAccountController.getInstance();
        int roleId = 1;
        if (!admin) {
            uac.addNewRole(context, icon(), username, 2);
            roleId = uac.getRoledetailsByRoleName(context, username).getInt("_id");
        }
        String pin = mode == UserSettings.LOCK_MODE.PIN ? secret : "";
        String password = mode == UserSettings.LOCK_MODE.PASSWORD ? secret : "";
        String pattern = mode == UserSettings.LOCK_MODE.PATTERN ? secret : "";
        uac.addUsertoDB(context, username, username, password, pin, roleId, "", "", icon(), mode,
                pattern, "9999");
        idle();
        return roleId;
    }

    /** Logs the user in through the controller, as the login screens do. */
    public static void login(Context context, String username, String secret) {
        UserAccountController.getInstance().authenticateUser(context, username, secret);
        idle();
    }

    /**
     * Makes a launchable app with a bitmap icon; its MAIN/LAUNCHER activity is named after the
     * package's last segment (com.example.game.game), so hotseat titles differ per app.
     */
    public static void installApp(Context context, String pkg) {
        ShadowPackageManager spm = Shadows.shadowOf(context.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + pkg.substring(pkg.lastIndexOf('.')));
        spm.addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            spm.addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        spm.addActivityIcon(cn, new BitmapDrawable(context.getResources(), icon()));
    }

    public static Bitmap icon() {
        return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    }

    /** Runs the main looper dry, letting the controller's hotseat threads finish in between. */
    public static void idle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Approves the packages for the user, as the apps screens do. */
    public static void approve(Context context, String username, String... packages)
            throws Exception {
        for (String packageName : packages) {
            JSONObject app = new JSONObject();
            app.put("username", username);
            app.put("app_category", "");
            app.put("package_name", packageName);
            UserAccountController.getInstance().setUserApprovedApp(context, app);
        }
    }

    /**
     * Draws a pattern on a laid-out pattern view with one touch stroke through the given cells
     * (index = row * 3 + column).
     */
    public static void drawPattern(android.view.View view, int... cells) {
        float w = view.getWidth() / 3f;
        float h = view.getHeight() / 3f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
                    : android.view.MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i, action,
                    (cells[i] % 3 + 0.5f) * w, (cells[i] / 3 + 0.5f) * h, 0));
        }
        int last = cells[cells.length - 1];
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + cells.length,
                android.view.MotionEvent.ACTION_UP, (last % 3 + 0.5f) * w, (last / 3 + 0.5f) * h, 0));
        idle();
    }
}
