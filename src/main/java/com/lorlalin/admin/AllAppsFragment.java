/*
 * Shows two grids of launchable installed apps for the role held by AdminHomeActivity: the apps
 * approved for that role, and the rest. On onActivityCreated, a background AllAppsThread builds
 * both lists from the PackageManager and from the role's approved-app list fetched through
 * UserAccountController. onFinishedOperation then swaps those lists into the adapters on the UI
 * thread. Tapping an app moves it to the other grid and sends an add or delete for that package,
 * and the Select All and Remove All buttons do the same for every app at once. A button is hidden
 * while its source grid has nothing left to move.
 */
package com.lorlalin.admin;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserCallBack;
import com.lorlalin.lockedlauncher.R;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class is used to display the AllApps screen in which user will be displayed with two Grid Views
 * one will be AllAppsGrid another one is Approved Apps Grid.
 * 
 * Approved Apps Grid: Which is used to show the apps which are already configured for user as apps.
 * All Apps Grid: which is used to show the apps which are installed at the User's Handset but not listed in Approved Apps Grid
 * 
 * In AllAppsFragment we get Grid Data for AllAppsGrid from the PackageManager and ApprovedApps Grid Data from
 * API calls
 */
public class AllAppsFragment extends Fragment implements UserCallBack {
	private String										TAG							= "AllAppsFragment";
	GridView											gridViewOfAllApps;
	GridView											gridViewOfApprovedApps;
	AllAppsAdapter										approvedAppsAdapter;
	PackageManager										pm;
	AllAppsAdapter										allAppsAdapter;
	Context												mContext;
	AllAppsThread										allAppsThread;
	UserAccountController								userAccountController;
	Button												selectAll, removeAll;
	private ProgressDialog								progressDialog;
	ProgressBar											progressBarForAllApps;
	ProgressBar											progressBarForApprovedApps;
	/** Filled by the loading thread, then handed to the adapters on the UI thread. */
	List<ApplicationInfo>								mAllApps, mApprovedApps;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The approved_apps layout holds both grids, both buttons and a progress bar per grid;
		// these fields stay null until this runs, and onActivityCreated depends on all of them.
		View view = inflater.inflate(R.layout.approved_apps, container, false);
		gridViewOfAllApps = (GridView) view.findViewById(R.id.gridViewOfAllApps);
		gridViewOfApprovedApps = (GridView) view.findViewById(R.id.gridViewOfAprovedApps);
		selectAll = (Button) view.findViewById(R.id.selectAll);
		removeAll = (Button) view.findViewById(R.id.removeAll);
		progressBarForAllApps = (ProgressBar) view.findViewById(R.id.allapps_progressBar);
		progressBarForApprovedApps = (ProgressBar) view.findViewById(R.id.approvedapps_progressBar);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		pm = getActivity().getPackageManager();
		// Two separate adapters share one PackageManager, and each keeps its own mListAppInfo,
		// which the click handlers edit directly before calling notifyDataSetChanged.
		approvedAppsAdapter = new AllAppsAdapter(mContext, pm);
		allAppsAdapter = new AllAppsAdapter(mContext, pm);
		gridViewOfApprovedApps.setAdapter(approvedAppsAdapter);
		gridViewOfAllApps.setAdapter(allAppsAdapter);
		userAccountController = UserAccountController.getInstance();
		// Registering lets the controller deliver UserCallBack events to this fragment; onDestroy
		// unregisters it.
		userAccountController.registerCallbacks(this);

