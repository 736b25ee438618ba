/*
 * Hides notifications from apps not approved for the logged-in user, and posts them again when a
 * command broadcast asks. A hidden notification is cancelled and its StatusBarNotification is kept
 * in the shared Utilities.notifications list. Commands come through NLServiceReceiver. "list"
 * sorts the current status-bar notifications. "show" posts stored ones again for the user who is
 * now logged in. "logout" clears everything when the user is an admin. Approval is checked against
 * the same UserAccountController approved-app list used by the app blocker.
 */
package com.lorlalin.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.lockedlauncher.Utilities;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationListener extends NotificationListenerService {
	private NLServiceReceiver nlServiceReceiver;
	private final String LAUNCHER_PACKAGE = "com.lorlalin.lockedlauncher";
	private final String TAG = getClass().getSimpleName();
	/**
	 * Only logged and reset to false. Nothing in this class sets it to true.
	 */
	private boolean isNotificationpostedFromMyApp = false;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "NotificationListener onCreate.....");
		nlServiceReceiver = new NLServiceReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorlalin.notification.NOTIFICATION_LISTENER_SERVICE_EXAMPLE");
		// Only senders holding the NOTIFICATION_COMMAND permission can deliver commands to this
		// receiver.
		registerReceiver(nlServiceReceiver, filter,
				"com.lorlalin.lockedlauncher.permission.NOTIFICATION_COMMAND", null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(nlServiceReceiver);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

		Log.i(TAG, "onNotificationPosted from " + sbn.getPackageName()
				+ isNotificationpostedFromMyApp);

		// A notification is hidden only when the user has notification permission, it is not from
		// the launcher, and its package is not approved.
		String loggedinUser = UserAccountController.getInstance()
				.getLoggedInUser(this.getApplicationContext());

		// Here we check that notification comes from under logged in user.
		if ((UserAccountController.getInstance().IsUserAllowedNotificationPermission(
				this, loggedinUser))
				&& (!sbn.getPackageName().equalsIgnoreCase(LAUNCHER_PACKAGE))
				&& (!isEnabledForCurrentUser(sbn))) {

			Log.i(TAG,
					"onNotificationPosted storing notification package "
							+ sbn.getPackageName());
			Utilities.notifications.add(new NotificationObject(sbn));

			// Hide the notification so do not show from under current background
			// app.
			cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId());
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.i(TAG, sbn.getPackageName() + " onNotificationRemoved removed.");
		Utilities.notifications.remove(sbn);
	}

	/**
	 * Does nothing unless the logged-in user is an admin. In that case it removes both the visible
	 * and the stored notifications.
	 */
	private void ClearNotification() {

		UserAccountController.getInstance()
				.getLoggedInUser(this.getApplicationContext());

		if ((UserAccountController.getInstance().isLoggedInUserAnAdmin())) {
			cancelAllNotifications();
			this.isNotificationpostedFromMyApp = false;
			Utilities.notifications.clear();
		}
	}

	/**
	 * The else branch is reached for approved apps, the launcher or "android". Its inner test then
	 * passes only for an unapproved launcher notification, which is posted again.
	 */
	private void showActiveNotification() {

		StatusBarNotification[] sbn = this.getActiveNotifications();

		for (StatusBarNotification ele : sbn) {
			Log.i(TAG, " Found Active notifications");
			if ((!isEnabledForCurrentUser(ele))
					&& (!ele.getPackageName().equalsIgnoreCase(LAUNCHER_PACKAGE))&& (!ele.getPackageName().equalsIgnoreCase("android"))) {
				Log.i(TAG,
						"active notifications are not for valid user, so storing"
								+ ele.getPackageName());
				Utilities.notifications.add(new NotificationObject(ele));
				cancelNotification(ele.getPackageName(), ele.getTag(),
						ele.getId());
			} else {
				if ((!isEnabledForCurrentUser(ele))&& (!ele.getPackageName().equalsIgnoreCase("android"))) {
					Log.i(TAG,
							" active notification are valid for app,so showing ");
					notifyPostedIfUserMatch(ele);
				}
			}
		}
	}

	/*
	 * After Logged in Show all Stored Notification from different user
	 */
	private void showNotificationsStored() {
		int notificationSize = Utilities.notifications.size();

		Log.i(TAG,
				" check stored notification whether has access to logged in user but  size is = "
						+ notificationSize);

		// Walks from the end because notifyPostedIfUserMatch removes entries from the same list.
		// The removed index is then never ahead of i.
		for (int i = notificationSize - 1; i >= 0; i--) {
			NotificationObject notificationObj = Utilities.notifications.get(i);

			StatusBarNotification snObj = notificationObj.getSbn();
			Log.i(TAG,
					"  stored notification packagepackae name "
							+ snObj.getPackageName());

			// The logged-in user is fetched again for each stored entry.
			String loggedinUser = UserAccountController.getInstance()
					.getLoggedInUser(this.getApplicationContext());
			if (UserAccountController.getInstance()
					.IsUserAllowedNotificationPermission(this, loggedinUser)) {
				if (isEnabledForCurrentUser(snObj)) {
					Log.i(TAG,
							"  isEnabledForCurrentUser true and user has notification permisiion");
					notifyPostedIfUserMatch(snObj);
				}
			} else {
				Log.i(TAG, "  user do not have notification permisiion");
				notifyPostedIfUserMatch(snObj);
			}

		}
	}

	/*
	 * Show notification for current loggedinUser only.
	 */
	public void notifyPostedIfUserMatch(StatusBarNotification sbn) {
		Log.i(TAG,
				"  postion notification " + Utilities.notifications.size());

		NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int smallIcon=Utilities.getIconFromPackage(sbn.getPackageName());
		// The icon is replaced with one looked up by package, and the sound is cleared so the
		// notification is posted again silently.
		sbn.getNotification().icon = smallIcon;
		sbn.getNotification().sound = null;
		// Uses the original tag and id, so it replaces any notification this app already posted
		// with the same pair.
		nManager.notify(sbn.getTag(),sbn.getId(),sbn.getNotification());
		for (int i = Utilities.notifications.size() - 1; i >= 0; i--) {
			// Compares by reference, so only the stored entry holding this exact object is
			// removed.
			if (Utilities.notifications.get(i).getSbn() == sbn) {
				Utilities.notifications.remove(i);
				break;
			}
		}
	}

	/*
	 * check if application allowed for current loggedinUser.
	 */
	private boolean isEnabledForCurrentUser(StatusBarNotification sbn) {
		try {
			boolean isAppFound = false;
			String user = UserAccountController.getInstance().getLoggedInUser(
					this.getApplicationContext());
			JSONArray approvedPackageNames = UserAccountController
					.getInstance().getUserApprovedApps(
							this.getApplicationContext(), user);
			// A null list, an empty list or no match all give false. A JSONException from any
			// entry also gives false.
			if (approvedPackageNames != null) {

				for (int i = 0; i < approvedPackageNames.length(); i++) {
					if (sbn.getPackageName()
							.equalsIgnoreCase(
									approvedPackageNames.getJSONObject(i)
											.getString("package_name"))) {

						Log.i(TAG,
								" notification approved pacjkages "
										+ approvedPackageNames.getJSONObject(i)
												.getString("package_name"));
						Log.i(TAG, "notification approved app found");
						return true;
					}
					isAppFound = false;
				}
			}
			return isAppFound;
		} catch (JSONException exception) {
			return false;
		}

	}

	class NLServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "command" extra must be present. Any value other than list, show or logout is
			// ignored.
			if (intent.getStringExtra("command").equals("list")) {
				 showActiveNotification();
			} else if (intent.getStringExtra("command").equals("show")) {
				showNotificationsStored();
			} else if (intent.getStringExtra("command").equals("logout")) {
				ClearNotification();
			}

		}
	}
}
