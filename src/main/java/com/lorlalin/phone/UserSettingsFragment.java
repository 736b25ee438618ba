/*
 * Shows a settings list for one user role, where each row is either a section header or a setting
 * with an icon and a switch, and saves every switch change through the UserAccountController
 * singleton. The owner calls setRoleId and setUserName before the list is drawn; if no user name
 * was given, the adapter looks up the logged-in user and that user's role the first time it draws
 * a setting row. A tap on a row flips its switch and passes the setting and new state to
 * updateSettings, which stores the per-role value and may also change live state, the approved
 * apps, or open a time picker dialog. Turning on notifications can send the user to the system
 * notification access screen, and onResume checks the result when the user comes back.
 */
package com.lorlalin.phone;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlalin.account.ScreenTimer;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserAccountController.SystemSettings;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.lockedlauncher.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment class for User Setting screen
 * 
 */
public class UserSettingsFragment extends Fragment {
    private ListView mListView = null;
    private SettingsListAdapter mListAdapter = null;
    /**
     * Stays -1 until setRoleId is called or getView looks up the current user's role; every save
     * in updateSettings uses this value as the role key.
     */
    private int mRoleId = -1;
    /**
     * When this is still null, getView fills it and mRoleId from the logged-in user, so setting it
     * first makes getView skip that lookup.
     */
    private String mUserName = null;
    /**
     * Set only by the OK button of the notification dialog and checked in onResume.
     */
    private boolean isResumeFromNotification = false;
    /**
     * Points at the switch of the row now showing the screen-off delay setting, or null when no
     * such row is drawn, so that turning off logout-on-screen-off can uncheck it.
     */
    private Switch mScreenOffSwitch = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The fragment framework attaches the returned view itself, so the view is inflated with
        // attachToRoot false.
        View v = inflater.inflate(R.layout.mobile_settings_fragment_layout, container, false);
        mListView = (ListView) v.findViewById(R.id.mobile_settings_list);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is built here and not in onCreateView because its constructor reads
        // getActivity().getLayoutInflater(), and mListView was already found in onCreateView.
        mListAdapter = new SettingsListAdapter();
        mListView.setAdapter(mListAdapter);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This flag is set only after the user was sent to the notification access screen, and
        // cleared once checked. If the listener service is still not running on return, the
        // notification setting is turned back off and the rows are redrawn so the switch shows it.
        if (isResumeFromNotification) {
            isResumeFromNotification = false;
            if (!UserAccountController.getInstance().isMyServiceRunning(getActivity())) {
                UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                        SystemSettings.NOTIFICATION, false);

                Toast.makeText(getActivity(),
                        "You have not enabled the Notification permission , please Enable.",
                        Toast.LENGTH_SHORT).show();
                mListView.invalidateViews();
            }

        }

    }

    /**
     * If this is called after the list is drawn, only rows drawn or tapped later use the new role.
     */
    public void setRoleId(int role_id) {
        mRoleId = role_id;
    }

    public void setUserName(String username) {
        mUserName = username;
    }

    /**
     * Explains why notification access is needed and lets the user go to the system screen or
     * cancel the request.
     */
    private void showNotificationUsagePopUpToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The dialog cannot be dismissed with Back or an outside touch, so one of the two buttons
        // always runs.
        alertDialogBuilder.setMessage(
                "To Allow launcher to read notifications, please select launcher inside "
                        + "notification access").setCancelable(false);

        alertDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Cancel reverts the notification setting for the role, since the permission was
                // not granted, and redraws the rows so the switch shows it.
                UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                        SystemSettings.NOTIFICATION, false);
                mListView.invalidateViews();

            }
        });
        // OK leaves the stored setting on and sets the flag that makes onResume check whether the
        // listener service is now running.
        alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // This is the system action string for the notification listener settings screen,
                // given as a literal instead of a constant.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

                startActivity(intent);
                isResumeFromNotification = true;
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Builds the rows from three parallel arrays, chosen by whether Utilities reports that the
     * build supports notifications, and keeps the switches in step with the saved per-user status.
     */
    private class SettingsListAdapter extends BaseAdapter {
        /**
         * These values must stay 0 and 1, because ListView requires view types to lie in the range
         * 0 to getViewTypeCount() minus 1.
         */
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        LayoutInflater mInflater = null;

        /**
         * Labels, icons and settings are matched by index, so all three arrays must keep the same
         * length and order, and header rows must match the positions tested in getItemViewType.
         */
        private final String[] mSettingsNames = {
                "无线和网络", "Wi-fi", "蓝牙", "拨打电话", "移动数据", "阻止通知", "设备", "设置",
                "Google Play", "小部件", "其他", "注销屏幕关闭", "屏幕关闭延迟", "计时器"
        };
        /**
         * A value of -1 marks a header row; it is never passed to setImageResource because header
         * rows use the header layout.
         */
        final Integer[] mSettingsIcons = {
                -1, R.drawable.ico_wifi, R.drawable.ico_bluetooth, R.drawable.ico_incomingcalls,
                R.drawable.ico_mobiledata, R.drawable.ico_notification_statusbar, -1,
                R.drawable.ico_settings_white, R.drawable.ico_google_play_white,
                R.drawable.ico_widgets, -1, R.drawable.ico_logout_settings_white,
                R.drawable.ico_display_delay, R.drawable.ico_timer
        };

        private final UserAccountController.SystemSettings[] mSettings = {
                SystemSettings.NONE, SystemSettings.WIFI, SystemSettings.BLUETOOTH,
                SystemSettings.OUTGOINGCALLS, SystemSettings.MOBILEDATA, SystemSettings.NOTIFICATION,
                SystemSettings.NONE, SystemSettings.SETTINGSAPP, SystemSettings.GOOGLEPLAY,
                SystemSettings.WIDGET, SystemSettings.NONE, SystemSettings.LOGOUTONSCREENOFF,
                SystemSettings.SCREENOFFDELAY, SystemSettings.SETTIME
        };

        /**
         * Same layout as the full arrays, but the notification row is removed, so every later
         * index moves down by one.
         */
        private final String[] mSettingsNamesWithoutNotification = {
                "无线和网络", "Wi-fi", "蓝牙", "拨打电话", "移动数据", "设备", "设置", "Google Play",
                "小部件", "其他", "注销屏幕关闭", "屏幕关闭延迟", "计时器"
        };
        final Integer[] mSettingsIconsWithoutNotification = {
                -1, R.drawable.ico_wifi, R.drawable.ico_bluetooth, R.drawable.ico_incomingcalls,
                R.drawable.ico_mobiledata, -1, R.drawable.ico_settings_white,
                R.drawable.ico_google_play_white, R.drawable.ico_widgets, -1,
                R.drawable.ico_logout_settings_white,

                R.drawable.ico_display_delay, R.drawable.ico_timer
        };

        private final UserAccountController.SystemSettings[] mSettingsWithoutNotification = {
                SystemSettings.NONE, SystemSettings.WIFI, SystemSettings.BLUETOOTH,
                SystemSettings.OUTGOINGCALLS, SystemSettings.MOBILEDATA, SystemSettings.NONE,
                SystemSettings.SETTINGSAPP, SystemSettings.GOOGLEPLAY, SystemSettings.WIDGET,
                SystemSettings.NONE, SystemSettings.LOGOUTONSCREENOFF, SystemSettings.SCREENOFFDELAY,
                SystemSettings.SETTIME
        };

        /**
         * Reads the inflater from the activity, so the adapter can only be built while the
         * fragment is attached.
         */
        public SettingsListAdapter() {
            mInflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getViewTypeCount() {
            // Two types let ListView hand getView only convertViews that came from the same layout
            // as the requested row.
            return 2;
        }

        /**
         * returns view type according to position
         * 
         * 
         * @param position
         */

        @Override
        public int getItemViewType(int position) {
            // The header positions are the indexes whose icon is -1 and whose setting is NONE: 0,
            // 6 and 10 in the full arrays, and 0, 5 and 9 when the notification row is left out.
            int type;
            if (Utilities.IsbuildVersionSupportNotification()) {
                type = (position == 0 || position == 6 || position == 10) ? TYPE_HEADER
                        : TYPE_ITEM;
            } else {
                type = (position == 0 || position == 5 || position == 9) ? TYPE_HEADER : TYPE_ITEM;
            }

            return type;
        }

        @Override
        public int getCount() {
            // Row count is the length of the chosen name array: 14 with notification support, 13
            // without.
            int count = 0;
            if (Utilities.IsbuildVersionSupportNotification()) {
                count = mSettingsNames.length;
            } else {
                count = mSettingsNamesWithoutNotification.length;
            }
            // For role 1 the count drops by one, which hides the last entry, the SETTIME row; for
            // example, 14 rows become 13, so index 13 is never drawn.
            if (mRoleId == 1) {
                count--;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Returns the row label; the adapter does not use it itself.
            return Utilities.IsbuildVersionSupportNotification() ? mSettingsNames[position]
                    : mSettingsNamesWithoutNotification[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * This method takes the current position in the list and returns view
         * which corresponds to that position in the list. Here we check if the
         * view type is TYPE_ITEM, accordingly we set switch on the right so
         * requested , if the view type is TYPE_HEADER we just set the text on
         * the screen.
         * 
         * @param position
         * @param convertView
         * @param parent
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Because getItemViewType feeds recycling, a non-null convertView already has the
            // layout for this row's type, so only a new view needs choosing here.
            if (convertView == null) {
                if (getItemViewType(position) == TYPE_ITEM) {
                    convertView = mInflater.inflate(R.layout.mobile_settings_item, null);
                } else {
                    convertView = mInflater.inflate(R.layout.mobile_settings_header, null);
                }
            }

            if (getItemViewType(position) == TYPE_ITEM) {
                TextView nameView = (TextView) convertView.findViewById(R.id.settings_item_name);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.settings_item_icon);
                View container = convertView.findViewById(R.id.settings_item_switch_container);
                final Switch itemSwitch = (Switch) convertView.findViewById(R.id.settings_item_switch);
                // The version check picks the same array set that getCount and getItemViewType
                // used, so position always indexes the matching entries.
                if (Utilities.IsbuildVersionSupportNotification()) {
                    nameView.setText(mSettingsNames[position]);
                    iconView.setImageResource(mSettingsIcons[position]);

                    if (mSettings[position] == SystemSettings.SCREENOFFDELAY) {
                        // The screen-off delay switch is kept so that turning off
                        // logout-on-screen-off can also uncheck it, and dropped once its row view
                        // is recycled for another setting.
                        mScreenOffSwitch = itemSwitch;
                    } else if (mScreenOffSwitch == itemSwitch) {
                        mScreenOffSwitch = null;
                    }
                } else {
                    nameView.setText(mSettingsNamesWithoutNotification[position]);
                    iconView.setImageResource(mSettingsIconsWithoutNotification[position]);
                    if (mSettingsWithoutNotification[position] == SystemSettings.SCREENOFFDELAY) {
                        mScreenOffSwitch = itemSwitch;
                    } else if (mScreenOffSwitch == itemSwitch) {
                        mScreenOffSwitch = null;
                    }
                }

                // getSettingStatusForUser may throw JSONException; when it does, the stack trace
                // is printed and the switch is not set.
                try {
                    // Fills the user and role only once; later rows reuse them, and updateSettings
                    // relies on them for the saving calls.
                    if (mUserName == null) {
                        mUserName = UserAccountController.getInstance().getLoggedInUser(
                                getActivity());
                        mRoleId = UserAccountController.getInstance().getCurrentUserRoleId();
                    }
                    if (mUserName != null) {
                        int status = 0;
                        if (Utilities.IsbuildVersionSupportNotification()) {
                            status = UserAccountController.getInstance().getSettingStatusForUser(
                                    getActivity(), mUserName, mSettings[position].toString());
                            Log.i("AAAA", "TAG status " + status + " name = " +
                                    mSettings[position].toString());

                        } else {
                            status = UserAccountController.getInstance().getSettingStatusForUser(
                                    getActivity(), mUserName,
                                    mSettingsWithoutNotification[position].toString());

                        }
                        // Only a stored status of exactly 1 checks the switch; 0 or any other
                        // value leaves it unchecked.
                        itemSwitch.setChecked((status == 1) ? true : false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A new listener is set on every bind, so a recycled view always acts on its
                // current position and not on an older one.
                container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Switch clickedSwitch = (Switch) v
                                .findViewById(R.id.settings_item_switch);
                        // The switch is flipped by hand, and its new state is what gets saved; no
                        // checked-change listener is set, so later setChecked calls do not reach
                        // updateSettings.
                        clickedSwitch.setChecked(!clickedSwitch.isChecked());
                        if (Utilities.IsbuildVersionSupportNotification()) {
                            updateSettings(mSettings[position], clickedSwitch,
                                    clickedSwitch.isChecked(), mUserName);
                        } else {
                            updateSettings(mSettingsWithoutNotification[position], clickedSwitch,
                                    clickedSwitch.isChecked(), mUserName);
                        }
                    }
                });

            } else {
                TextView headerView = (TextView) convertView.findViewById(R.id.settings_header);
                if (Utilities.IsbuildVersionSupportNotification()) {
                    headerView.setText(mSettingsNames[position]);
                } else {
                    headerView.setText(mSettingsNamesWithoutNotification[position]);
                }
            }

            return convertView;
        }

        private void updateSettings(final SystemSettings setting, final CompoundButton buttonView,
                boolean isChecked, String userName) {
            // NONE and any other value not listed here do nothing, and header rows never get a
            // click listener.
            switch (setting) {
                case WIFI:
                case BLUETOOTH:
                case MOBILEDATA:
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, isChecked);
                    break;
                case NOTIFICATION:
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, isChecked);

                    // A user named Admin, in any case, always has its per-user notification
                    // permission stored as false; any other user gets the switch state.
                    if (userName.equalsIgnoreCase("Admin")) {
                        UserAccountController.getInstance().setUserForNotificationPermission(
                                getActivity(), userName, false);
                    } else {
                        UserAccountController.getInstance().setUserForNotificationPermission(
                                getActivity(), userName, isChecked);
                    }

                    // The dialog is shown only when turning notifications on while the listener
                    // service is not running; its buttons then keep or undo this change.
                    if (isChecked) {
                        if (!UserAccountController.getInstance().isMyServiceRunning(getActivity())) {

                            showNotificationUsagePopUpToUser();
                        }
                    }
                    break;
                case OUTGOINGCALLS:
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, isChecked);
                    // The live calls flag changes only when the edited role is the current user's
                    // role; other roles only have their stored setting changed.
                    if (mRoleId == UserAccountController.getInstance().getCurrentUserRoleId()) {
                        UserAccountController.getInstance().setCallsAllowed((isChecked ? true
                                : false));
                    }
                    break;
                case GOOGLEPLAY:
                    // Turning the row on adds the package as an approved app for the role, and
                    // turning it off removes that package for the role.
                    if (isChecked) {
                        addAppToDB("com.android.vending");
                    } else {
                        UserAccountController.getInstance().deleteApprovedAppForRole(getActivity(),
                                "com.android.vending", mRoleId);
                    }
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, isChecked);
                    break;
                case SETTINGSAPP:
                    if (isChecked) {
                        addAppToDB("com.android.settings");
                    } else {
                        UserAccountController.getInstance().deleteApprovedAppForRole(getActivity(),
                                "com.android.settings", mRoleId);
                    }
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, isChecked);
                    break;
                case SETTIME:
                    // The time picker gets the role and the switch; the setting is stored in both
                    // cases, and the picker only opens when the switch is turned on.
                    if (isChecked) {
                        PhoneTimePickerFragment newFragment = new PhoneTimePickerFragment();
                        newFragment.setArguments(mRoleId, buttonView);
                        newFragment.show(getFragmentManager(), "timePicker");
                    }
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            SystemSettings.SETTIME, isChecked);
                    break;
                case WIDGET:
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, isChecked);
                    if (mRoleId == UserAccountController.getInstance().getCurrentUserRoleId()) {
                        UserAccountController.getInstance().setWidgetEnabled(isChecked);
                        Toast.makeText(getActivity(), "This change will reflect on your next login",
                                Toast.LENGTH_SHORT).show();
                    }

                    break;
                case LOGOUTONSCREENOFF:
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, isChecked);
                    // As with calls and widgets, the live flag follows the switch only for the
                    // current user's role.
                    if (mRoleId == UserAccountController.getInstance().getCurrentUserRoleId()) {
                        UserAccountController.getInstance().setLogoutOnScreenOff(
                                (isChecked ? true : false));
                    }
                    // Turning logout-on-screen-off off also stores the screen-off delay as off and
                    // unchecks its switch if that row is drawn, because the delay only works with
                    // logout enabled.
                    if (!isChecked) {
                        UserAccountController.getInstance().toggleRoleSetting(getActivity(),
                                mRoleId, SystemSettings.SCREENOFFDELAY, isChecked);
                        if (mScreenOffSwitch != null) {
                            mScreenOffSwitch.setChecked(false);
                        }
                    }
                    break;
                case SCREENOFFDELAY:
                    // The delay can only be turned on while the stored logout-on-screen-off status
                    // is 1; otherwise a toast is shown and the switch goes back to off.
                    if (isChecked) {
                        if (isLogoutOnScreenOffEnabled()) {
                            ScreenTimerFragment screenTimerFragment = new ScreenTimerFragment();
                            screenTimerFragment.setArguments(mRoleId, buttonView);
                            screenTimerFragment.show(getFragmentManager(), "Screen Timer");
                        } else {
                            Toast.makeText(getActivity(), "Enable Logout On Screen Off",
                                    Toast.LENGTH_LONG).show();
                            buttonView.setChecked(false);
                        }

                    } else {
                        // Turning the delay off stores a delay of 0 for the role.
                        ScreenTimer.addDelayToPreference(0, getActivity(), mRoleId);
                    }
                    // The stored value comes from the switch and not from isChecked, so a switch
                    // reverted at the line above is saved as off.
                    UserAccountController.getInstance().toggleRoleSetting(getActivity(), mRoleId,
                            setting, buttonView.isChecked());
                    break;
                default:
                    break;
            }
        }

        /**
         * Reads the stored status for mUserName; if a JSONException is thrown, status stays 0 and
         * the result is false.
         */
        private boolean isLogoutOnScreenOffEnabled() {
            int status = 0;
            try {
                status = UserAccountController.getInstance().getSettingStatusForUser(getActivity(),
                        mUserName, SystemSettings.LOGOUTONSCREENOFF.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return (status == 1) ? true : false;
        }

        /**
         * Saves one approved app for mRoleId as {"role_id": id, "approved_apps": [{"app_category":
         * "", "package_name": packageName}]}; any exception is printed and nothing is stored.
         */
        private void addAppToDB(String packageName) {
            try {
                JSONObject approvedAppAdd = new JSONObject();
                approvedAppAdd.put("app_category", "");
                approvedAppAdd.put("package_name", packageName);
                JSONArray jsonArray = new JSONArray();
                // The app is wrapped in an array because the approved_apps field holds a list,
                // here with a single entry.
                jsonArray.put(approvedAppAdd);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("role_id", mRoleId);
                jsonObject.put("approved_apps", jsonArray);
                /*
                 * this function will store object in database table related to
                 * same role id
                 */
                UserAccountController.getInstance().setUserApprovedAppsForRoleId(getActivity(),
                        jsonObject);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
