/*
 * Stores and queries launcher user accounts, roles, per-user approved apps, home-screen favorites
 * and per-user system settings through the launcher's content provider, and keeps the current
 * session state in memory and in SharedPreferences. One instance, obtained from getInstance, holds
 * a single UserCallBack and a Handler. Asynchronous operations call onStartOperation, post a
 * DBRunnable to that handler, and finish with an empty message (which becomes
 * onFinishedOperation), with onFinishedOperationWithResult, or with onErrorofOperation.
 * authenticateUser stores the username and role flags, setupSettingsForLoggedInUser applies that
 * user's stored settings, and signout adds in-memory usage durations to the approved-apps rows
 * before it opens the login screen. Role-wide operations loop over the users that
 * getUsersWithRoleId returns, and the hotseat helpers insert Favorites rows, partly on background
 * threads.
 */
package com.lorlalin.account;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.admin.TimeUtility;
import com.lorlalin.lockedlauncher.ItemInfo;
import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.LauncherApplication;
import com.lorlalin.lockedlauncher.LauncherSettings.APPROVED_APPS;
import com.lorlalin.lockedlauncher.LauncherSettings.Favorites;
import com.lorlalin.lockedlauncher.LauncherSettings.ROLES;
import com.lorlalin.lockedlauncher.LauncherSettings.SYSTEM_SETTINGS;
import com.lorlalin.lockedlauncher.LauncherSettings.USERS;
import com.lorlalin.phone.PhoneLoginActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so the only instance comes from getInstance, and every instance
 * field below is process-wide state describing whichever user is currently logged in.
 */
public class UserAccountController {
    public static boolean SHOW_OVERLAY_LAUNCHER = false;
    public static boolean SHOW_OVERLAY_GROUP = false;

    public enum APP_MODE{
        WORK,
        PLAY,
        DEFAULT
    }

    /**
     * The same preferences file holds the logged-in username under LOGGEDUSERNAME and also the
     * per-user notification flags, which setUserForNotificationPermission stores using the
     * username itself as the key.
     */
    private static final String PREFS = "com.lorlalin.lockedlauncher.prefs";
    private static final String LOGGEDUSERNAME = "LOGGED_IN_USER";

    /**
     * Created lazily by getInstance under the class lock and never replaced afterwards.
     */
    private static UserAccountController mInstance;
    /**
     * Static, but assigned only in the private constructor, which runs once. The no-argument
     * Handler binds to the Looper of the thread that first calls getInstance, so that thread needs
     * a Looper, and every DBRunnable posted here runs on that thread rather than in the
     * background.
     */
    private static Handler mHandler;

    /**
     * Stays -1 until authenticateUser succeeds. signout does not reset it, so after a logout it
     * still holds the role of the last user who logged in.
     */
    private int currentUserRoleId = -1;

    /**
     * Cache of package names that isWidgetApproved has already read for the current user.
     * authenticateUser clears it on every successful login, so a new user's approvals are read
     * again from the provider.
     */
    private final HashSet<String> mUserApprovedApps = new HashSet<String>();
    /**
     * Only one listener at a time. registerCallbacks replaces any earlier one, and every operation
     * checks for null before calling it.
     */
    private UserCallBack mLoginCallBack;

    /**
     * Set true by a successful authenticateUser and false by signout. signout does nothing at all
     * while it is false, which keeps a second logout from relaunching the login screen.
     */
    public boolean mIsLoggedIn = false;

    /**
     * Written only by setLoggedInAsAdmin during authentication and read by isLoggedInUserAnAdmin.
     */
    private boolean loggedInAsAdmin = false;

    /**
     * Changed only through setWorkMode. setupSettingsForLoggedInUser does not load it from the
     * stored WORKMODE setting.
     */
    private boolean isWorkModeEnabled = false;

    /**
     * Reset to false and then reloaded from the WIDGET row in setupSettingsForLoggedInUser, so a
     * user with no WIDGET row ends up with widgets disabled.
     */
    private boolean isWidgetEnabled = false;

    /**
     * Reset to false and then reloaded from the OUTGOINGCALLS row in setupSettingsForLoggedInUser.
     */
    private boolean isCallsAllowed = false;

    /**
     * setupSettingsForLoggedInUser does not reset this flag before loading, unlike the two above.
     * If the user has no LOGOUTONSCREENOFF row, the value set for the previous user stays in
     * place.
     */
    private boolean logoutOnScreenOff = false;

    /**
     * Read by updateUsertoDB to decide whether to stamp a new lastlogin time. Nothing in this
     * class sets it except the public setter.
     */
    private boolean userIdChanged = false;
    /**
     * Set by the role-wide approved-app operations so the launcher knows its app list must be
     * reloaded; cleared or set again only through setIsLauncherAppsChanged.
     */
    private boolean reloadLauncherApps = false;

    /**
     * Full class name compared against running services in isMyServiceRunning, which
     * toggleUserSetting uses to decide the stored NOTIFICATION status.
     */
    private static final String MY_SERVICE = "com.lorlalin.notification" +
            ".NotificationListener";
    private static final String TAG = "UserAccountController";

    /**
     * Usage durations gathered in memory since the last flush, keyed by the value written to the
     * package_name column. updateStatisticsForUser adds them to the stored totals and then empties
     * the map, which happens at signout.
     */
    private final Map<String, Long> mAppVsDurationMap = new HashMap<String,
            Long>();

    /**
     * When true, signout logs the name of the user being logged out.
     */
    private static final boolean DEBUG_LOADERS = true;

    /**
     * Synchronised on the class object, the same lock getInstance uses, so a listener swap cannot
     * interleave with the instance being created.
     */
    public void registerCallbacks(final UserCallBack listener){
        synchronized (UserAccountController.class) {
            mLoginCallBack = listener;
        }
    }

    /**
     * Clears the current listener whatever argument is passed, so a caller that unregisters also
     * removes a listener that a different caller registered later.
     */
    public void unRegisterCallbacks(final UserCallBack listener){
        synchronized (UserAccountController.class) {
            mLoginCallBack = null;
        }
    }

