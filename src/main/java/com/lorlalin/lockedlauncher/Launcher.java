package com.lorlalin.lockedlauncher;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlalin.account.LoginActivity;
import com.lorlalin.account.SetupActivity;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.admin.AdminHomeActivity;
import com.lorlalin.lockedlauncher.LauncherSettings.Favorites;
import com.lorlalin.locker.ScreenListenerService;
import com.lorlalin.phone.PhoneLoginActivity;
import com.lorlalin.phone.UsersListActivity;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The home screen. Before the first-run setup it opens SetupActivity, with nobody logged in the
 * login screen. For a logged-in user it shows that user's approved apps, hotseat and wallpaper,
 * which the user picks from the gallery.
 */
public class Launcher extends Activity {

    private static final String PREFS = "com.lorlalin.lockedlauncher.prefs";
    private static final String QUICK_SET_UP = "QUICK_SET_UP";
    private static final String NOTIFICATION_COMMAND =
            "com.lorlalin.notification.NOTIFICATION_LISTENER_SERVICE_EXAMPLE";
    private static final int PICK_WALLPAPER = 1;

    private View mRootView;
    private Drawable mDefaultBackground;
    private GridView mAppsGrid;
    private LinearLayout mHotseat;
    private View mAdminButton;
    private AppsAdapter mAppsAdapter;
    /** True while a newly logged-in user has not yet been announced to the services. */
    private boolean mUserArrived = true;

    /** True when this package is what the HOME intent resolves to. */
    public static boolean isMyLauncherDefault(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null && resolveInfo.activityInfo != null
                && context.getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    /** True on a large or extra large screen. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        mRootView = findViewById(R.id.drag_layer);
        mDefaultBackground = mRootView.getBackground();
        mHotseat = (LinearLayout) findViewById(R.id.hotseat);
        mAppsGrid = (GridView) findViewById(R.id.workspace);
        mAppsAdapter = new AppsAdapter();
        mAppsGrid.setAdapter(mAppsAdapter);
        mAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startApp(mAppsAdapter.getItem(position).mIntent);
            }
        });

        findViewById(R.id.user_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNotificationCommand("logout");
                UserAccountController.getInstance().signout(Launcher.this, false);
            }
        });

        findViewById(R.id.wallpaper_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_WALLPAPER);
            }
        });

        mAdminButton = findViewById(R.id.edit_user);
        mAdminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (isTablet(Launcher.this)) {
                    intent = new Intent(Launcher.this, AdminHomeActivity.class);
                } else {
                    intent = new Intent(Launcher.this, UsersListActivity.class);
                }
                startActivity(intent);
            }
        });
    }

    /**
     * The login screens and the setup open the Launcher with an intent of their own after a login;
     * the HOME key sends MAIN.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            mUserArrived = true;
        }
    }

    /** Stores a picked image as the logged-in user's wallpaper; onResume then shows it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_WALLPAPER && resultCode == RESULT_OK) {
            Bitmap wallpaper = Utilities.decodePickedImage(this, data);
            if (wallpaper != null) {
                UserAccountController.getInstance().setWallpaperForLoggedInUser(this, wallpaper);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (openStartScreen()) {
            return;
        }
        if (mUserArrived) {
            mUserArrived = false;
            startService(new Intent(this, ScreenListenerService.class));
            sendNotificationCommand("list");
            sendNotificationCommand("show");
        }
        loadUserScreen();
    }

    /** Opens the setup or the login screen and finishes when there is no user to show. */
    private boolean openStartScreen() {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Intent intent;
        if (!prefs.getBoolean(QUICK_SET_UP, false)) {
            intent = new Intent(this, SetupActivity.class);
        } else if (!UserAccountController.getInstance().mIsLoggedIn) {
            if (isTablet(this)) {
                intent = new Intent(this, LoginActivity.class);
            } else {
                intent = new Intent(this, PhoneLoginActivity.class);
            }
        } else {
            return false;
        }
        startActivity(intent);
        finish();
        return true;
    }

    private void sendNotificationCommand(String command) {
        Intent intent = new Intent(NOTIFICATION_COMMAND);
        intent.putExtra("command", command);
        sendBroadcast(intent);
    }

    private void startApp(Intent intent) {
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void loadUserScreen() {
        UserAccountController controller = UserAccountController.getInstance();
        String username = controller.getLoggedInUser(this);

        Bitmap wallpaper = controller.getWallpaperForLoggedInUser(this);
        if (wallpaper != null) {
            mRootView.setBackground(new BitmapDrawable(getResources(), wallpaper));
        } else {
            mRootView.setBackground(mDefaultBackground);
        }

        if (controller.isLoggedInUserAnAdmin()) {
            mAdminButton.setVisibility(View.VISIBLE);
        } else {
            mAdminButton.setVisibility(View.GONE);
        }

        mAppsAdapter.setApps(loadApprovedApps(username));
        loadHotseat(username);
    }

    private List<AppEntry> loadApprovedApps(String username) {
        List<AppEntry> apps = new ArrayList<AppEntry>();
        PackageManager pm = getPackageManager();
        try {
            JSONArray approvedApps = UserAccountController.getInstance().getUserApprovedApps(this,
                    username);
            for (int i = 0; i < approvedApps.length(); i++) {
                String packageName = approvedApps.getJSONObject(i).getString("package_name");
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    continue;
                }
                try {
                    ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                    AppEntry entry = new AppEntry();
                    entry.mLabel = pm.getApplicationLabel(info);
                    entry.mIcon = pm.getApplicationIcon(info);
                    entry.mIntent = intent;
                    apps.add(entry);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return apps;
    }

    /** The user's favorites in the hotseat container (-101), in the order of their screen. */
    private void loadHotseat(String username) {
        mHotseat.removeAllViews();
        ContentResolver cr = getContentResolver();
        Cursor c = cr.query(Favorites.CONTENT_URI, null, "username = ? AND container = -101",
                new String[]{username}, "screen");
        if (c == null) {
            return;
        }
        try {
            int titleIndex = c.getColumnIndexOrThrow("title");
            int intentIndex = c.getColumnIndexOrThrow("intent");
            int iconIndex = c.getColumnIndexOrThrow("icon");
            while (c.moveToNext()) {
                final Intent intent;
                try {
                    intent = Intent.parseUri(c.getString(intentIndex), 0);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    continue;
                }
                ImageView item = new ImageView(this);
                byte[] icon = c.getBlob(iconIndex);
                if (icon != null) {
                    item.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
                }
                item.setContentDescription(c.getString(titleIndex));
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startApp(new Intent(intent));
                    }
                });
                mHotseat.addView(item, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        } finally {
            c.close();
        }
    }

    private static class AppEntry {
        CharSequence mLabel;
        Drawable mIcon;
        Intent mIntent;
    }

    private class AppsAdapter extends BaseAdapter {
        private List<AppEntry> mApps = new ArrayList<AppEntry>();

        void setApps(List<AppEntry> apps) {
            mApps = apps;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mApps.size();
        }

        @Override
        public AppEntry getItem(int position) {
            return mApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(Launcher.this).inflate(R.layout.application, parent,
                        false);
            }
            AppEntry entry = mApps.get(position);
            ((ImageView) view.findViewById(R.id.application_icon)).setImageDrawable(entry.mIcon);
            ((TextView) view.findViewById(R.id.label)).setText(entry.mLabel);
            return view;
        }
    }
}
