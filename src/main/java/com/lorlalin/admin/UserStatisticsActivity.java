package com.lorlalin.admin;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.lockedlauncher.Launcher;
import com.lorlalin.lockedlauncher.R;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists per-app usage totals for the user named by the "username" extra. Tapping a row (phones
 * only) offers to block that app for the user's role, and the action bar reset item clears all
 * totals.
 */
public class UserStatisticsActivity extends ListActivity {
	/**
	 * Tag for Logs
	 */
	private static final String TAG = UserStatisticsActivity.class
			.getSimpleName();
	/**
	 * Current User Name
	 */
	private String mUserName = null;
	/**
	 * Stores Information about User in the instance
	 */
	private JSONObject mUserInfo = null;
	/**
	 * Pair of PackageName/ Users Statistics Hashmappings
	 */
	private Map<String, Long> mStatisticsMap = null;
	/**
	 * User Statistics adapter for this activity
	 */
	private UserStatisticsAdapter userStatisticAdapter = null;
	/**
	 * Array used to list the package names
	 */
	private String[] appListArray = null;
	/**
	 * Total Duration of all apps in the Statistics
	 */
	private Long totalDurationInMillis = 0l;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_user_statistics);
		try {
			// A JSONException here is only printed, and setup then carries on with whatever fields
			// were already assigned.
			initializeUserStatisticsInfo();
			initializeActionbar();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		userStatisticAdapter = new UserStatisticsAdapter(this, mStatisticsMap);
		// Row positions index this array, so it must be rebuilt from the map's key set every time
		// the map changes.
		appListArray = mStatisticsMap.keySet().toArray(new String[0]);
		totalDurationInMillis = calculateTotalDuration();
		setListAdapter(userStatisticAdapter);
		// The same seconds-based formatter is used for the total and for every row.
		String dur = formatDurationToHHMMSS(calculateTotalDuration()) + "Hrs";
		TextView totalHrsTv = (TextView)findViewById(R.id.statisticsTotalHours);
		totalHrsTv.setText(dur);
		if (Launcher.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Adds an empty footer view below the last row.
		getListView().addFooterView(new View(this));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// On tablets, tapping a row does nothing.
		if (!Launcher.isTablet(this)) {
			try {
				int roleId = mUserInfo.getInt("role_id");
				// The tag holds the readable label that getView set, not the package name.
				String appName = (String) v.getTag();
				String appPackageName = appListArray[position];
				showBlockDialog(this, appName, appPackageName, roleId);
			} catch (JSONException e) {
				Log.e(TAG, "Error while retrieving role info");
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Function used to initialize the action bar
	 * 
	 * @throws JSONException
	 */
	private void initializeActionbar() throws JSONException {
		ActionBar actionBar = getActionBar();
		addCustomLabel(actionBar);
		addHackToEnableOverflowIcon();
		// Runs after addCustomLabel, so the home icon ends up hidden even though addCustomLabel
		// enabled it.
		actionBar.setDisplayShowHomeEnabled(false);
	}

	/**
	 * Function add custom label in the action bar
	 * 
	 * @param actionBar
	 * @throws JSONException
	 */
	private void addCustomLabel(ActionBar actionBar) throws JSONException {
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		String label_name = mUserInfo.getString("display_name") + "'s Profile";
		actionBar.setTitle(label_name);
	}
	
	/**
	 * Function to calculate total duration of statistics
	 * @return sum of all durations
	 */
	Long calculateTotalDuration(){
		// An empty map gives 0. A null value would throw when it is unboxed.
		Long totalDuration = 0l;
		Collection<Long> timeSet = mStatisticsMap.values();
		for (Long item : timeSet) {
			totalDuration = totalDuration + item;
		}
		
		return totalDuration;
	}
	
	/**
	 * Function to format given duration to HH:MM:SS format
	 * @param timeInSec
	 * @return formatted duration
	 */
	String formatDurationToHHMMSS(long timeInSec){
		// The hours are not wrapped at 24. For example, 3725 gives "01:02:05" and 90000 gives
		// "25:00:00".
		return String.format("%02d:%02d:%02d", 
			    TimeUnit.SECONDS.toHours(timeInSec),
			    TimeUnit.SECONDS.toMinutes(timeInSec) - 
			    TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(timeInSec)),
			    TimeUnit.SECONDS.toSeconds(timeInSec) - 
			    TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(timeInSec)));
	}

	/**
	 * Hack to show the overflow icon in the action bar on devices with a
	 * permanent menu key
	 * 
	 */
	private void addHackToEnableOverflowIcon() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// getDeclaredField throws rather than returning null when the field is absent, so the
			// catch below is what keeps a missing field from crashing the activity.
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				// Writes a private static field of ViewConfiguration through reflection, so the
				// action bar treats the device as having no menu key.
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Function to initializing user statistics information
	 * 
	 * @throws JSONException
	 */
	private void initializeUserStatisticsInfo() throws JSONException {
		mUserName = getIntent().getStringExtra("username");
		mUserInfo = UserAccountController.getInstance().getUserInfoForEdit(
				mUserName, this);
		mStatisticsMap = UserAccountController.getInstance()
				.getUserStatisticsMap(this, mUserName);
	}

	/**
	 * Function to reset user statistics info
	 * 
	 */
	private void resetUserStatisticsInfo() {
		showResetDialog(this);
	}


	private class UserStatisticsAdapter extends BaseAdapter {
		/**
		 * Variable used to store the count
		 */
		private int count = 0;
		/**
		 * Variable for Layout Inflater initialize the variable as null
		 */
		private LayoutInflater mInflater = null;

		private String appReadableName = "";

		private PackageManager mPackageManager;

		/**
		 * The map argument is not stored. The adapter reads the activity's mStatisticsMap and
		 * appListArray directly.
		 */
		public UserStatisticsAdapter(Context context, Map<String, Long> statisticsMap) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mPackageManager = context.getPackageManager();
		}

		/**
		 * Overridden method to get the count
		 * 
		 * @return count
		 */
		@Override
		public int getCount() {
			// This must equal appListArray.length, or getView indexes past the array.
			count = mStatisticsMap.size();
			return count;
		}

		/**
		 * Overridden method to get the item at particular position
		 * 
		 * @param position
		 * @return map of the package name to its duration, or null
		 */
		@Override
		public Object getItem(int position) {
			Map<String, Long> appMap = null;
			String appName = appListArray[position];
			if (appName != null) {
				// Each call returns a new single-entry map from the package name to its duration.
				appMap = new HashMap<String, Long>();
				appMap.put(appName, mStatisticsMap.get(appName));
			}
			return appMap;
		}

		/**
		 * Overridden method to get Item ID from getItemId
		 * 
		 * @param position
		 * @return the long
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Overridden method to get the View of the particular position
		 * 
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return view
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The recycled convertView is ignored, so a fresh row is inflated on every call.
			View view = mInflater.inflate(R.layout.statistic_list_item, null);
			String appName = appListArray[position];
			ImageView appIcon = (ImageView) view
					.findViewById(R.id.statistic_appIcon);
			TextView durationText = (TextView) view.findViewById(R.id.statDurationTv);
			TextView appNameText = (TextView) view
					.findViewById(R.id.statappName);
			ProgressBar durationBar = (ProgressBar) view.findViewById(R.id.durationBar);

			try {
				ApplicationInfo appInfo = mPackageManager.getApplicationInfo(
						appName, PackageManager.GET_META_DATA);
				appIcon.setImageDrawable(appInfo.loadIcon(mPackageManager));
				appReadableName = mPackageManager.getApplicationLabel(appInfo)
						.toString();
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("UserStatisticsAdapter", "Package Name Not Found::" + appName);
				// An app no longer installed is shown and tagged by its package name.
				appReadableName = appName;
			}
			// mStatisticsMap.get unboxes here, so a key missing from the map throws a
			// NullPointerException.
			String dur = formatDurationToHHMMSS(mStatisticsMap.get(appName)) + "Hrs";
			durationText.setText(dur);
			appNameText.setText(appReadableName);
			// This is the row's share of the cached total, which is refreshed whenever the map
			// changes.
			int progress = calculateDurationPercentage(totalDurationInMillis, mStatisticsMap.get(appName));
			durationBar.setProgress(progress);
			view.setTag(appReadableName);

			return view;
		}
		
		private int calculateDurationPercentage(Long total, Long value){
			// The result is rounded to the nearest percent. For example, 30 of 120 gives 25. When
			// both values are 0, 0/0 is NaN, which rounds to 0.
			return Math.round(((float)value/(float)total)*100);
		}
	}
	
	/**
	 * Function to show confirm dialog
	 * @param context
	 */
	private void showBlockDialog(final Context context,final String appName, final String appPackageName, final int roleId) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("Block App");
		alertDialogBuilder.setMessage("Do you want to block "+appName+" for " + mUserName + " ?").setCancelable(true)			
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked
				UserStatisticsAdapter adapter= (UserStatisticsAdapter)getListAdapter();
				// The local map, the key array and the total are updated before
				// notifyDataSetChanged, so the rows redraw with consistent data.
				mStatisticsMap.remove(appPackageName);
				appListArray = mStatisticsMap.keySet().toArray(new String[0]);
				totalDurationInMillis = calculateTotalDuration();
				adapter.notifyDataSetChanged();
				String dur = formatDurationToHHMMSS(calculateTotalDuration()) + "Hrs";
				TextView totalHrsTv = (TextView)findViewById(R.id.statisticsTotalHours);
				totalHrsTv.setText(dur);
				// The stored approval is removed only after the screen has been updated.
				UserAccountController.getInstance().deleteApprovedAppForRole(UserStatisticsActivity.this, appPackageName, roleId);
			}
		})
		.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Function to show confirm dialog
	 * @param context
	 */
	private void showResetDialog(final Context context) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle("\u91cd\u7f6e\u7edf\u8ba1");
		alertDialogBuilder.setMessage("\u4f60\u8981\u91cd\u7f6e\u7edf\u8ba1\u4fe1\u606f " + mUserName + " ?").setCancelable(true)			
		.setPositiveButton("\u662f",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked
				UserStatisticsAdapter adapter= (UserStatisticsAdapter)getListAdapter();
				// After clear, the key array is empty, the total is 0 and the header shows
				// "00:00:00Hrs".
				mStatisticsMap.clear();
				appListArray = mStatisticsMap.keySet().toArray(new String[0]);
				totalDurationInMillis = calculateTotalDuration();
				adapter.notifyDataSetChanged();
				String dur = formatDurationToHHMMSS(calculateTotalDuration()) + "Hrs";
				TextView totalHrsTv = (TextView)findViewById(R.id.statisticsTotalHours);
				totalHrsTv.setText(dur);
				UserAccountController.getInstance().resetStatisticsForUser(UserStatisticsActivity.this, mUserName);
			}
		})
		.setNegativeButton("\u5426",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked
				dialog.cancel();
			}
		});
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_statistics_action_bar, menu);
		return true;
	}
	/**
	 * Overridden method for click events of the reset menu item in action bar
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_statistics_reset:
			resetUserStatisticsInfo();
			break;
		}
		// Returns true for every item, including ones not handled above.
		return true;
	}
}
