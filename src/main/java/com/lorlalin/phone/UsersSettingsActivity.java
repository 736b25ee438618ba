/*
 * Shows and edits one user's profile, chosen by the "username" intent extra, as a two-tab action
 * bar screen. onCreate loads that user's JSON record from UserAccountController, then builds the
 * title, tabs and overflow menu from it. The Settings and Apps tabs create their fragments on
 * first selection and afterwards only attach and detach them. The menu opens statistics, an edit
 * dialog or sign-out, and dismissing the edit dialog reloads the record and refreshes the title.
 * Back navigation first checks that the user has approved apps and asks for confirmation if there
 * are none.
 */
package com.lorlalin.phone;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.admin.UserStatisticsActivity;
import com.lorlalin.lockedlauncher.R;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersSettingsActivity extends MobileBaseActivity implements ActionBar.TabListener,
        DialogInterface.OnDismissListener {
    private String mUserName = null;
    /**
     * Record from getUserInfoForEdit; its "display_name" and "role_id" keys feed the title, the
     * statistics menu item and both fragments.
     */
    private JSONObject mUserInfo = null;

    /**
     * Created once on first selection of its tab and then reused, so its state survives switching
     * tabs.
     */
    private UsersAppsSelectionFragment mAppsSelectionFragment = null;
    private UserSettingsFragment mSettingsFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_user_settings_layout);
        // User info must load before the action bar is built, because the title and the tab
        // fragments read mUserInfo. A JSONException in either step is printed and the remaining
        // setup is skipped.
        try {
            initializeUserInfo();
            initializeActionbar();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initializeActionbar() throws JSONException {
        ActionBar actionBar = getActionBar();
        addCustomLabel(actionBar);
        addNavigationTabs(actionBar);
        addHackToEnableOverflowIcon();
    }

    private void addCustomLabel(ActionBar actionBar) throws JSONException {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(mUserInfo.getString("display_name") + "'s Profile");
    }

    private void addNavigationTabs(ActionBar actionBar) {
        // Adding the first tab in tab mode makes the action bar select it, which calls
        // onTabSelected for position 0 and creates the settings fragment.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.Tab tab1 = actionBar.newTab().setText("Settings").setTabListener(this);
        ActionBar.Tab tab2 = actionBar.newTab().setText("Apps").setTabListener(this);
        actionBar.addTab(tab1);
        actionBar.addTab(tab2);
    }

    /**
     * Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false, so
     * the action bar shows its overflow icon even on devices with a hardware menu key. Any
     * reflection failure is printed and the default behaviour stays.
     */
    private void addHackToEnableOverflowIcon() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initializeUserInfo() throws JSONException {
        mUserName = getIntent().getStringExtra("username");
        mUserInfo = UserAccountController.getInstance().getUserInfoForEdit(mUserName, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_settings_action_bar, menu);

        try {
            int roleId = mUserInfo.getInt("role_id");
            MenuItem statMenu = menu.findItem(R.id.user_statistics);
            // A role_id of 1 hides and disables the statistics item; any other role shows it. If
            // role_id is missing, the item keeps its state from the menu resource.
            if (roleId == 1) {
                statMenu.setVisible(false);
                statMenu.setEnabled(false);
            } else {
                statMenu.setVisible(true);
                statMenu.setEnabled(true);
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "Error retrieving Role info");
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.select_all_apps:
        case R.id.unselect_all_apps:
            // Returning false leaves select-all and unselect-all unhandled here, so the framework
            // passes them on to the attached fragments.
            return false;
        case R.id.user_statistics:
            intent = new Intent(this, UserStatisticsActivity.class);
            intent.putExtra("username", mUserName);
            startActivity(intent);
            break;
        case R.id.user_edit_profile:
            // The dialog reports its dismissal to this activity, and onDismiss then reloads the
            // user record.
            mUserFormDialog = new UserFormDialog(this, mUserInfo);
            mUserFormDialog.setActivity(this);
            mUserFormDialog.setOnDismissListener(this);
            mUserFormDialog.setOnImageClickListener(this);
            mUserFormDialog.show();
            break;
        case R.id.user_logout:
            UserAccountController.getInstance().signout(this, false);
            break;
        }
        return true;
    }

    /**
     * Replaces the default back behaviour without calling super. The screen closes at once only
     * when the user has at least one approved app. A null or empty list asks for confirmation
     * instead, and "No" leaves the screen open. If reading the list throws, the error is logged
     * and back does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            JSONArray jsonArrayOfUserApprovedApps = UserAccountController.getInstance()
                    .getUserApprovedApps(this, mUserName);
            if (jsonArrayOfUserApprovedApps != null && jsonArrayOfUserApprovedApps.length() != 0) {
                finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("No Apps Approved for this User");
                builder.setMessage("You haven't assigned any apps for this user. Do you want to continue?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (JSONException e) {
            Log.e(UsersSettingsActivity.class.getSimpleName(), "Error while fetchin approved apps::"
                    + e);
        }

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Position 1 is the Apps tab and position 0 is Settings, matching the order in
        // addNavigationTabs. Each fragment is added to the holder on first selection and attached
        // on later ones. If role_id can't be read, the field stays null and the next selection
        // tries again.
        if (1 == tab.getPosition()) {
            if (mAppsSelectionFragment == null) {
                try {
                    mAppsSelectionFragment = new UsersAppsSelectionFragment();
                    mAppsSelectionFragment.setRoleId(mUserInfo.getInt("role_id"));
                    ft.add(R.id.users_settings_fragment_holder, mAppsSelectionFragment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ft.attach(mAppsSelectionFragment);
            }
        } else if (tab.getPosition() == 0) {
            if (mSettingsFragment == null) {
                try {
                    mSettingsFragment = new UserSettingsFragment();
                    mSettingsFragment.setUserName(mUserName);
                    mSettingsFragment.setRoleId(mUserInfo.getInt("role_id"));
                    ft.add(R.id.users_settings_fragment_holder, mSettingsFragment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ft.attach(mSettingsFragment);
            }
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Detaching rather than removing keeps the fragment instance, so the attach call in
        // onTabSelected can show it again.
        if (1 == tab.getPosition()) {
            ft.detach(mAppsSelectionFragment);
        } else if (tab.getPosition() == 0) {
            ft.detach(mSettingsFragment);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fetches the record again after the edit dialog closes, so the title and later role
        // checks use the edited values.
        mUserInfo = UserAccountController.getInstance().getUserInfoForEdit(mUserName, this);
        try {
            getActionBar().setTitle(mUserInfo.getString("display_name") + "'s Profile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