    /**
     * The handler ignores the message contents. Any message sent to it, in practice
     * sendEmptyMessage(0), turns into onFinishedOperation on whichever listener is registered when
     * the message is handled.
     */
    private UserAccountController(){
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(mLoginCallBack != null ){
                    mLoginCallBack.onFinishedOperation();
                }
            }
        };
    }

    /**
     * Synchronised so two threads calling this for the first time cannot each build an instance
     * and a separate Handler.
     */
    public static synchronized UserAccountController getInstance(){
        if (mInstance == null) {
            mInstance = new UserAccountController();
        }
        return mInstance;
    }

    /**
     * Returns the empty string when no name has been stored. signout does not remove the stored
     * name, so it can still be read after logout.
     */
    public String getLoggedInUser(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        String loggedInuser = prefs.getString(LOGGEDUSERNAME,"");
        return loggedInuser;
    }

    /**
     * commit writes synchronously, so the new name is already stored when authenticateUser reads
     * it again later in the same login run.
     */
    private void setLoggedUsername(Context context, String loggedUsername){
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(LOGGEDUSERNAME, loggedUsername);
        ed.commit();
    }

    /**
     * The key is expected to be a username, as written by setUserForNotificationPermission. An
     * unknown key returns false, meaning notifications are not allowed.
     */
    public boolean  IsUserAllowedNotificationPermission(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        boolean isNotificationAllowed = prefs.getBoolean(key, false);
        return isNotificationAllowed;
    }

    /**
     * Stores the flag under the username itself, in the same file as the logged-in-user entry.
     */
    public void setUserForNotificationPermission(Context context, String Username, boolean isNotificationAllowed){
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(Username, isNotificationAllowed);
        ed.commit();
    }


    /**
     * Looks up the role row by its _id and compares role_type with "admin", ignoring case. If
     * several rows match, the last one decides. If none match, the loop does not run and the flag
     * keeps its earlier value. Any exception, such as a missing role_type column, forces the flag
     * to false.
     */
    private void setLoggedInAsAdmin(Context context, int roleId){
        try{
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(ROLES.CONTENT_URI, null, "_id=?", new String[]{String.valueOf(roleId)}, null);

            int roleTypeIndex =
                    c.getColumnIndexOrThrow("role_type");
            while(c.moveToNext()){
                if(c.getString(roleTypeIndex).equalsIgnoreCase("admin")){
                    loggedInAsAdmin = true;
                }
                else {
                    loggedInAsAdmin = false;
                }
            }
            c.close();
        }
        catch (Exception ex){
            ex.printStackTrace();
            loggedInAsAdmin=false;
        }
    }

    public boolean isLoggedInUserAnAdmin(){
        return loggedInAsAdmin;
    }

    public boolean isWorkModeEnabled() {
        return isWorkModeEnabled;
    }

    public void setWorkMode(boolean setWorkMode) {
        isWorkModeEnabled = setWorkMode;
    }

    public boolean isUserIdChanged() {
        return userIdChanged;
    }

    public void setUserIdChanged(boolean userIdChanged) {
        this.userIdChanged = userIdChanged;
    }

    public boolean isLauncherAppsChanged() {
        return reloadLauncherApps;
    }

    public void setIsLauncherAppsChanged(boolean reloadApps) {
        this.reloadLauncherApps = reloadApps;
    }

    /**
     * True once addToStatistics has recorded a duration for this name since the last flush in
     * updateStatisticsForUser.
     */
    public boolean isAppEntryAvailable(String appName) {
        return mAppVsDurationMap.containsKey(appName);
    }

    /**
     * Replaces any duration already held for the name instead of adding to it. A caller that wants
     * a running total must read getAppDuration first and add to that value.
     */
    public void addToStatistics(String appName, Long duration) {
        mAppVsDurationMap.put(appName,duration);
    }

    /**
     * Returns null when no duration is held for the name, so unboxing the result without calling
     * isAppEntryAvailable first can throw.
     */
    public Long getAppDuration(String appName) {
        return mAppVsDurationMap.get(appName);
    }

    /**
     * Returns the user's apps with a positive stored duration, in the order of the provider's
     * "duration DESC" sort. The LinkedHashMap keeps that order for the caller. Durations are read
     * as text and parsed.
     */
    public Map<String, Long> getUserStatisticsMap(Context context, String
            userName){
        Map<String, Long> statisticsMap = new LinkedHashMap<String, Long>();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(APPROVED_APPS.CONTENT_URI, null,
                "username=?", new String[]
                        {userName}, "duration DESC");
        int packageNameIndex =
                c.getColumnIndexOrThrow("package_name");
        int durationIndex =
                c.getColumnIndexOrThrow("duration");

        while(c.moveToNext()){
            long duration = 0;
            String durationString = c.getString(durationIndex);

            // Null or blank durations count as 0 and are skipped by the check below. For example,
            // rows ("a","300"), ("b","") and ("c","0") produce only {a=300}. A non-numeric string
            // throws NumberFormatException out of the method.
            if( durationString != null && !durationString.trim().equals
                    ("")) {
                duration = new Long(durationString);
            }
            if( duration> 0 ){
                statisticsMap.put( c.getString(packageNameIndex), duration);
            }
        }
        c.close();

        return statisticsMap;
    }

    /**
     * Sets every stored duration of the user to 0. Durations still held in mAppVsDurationMap are
     * not touched and will be added on top at the next flush.
     */
    public void resetStatisticsForUser(Context context, String userName) {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("duration", 0);
        String updateWhere = "username=?";
        cr.update(APPROVED_APPS.CONTENT_URI, values, updateWhere,
                new String[]{userName});
    }

    /**
     * For each held app, reads the stored duration rows of the logged-in user, adds them to the
     * in-memory value and writes the sum back. For example, a held value of 120 and a stored "300"
     * give 420. If several rows match, they are all summed and each row receives that sum.
     */
    private void updateStatisticsForUser(Context context){

        ContentResolver cr = context.getContentResolver();

        // getLoggedInUser is read inside the loop, so the stored username must still be the user
        // whose durations these are. signout calls this before anything else changes that name.
        for(String appName : mAppVsDurationMap.keySet()){
            Cursor c = cr.query(APPROVED_APPS.CONTENT_URI, null,
                    "username=? and package_name=?",
                    new String[]{getLoggedInUser
                            (context), appName}, null);
            int durationIndex =
                    c.getColumnIndex("duration");
            Long totalDuration = mAppVsDurationMap.get(appName);

            while(c.moveToNext()) {
                String oldDuration = c.getString(durationIndex);
                if( oldDuration != null && !oldDuration.trim().equals
                        ("")) {
                    totalDuration+= new Long(oldDuration);
                }
            }
            c.close();
            ContentValues values = new ContentValues();
            values.put("duration", totalDuration);
            String updateWhere = "username=? and package_name=?";
            // If the user has no row for the app, this update changes nothing and the duration is
            // lost, because the map is cleared afterwards anyway.
            cr.update(APPROVED_APPS.CONTENT_URI, values, updateWhere,
                    new String[]{getLoggedInUser(context), appName});
        }
        mAppVsDurationMap.clear();
    }

    /**
     * onStartOperation fires at once on the calling thread. The credential check runs later, when
     * the handler processes the posted runnable. Success ends with the empty message that becomes
     * onFinishedOperation; failure ends with onErrorofOperation.
     */
    public void authenticateUser(final Context context, final String username, final String password){
        final ContentResolver cr = context.getContentResolver();

        if(mLoginCallBack!=null)
            mLoginCallBack.onStartOperation();

        // The runnable runs on the Looper thread of mHandler, so the provider queries happen on
        // that thread, not on a worker thread.
        mHandler.post(new DBRunnable(context){
            public void run() {
                // The supplied secret is first matched against the password column. If that does
                // not give exactly one row, the same string is retried against the pin column. For
                // example, a user typing a PIN gets 0 password matches and is then found by the
                // second query.
                Cursor c = cr.query(USERS.CONTENT_URI, null, "password=? and username=?", new String[]{password, username}, null);
                if (c.getCount() != 1) {
                    c.close();
                    c = cr.query(USERS.CONTENT_URI, null, "pin=? and username=?", new String[]{password, username}, null);
                }

                final int usernameIndex =
                        c.getColumnIndexOrThrow("username");
                final int emailIndex = c.getColumnIndexOrThrow("email_id");
                // Unlike the two lookups above, getColumnIndex returns -1 instead of throwing when
                // the column is missing, and the later getInt(-1) fails inside the try.
                final int roleIdIndex = c.getColumnIndex("role_id");
                try {

                    // Exactly one row is required. A duplicate username with the same secret gives
                    // a count of 2 and is reported as incorrect credentials.
                    if (c.getCount() == 1) {
                        while (c.moveToNext()) {
                            Log.v(TAG, "OLD USERNAME IS -- " +
                                    getLoggedInUser(context) + " " +
                                    "-- userIdChanged -- " +
                                    isUserIdChanged());
                            Log.v(TAG,"USER FROM DB -- Username: "
                                    + c.getString(usernameIndex)
                                    + " email_id "
                                    + c.getString(emailIndex));
                            // The previous name is read before it is overwritten, so
                            // onUserIdChanged receives both names. On a device where nobody has
                            // logged in yet, the old name is the empty string.
                            String oldUserId = getLoggedInUser(context);
                            setLoggedUsername(context, c.getString(usernameIndex));
                            mIsLoggedIn = true;
                            // Makes a second provider query, on the roles table, to set the admin
                            // flag from this user's role_id.
                            setLoggedInAsAdmin(context, c.getInt(roleIdIndex));

                            currentUserRoleId = c.getInt(roleIdIndex);

                            if (mLoginCallBack != null)
                                mLoginCallBack.onUserIdChanged(oldUserId, c.getString(usernameIndex));
                        }

                        // Clears the widget-approval cache so isWidgetApproved reads the new
                        // user's list instead of answering from the previous user's entries.
                        mUserApprovedApps.clear();

                        // The message is queued behind this runnable, so listeners always see
                        // onUserIdChanged before onFinishedOperation.
                        mHandler.sendEmptyMessage(0);
                    } else {
                        if (mLoginCallBack != null)
                            mLoginCallBack.onErrorofOperation(new Exception
                                    ("Username/Password Incorrect"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (mLoginCallBack != null)
                        mLoginCallBack.onErrorofOperation(ex);
                } finally {
                    c.close();
                }

            }
        });

    }

    /**
     * Only acts while a user is logged in. It hands the current name to ScreenReceiver, flushes
     * usage durations, and opens the login screen. The stored username itself is left in place,
     * which is why updateStatisticsForUser can still find it.
     */
    public void signout(Context context, boolean isLocked){
        if (mIsLoggedIn) {
            mIsLoggedIn = false;
            ScreenReceiver.mLoggedInUserWhileLock = getLoggedInUser(context);
            SharedPreferences prefs = context.getSharedPreferences(PREFS,
                    Context.MODE_PRIVATE);
            if (DEBUG_LOADERS)
                Log.v(TAG, "Logging out user " + prefs.getString(LOGGEDUSERNAME, null));
            TimeUtility.getInstance().clearSignoutProcess(context);
            // Must run while the stored username still names the departing user, because the flush
            // writes durations under getLoggedInUser.
            updateStatisticsForUser(context);

            Intent intent;
            // Tablets get LoginActivity. Other devices get PhoneLoginActivity plus an is_locked
            // extra carrying the isLocked argument.
            if(Launcher.isTablet(context)){
                intent = new Intent(context,LoginActivity.class);
            }else {
                 intent = new Intent(context,PhoneLoginActivity.class);
                intent.putExtra("is_locked",isLocked);
            }
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a context that
            // is not an Activity, which this method may receive.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                    .FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addCategory(Intent.CATEGORY_MONKEY);
            context.startActivity(intent);
        }

    }

    /**
     * Empties the approved-apps, users, roles, system-settings and favorites tables in that order.
     * Any exception is swallowed without a trace, so a failure part-way leaves the later tables
     * untouched and the caller is not told.
     */
    public void deleteAllFromDB(Context context){
        ContentResolver contentResolver = context.getContentResolver();

        try {
            // Delete from Approved_App Table
            contentResolver.delete(
                    APPROVED_APPS.CONTENT_URI,
                    null,
                    null
            );
            // Delete from Users Table
            contentResolver.delete(
                    USERS.CONTENT_URI,
                    null,
                    null
            );

            // Delete from Roles Table
            contentResolver.delete(
                    ROLES.CONTENT_URI,
                    null,
                    null
            );

            // Delete from System Settings Table
            contentResolver.delete(
                    SYSTEM_SETTINGS.CONTENT_URI,
                    null,
                    null
            );

            // Delete from Favorites Table
            contentResolver.delete(
                    Favorites.CONTENT_URI,
                    null,
                    null
            );
        }catch (Exception e){
        }
    }

    /**
     * Runs on the handler. For each user holding the role, it removes the approval row and the
     * matching shortcut, and if a Favorites row with that launch-activity title exists, it deletes
     * it and fills one free hotseat slot with another approved app.
     */
    public void deleteApprovedAppForRole(final Context context, final String package_name, final Integer role_id) {
        ContentResolver contentResolver = context.getContentResolver();
        if(mLoginCallBack!=null)
            mLoginCallBack.onStartOperation();
        mHandler.post(new DBRunnable(context){
            @Override
            public void run() {
                JSONArray users = getUsersWithRoleId(context, role_id);
                try {
                    for(int i=0;i<users.length();i++){
                        String username = users.getJSONObject(i).getString("username");
                        String[] args = {username,package_name};
                        contentResolver.delete(APPROVED_APPS.CONTENT_URI, "username=? and package_name=?", args);
                        // deleteShortcut matches Favorites by application label, while the hotseat
                        // check below matches by the launch activity's short class name, so both
                        // title forms are cleared.
                        deleteShortcut(context,username,package_name);
                        if(checkApprovedAppExistenceInHotseat(context,username,package_name)){
                            deleteHotSeatItemFromDB(context,username,package_name);
                            addExistingApprovedAppShortcutInHotSeat(context,username);
                        }
                        // Earlier iterations set the flag false and only the last one sets it
                        // true. The flag therefore ends true whenever the loop completes at least
                        // one user. A role with no users leaves the flag untouched but still
                        // reports finished.
                        if(i==users.length()-1){
                            UserAccountController.getInstance().setIsLauncherAppsChanged(true);
                        }
                        else {
                            UserAccountController.getInstance().setIsLauncherAppsChanged(false);
                        }

                    }
                    mHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    if(mLoginCallBack != null)
                        mLoginCallBack.onErrorofOperation(e);
                }
            }
        });
    }

    /**
     * Runs synchronously and sends the finished message without a matching onStartOperation. It
     * deletes the user's approved apps and favorites except those belonging to the two package
     * names listed in the first where clause, whose Favorites titles are looked up as
     * launch-activity short class names.
     */
    public void deleteAllAppsforUser(final Context context, final String username){
        try {
            ContentResolver contentResolver = context.getContentResolver();
            String[] appArgs = {username};
            contentResolver.delete(APPROVED_APPS.CONTENT_URI, "username=? and package_name not in ('com.android.settings','com.android.vending' )", appArgs);

            PackageManager pm = context.getPackageManager();
            // If either package has no launch intent, the lookup returns null and the following
            // line throws. The catch then reports onErrorofOperation after the approved-apps rows
            // have already been deleted.
            Intent intentForSettingsApp = pm.getLaunchIntentForPackage("com.android.settings");
            String settingsTitle = intentForSettingsApp.getComponent().getShortClassName();
            Intent intentForPlayApp = pm.getLaunchIntentForPackage("com.android.vending");
            String playTitle = intentForPlayApp.getComponent().getShortClassName();

            // The two titles are joined into the SQL text instead of being passed as arguments,
            // and only the username is bound through argsForFavourites.
            String whereForFavourites = "username =? and title not in ('" + settingsTitle + "','" + playTitle + "' )";
            String[] argsForFavourites = {username};
            contentResolver.delete(Favorites.CONTENT_URI,whereForFavourites,argsForFavourites);
            mHandler.sendEmptyMessage(0);
        }catch(Exception e){
            if(mLoginCallBack != null)
                mLoginCallBack.onErrorofOperation(e);
        }

    }

    /**
     * Runs on the handler. For each user holding the role, it calls deleteAllAppsforUser, which
     * also sends its own finished message. onFinishedOperation can therefore fire once per user
     * and once more at the end.
     */
    public void deleteAllAppsforRoleId(final Context context,final Integer role_id){
        if(mLoginCallBack!=null)
            mLoginCallBack.onStartOperation();

        mHandler.post(new DBRunnable(context){
            @Override
            public void run() {
                try {
                    JSONArray users = getUsersWithRoleId(context, role_id);
                    try {
                        for (int i = 0; i < users.length(); i++) {
                            String username = users.getJSONObject(i).getString("username");
                            deleteAllAppsforUser(context, username);
                            // After the delete, the user's list holds only the kept packages. Any
                            // that remain are placed in free hotseat slots on a background thread,
                            // which may still be running when the finished message arrives.
                            JSONArray approvedAppsArray = getUserApprovedApps(context, username);
                            if (approvedAppsArray.length() != 0) {
                               addHotSeatItemInNextFreeCell(context, username, approvedAppsArray);
                            }
                            if (i == users.length() - 1) {
                                UserAccountController.getInstance().setIsLauncherAppsChanged(true);
                            } else {
                                UserAccountController.getInstance().setIsLauncherAppsChanged(false);
                            }
                        }
                    } catch (Exception e) {
                        // The inner catch reports the error but then falls through to the finished
                        // message below, so a listener can receive both onErrorofOperation and
                        // onFinishedOperation.
                        if (mLoginCallBack != null)
                            mLoginCallBack.onErrorofOperation(e);
                    }
                    mHandler.sendEmptyMessage(0);
                }catch (Exception e){
                    if (mLoginCallBack != null)
                        mLoginCallBack.onErrorofOperation(e);
                }
            }
        });
    }

    /**
     * Synchronous and without callbacks. It removes one username's rows from the users,
     * approved-apps, system-settings and favorites tables. The first exception stops the remaining
     * deletes and is only printed. The role row is not touched.
     */
    public void deleteUserFromDB(Context context, String username){
        ContentResolver contentResolver = context.getContentResolver();
        try {
            // Delete User with username
            String[] args = {username};
            contentResolver.delete(
                    USERS.CONTENT_URI,
                    "username=?",
                    args
            );

            // Delete User Approved Apps for username
            contentResolver.delete(
                    APPROVED_APPS.CONTENT_URI,
                    "username=?",
                    args
            );

            // Delete User Settings for username
            contentResolver.delete(
                    SYSTEM_SETTINGS.CONTENT_URI,
                    "username=?",
                    args
            );

            // Delete User Favourites for username
            contentResolver.delete(
                    Favorites.CONTENT_URI,
                    "username=?",
                    args
            );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteRoleFromDB(Context context, int role_id){
        ContentResolver contentResolver = context.getContentResolver();
        // The user list is read before anything is deleted. Once the users rows are removed at the
        // end, this query would find nobody, so the per-user cleanup depends on this order.
        JSONArray userList = getUsersWithRoleId(context,role_id);
        // Each cleanup step has its own try block, so a failure reading one user's name stops only
        // that table's loop. The next two blocks catch only JSONException, so a provider exception
        // thrown there leaves the method.
        try {
            // Delete Favourites of Users residing in the Role deleted
            String userName;
            for (int i = 0; i < userList.length(); i++) {
                userName = userList.getJSONObject(i).getString("username");
                String[] selectionArgs = {userName};
                contentResolver.delete(
                        Favorites.CONTENT_URI,
                        "username = ?",
                        selectionArgs
                );
            }
        }catch (Exception e){
            Log.e(TAG,"Error while deleting User Favorites: "+e.toString());
        }

        try {
            // Delete Settings of all Users residing in the Role
            String userName;
            for (int i = 0; i < userList.length(); i++) {
                userName = userList.getJSONObject(i).getString("username");
                String[] selectionArgs = {userName};
                contentResolver.delete(
                        SYSTEM_SETTINGS.CONTENT_URI,
                        "username = ?",
                        selectionArgs
                );
            }
        }catch (JSONException e){
            Log.e(TAG,"Error while deleting User Settings: "+e.toString());
        }

        try {
            // Delete Approved Apps of all Users residing in the Role
            String userName;
            for (int i = 0; i < userList.length(); i++) {
                userName = userList.getJSONObject(i).getString("username");
                String[] selectionArgs = {userName};
                contentResolver.delete(
                        APPROVED_APPS.CONTENT_URI,
                        "username = ?",
                        selectionArgs
                );
            }
        }catch (JSONException e){
            Log.e(TAG,"Error while deleting User Approved Apps: "+e.toString());
        }

        // Users of the role are removed first and the role row afterwards, both matched by the
        // numeric role id.
        try {
            String where = "role_id = ?";
            String args[] = {String.valueOf(role_id)};
            // Delete Users with the role
            contentResolver.delete(
                    USERS.CONTENT_URI,
                    where,
                    args
            );

            where = "_id = ?";
            String args1[] = {String.valueOf(role_id)};
            // Delete the Role
            contentResolver.delete(
                    ROLES.CONTENT_URI,
                    where,
                    args1
            );
        }catch (Exception e){
            if (mLoginCallBack != null)
                mLoginCallBack.onErrorofOperation(e);
        }

        // Sent even when an earlier step failed, so the listener may see onErrorofOperation
        // followed by onFinishedOperation.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Runs on the handler and returns its result through onFinishedOperationWithResult instead of
     * the empty finished message. Each user becomes a JSONObject holding all listed columns,
     * including password, pin, pattern and reset PIN, and role_id as a string.
     */
    public void getAllUsers(final Context context){
        if(mLoginCallBack!=null)
            mLoginCallBack.onStartOperation();
        mHandler.post(new DBRunnable(context){
            @Override
            public void run() {
                Cursor c = null;
                try {
                    JSONArray usersList = new JSONArray();
                    ContentResolver cr = context.getContentResolver();
                    c = cr.query(USERS.CONTENT_URI, null, null, null,
                            null);
                    int usernameIndex =
                            c.getColumnIndexOrThrow("username");
                    int displayNameIndex =
                            c.getColumnIndexOrThrow("display_name");
                    int emailIndex =
                            c.getColumnIndexOrThrow("email_id");
                    int roleIndex =
                            c.getColumnIndexOrThrow("role_id");
                    int lastloginIndex =
                            c.getColumnIndexOrThrow("lastlogin");
                    int iconIndex =
                            c.getColumnIndexOrThrow("icon");
                    int passwordIndex = c.getColumnIndexOrThrow("password");
                    int pinIndex = c.getColumnIndexOrThrow("pin");
                    int lockModeIndex = c.getColumnIndexOrThrow("lockmode");
                    int patternIndex = c.getColumnIndexOrThrow("patternValue");
                    int resetPinIndex = c.getColumnIndexOrThrow("resetPin");

                    while (c.moveToNext()) {
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("username", c.getString(usernameIndex));
                        userInfo.put("display_name", c.getString(displayNameIndex));
                        userInfo.put("email_id", c.getString(emailIndex));
                        userInfo.put("role_id", c.getString(roleIndex));
                        userInfo.put("lastlogin", c.getString(lastloginIndex));
                        userInfo.put("icon", c.getBlob(iconIndex));
                        userInfo.put("password", c.getString(passwordIndex));
                        userInfo.put("pin" , c.getString(pinIndex));
                        userInfo.put("lockmode" , c.getInt(lockModeIndex));
                        userInfo.put("patternValue", c.getString(patternIndex));
                        userInfo.put("resetPin", c.getString(resetPinIndex));
                        // Each object is stored at the cursor's position, so the array index
                        // matches the row order of the provider's unsorted result.
                        usersList.put(c.getPosition(), userInfo);
                    }
                    if(mLoginCallBack != null)
                        mLoginCallBack.onFinishedOperationWithResult
                                (usersList);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mLoginCallBack != null)
                        mLoginCallBack.onErrorofOperation(e);
                }finally {
                    if(c!=null)
                        c.close();
                }
            }
        });
    }

    /**
     * Same as getAllUsers except that the provider sorts by role_id, so users of one role are
     * adjacent and array index 0 is a user with the lowest role_id.
     */
    public void getAllUsersInOrder(final Context context){
        if(mLoginCallBack!=null)
            mLoginCallBack.onStartOperation();
        mHandler.post(new DBRunnable(context){
            @Override
            public void run() {
                Cursor c = null;
                try {
                    JSONArray usersList = new JSONArray();
                    ContentResolver cr = context.getContentResolver();
                    c = cr.query(USERS.CONTENT_URI, null, null, null,
                            "role_id");
                    int usernameIndex =
                            c.getColumnIndexOrThrow("username");
                    int displayNameIndex =
                            c.getColumnIndexOrThrow("display_name");
                    int emailIndex =
                            c.getColumnIndexOrThrow("email_id");
                    int roleIndex =
                            c.getColumnIndexOrThrow("role_id");
                    int lastloginIndex =
                            c.getColumnIndexOrThrow("lastlogin");
                    int iconIndex =
                            c.getColumnIndexOrThrow("icon");
                    int passwordIndex = c.getColumnIndexOrThrow("password");
                    int pinIndex = c.getColumnIndexOrThrow("pin");
                    int lockModeIndex =c.getColumnIndexOrThrow("lockmode");
                    int patternIndex =c.getColumnIndexOrThrow("patternValue");
                    int resetIndex = c.getColumnIndexOrThrow("resetPin");

                    while (c.moveToNext()) {
                        JSONObject userInfo = new JSONObject();
                        userInfo.put("username", c.getString(usernameIndex));
                        userInfo.put("display_name", c.getString(displayNameIndex));
                        userInfo.put("email_id", c.getString(emailIndex));
                        userInfo.put("role_id", c.getString(roleIndex));
                        userInfo.put("lastlogin", c.getString(lastloginIndex));
                        userInfo.put("icon", c.getBlob(iconIndex));
                        userInfo.put("password", c.getString(passwordIndex));
                        userInfo.put("pin" ,c.getString(pinIndex));
                        userInfo.put("lockmode" , c.getInt(lockModeIndex));
                        userInfo.put("patternValue",c.getString(patternIndex));
                        userInfo.put("resetPin",c.getString(resetIndex));
                        usersList.put(c.getPosition(), userInfo);
                    }
                    if(mLoginCallBack != null)
                        mLoginCallBack.onFinishedOperationWithResult
                                (usersList);
                }catch (Exception e){
                    e.printStackTrace();
                    if(mLoginCallBack != null)
                        mLoginCallBack.onErrorofOperation(e);
                }finally {
                    if(c!=null)
                        c.close();
                }
            }
        });
    }

    /**
     * Synchronous. Returns the users with the given role in provider order, or an empty array when
     * the role has none. Several callers take index 0 as the role's representative user. A null
     * role_id throws at toString, and a missing column throws before the try, so neither reaches
     * the catch.
     */
    public JSONArray getUsersWithRoleId(Context context, Integer role_id){
        JSONArray usersList = new JSONArray();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(
                USERS.CONTENT_URI,
                null,
                "role_id = ?",
                new String[] {role_id.toString()},
                null);

        int usernameIndex = c.getColumnIndexOrThrow("username");
        int displayNameIndex = c.getColumnIndexOrThrow("display_name");
        int emailIndex = c.getColumnIndexOrThrow("email_id");
        int roleIndex = c.getColumnIndexOrThrow("role_id");
        int lastloginIndex = c.getColumnIndexOrThrow("lastlogin");
        int iconIndex = c.getColumnIndexOrThrow("icon");
        int passwordIndex = c.getColumnIndexOrThrow("password");
        int pinIndex = c.getColumnIndexOrThrow("pin");
        int lockModeIndex =c.getColumnIndexOrThrow("lockmode");
        int patternIndex =c.getColumnIndexOrThrow("patternValue");
        int resetPinIndex = c.getColumnIndexOrThrow("resetPin");

        try {
            while (c.moveToNext()) {
                JSONObject userInfo = new JSONObject();
                userInfo.put("username", c.getString(usernameIndex));
                userInfo.put("display_name", c.getString(displayNameIndex));
                userInfo.put("email_id", c.getString(emailIndex));
                userInfo.put("role_id", c.getString(roleIndex));
                userInfo.put("lastlogin", c.getString(lastloginIndex));
                userInfo.put("icon", c.getBlob(iconIndex));
                userInfo.put("password", c.getString(passwordIndex));
                userInfo.put("pin" ,c.getString(pinIndex));
                userInfo.put("lockmode" , c.getInt(lockModeIndex));
                userInfo.put("patternValue",c.getString(patternIndex));
                userInfo.put("resetPin",c.getString(resetPinIndex));
                usersList.put(c.getPosition(), userInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.close();
        }

        return usersList;
    }


    /**
     * Queries the URI that USERS.getContentUri builds for the username and returns null unless
     * exactly one row comes back. Here role_id is an int, whereas the list methods above store it
     * as a string.
     */
    public JSONObject getUserInfo(String username, Context context){
        ContentResolver cr = context.getContentResolver();
        JSONObject userInfo = null;
        Cursor c = cr.query(
                USERS.getContentUri(username,false),
                null,
                null,
                null,
                null);

        int displayNameIndex = c.getColumnIndexOrThrow("display_name");
        int emailIndex = c.getColumnIndexOrThrow("email_id");
        int roleIndex = c.getColumnIndexOrThrow("role_id");
        int lastloginIndex = c.getColumnIndexOrThrow("lastlogin");
        int iconIndex = c.getColumnIndexOrThrow("icon");
        try {
            if(c.getCount()==1){
                userInfo = new JSONObject();
                while (c.moveToNext()) {
                    userInfo.put("display_name", c.getString(displayNameIndex));
                    userInfo.put("email_id", c.getString(emailIndex));
                    userInfo.put("role_id", c.getInt(roleIndex));
                    userInfo.put("lastlogin", c.getString(lastloginIndex));
                    userInfo.put("icon", c.getBlob(iconIndex));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            c.close();
        }
        return userInfo;
    }

    /**
     * Like getUserInfo but returns the credential fields needed by an edit screen. It returns null
     * unless exactly one row matches, and role_id is an int.
     */
    public JSONObject getUserInfoForEdit(String username, Context context){
        ContentResolver cr = context.getContentResolver();
        JSONObject userInfo = null;
        Cursor c = cr.query(
                USERS.getContentUri(username,false),
                null,
                null,
                null,
                null);

        int roleIndex = c.getColumnIndexOrThrow("role_id");
        int userNameIndex = c.getColumnIndexOrThrow("username");
        int displayNameIndex = c.getColumnIndexOrThrow("display_name");
        int iconIndex = c.getColumnIndexOrThrow("icon");
        int pinIndex = c.getColumnIndexOrThrow("pin");
        int passwordIndex = c.getColumnIndexOrThrow("password");
        int lockModeIndex =c.getColumnIndexOrThrow("lockmode");
        int patternIndex =c.getColumnIndexOrThrow("patternValue");
        int resetPinIndex = c.getColumnIndexOrThrow("resetPin");
        try {
            if(c.getCount()==1){
                userInfo = new JSONObject();
                while (c.moveToNext()) {
                    userInfo.put("display_name", c.getString(displayNameIndex));
                    userInfo.put("username", c.getString(userNameIndex));
                    userInfo.put("role_id", c.getInt(roleIndex));
                    userInfo.put("password", c.getString(passwordIndex));
                    userInfo.put("pin" ,c.getString(pinIndex));
                    userInfo.put("icon", c.getBlob(iconIndex));
                    userInfo.put("lockmode" , c.getInt(lockModeIndex));
                    userInfo.put("patternValue",c.getString(patternIndex));
                    userInfo.put("resetPin",c.getString(resetPinIndex));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        finally {
            c.close();
        }
        return userInfo;
    }

    /**
     * Returns every role with its _id as an int, priority as a string and icon as raw bytes. Read
     * errors are printed and the array built so far is returned.
     */
    public JSONArray getAllRoles(Context context){
        ContentResolver cr = context.getContentResolver();
        JSONArray rolesInfo = new JSONArray();
        Cursor c = cr.query(
                ROLES.CONTENT_URI,
                null,
                null,
                null,
                null);

        int idIndex =
                c.getColumnIndexOrThrow("_id");
        int rolePriorityIndex =
                c.getColumnIndexOrThrow("priority");
        int roleTypeIndex =
                c.getColumnIndexOrThrow("role_type");
        int iconIndex =
                c.getColumnIndexOrThrow("icon");
        try {
            while (c.moveToNext()) {
                JSONObject roleInfo = new JSONObject();
                roleInfo.put("_id", c.getInt(idIndex));
                roleInfo.put("role_type", c.getString(roleTypeIndex));
                roleInfo.put("priority", c.getString(rolePriorityIndex));
                roleInfo.put("icon", c.getBlob(iconIndex));
                rolesInfo.put(roleInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.close();
        }

        return rolesInfo;
    }

    /**
     * LIKE with wildcards narrows the rows, and the equalsIgnoreCase check keeps only exact names.
     * For example, "admin" lets "Admin" and "sysadmin" through the query but keeps only "Admin".
     * If several rows pass, the last one overwrites the others. With no match, an empty object is
     * returned.
     */
    public JSONObject getRoledetailsByRoleName(Context context, String role_type){
        ContentResolver cr = context.getContentResolver();
        JSONObject roleInfo = new JSONObject();
        Cursor c = cr.query(
                ROLES.CONTENT_URI,
                null,
                "role_type like ?",
                new String[]{"%"+role_type+"%"},
                null);

        int idIndex =
                c.getColumnIndexOrThrow("_id");
        int rolePriorityIndex =
                c.getColumnIndexOrThrow("priority");
        int roleTypeIndex =
                c.getColumnIndexOrThrow("role_type");
        int iconIndex =
                c.getColumnIndexOrThrow("icon");
        try {
               while (c.moveToNext()) {
                if(c.getString(roleTypeIndex).equalsIgnoreCase(role_type)) {
                    roleInfo.put("_id", c.getInt(idIndex));
                    roleInfo.put("role_type", c.getString(roleTypeIndex));
                    roleInfo.put("priority", c.getString(rolePriorityIndex));
                    roleInfo.put("icon", c.getBlob(iconIndex));
                }
            }
            }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.close();
        }

        return roleInfo;
    }


    /**
     * A role has no approval list of its own. The approved apps of the first user returned for the
     * role stand for the whole role. Null is returned both for an empty list and for a role with
     * no users, where getJSONObject(0) throws and the catch hides it.
     */
    public JSONArray getRoleApprovedApps(Context context, int role_id) throws JSONException {
        JSONArray approvedApps = null;
        try{
                approvedApps = getUserApprovedApps(context, getUsersWithRoleId(context, role_id).getJSONObject(0).getString("username"));
        }catch (Exception e){
            e.printStackTrace();
        }

        if (approvedApps==null || approvedApps.length()<=0){
            approvedApps = null;
        }

        return approvedApps;
    }


    /**
     * Returns one object per approval row in provider order, with _id read as a string. An unknown
     * user gives an empty array, never null.
     */
    public JSONArray getUserApprovedApps(Context context, String username) throws JSONException {
        JSONArray approvedApps = new JSONArray();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(
                APPROVED_APPS.CONTENT_URI,
                null,
                "username=?",
                new String[] {username},
                null);

        int packageNameIndex =
                c.getColumnIndexOrThrow("package_name");
        int appCategoryIndex =
                c.getColumnIndexOrThrow("app_category");

        int idIndex =
                c.getColumnIndexOrThrow("_id");

        try {
            while (c.moveToNext()) {
                JSONObject approvedApp = new JSONObject();
                approvedApp.put("package_name", c.getString(packageNameIndex));
                approvedApp.put("app_category", c.getString(appCategoryIndex));
                approvedApp.put("_id", c.getString(idIndex));
                approvedApps.put(approvedApp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.close();
        }

        return approvedApps;
    }

    /**
     * Answers from mUserApprovedApps when the name is cached. Otherwise it scans the user's list,
     * caching each name it passes until a case-insensitive match stops the scan. For example, with
     * [a,b,c], asking for b caches a and b. A name that is never approved is not cached, so every
     * such call scans the whole list again.
     */
    public boolean isWidgetApproved(Context context, String widgetPackageName) {
        boolean isApproved = true;
        // The cache lookup is case-sensitive while the scan below compares ignoring case, so a
        // differently cased name misses the cache and triggers a scan that can still return true.
        if(!mUserApprovedApps.contains(widgetPackageName)) {
            try {
                UserAccountController accountInstance = UserAccountController.getInstance();
                String loggedInUser = accountInstance.getLoggedInUser(context);
                JSONArray approvedPackageNames = accountInstance.getUserApprovedApps(context, loggedInUser);

                if (approvedPackageNames != null) {
                    isApproved = false;
                    for (int k = 0; k < approvedPackageNames.length(); k++) {
                        mUserApprovedApps.add(approvedPackageNames.getJSONObject(k).getString(
                                "package_name"));
                        if (widgetPackageName.equalsIgnoreCase(approvedPackageNames.getJSONObject(k).getString("package_name"))) {
                            isApproved = true;
                            break;
                        } else {
                            isApproved = false;
                        }
                    }
                } else {
                    isApproved = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isApproved = false;
            }
        }
        return isApproved;
    }

    /**
     * Inserts one row per entry for the given user, with no check for rows that already exist. An
     * entry missing app_category or package_name throws JSONException after the earlier entries
     * have been inserted.
     */
    public void setUserApprovedAppsByBatch(Context context, JSONArray approvedAppList, String userName) throws JSONException{
            for(int i=0;i<approvedAppList.length();i++) {
                JSONObject approvedApp = approvedAppList.getJSONObject(i);
                ContentResolver cr = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("username", userName);
                values.put("app_category", approvedApp.getString("app_category"));
                values.put("package_name", approvedApp.getString("package_name"));
                cr.insert(APPROVED_APPS.CONTENT_URI, values);

            }

    }

    /**
     * Runs on the handler. It reads role_id and approved_apps from the object, queues one row for
     * every pair of user and app, for example 3 users and 4 apps give 12 rows, and writes them
     * with a single bulkInsert.
     */
    public void setUserApprovedAppsForRoleId(final Context context, final JSONObject approvedAppObject) throws JSONException {
        if(mLoginCallBack!=null)
            mLoginCallBack.onStartOperation();

        mHandler.post(new DBRunnable(context){
            @Override
            public void run() {
                try {
                   ContentResolver cr = context.getContentResolver();
                    int role_id = approvedAppObject.getInt("role_id");
                    JSONArray userNames = getUsersWithRoleId(context, role_id);
                    JSONArray approvedAppList = approvedAppObject.getJSONArray("approved_apps");
                    List<ContentValues> listOfContentValues = new ArrayList<ContentValues>();
                    // Hotseat shortcuts are added only for the role's first user. A role with no
                    // users throws here, so the error callback fires and nothing is inserted.
                    String username = getUsersWithRoleId(context, role_id).getJSONObject(0).getString("username");
                    addHotSeatItems(context,username,approvedAppList);
                    boolean flagForContentChanged = false;
                    for(int j=0 ; j<userNames.length(); j++) {
                        for (int i = 0; i < approvedAppList.length(); i++) {
                            ContentValues values = new ContentValues();
                            JSONObject approvedApp = approvedAppList.getJSONObject(i);
                            values.put("username", ((JSONObject) userNames.get(j)).getString("username"));
                            values.put("app_category", approvedApp.getString("app_category"));
                            values.put("package_name", approvedApp.getString("package_name"));
                            listOfContentValues.add(values);
                            flagForContentChanged = true;
                        }
                    }
                    ContentValues[] valuesArray = new ContentValues[listOfContentValues.size()];
                    listOfContentValues.toArray(valuesArray);
                    cr.bulkInsert(APPROVED_APPS.CONTENT_URI, valuesArray);

                    // True whenever at least one row was queued. A role whose users exist but
                    // whose app list is empty sets the flag false.
                    if(flagForContentChanged){
                        UserAccountController.getInstance().setIsLauncherAppsChanged(true);
                    }
                    else{
                        UserAccountController.getInstance().setIsLauncherAppsChanged(false);
                    }
                    mHandler.sendEmptyMessage(0);
                }
                catch (Exception e) {
                    if (mLoginCallBack != null)
                        mLoginCallBack.onErrorofOperation(e);
                }
            }
        });
    }

    public void setUserApprovedAppsForRolePriority(Context context, JSONObject approvedAppObject) throws JSONException {
    }

    /**
     * Inserts a single approval row. The object must contain username, app_category and
     * package_name, otherwise JSONException is thrown before anything is written.
     */
    public void setUserApprovedApp(Context context, JSONObject approvedApp) throws UserException, JSONException {

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("username", approvedApp.getString("username"));
            values.put("app_category", approvedApp.getString("app_category"));
            values.put("package_name", approvedApp.getString("package_name"));
            cr.insert(APPROVED_APPS.CONTENT_URI, values);

    }

    /**
     * Inserts the user and returns true. The role's approved apps are then copied to the new user
     * later, on the handler. A SQLException from the insert is reported as
     * UserAlreadyAvailableException. A null iconData or lockmode throws before the insert.
     */
    public boolean addUsertoDB(final Context context, final String username, final String display_name, String password, String pin, final int role_id,
                            String phone_number, String email_id, Bitmap iconData,UserSettings.LOCK_MODE lockmode, String patternValue, String resetPin )
            throws UserException, JSONException {

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("display_name", display_name);
        values.put("password", password);
        values.put("pin", pin);
        values.put("role_id", role_id);
        values.put("email_id", email_id);
        // The creation time is stored as milliseconds since the epoch, the same unit
        // updateLoginTimeForUserToDB writes.
        values.put("lastlogin", new Date().getTime());
        // Stored as the enum ordinal, so reordering the LOCK_MODE constants changes how existing
        // rows are read.
        values.put("lockmode",lockmode.ordinal());
        values.put("patternValue",patternValue);
        values.put("resetPin",resetPin);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        iconData.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        values.put("icon", byteArray);
        try {
            cr.insert(USERS.CONTENT_URI, values);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The role's list comes from whichever user getUsersWithRoleId returns
                        // first. If that is the new user, whose list is still empty, the result is
                        // null and nothing is copied.
                        JSONArray approvedApps = getRoleApprovedApps(context, role_id);
                        if (approvedApps != null) {
                            setUserApprovedAppsByBatch(context, approvedApps, username);
                            addHotSeatItems(context,username,approvedApps);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }catch (SQLException exception){
            throw UserException.UserAlreadyAvailableException();
        }
    }

    /**
     * Counts the user's Favorites rows in container -101, the container value that
     * addHotSeatItemsInDB writes.
     */
    public int getHotSeatItemsCount(Context context, String username) throws JSONException {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Favorites.CONTENT_URI, null,
                "username = ? AND container = -101", new String[]{username}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Tries slots 0, 1, 3 and 4 in that order and returns the first screen value for which the
     * user has no Favorites row at all, in any container. For example, with 0 and 1 taken it
     * returns 3. It returns -1 when all four are occupied.
     */
    private int getFirstVacantHotSeatPosition(Context context, String username) {
        int position = -1;
        ContentResolver cr = context.getContentResolver();
        for(int i = 0 ; i<5 ; i++){
            // Slot 2 is never used for hotseat items
            if(i == 2)
                continue;
            else {
                Cursor c = cr.query(Favorites.CONTENT_URI, null,
                        "username = ? AND screen = " + i, new String[]{username}, null);
                if (c != null && c.getCount() == 0) {
                    c.close();
                    position = i;
                    return position;
                }
                if (c != null)
                    c.close();
            }
        }
        return position;
    }

    /**
     * Starts a background thread and returns at once. In list order, it adds apps that have no
     * Favorites row with their launch title yet, placing at most 4 new items. An app is skipped,
     * and the scan goes on, when no slot is free or the package has no launch intent.
     */
    public void addHotSeatItemInNextFreeCell(final Context context, final String username,final JSONArray approvedApps) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int added=0;
                try {
                    for(int i=0;added<4 && i<approvedApps.length();i++) {
                        String packageName = approvedApps.getJSONObject(i).getString("package_name");
                        if(!checkApprovedAppExistenceInHotseat(context, username, packageName)) {
                            int position = getFirstVacantHotSeatPosition(context, username);
                            if (position != -1 && addHotSeatItemsInDB(context, username, packageName, position)) {
                                added++;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Starts a background thread. The count begins at the user's existing hotseat rows, so at most
     * 4 items are reached in total. A first pass places the five preferred package names in list
     * order, and a second pass fills what remains with other packages. Neither pass checks whether
     * an app is already present.
     */
    private void addHotSeatItems(final Context context, final String username,final JSONArray approvedApps) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int added = getHotSeatItemsCount(context, username);
                    boolean isMessageAppFilled = false;
                    for(int i=0;added<4 && i<approvedApps.length();i++) {
                        String packageName = approvedApps.getJSONObject(i).getString("package_name");
                        // Only one of the two packages that set isMessageAppFilled below can be
                        // placed. For example, with [x, first messaging package, second messaging
                        // package, contacts] and an empty hotseat, the first messaging package
                        // goes to slot 0, the second is skipped, contacts goes to slot 1, and x
                        // goes to slot 3 in the second pass.
                        if((packageName.equalsIgnoreCase("com.android.mms")&&!isMessageAppFilled)||
                                (packageName.equalsIgnoreCase("com.android.chrome"))||
                                (packageName.equalsIgnoreCase("com.google.android.gm"))||
                                (packageName.equalsIgnoreCase("com.android.contacts"))||
                                (packageName.equalsIgnoreCase("com.google.android.talk") && !isMessageAppFilled)){
                            int position = getFirstVacantHotSeatPosition(context, username);
                            if(position != -1 && addHotSeatItemsInDB(context,username,packageName,position)) {
                                added++;
                            }
                        }
                        // The flag is set when either package is merely seen, even if no slot was
                        // free for it, so the other one is skipped afterwards in any case.
                        if(packageName.equalsIgnoreCase("com.android.mms") || packageName.equalsIgnoreCase("com.google.android.talk")){
                            isMessageAppFilled = true;
                        }
                    }
                    if(added<4) {
                        for (int i = 0; added < 4 && i < approvedApps.length(); i++) {
                            String packageName = approvedApps.getJSONObject(i).getString("package_name");
                            if (!(packageName.equalsIgnoreCase("com.android.mms"))&&
                                    !(packageName.equalsIgnoreCase("com.android.chrome"))&&
                                    !(packageName.equalsIgnoreCase("com.google.android.gm"))&&
                                    !(packageName.equalsIgnoreCase("com.android.contacts"))&&
                                    !(packageName.equalsIgnoreCase("com.google.android.talk"))){
                                int position = getFirstVacantHotSeatPosition(context, username);
                                if (position != -1 && addHotSeatItemsInDB(context, username, packageName, position)) {
                                    added++;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds one Favorites row for the app's launch activity and inserts it at the given slot. It
     * returns false without writing when the package has no launch intent, and true once the
     * insert has been issued.
     */
    private boolean addHotSeatItemsInDB(Context context, String username, String packageName, int position) {
        ContentValues values = new ContentValues();
        ContentResolver cr = context.getContentResolver();
        PackageManager pm = context.getPackageManager();
        LauncherApplication app = ((LauncherApplication)context.getApplicationContext());
        // The id comes from the launcher provider's own counter, so it does not collide with ids
        // of favorites created elsewhere in the launcher.
        values.put("_id", app.getLauncherProvider().generateNewId());
        values.put("username", username);
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        String uri = intent.toUri(0);
        // The launch activity's short class name is stored as the title, and the hotseat existence
        // check, the hotseat delete and deleteAllAppsforUser all match rows by that same value.
        values.put("title", intent.getComponent().getShortClassName());
        values.put("intent", uri);
        values.put("container", -101);
        // The slot number is written both as screen, which getFirstVacantHotSeatPosition tests,
        // and as cellX, with cellY 0 and a 1x1 span.
        values.put("screen", position);
        values.put("cellX", position);
        values.put("cellY", 0);
        values.put("spanX", 1);
        values.put("spanY", 1);
        values.put("itemType", 0);
        values.put("appWidgetId", -1);
        values.put("iconType", 0);
        values.putNull("iconPackage");
        values.putNull("iconResource");
        try {
            BitmapDrawable drawable= (BitmapDrawable) pm.getActivityIcon(intent);
            Bitmap bmp=drawable.getBitmap();
            ItemInfo.writeBitmap(values, bmp);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        values.putNull("uri");
        values.putNull("displayMode");
        cr.insert(Favorites.CONTENT_URI, values);
        return true;
    }

    /**
     * Deletes every Favorites row of the user whose title equals the package's launch-activity
     * short class name, in any container. Its only caller runs it after
     * checkApprovedAppExistenceInHotseat returned true, which already required a launch intent.
     */
    private void deleteHotSeatItemFromDB(Context context, String username, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        String title = intent.getComponent().getShortClassName();
        ContentResolver contentResolver = context.getContentResolver();
        String[] args = {username,title};
        contentResolver.delete(Favorites.CONTENT_URI, "username =? and title =?", args);

    }

    /**
     * Adds at most one shortcut: the first approved app, in list order, that has a launch intent,
     * has no Favorites row with its title, and finds a free slot. The loop breaks after the first
     * successful insert, so the cursor opened beforehand never needs to reflect new rows.
     */
    private void addExistingApprovedAppShortcutInHotSeat(Context context, String username) {
        try {
            JSONArray approvedAppsArray = getUserApprovedApps(context, username);
            PackageManager pm = context.getPackageManager();
            ContentResolver contentResolver = context.getContentResolver();
            String[] args = {username};
            Cursor c =contentResolver.query(Favorites.CONTENT_URI, null, "username =?", args, null);
            if(approvedAppsArray.length()!=0) {
                for (int i = 0; i < approvedAppsArray.length(); i++) {
                    JSONObject jsonObject = approvedAppsArray.getJSONObject(i);
                    String packageName = jsonObject.getString("package_name");
                    Intent intent = pm.getLaunchIntentForPackage(packageName);
                    if (intent == null) {
                        continue;
                    }
                    String title = intent.getComponent().getShortClassName();
                    boolean isAppAlreadyAdded=false;
                    while (c.moveToNext()){
                        String alreadyAddedAppTitle = c.getString(c.getColumnIndexOrThrow("title"));
                        if(title.equalsIgnoreCase(alreadyAddedAppTitle)){
                            isAppAlreadyAdded = true;
                            break;
                        }
                    }
                    // Rewinds the cursor so the next app's title is compared against every
                    // existing row from the start, and not only the rows after the previous match.
                    c.moveToPosition(-1);
                    if(!isAppAlreadyAdded){
                        int position = getFirstVacantHotSeatPosition(context,username);
                        if(position != -1) {
                            if (addHotSeatItemsInDB(context, username, packageName, position)) {
                                break;
                            }
                        }
                    }
                }
            }
            c.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Despite its name, it reports true when the user has any Favorites row with the
     * launch-activity title, in any container. A package without a launch intent always gives
     * false.
     */
    private boolean checkApprovedAppExistenceInHotseat(Context context, String username, String packageName) {
        boolean shortcutExist = false;
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        String title = intent.getComponent().getShortClassName();
        ContentResolver contentResolver = context.getContentResolver();
        String[] args = {username,title};
        Cursor c = contentResolver.query(Favorites.CONTENT_URI, null, "username =? and title =?", args, null);
        if(c.getCount()>=1){
            shortcutExist = true;
        }
        c.close();
        return shortcutExist;
    }

    /**
     * Matches Favorites rows by the application label instead of the launch-activity class name
     * used elsewhere. A package that is not installed has no label, and then nothing is deleted.
     */
    private void deleteShortcut(Context context, String username, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        final String title = (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : null);
        if(title !=null) {
            ContentResolver contentResolver = context.getContentResolver();
            String[] args = {username,title};
            contentResolver.delete(Favorites.CONTENT_URI, "username =? and title =?", args);
        }
    }

    /**
     * Stores the role with its PNG-encoded icon and returns true. A SQLException from the insert
     * becomes RoleAlreadyAvailableException, and a null role_icon throws before the insert.
     */
    public boolean addNewRole(Context context,  Bitmap role_icon, String role_type, int priority) throws UserException {

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("role_type", role_type);
        values.put("priority", priority);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        role_icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        values.put("icon", byteArray);
        try {
            cr.insert(ROLES.CONTENT_URI, values);
            return true;
        }catch (SQLException exception){
            throw UserException.RoleAlreadyAvailableException();
        }

    }

    /**
     * Updates only the fields that are non-null, so passing null for role_type or role_icon keeps
     * the stored value. The role id is an int, so joining it into the where clause can only add
     * digits.
     */
    public void updateRoletoDB(Context context, Bitmap role_icon, String role_type, int role_id) throws UserException {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        if(getLoggedInUser(context) == null){
            throw UserException.UserNotFoundException();
        }
        if(role_type!=null)
            values.put("role_type", role_type);
        if(role_icon!=null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            role_icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            values.put("icon", byteArray);
        }
        String updateWhere = "_id=" + role_id;
        cr.update(ROLES.CONTENT_URI, values, updateWhere, null);
    }

    /**
     * Builds a settings row for one user and one setting, then updates the existing row or inserts
     * a new one. The boolean status is read back elsewhere with getInt, where 0 means off. NONE
     * sets no name.
     */
    public void toggleUserSetting(Context context, String username, SystemSettings
            systemSettings, boolean toggle){
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        Cursor cursorForCheck = null;
        values.put("username", username );
        if(systemSettings==SystemSettings.WIFI){
            // WIFI, BLUETOOTH, NOTIFICATION, MOBILEDATA, AIRPLANE and OUTGOINGCALLS all share this
            // type string, while the remaining settings each carry their own type.
            values.put("type","无线和网络");
            values.put("name", SystemSettings.WIFI.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.BLUETOOTH){
            values.put("type","无线和网络");
            values.put("name", SystemSettings.BLUETOOTH.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.NOTIFICATION){
            values.put("type","无线和网络");
            values.put("name", SystemSettings.NOTIFICATION.toString() );
            // For NOTIFICATION the toggle argument is ignored. The stored status shows whether the
            // notification listener service is running at the moment of the call.
            if(UserAccountController.getInstance().isMyServiceRunning(context)){
                values.put("status", true );
            }
            else {
                values.put("status", false );
            }

        }
        else if(systemSettings==SystemSettings.GPS){
            values.put("type","LOCATION SERVICES");
            values.put("name", SystemSettings.GPS.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.MOBILEDATA){
            values.put("type","无线和网络");
            values.put("name", SystemSettings.MOBILEDATA.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.VOLUME){
            values.put("type","AUDIO & MEDIA");
            values.put("status", toggle );
            // The literal "VOLUME" is the same text as SystemSettings.VOLUME.toString(), which
            // setupSettingsForLoggedInUser compares against.
            values.put("name", "VOLUME" );
        }
        else if(systemSettings==SystemSettings.AIRPLANE){
            values.put("type","无线和网络");
            values.put("name", SystemSettings.AIRPLANE.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.OUTGOINGCALLS){
            values.put("type","无线和网络");
            values.put("name", SystemSettings.OUTGOINGCALLS.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.CAMERA){
            values.put("type","CAMERA");
            values.put("name", SystemSettings.CAMERA.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.GOOGLEPLAY){
            values.put("type","GOOGLEPLAY");
            values.put("name", SystemSettings.GOOGLEPLAY.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.SETTINGSAPP){
            values.put("type","SETTINGSAPP");
            values.put("name", SystemSettings.SETTINGSAPP.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.INSTALLAPP){
            values.put("type","INSTALLAPP");
            values.put("name", SystemSettings.INSTALLAPP.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.SETTIME){
            values.put("type","SETTIME");
            values.put("name", SystemSettings.SETTIME.toString() );
            values.put("status", toggle );
        }
        else if(systemSettings==SystemSettings.WORKMODE){
            values.put("type","WORKMODE");
            values.put("name", SystemSettings.WORKMODE.toString() );
            values.put("status", toggle );
        }
        else if (systemSettings == SystemSettings.WIDGET){
            values.put("type","WIDGET");
            values.put("name", SystemSettings.WIDGET.toString() );
            values.put("status", toggle);
        }
        else if(systemSettings == SystemSettings.LOGOUTONSCREENOFF){
            values.put("type","LOGOUTONSCREENOFF");
            values.put("name", SystemSettings.LOGOUTONSCREENOFF.toString() );
            values.put("status", toggle);
        }
        else if(systemSettings == SystemSettings.SCREENOFFDELAY) {
            values.put("type", "SCREENOFFDELAY");
            values.put("name", SystemSettings.SCREENOFFDELAY.toString());
            values.put("status", toggle);
        }

        try {
            //To avoid duplicate entries in db check if setting exists(setting for a user)
            cursorForCheck = cr.query(SYSTEM_SETTINGS.CONTENT_URI, null, "username = ? AND name =? ",
                    new String[]{username,values.getAsString("name")}, null);
            // Query first, then update or insert. The rows are keyed by username and name, so
            // toggling the same setting twice updates one row instead of adding a second.
            if (cursorForCheck.getCount() > 0) {
                String updateWhere = "name = ? AND username = ?";
                cr.update(SYSTEM_SETTINGS.CONTENT_URI, values, updateWhere,
                        new String[]{values.getAsString("name"), values.getAsString("username")});
            } else {
                cr.insert(SYSTEM_SETTINGS.CONTENT_URI, values);
            }
        }catch(SQLException e){
            e.printStackTrace();
        }finally {
            if(cursorForCheck!=null)
                cursorForCheck.close();
        }
    }

    /**
     * Runs on the handler and applies the same setting to each user currently holding the role. A
     * user whose name cannot be read is skipped, and the finished message is sent in every case.
     */
    public void toggleRoleSetting(final Context context, final int role_id, final SystemSettings systemSettings, final boolean toggle){
        if(mLoginCallBack!=null)
            mLoginCallBack.onStartOperation();

        mHandler.post(new DBRunnable(context){
            @Override
            public void run() {
                JSONArray userList = getUsersWithRoleId(context,role_id);
                for(int i=0 ; i<userList.length(); i++){
                    try {
                        toggleUserSetting(context, userList.getJSONObject(i).getString("username"), systemSettings, toggle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Reads the settings of the role's first user as the role's settings and returns name and
     * integer status pairs. A role with no users throws JSONException from get(0) out of the
     * method.
     */
    public JSONArray getSettingsForRoleId(Context context, Integer role_id) throws JSONException {
        ContentResolver cr = context.getContentResolver();
        JSONArray rolesSettingsInfo = new JSONArray();
        String username = ((JSONObject)getUsersWithRoleId(context, role_id).get(0)).getString("username");
        Cursor c = cr.query(
                SYSTEM_SETTINGS.CONTENT_URI,
                null,
                "username = ?",
                new String[]{username},
                null);

        int nameIndex =
                c.getColumnIndexOrThrow("name");
        int statusIndex =
                c.getColumnIndexOrThrow("status");


        try {
            while (c.moveToNext()) {
                JSONObject settingInfo = new JSONObject();
                settingInfo.put("name", c.getString(nameIndex));
                settingInfo.put("status", c.getInt(statusIndex));
                rolesSettingsInfo.put(settingInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.close();
        }
        return rolesSettingsInfo;
    }

    /**
     * Returns the status of the first matching row, or 0 when the user has no row for that
     * setting, so a missing setting reads the same as one switched off.
     */
    public int getSettingStatusForUser(Context context, String username, String setting) throws JSONException {
        ContentResolver cr = context.getContentResolver();
        int status = 0;
        Cursor c = cr.query(
                SYSTEM_SETTINGS.CONTENT_URI,
                new String[]{"status"},
                "username = ? AND name = ?",
                new String[]{username,setting},
                null);

        int statusIndex =
                c.getColumnIndexOrThrow("status");
        if(c.getCount()!=0) {
            try {
                c.moveToFirst();
                status = c.getInt(statusIndex);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        } else {
            c.close();
        }
        return status;
    }

    /**
     * Returns every settings row of the user named in preferences, with status as an int. This is
     * the input that setupSettingsForLoggedInUser applies.
     */
    private JSONArray getSettingsForLoggedInUser(Context context) throws JSONException {
        ContentResolver cr = context.getContentResolver();
        JSONArray rolesSettingsInfo = new JSONArray();
        String username = getLoggedInUser(context);
        Cursor c = cr.query(
                SYSTEM_SETTINGS.CONTENT_URI,
                null,
                "username = ?",
                new String[]{username},
                null);

        int usernameIndex =
                c.getColumnIndexOrThrow("username");
        int nameIndex =
                c.getColumnIndexOrThrow("name");
        int typeIndex =
                c.getColumnIndexOrThrow("type");
        int statusIndex =
                c.getColumnIndexOrThrow("status");
        try {
            while (c.moveToNext()) {
                JSONObject settingInfo = new JSONObject();
                settingInfo.put("username", c.getString(usernameIndex));
                settingInfo.put("name", c.getString(nameIndex));
                settingInfo.put("type", c.getString(typeIndex));
                settingInfo.put("status", c.getInt(statusIndex));
                rolesSettingsInfo.put(settingInfo);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.close();
        }
        return rolesSettingsInfo;
    }

    /**
     * Returns the first matching row for the logged-in user, or an empty JSONObject when none
     * exists, so callers must check for keys before reading them.
     */
    public JSONObject getSettingForLoggedInUser(Context context, SystemSettings setting) {
        ContentResolver cr = context.getContentResolver();
        String username = getLoggedInUser(context);
        Cursor c = cr.query(
                SYSTEM_SETTINGS.CONTENT_URI,
                null,
                "username = ? and name = ?",
                new String[]{username,setting.toString()},
                null);

        int usernameIndex =
                c.getColumnIndexOrThrow("username");
        int nameIndex =
                c.getColumnIndexOrThrow("name");
        int typeIndex =
                c.getColumnIndexOrThrow("type");
        int statusIndex =
                c.getColumnIndexOrThrow("status");
        // Created before the cursor is read so that the caller always gets an object, never null.
        JSONObject settingInfo = new JSONObject();
        try {
            if (c.moveToNext()) {
                settingInfo.put("username", c.getString(usernameIndex));
                settingInfo.put("name", c.getString(nameIndex));
                settingInfo.put("type", c.getString(typeIndex));
                settingInfo.put("status", c.getInt(statusIndex));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            c.close();
        }
        return settingInfo;
    }

    /**
     * Clears the widget and call flags and then applies each stored setting of the logged-in user:
     * device toggles through UserSettings, and in-memory flags for calls, logout on screen off and
     * widgets. Names with no branch, such as NOTIFICATION, WORKMODE or SCREENOFFDELAY, are ignored
     * here.
     */
    public void setupSettingsForLoggedInUser(Context context) throws JSONException{
        isWidgetEnabled = false;
        isCallsAllowed = false;
        JSONArray settingList = getSettingsForLoggedInUser(context);
        for(int i = 0; i < settingList.length();i++){
            String settingName = ((JSONObject)settingList.get(i)).getString("name");
            int status = ((JSONObject)settingList.get(i)).getInt("status");
            boolean toggle;
            // Any non-zero status counts as on, matching the way toggleUserSetting stores its
            // boolean.
            if(status == 0){
                toggle=false;
            }
            else {
                toggle=true;
            }
           if(settingName.equals(SystemSettings.WIFI.toString())){
               UserSettings.getSettings().toggleWifi(context,toggle);
           }
           else if(settingName.equals(SystemSettings.BLUETOOTH.toString())){
               UserSettings.getSettings().toggleBluetooth(toggle);
           }
           else if(settingName.equals(SystemSettings.GPS.toString())){
               UserSettings.getSettings().toggleGPS(context,toggle);
           }
           else if(settingName.equals(SystemSettings.MOBILEDATA.toString())){
               UserSettings.getSettings().toggleMobileData(context,toggle);
           }
           else if(settingName.equals("VOLUME")){
               // A stored VOLUME that is on selects the maximum-volume profile, and off selects
               // silent. There is no level in between.
               if(toggle){
                   UserSettings.getSettings().setAudioProfile(context, UserSettings.VOLUME.MAXVOLUME);
                   }else {
                   UserSettings.getSettings().setAudioProfile(context, UserSettings.VOLUME.SILENT);
               }
           }
           else if(settingName.equals(SystemSettings.AIRPLANE.toString())){
               UserSettings.getSettings().toggleAirplaneMode(context,toggle);
           }
           else if(settingName.equals(SystemSettings.OUTGOINGCALLS.toString())){
               isCallsAllowed=toggle;
           }
            else if(settingName.equals(SystemSettings.LOGOUTONSCREENOFF.toString())){
                logoutOnScreenOff =toggle;
            }
           else if(settingName.equals(SystemSettings.CAMERA.toString())){
               UserSettings.getSettings().toggleCamera(context,toggle);
           }
           else if(settingName.equals(SystemSettings.WIDGET.toString())){
               isWidgetEnabled = toggle;
           }
        }
    }

    public boolean isWidgetEnabled() {
        return isWidgetEnabled;
    }

    public void setWidgetEnabled(boolean flag) {
        isWidgetEnabled = flag;
    }

    public boolean isCallsAllowed() {
        return isCallsAllowed;
    }

    public void setCallsAllowed(boolean flag) {
        isCallsAllowed = flag;
    }

    public boolean logoutOnScreenOff(){
        return logoutOnScreenOff;
    }

    public void setLogoutOnScreenOff(boolean flag) {
        logoutOnScreenOff = flag;
    }

    public int getCurrentUserRoleId() {
        return currentUserRoleId;
    }

    public void setWorkModeApps(JSONArray workModeApps) {
    }

    public JSONArray getWorkModeApps() {
        return null;
    }


    /**
     * Overwrites password, pin, email, display name, lock mode, pattern and reset PIN for the
     * given username, null values included. The icon and role are changed only when non-null, and
     * lastlogin only when isUserIdChanged is true.
     */
    public void updateUsertoDB(Context context, String display_name, String pin, String password, Integer role_id,
                               String phone_number, String settings_enable, String email_id,
                               Bitmap icon,String username,UserSettings.LOCK_MODE lockmode, String patternVal, String resetPin) throws UserException {

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        if(getLoggedInUser(context) == null){
            throw UserException.UserNotFoundException();
        }
        values.put("password", password);
        values.put("pin" ,pin);
        values.put("email_id", email_id );
        if(isUserIdChanged())
            values.put("lastlogin", new Date().getTime());
        values.put("display_name",display_name);
        // Stored as the LOCK_MODE ordinal, matching addUsertoDB.
        values.put("lockmode",lockmode.ordinal());
        values.put("patternValue",patternVal);
        values.put("resetPin",resetPin);
        if(icon!=null){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            values.put("icon", byteArray);
        }
        if(role_id!=null)
            values.put("role_id",role_id);
        String updateWhere = "username=?";
        cr.update(USERS.CONTENT_URI, values, updateWhere, new String[]{username});
    }

    /**
     * Writes the current time in milliseconds as lastlogin for the given user, without any other
     * changes.
     */
    public void updateLoginTimeForUserToDB(Context context, String username) throws UserException {

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("lastlogin", new Date().getTime());
        String updateWhere = "username=?";
        cr.update(USERS.CONTENT_URI, values, updateWhere, new String[]{username});

    }

    /**
     * Stores the bitmap as PNG bytes in the logged-in user's row. A null bitmap writes an empty
     * string instead, which replaces any earlier wallpaper.
     */
    public void setWallpaperForLoggedInUser(Context context, Bitmap bm) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte [] byteArray = null;
        if(bm != null) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        if(byteArray != null && bm != null)
            values.put("wallpaper_choice", byteArray);
        else if(bm == null)
            values.put("wallpaper_choice", "");
        String updateWhere = "username=?";
        cr.update(USERS.CONTENT_URI, values, updateWhere, new String[]{getLoggedInUser(context)});
    }

    /**
     * Decodes the wallpaper blob of the first matching row. The early return still runs the
     * finally block, so the cursor is closed. An exception while reading or decoding is printed
     * and null is returned.
     */
    public Bitmap getWallpaperForLoggedInUser(Context context) {
        Bitmap bitmap = null;
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(USERS.CONTENT_URI,
                null,
                "username=?",
                new String[]{getLoggedInUser(context)},
                null);
        final int wallpaperIndex =
                c.getColumnIndexOrThrow("wallpaper_choice");
        try{
            while(c.moveToNext()){
                bitmap = BitmapFactory.decodeByteArray(c.getBlob(wallpaperIndex), 0, c.getBlob(wallpaperIndex).length);
                return bitmap;
            }}
        catch (Exception ex ){
            ex.printStackTrace();
        }
        finally {
            c.close();
        }

        return bitmap;
    }

    /**
     * Walks the running services reported by ActivityManager and returns true on the first whose
     * class name equals MY_SERVICE.
     */
    public boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MY_SERVICE.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The constant names, through toString, are stored in the settings name column. Renaming a
     * constant makes rows already stored under the old name invisible to these lookups, while
     * reordering the constants is harmless.
     */
    public enum SystemSettings{
        WIFI(),
        GPS(),
        BLUETOOTH(),
        NOTIFICATION(),
        VOLUME(),
        CAMERA(),
        MOBILEDATA(),
        AIRPLANE(),
        OUTGOINGCALLS(),
        GOOGLEPLAY(),
        SETTINGSAPP(),
        INSTALLAPP(),
        SETTIME,
        WORKMODE,
        WIDGET,
        LOGOUTONSCREENOFF,
        SCREENOFFDELAY,
        NONE
    }

    /**
     * An inner class, so each instance keeps a reference to the controller. The constructor
     * ignores its context, and each subclass above supplies run, which executes on the thread of
     * mHandler.
     */
    abstract class DBRunnable implements Runnable{
        public DBRunnable(Context context){

        }
    }
}
