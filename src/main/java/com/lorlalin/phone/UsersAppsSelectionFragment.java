/*
 * Shows each installed app that has a launch intent, except com.android.settings and
 * com.android.vending, in a grid where tapping an app toggles whether the current role may use it.
 * onActivityCreated wires up the adapter and starts a background load. That load collects the app
 * list and the role's already approved packages, then posts both to the UI thread. Taps and the
 * select-all and unselect-all menu actions first change the adapter's approved list, then write
 * the change through UserAccountController. The role id must be set through setRoleId before
 * onActivityCreated, because the background load reads it.
 */
package com.lorlalin.phone;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.lockedlauncher.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersAppsSelectionFragment extends Fragment implements AdapterView.OnItemClickListener {

    private GridView mAllAppsGridView = null;
    private ProgressBar mProgressBar = null;
    private ApplicationsListAdapter mApplicationsListAdapter = null;
    private Context mContext = null;
    private Handler mHandler = null;
    private MenuItem mSelectMenu = null;
    private MenuItem mUnSelectMenu = null;
    /**
     * Stays -1 until setRoleId is called; it is sent as role_id in every approve and delete call
     * and is used to read the role's approved apps.
     */
    private int mRoleId = -1;

    /**
     * Turning on the options menu here makes onCreateOptionsMenu run, which fills mSelectMenu and
     * mUnSelectMenu for toggleMenuItem.
     */
    public UsersAppsSelectionFragment() {
        setHasOptionsMenu(true);
    }

    public void setRoleId(int role_id) {
        mRoleId = role_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mobile_apps_selection_layout, container, false);
        mAllAppsGridView = (GridView) view.findViewById(R.id.all_apps_grid_view);
        mProgressBar  = (ProgressBar) view.findViewById(R.id.all_apps_progress_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter, handler and background load need the activity, so they are created here
        // rather than in onCreateView, which has already set mAllAppsGridView.
        mContext = getActivity();
        mApplicationsListAdapter = new ApplicationsListAdapter(mContext);
        mAllAppsGridView.setAdapter(mApplicationsListAdapter);
        mAllAppsGridView.setOnItemClickListener(this);
        // This runs on the UI thread, so the Runnable posted from the loader thread runs on that
        // thread's looper.
        mHandler = new Handler();
        populateApplicationList();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_fragment_app_selection, menu);
        mSelectMenu = menu.findItem(R.id.select_all_apps);
        mUnSelectMenu = menu.findItem(R.id.unselect_all_apps);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.select_all_apps:
                approveAllAppsForUser();
                break;
            case R.id.unselect_all_apps:
                removeAllAppsForUser();
                break;
        }
        // Every item counts as handled, including ones not matched above.
        return true;
    }

    /**
     * true shows select-all and hides unselect-all, and false does the reverse, so exactly one of
     * the two is visible.
     */
    private void toggleMenuItem(boolean toggle) {
        mSelectMenu.setVisible(toggle);
        mUnSelectMenu.setVisible(!toggle);
    }

    private void populateApplicationList() {

        mProgressBar.setVisibility(View.VISIBLE);
        // Load the application details on a background thread as it takes time.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Filled here and handed to the shown grid on the UI thread below.
                final List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
                final List<String> approved = new ArrayList<String>();
                PackageManager packageManager = mContext.getPackageManager();
                List<ApplicationInfo> allapps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                for(ApplicationInfo appIn : allapps) {
                    if ((appIn.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1) {
                        // Keeps only packages that can be started from a launcher, so packages
                        // without a launch activity never reach the grid.
                        if (packageManager.getLaunchIntentForPackage(appIn.packageName) != null) {
                            // These two packages are not offered for approval here, even though
                            // they have launch intents.
                            if (!appIn.packageName.equalsIgnoreCase("com.android.settings") &&
                                    !appIn.packageName.equalsIgnoreCase("com.android.vending")) {
                                apps.add(appIn);
                            }
                        }
                    }
                }

                try {
                    // Each element is cast to JSONObject and read for package_name; a missing key
                    // or wrong type throws JSONException, which drops the rest of the array but
                    // keeps names already collected.
                    JSONArray approvedApps = UserAccountController.getInstance().getRoleApprovedApps(mContext, mRoleId);
                    if (approvedApps != null) {
                        for (int i = 0; i < approvedApps.length(); i++) {
                            String package_name = ((JSONObject) approvedApps.get(i)).getString("package_name");
                            try {
                                // Looking the name up drops approved packages that are no longer
                                // installed, and the contains check drops duplicates. For example,
                                // [a, b, a, gone] yields [a, b]. Names kept here may still be
                                // absent from the grid.
                                ApplicationInfo app_info = packageManager.getApplicationInfo(package_name, PackageManager.GET_META_DATA);
                                if (!approved.contains(app_info.packageName)) {
                                    approved.add(app_info.packageName);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The lists, adapter refresh and menu change must reach the grid on the UI thread.
                // The menu starts on "select all" and flips only when every listed app is already
                // approved.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mApplicationsListAdapter.mApplicationInfoList.addAll(apps);
                        mApplicationsListAdapter.mApprovedAppsList.addAll(approved);
                        mApplicationsListAdapter.notifyDataSetChanged();
                        // INVISIBLE rather than GONE keeps the bar's layout space.
                        mProgressBar.setVisibility(View.INVISIBLE);
                        if (mApplicationsListAdapter.isAllSelected()) {
                            toggleMenuItem(false);
                        }
                    }
                });
            }
        }).start();
    }

    // One app is selected update it in DB.
    private void approveAppForUser(String packageName) {
        // Sends a one-entry payload shaped as {role_id, approved_apps: [{app_category: "",
        // package_name}]}, the same shape approveAllAppsForUser builds for several packages.
        try {
            JSONObject approvedAppAdd = new JSONObject();
            approvedAppAdd.put("app_category", "");
            approvedAppAdd.put("package_name", packageName);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(approvedAppAdd);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("role_id", mRoleId);
            jsonObject.put("approved_apps", jsonArray);
            UserAccountController.getInstance().setUserApprovedAppsForRoleId(mContext, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // User has selected to select all apps for user.
    private void approveAllAppsForUser() {
        toggleMenuItem(false);
        // Only packages not yet approved are added and sent. With three listed apps of which one
        // is approved, two entries go out; if all are approved, an empty array is sent.
        JSONArray approvedPackages = new JSONArray();
        try {
            for(ApplicationInfo applicationInfo: mApplicationsListAdapter.mApplicationInfoList) {
                if(!mApplicationsListAdapter.mApprovedAppsList.contains(applicationInfo.packageName)) {
                    mApplicationsListAdapter.mApprovedAppsList.add(applicationInfo.packageName);
                    // Create Approved package list object.
                    JSONObject approvedAppAdd = new JSONObject();
                    approvedAppAdd.put("app_category", "");
                    approvedAppAdd.put("package_name", applicationInfo.packageName);
                    approvedPackages.put(approvedAppAdd);
                }
            }
            mApplicationsListAdapter.notifyDataSetChanged();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("role_id", mRoleId);
            jsonObject.put("approved_apps", approvedPackages);
            UserAccountController.getInstance().setUserApprovedAppsForRoleId(mContext, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // User has selected to un select all apps for user.
    private void removeAllAppsForUser() {
        // Clears the whole approved list locally and deletes every approved app for the role in
        // one call, rather than one call per package.
        toggleMenuItem(true);
        mApplicationsListAdapter.mApprovedAppsList.clear();
        mApplicationsListAdapter.notifyDataSetChanged();
        UserAccountController.getInstance().deleteAllAppsforRoleId(mContext, mRoleId);
    }

    @Override
    public void onItemClick(AdapterView<?> grid, View view, int position, long id) {
        // getItem's result is cast to ApplicationInfo; the null check skips a position with no
        // item.
        ApplicationInfo app_info = (ApplicationInfo)mApplicationsListAdapter.getItem(position);
        if (app_info != null) {
            // A tap toggles membership. Removing an app always brings back select-all, while
            // adding one switches to unselect-all only once the adapter reports every app
            // selected.
            if (mApplicationsListAdapter.mApprovedAppsList.contains(app_info.packageName)) {
                // User has un checked the app.
                mApplicationsListAdapter.mApprovedAppsList.remove(app_info.packageName);
                UserAccountController.getInstance().deleteApprovedAppForRole(mContext, app_info.packageName, mRoleId);
                toggleMenuItem(true);
            } else {
                // User has checked the app.
                mApplicationsListAdapter.mApprovedAppsList.add(app_info.packageName);
                approveAppForUser(app_info.packageName);
                if (mApplicationsListAdapter.isAllSelected()) {
                    toggleMenuItem(false);
                }
            }
            mApplicationsListAdapter.notifyDataSetChanged();
        }
    }
}
