/*
 * Shows and edits the device restrictions of one role, taken from the hosting AdminHomeActivity,
 * as a screen of toggle buttons and switches. onActivityCreated looks up each widget and attaches
 * a listener that sends the new state to UserAccountController.toggleRoleSetting under the role
 * id. Only after that does it call populateUserSettings, so loading stored values fires the change
 * listeners and writes the same values back, while the switches driven by click listeners stay
 * silent. When the edited role is the logged-in user's own role, some listeners also apply the
 * change to the current session. The notification switch exists only on builds that support it and
 * is kept in line with whether the notification service is running.
 */
package com.lorlalin.admin;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lorlalin.account.ScreenTimer;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserAccountController.SystemSettings;
import com.lorlalin.account.UserCallBack;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.lockedlauncher.Utilities;
import com.lorlalin.phone.ScreenTimerFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettingsFragment extends Fragment implements
		UserCallBack {

	private static final String TAG = "GeneralSettingsFragment";
	ToggleButton tgb_wifi, tgb_bluetooth, tgb_mobile_data, tgb_block_calls,
			tgb_sound;
	Switch swt_googlePlay, swt_settingsApp, swt_blockWidget,
			swt_screenOffDelay, swt_notification, swt_logoutOnScreenOff;
	public Switch swt_setTime;
	ListView othersListView;
	RoleModel roleModel;
	String mUserName;
	RelativeLayout rlForSet_time;
	View vwForSet_Time;
	/**
	 * Holds this instance so the anonymous set-time listener can hand it to the time picker; it is
	 * assigned in onActivityCreated.
	 */
	GeneralSettingsFragment generalSettingsFragment;
	boolean isActivityCreated = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates without attaching. The widgets are looked up later through the activity in
		// onActivityCreated, by which point this layout is in the activity's view tree.
		return inflater.inflate(R.layout.general_settings_main,
				container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Pairs with unRegisterCallbacks in onDestroy, so the controller holds this fragment only
		// between these two lifecycle steps.
		UserAccountController.getInstance().registerCallbacks(this);
		generalSettingsFragment = this;
		AdminHomeActivity adminHomeActivity = (AdminHomeActivity) getActivity();
		// Every listener and populateUserSettings read the role id from this model, so it must be
		// set before any listener can fire. The cast assumes the host activity is an
		// AdminHomeActivity.
		roleModel = adminHomeActivity.roleModel;
		mUserName = UserAccountController.getInstance().getLoggedInUser(
				getActivity());

		tgb_wifi = (ToggleButton) getActivity().findViewById(R.id.tgb_wifi);

		rlForSet_time = (RelativeLayout) getActivity().findViewById(
				R.id.rlForSetTime);
		vwForSet_Time = getActivity().findViewById(
				R.id.viewForSetTime);
		// A role named admin, in any letter case, gets no set-time row. The switch is still looked
		// up and loaded; it is only hidden.
		if (roleModel.getRole_name()
				.equalsIgnoreCase("admin")) {
			rlForSet_time.setVisibility(View.GONE);
			vwForSet_Time.setVisibility(View.GONE);
		}

		// Each toggle follows the same pattern: toggleRoleSetting receives the activity, the
		// edited role id, the setting key and the new state.
		tgb_wifi.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserAccountController.getInstance().toggleRoleSetting(getActivity(),
						roleModel.getRole_id(), SystemSettings.WIFI,
						isChecked);

			}
		});
		tgb_bluetooth = (ToggleButton) getActivity().findViewById(
				R.id.tgb_bluetooth);
		tgb_bluetooth.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserAccountController.getInstance().toggleRoleSetting(getActivity(),
						roleModel.getRole_id(), SystemSettings.BLUETOOTH,
						isChecked);

			}
		});
		tgb_mobile_data = (ToggleButton) getActivity().findViewById(
				R.id.tgb_mobile_data);
		tgb_mobile_data
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						UserAccountController.getInstance().toggleRoleSetting(
								getActivity(), roleModel.getRole_id(),
								SystemSettings.MOBILEDATA, isChecked);

					}
				});
		tgb_block_calls = (ToggleButton) getActivity().findViewById(
				R.id.tgb_block_calls);
		tgb_block_calls
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						UserAccountController.getInstance().toggleRoleSetting(
								getActivity(), roleModel.getRole_id(),
								SystemSettings.OUTGOINGCALLS, isChecked);
						// When the edited role is the logged-in user's role, the call permission
						// is also applied to the current session at once.
						if(roleModel.getRole_id() == UserAccountController.getInstance().getCurrentUserRoleId()){
							UserAccountController.getInstance().setCallsAllowed(isChecked);
						}
					}
				});

		tgb_sound = (ToggleButton) getActivity().findViewById(R.id.tgb_sound);
		tgb_sound.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserAccountController.getInstance().toggleRoleSetting(getActivity(),
						roleModel.getRole_id(), SystemSettings.VOLUME,
						isChecked);

			}
		});
		swt_googlePlay = (Switch) getActivity().findViewById(
				R.id.switchForGooglePlay);
		swt_googlePlay
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking Google Play also adds its package to the role's approved apps,
						// and unchecking removes it. The GOOGLEPLAY flag is stored in either case.
						if (isChecked) {
							addAppToDB("com.android.vending");

						} else {
							UserAccountController.getInstance()
									.deleteApprovedAppForRole(getActivity(),
											"com.android.vending",
											roleModel.getRole_id());

						}
						UserAccountController.getInstance().toggleRoleSetting(getActivity(),
								roleModel.getRole_id(), SystemSettings.GOOGLEPLAY,
								isChecked);

					}
				});

		swt_settingsApp = (Switch) getActivity().findViewById(
				R.id.switchForSettings);
		swt_settingsApp
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							addAppToDB("com.android.settings");
						} else {
							UserAccountController.getInstance()
									.deleteApprovedAppForRole(getActivity(),
											"com.android.settings",
											roleModel.getRole_id());
						}

						UserAccountController.getInstance().toggleRoleSetting(getActivity(),
								roleModel.getRole_id(), SystemSettings.SETTINGSAPP,
								isChecked);

					}
				});
		
		swt_logoutOnScreenOff = (Switch) getActivity().findViewById(
				R.id.switchForLogoutOnScreenOff);
		// Turning logout-on-screen-off off also stores SCREENOFFDELAY as false and unchecks the
		// delay switch. This keeps the rule from the delay switch's click handler, which accepts
		// "on" only while logout is enabled.
		swt_logoutOnScreenOff
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						UserAccountController.getInstance().toggleRoleSetting(
								getActivity(), roleModel.getRole_id(),
								SystemSettings.LOGOUTONSCREENOFF, isChecked);
						if(roleModel.getRole_id() == UserAccountController.getInstance().getCurrentUserRoleId()){
							UserAccountController.getInstance().setLogoutOnScreenOff(isChecked);
						}
						if(!isChecked){
							UserAccountController.getInstance().toggleRoleSetting(
									getActivity(), roleModel.getRole_id(),
									SystemSettings.SCREENOFFDELAY, isChecked);
							// This is guarded because the delay switch is looked up further down
							// in onActivityCreated.
							if(swt_screenOffDelay != null)swt_screenOffDelay.setChecked(false);
						}
					}
				});

		swt_setTime = (Switch) getActivity()
				.findViewById(R.id.switchForSetTime);
		
		swt_blockWidget = (Switch) getActivity().findViewById(R.id.switchForBlockWidget);

		// swt_notification is found only on supporting builds and stays null otherwise, so every
		// later use sits behind the same check. If the notification service is not running, both
		// the stored flag and the switch are forced off.
		if (Utilities.IsbuildVersionSupportNotification()) {
			swt_notification = (Switch) getActivity().findViewById(
					R.id.switchForNotificationWidget);
			
			if (!UserAccountController.getInstance().isMyServiceRunning(getActivity())) {
				UserAccountController.getInstance().toggleRoleSetting(
						getActivity(), roleModel.getRole_id(),
						SystemSettings.NOTIFICATION, false);
				swt_notification.setChecked(false);
			}
		}

		swt_setTime
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						try {
							if (isChecked && isResumed()) {
								// The picker opens only when the switch is turned on once the screen
								// is up, not when populateUserSettings loads it; SETTIME is stored
								// for both states.
								TimePickerFragment newFragment = new TimePickerFragment();
								newFragment.generalSettingsFragment = generalSettingsFragment;
								newFragment.show(getFragmentManager(),
										"timePicker");

							}
							UserAccountController.getInstance().toggleRoleSetting(
									getActivity(), roleModel.getRole_id(),
									SystemSettings.SETTIME, isChecked);

						} catch (Exception e) {
							// Any failure while showing the picker or storing the flag is only
							// printed, and the switch keeps its new position.
							e.printStackTrace();
						}

					}
				});
		
		// This uses a click listener rather than a change listener, so setChecked in
		// populateUserSettings does not resend WIDGET. By the time onClick runs, isChecked already
		// holds the state after the click.
		swt_blockWidget.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				UserAccountController.getInstance().toggleRoleSetting(getActivity(), roleModel.getRole_id(), SystemSettings.WIDGET, swt_blockWidget.isChecked());
				if(roleModel.getRole_id() == UserAccountController.getInstance().getCurrentUserRoleId()){
					UserAccountController.getInstance().setWidgetEnabled(swt_blockWidget.isChecked());
					// For the user's own role the widget flag is set on the session, but the toast
					// tells the user it takes effect from the next login.
					Toast.makeText(getActivity(), "This change will reflect on your next login", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		swt_screenOffDelay = (Switch) getActivity().findViewById(R.id.switchForscreenOffDelay);
		// Turning the delay on opens ScreenTimerFragment only if the edited role has
		// logout-on-screen-off enabled. Otherwise the switch is reset, so the final
		// toggleRoleSetting stores false. Turning the delay off writes a delay of 0 for the role.
		swt_screenOffDelay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The check uses the LOGOUTONSCREENOFF status of the role being edited.
				if(swt_screenOffDelay.isChecked()){
					if(isLogoutOnScreenOffEnabled()){
						ScreenTimerFragment screenTimerFragment = new ScreenTimerFragment();
						screenTimerFragment.setArguments(roleModel.getRole_id(), swt_screenOffDelay);
						screenTimerFragment.show(getFragmentManager(), "Screen Timer");
					}else{
						Toast.makeText(getActivity(), "Enable Logout On Screen Off", Toast.LENGTH_LONG).show();
						swt_screenOffDelay.setChecked(false);
					}
				}else{
					ScreenTimer.addDelayToPreference(0, getActivity(), roleModel.getRole_id());
				}
				UserAccountController.getInstance().toggleRoleSetting(getActivity(), 
						roleModel.getRole_id(), 
						SystemSettings.SCREENOFFDELAY, 
						swt_screenOffDelay.isChecked());
			}
		});

		if (Utilities.IsbuildVersionSupportNotification()) {
			// Like the delay switch, this is click-driven. When an admin is logged in, mUserName's
			// notification permission is always set to false; any other user gets the switch
			// state. Checking the switch while the service is not running asks the user to grant
			// notification access.
			swt_notification.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					UserAccountController.getInstance().toggleRoleSetting(
							getActivity(), roleModel.getRole_id(),
							SystemSettings.NOTIFICATION,
							swt_notification.isChecked());
					if(UserAccountController.getInstance().isLoggedInUserAnAdmin()){
						UserAccountController.getInstance().setUserForNotificationPermission(
										getActivity(), mUserName, false);
					}else{
						UserAccountController.getInstance().setUserForNotificationPermission(
								getActivity(), mUserName, swt_notification.isChecked());
					}
					boolean isNotificationServiceRunning = UserAccountController.getInstance()
							.isMyServiceRunning(getActivity());
					if (swt_notification.isChecked() && !isNotificationServiceRunning) {
						showNotificationUsagePopUpToUser();

					}

				}

			});
		}
		// This runs after every listener is attached, so each setChecked that changes a state also
		// calls the change listener. For example, a stored GOOGLEPLAY status of 1 turns
		// swt_googlePlay on, which re-adds com.android.vending and stores GOOGLEPLAY as true
		// again.
		populateUserSettings(roleModel);

	}
	
	//Check whether logout on screen off is enabled for the edited role (its first user) or not
	private boolean isLogoutOnScreenOffEnabled(){
		// If the role has no users, getJSONObject(0) throws JSONException, status stays 0 and the
		// result is false. Only a status of exactly 1 counts as enabled.
		int status = 0;
		try {
			status = UserAccountController.getInstance().getSettingStatusForUser(
					getActivity(), UserAccountController.getInstance().getUsersWithRoleId(getActivity(),
							roleModel.getRole_id()).getJSONObject(0).getString("username"),
					SystemSettings.LOGOUTONSCREENOFF.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return status == 1;
	}

	/**
	 * Parses a decimal string and falls back to 0 on any failure, including null: "42" gives 42
	 * and "4x" gives 0.
	 */
	int convertToInteger(String numberInString) {
		int numberInInt = 0;
		try {
			numberInInt = Integer.parseInt(numberInString);
		} catch (Exception e) {
		}

		return numberInInt;
	}

	/**
	 * A status of 1 maps to checked and any other value to unchecked. Names with no widget here
	 * (AIRPLANE, CAMERA, GPS) and unknown names are skipped. A malformed entry throws
	 * JSONException, which ends the loop and leaves the remaining widgets as they were.
	 */
	void populateUserSettings(RoleModel roleModel) {
		try {
			JSONArray userSettings = UserAccountController.getInstance()
					.getSettingsForRoleId(getActivity(), roleModel.getRole_id());
			if (userSettings.length() > 0) {
				for (int i = 0; i < userSettings.length(); i++) {
					String settingName = ((JSONObject) userSettings.get(i))
							.getString("name");
					int status = ((JSONObject) userSettings.get(i))
							.getInt("status");
					boolean settingStatus = status == 1 ? true : false;
					if (settingName.equals(SystemSettings.AIRPLANE.toString())) {
						continue;
					} else if (settingName.equals(SystemSettings.BLUETOOTH
							.toString())) {
						tgb_bluetooth.setChecked(settingStatus);
					} else if (settingName.equals(SystemSettings.CAMERA
							.toString())) {
					} else if (settingName
							.equals(SystemSettings.GPS.toString())) {
					} else if (settingName.equals(SystemSettings.MOBILEDATA
							.toString())) {
						tgb_mobile_data.setChecked(settingStatus);
					} else if (settingName.equals(SystemSettings.OUTGOINGCALLS
							.toString())) {
						tgb_block_calls.setChecked(settingStatus);
					} else if (settingName
							.equals(SystemSettings.VOLUME.toString())) {
						tgb_sound.setChecked(settingStatus);
					} else if (settingName
							.equals(SystemSettings.WIFI.toString())) {
						tgb_wifi.setChecked(settingStatus);
					} else if (settingName.equals(SystemSettings.NOTIFICATION
							.toString())) {
						// For NOTIFICATION the stored status is ignored, and the switch shows
						// whether the notification service is running.
						if (Utilities.IsbuildVersionSupportNotification()) {
							if (UserAccountController.getInstance().isMyServiceRunning(getActivity())) {
								swt_notification.setChecked(true);
							}else{
								swt_notification.setChecked(false);
							}
						}
					} else if (settingName.equals(SystemSettings.GOOGLEPLAY
							.toString())) {
						swt_googlePlay.setChecked(settingStatus);
					} else if (settingName.equals(SystemSettings.SETTINGSAPP
							.toString())) {
						swt_settingsApp.setChecked(settingStatus);
					} else if (settingName.equals(SystemSettings.SETTIME
							.toString())) {
						swt_setTime.setChecked(settingStatus);
					}else if(settingName.equals(SystemSettings.WIDGET.toString())){
						swt_blockWidget.setChecked(settingStatus);
					}else if(settingName.equals(SystemSettings.LOGOUTONSCREENOFF.toString())){
						swt_logoutOnScreenOff.setChecked(settingStatus);
					}else if(settingName.equals(SystemSettings.SCREENOFFDELAY.toString())){
						swt_screenOffDelay.setChecked(settingStatus);
					}
				}
			} else {
				// With no stored settings every widget is turned off except the notification
				// switch, which onActivityCreated and onResume handle.
				tgb_wifi.setChecked(false);

				tgb_sound.setChecked(false);

				tgb_mobile_data.setChecked(false);

				tgb_block_calls.setChecked(false);

				tgb_bluetooth.setChecked(false);
				
				swt_googlePlay.setChecked(false);
				
				swt_setTime.setChecked(false);

				swt_settingsApp.setChecked(false);
				
				swt_blockWidget.setChecked(false);
				
				swt_logoutOnScreenOff.setChecked(false);
				
				swt_screenOffDelay.setChecked(false);

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a one-app approval for the edited role shaped as {"role_id": id, "approved_apps":
	 * [{"app_category": "", "package_name": name}]}. Any exception is swallowed, so on failure the
	 * caller still toggles the flag without the app being added.
	 */
	private void addAppToDB(String packageName) {
		try {
			JSONObject approvedAppAdd = new JSONObject();
			approvedAppAdd.put("app_category", "");
			approvedAppAdd.put("package_name", packageName);

			JSONArray jsonArray = new JSONArray();
			jsonArray.put(approvedAppAdd);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("role_id", roleModel.getRole_id());
			jsonObject.put("approved_apps", jsonArray);

			UserAccountController.getInstance().setUserApprovedAppsForRoleId(
					getActivity(), jsonObject);
		} catch (Exception e) {

		}
	}


	/**
	 * The controller callbacks only log; none of them update the screen.
	 */
	@Override
	public void onUserIdChanged(String oldUserId, String newUserId) {

	}

	@Override
	public void onStartOperation() {
		Log.v(TAG, "onFinishedOperationWithResult");
	}

	@Override
	public void onFinishedOperation() {
		Log.v(TAG, "onFinishedOperationWithResult");
	}

	@Override
	public void onFinishedOperationWithResult(JSONArray result) {
		Log.v(TAG, "onFinishedOperationWithResult");
	}

	@Override
	public void onErrorofOperation(Exception e) {
		Log.v(TAG, "onErrorofOperation");

	}

	
	@Override
	public void onDestroy() {
		UserAccountController.getInstance().unRegisterCallbacks(this);
		super.onDestroy();
	}

	/**
	 * Builds a prompt that cannot be dismissed by backing out. Cancel unchecks the switch and
	 * stores NOTIFICATION as false. OK opens the system notification-listener settings, and
	 * onResume checks the service again when the user returns.
	 */
	private void showNotificationUsagePopUpToUser() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder
				.setMessage(
						"To block notifications, please select Personal Launcher inside notification access")
				.setCancelable(false);
		alertDialogBuilder.setNegativeButton("cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						swt_notification.setChecked(false);
						UserAccountController.getInstance().toggleRoleSetting(
								getActivity(), roleModel.getRole_id(),
								SystemSettings.NOTIFICATION, false);
					}
				});

		alertDialogBuilder.setPositiveButton("ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent notificationIntent = new Intent(
								"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						startActivity(notificationIntent);
					}
				});

		AlertDialog alert = alertDialogBuilder.create();
		alert.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Checks on every resume, for example after returning from the notification access screen
		// without granting it, and turns the flag and switch off if the service is still not
		// running. It relies on roleModel, which is set in onActivityCreated before the first
		// onResume.
		if (Utilities.IsbuildVersionSupportNotification()) {
			if (!UserAccountController.getInstance().isMyServiceRunning(getActivity())) {
				UserAccountController.getInstance().toggleRoleSetting(
						getActivity(), roleModel.getRole_id(),
						SystemSettings.NOTIFICATION, false);
				swt_notification.setChecked(false);
			}
		}

	}

}