		// Both bars stay visible until onFinishedOperation hides them, after the thread has loaded
		// both lists.
		progressBarForAllApps.setVisibility(View.VISIBLE);
		progressBarForApprovedApps.setVisibility(View.VISIBLE);
		allAppsThread = new AllAppsThread(this);
		allAppsThread.start();
		gridViewOfAllApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The object read at the tapped position is the same one removed here and appended
				// to the approved list.
				ApplicationInfo applicationInfo = allAppsAdapter.mListAppInfo.get(position);
				// New approved apps are appended at the end, so the approved grid scrolls there.
				gridViewOfApprovedApps.smoothScrollToPosition(gridViewOfApprovedApps.getCount());
				allAppsAdapter.mListAppInfo.remove(applicationInfo);
				allAppsAdapter.notifyDataSetChanged();
				approvedAppsAdapter.mListAppInfo.add(applicationInfo);
				approvedAppsAdapter.notifyDataSetChanged();
				/*
				 * when user click on Apps in All Apps grid view then the app is saved as approved for the selected role
				 */
				try {
					// Builds {"role_id": id, "approved_apps": [{"app_category": "",
					// "package_name": pkg}]}, the same shape SelectAllAppsAsyncTask sends with
					// every package.
					JSONObject approvedAppAdd = new JSONObject();
					approvedAppAdd.put("app_category", "");
					approvedAppAdd.put("package_name", applicationInfo.packageName);
					Log.e(TAG, "Approved APP::" + applicationInfo.packageName);
					JSONArray jsonArray = new JSONArray();
					jsonArray.put(approvedAppAdd);
					JSONObject jsonObject = new JSONObject();
					// The role comes from the host activity's roleModel, so this cast requires the
					// fragment to be hosted by AdminHomeActivity.
					AdminHomeActivity activity = (AdminHomeActivity) getActivity();
					int role_id = activity.roleModel.getRole_id();
					jsonObject.put("role_id", role_id);
					jsonObject.put("approved_apps", jsonArray);
					userAccountController.setUserApprovedAppsForRoleId(mContext, jsonObject);
					// When the last app leaves All Apps there is nothing to select, so Select All
					// hides; Remove All shows because the approved list now holds at least one
					// app.
					if (allAppsAdapter.mListAppInfo.size() <= 0) {
						showAndHideButtons(selectAll, true);
					}
					showAndHideButtons(removeAll, false);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
		gridViewOfApprovedApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ApplicationInfo applicationInfo = approvedAppsAdapter.mListAppInfo.get(position);
				gridViewOfAllApps.smoothScrollToPosition(gridViewOfAllApps.getCount());
				approvedAppsAdapter.mListAppInfo.remove(applicationInfo);
				approvedAppsAdapter.notifyDataSetChanged();
				allAppsAdapter.mListAppInfo.add(applicationInfo);
				allAppsAdapter.notifyDataSetChanged();
				AdminHomeActivity activity = (AdminHomeActivity) getActivity();
				int role_id = activity.roleModel.getRole_id();
				// The delete is keyed by package name and role id, and is sent after both grids
				// have been updated.
				userAccountController.deleteApprovedAppForRole(mContext, applicationInfo.packageName, role_id);
				// Mirrors the All Apps handler: an empty approved list hides Remove All, and
				// Select All reappears because All Apps now has at least one app.
				if (approvedAppsAdapter.mListAppInfo.size() <= 0) {
					showAndHideButtons(removeAll, true);
				}
				showAndHideButtons(selectAll, false);
			}
		});
		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SelectAllAppsAsyncTask().execute("");
			}
		});
		removeAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every approved app moves back to All Apps, and one call then deletes all of them
				// for the role.
				allAppsAdapter.mListAppInfo.addAll(approvedAppsAdapter.mListAppInfo);
				allAppsAdapter.notifyDataSetChanged();
				// After the addAll above, every approved app is also in the all-apps list, so this
				// empties the approved list; for example, approved [A,B] and all [C] become all
				// [C,A,B] and approved [].
				approvedAppsAdapter.mListAppInfo.removeAll(allAppsAdapter.mListAppInfo);
				approvedAppsAdapter.notifyDataSetChanged();
				AdminHomeActivity activity = (AdminHomeActivity) getActivity();
				int role_id = activity.roleModel.getRole_id();
				userAccountController.deleteAllAppsforRoleId(mContext, role_id);
				showAndHideButtons(removeAll, true);
				showAndHideButtons(selectAll, false);
			}
		});
	}

	/**
	 * Hiding uses INVISIBLE rather than GONE, so a hidden button keeps its space in the layout.
	 */
	void showAndHideButtons(Button b, boolean hide) {
		if (hide)
			b.setVisibility(View.INVISIBLE);
		else
			b.setVisibility(View.VISIBLE);

	}

	private void initGridAdapters() {
		// Fresh lists are made on each call; the adapters receive them only in
		// onFinishedOperation, so the grids never show a list while it is being filled.
		mAllApps = new ArrayList<ApplicationInfo>();
		mApprovedApps = new ArrayList<ApplicationInfo>();
		// This runs on AllAppsThread, not the UI thread.
		List<ApplicationInfo> allapps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appIn : allapps) {
			/*
			 * Here filtering out the apps which haven't a launcher intent so that adding apps into Apps Grid
			 * smoothly without harm. In addition to that the settings and store apps are restricted here
			 */
			if ((appIn.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1) {
				// Only packages with a launch intent are kept, and the Settings and Play Store
				// package names are excluded with a case-insensitive match.
				if (pm.getLaunchIntentForPackage(appIn.packageName) != null) {
					if (!appIn.packageName.equalsIgnoreCase("com.android.settings")
							&& !appIn.packageName.equalsIgnoreCase("com.android.vending")) {
						mAllApps.add(appIn);
					}

				}
			}
		}
	}

	public void setUpAppsGridUsingThread(RoleModel selected) {

		/*
		 * Fills the Approved Apps Grid with the apps configured for the role and removes those apps from the All Apps
		 * Grid
		 */
		try {
			// Resets both lists first, so the approved list stays empty when the fetch returns
			// null or an empty array.
			initGridAdapters();
			Integer role_id = selected.getRole_id();
			// The result is a JSON array of objects, each read below through its "package_name"
			// key.
			JSONArray jsonArrayOfUserApprovedApps = userAccountController.getRoleApprovedApps(mContext, role_id);
			if (jsonArrayOfUserApprovedApps != null && jsonArrayOfUserApprovedApps.length() > 0) {
				for (int i = 0; i < jsonArrayOfUserApprovedApps.length(); i++) {
					ApplicationInfo info = null;
					try {
						info = pm.getApplicationInfo(jsonArrayOfUserApprovedApps.getJSONObject(i)
								.getString("package_name"), 0);
					} catch (PackageManager.NameNotFoundException e) {
						// Not installed on this handset: skipped, the rest of the list still loads.
						e.printStackTrace();
					}
					// Skips packages that are not installed and excludes Settings and Play Store
					// the same way initGridAdapters does.
					if (info != null && !mApprovedApps.contains(info))
						if (!info.packageName.equalsIgnoreCase("com.android.settings")
								&& !info.packageName.equalsIgnoreCase("com.android.vending")) {
							mApprovedApps.add(info);
						}
				}
				// For each approved app, removes the first All Apps entry with the same package
				// name, ignoring case, then stops searching; for example, approved [B] and all
				// [A,B,C] leave all [A,C].
				ListIterator<ApplicationInfo> approvedAppsIterator = mApprovedApps.listIterator();
				while (approvedAppsIterator.hasNext()) {
					String strForAddedApps = approvedAppsIterator.next().packageName;
					ListIterator<ApplicationInfo> allAppsAdapterIterator = mAllApps.listIterator();
					while (allAppsAdapterIterator.hasNext()) {
						String strForAllApps = allAppsAdapterIterator.next().packageName;
						if (strForAddedApps.equalsIgnoreCase(strForAllApps)) {
							allAppsAdapterIterator.remove();
							break;
						}
					}
				}
			}

		} catch (JSONException e) {
			// A malformed entry jumps here: apps parsed before it stay in mApprovedApps, but none
			// of them is removed from mAllApps.
			e.printStackTrace();
		}
	}

	class AllAppsThread extends Thread {
		/**
		 * This is set only when the fragment is a UserCallBack, which AllAppsFragment always is
		 * through its implements clause.
		 */
		UserCallBack	userCallBack;

		public AllAppsThread(AllAppsFragment allAppsFragment) {
			if (allAppsFragment instanceof UserCallBack) {
				this.userCallBack = allAppsFragment;
			}
		}

		@Override
		public final void run() {
			// The role is read on this background thread, so the fragment must still be attached
			// when the thread starts.
			AdminHomeActivity activity = (AdminHomeActivity) getActivity();
			RoleModel roleModel = activity.roleModel;
			setUpAppsGridUsingThread(roleModel);
			if (userCallBack != null) {
				// onFinishedOperation runs on this same thread.
				userCallBack.onFinishedOperation();
			}
		}
	}

	@Override
	public void onUserIdChanged(String oldId, String newId) {
	}

	@Override
	public void onStartOperation() {
	}

	@Override
	public void onFinishedOperation() {
		// Runs at the end of AllAppsThread.run, which is off the UI thread.
		if (allAppsThread != null) {
			allAppsThread.interrupt();
		}
		if (getActivity() != null) {
			// The loaded lists, adapter refreshes and visibility changes must reach the grids on
			// the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// From here on the adapters hold the thread-built lists themselves, so the
					// click handlers' edits go into mApprovedApps and mAllApps.
					approvedAppsAdapter.mListAppInfo = mApprovedApps;
					allAppsAdapter.mListAppInfo = mAllApps;
					approvedAppsAdapter.notifyDataSetChanged();
					allAppsAdapter.notifyDataSetChanged();
					if (progressBarForAllApps != null)
						progressBarForAllApps.setVisibility(View.GONE);
					if (progressBarForApprovedApps != null)
						progressBarForApprovedApps.setVisibility(View.GONE);
					// Sets the initial button state: a button is hidden when its source grid
					// starts empty.
					if (allAppsAdapter.mListAppInfo.size() <= 0) {
						showAndHideButtons(selectAll, true);
					}
					if (approvedAppsAdapter.mListAppInfo.size() <= 0) {
						showAndHideButtons(removeAll, true);
					}
				}
			});
		}
		// progressDialog is created only in SelectAllAppsAsyncTask.onPreExecute, so it is null
		// here unless Select All has been used.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
	}

	@Override
	public void onFinishedOperationWithResult(JSONArray obj) {

	}

	@Override
	public void onErrorofOperation(Exception e) {
	}

	@Override
	public void onDestroy() {
		// Unregistering before super.onDestroy stops the controller from calling back into a
		// destroyed fragment.
		userAccountController.unRegisterCallbacks(this);
		super.onDestroy();
	}

	/**
	 * onPreExecute moves every app into Approved on the UI thread and keeps a copy of them;
	 * doInBackground sends that copy as one request, and onPostExecute updates the buttons.
	 */
	private class SelectAllAppsAsyncTask extends AsyncTask<String, Void, String> {
		List<ApplicationInfo>	mListOfAllApps;

		@Override
		protected String doInBackground(String... params) {
			try {
				JSONArray arrayOfApprovedApps = new JSONArray();
				// Iterates the copy, because allAppsAdapter's list was emptied in onPreExecute.
				for (ApplicationInfo applicationInfo : mListOfAllApps) {
					JSONObject approvedAppAdd = new JSONObject();
					approvedAppAdd.put("app_category", "");
					approvedAppAdd.put("package_name", applicationInfo.packageName);
					arrayOfApprovedApps.put(approvedAppAdd);
				}
				JSONObject jsonObject = new JSONObject();
				AdminHomeActivity activity = (AdminHomeActivity) getActivity();
				int role_id = activity.roleModel.getRole_id();
				jsonObject.put("role_id", role_id);
				jsonObject.put("approved_apps", arrayOfApprovedApps);
				userAccountController.setUserApprovedAppsForRoleId(mContext, jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			showAndHideButtons(selectAll, true);
			showAndHideButtons(removeAll, false);
		}

		@Override
		protected void onPreExecute() {
			// A modal spinner at the bottom of the screen, dismissed in onPostExecute.
			progressDialog = ProgressDialog.show(getActivity(), "", "Loading...", true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.getWindow().setGravity(Gravity.BOTTOM);
			progressDialog.show();
			// The copy is taken before the all-apps list is emptied; for example, all [A,B] gives
			// a copy [A,B], approved gains A and B, and all becomes [].
			mListOfAllApps = new ArrayList<ApplicationInfo>();
			mListOfAllApps.addAll(allAppsAdapter.mListAppInfo);
			approvedAppsAdapter.mListAppInfo.addAll(allAppsAdapter.mListAppInfo);
			approvedAppsAdapter.notifyDataSetChanged();
			// Removing a list's own elements from itself empties it.
			allAppsAdapter.mListAppInfo.removeAll(allAppsAdapter.mListAppInfo);
			allAppsAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

}
