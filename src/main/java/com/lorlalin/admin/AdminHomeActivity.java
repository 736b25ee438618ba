package com.lorlalin.admin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserCallBack;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.phone.UsersListActivity;
import com.lorlalin.phone.UsersListAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tablet admin console: the option list (USERS, SETTINGS, APPS) on the left and the chosen
 * pane on the right. roleModel is the role that SETTINGS and APPS edit; it starts as the
 * logged-in user's role and becomes the role of the user tapped in the USERS pane.
 */
public class AdminHomeActivity extends Activity implements
		OptionListFragment.OnItemSelectedListener, UserCallBack {

	RoleModel roleModel;

	private ListView mUsersListView;
	private UsersListAdapter mUsersListAdapter;
	private View mSelectedView;
	private int mCurrentOption = -1;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		roleModel = new RoleModel();
		setRole(UserAccountController.getInstance().getCurrentUserRoleId());
		setContentView(R.layout.admin_home);

		mUsersListAdapter = new UsersListAdapter(this, null);
		mUsersListView = (ListView) findViewById(R.id.users_list_view);
		mUsersListView.setAdapter(mUsersListAdapter);
		mUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setRole(mUsersListAdapter.getRoleId(position));
				if (mSelectedView != null)
					mSelectedView.setBackgroundColor(Color.TRANSPARENT);
				mSelectedView = view;
				mSelectedView.setBackgroundColor(getResources().getColor(
						R.color.users_list_action_bar_bg));
			}
		});
	}

	/**
	 * Makes the role with this id the one being edited; its name comes from the roles table.
	 */
	private void setRole(int roleId) {
		roleModel.setRole_id(roleId);
		roleModel.setRole_name("");
		JSONArray roles = UserAccountController.getInstance().getAllRoles(this);
		try {
			for (int i = 0; i < roles.length(); i++) {
				JSONObject role = roles.getJSONObject(i);
				if (role.getInt("_id") == roleId)
					roleModel.setRole_name(role.getString("role_type"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Users may have been added, edited or deleted in UsersListActivity.
		if (mCurrentOption == 0)
			loadUsers();
	}

	private void loadUsers() {
		UserAccountController.getInstance().registerCallbacks(this);
		UserAccountController.getInstance().getAllUsersInOrder(this);
	}

	@Override
	public void onListItemSelected(int index) {
		mCurrentOption = index;
		FragmentManager fragmentManager = getFragmentManager();
		Fragment current = fragmentManager.findFragmentById(R.id.secondFragment);
		if (index == 0) {
			if (current != null)
				fragmentManager.beginTransaction().remove(current).commit();
			mUsersListView.setVisibility(View.VISIBLE);
			// Posted after the commit, so the removed fragment's unRegisterCallbacks runs first
			// and cannot drop this activity's registration.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					loadUsers();
				}
			});
		} else {
			mUsersListView.setVisibility(View.GONE);
			Fragment fragment;
			if (index == 1)
				fragment = new GeneralSettingsFragment();
			else
				fragment = new AllAppsFragment();
			fragmentManager.beginTransaction().replace(R.id.secondFragment, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.users_activity_action_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			startActivity(new Intent(this, UsersListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFinishedOperationWithResult(JSONArray result) {
		// Rows are recycled, so the old highlight is cleared before the new list binds.
		if (mSelectedView != null)
			mSelectedView.setBackgroundColor(Color.TRANSPARENT);
		mSelectedView = null;
		mUsersListAdapter.setUsersArray(result);
	}

	@Override
	public void onUserIdChanged(String oldUserId, String newUserId) {
	}

	@Override
	public void onStartOperation() {
	}

	@Override
	public void onFinishedOperation() {
	}

	@Override
	public void onErrorofOperation(Exception e) {
	}

	@Override
	protected void onDestroy() {
		UserAccountController.getInstance().unRegisterCallbacks(this);
		super.onDestroy();
	}
}
