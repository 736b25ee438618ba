/*
 * Lists users from UserAccountController and lets them be added, edited, deleted or opened. The
 * activity registers itself as the controller's callback and asks for the list through
 * getAllUsersInOrder on resume, after a user dialog is dismissed and after a delete.
 * onFinishedOperationWithResult puts a returned JSON array into the adapter. A long press
 * highlights a row and starts an action mode whose items delete or edit the user at
 * mSelectedUserPosition; finishing that mode clears the selection. A plain tap opens
 * UsersSettingsActivity for that user, unless the action mode is open, in which case it only moves
 * the selection.
 */
package com.lorlalin.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorlalin.account.FeedbackFragment;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.account.UserCallBack;
import com.lorlalin.lockedlauncher.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersListActivity extends MobileBaseActivity implements
        DialogInterface.OnDismissListener, ActionMode.Callback, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, UserCallBack {

    private UsersListAdapter mUsersListAdapter = null;
    private ListView mUsersListView = null;
    /**
     * Adapter position of the row chosen by long press, or -1 once the action mode ends; delete
     * and edit read it.
     */
    private int mSelectedUserPosition = -1;
    private ActionMode mActionMode = null;
    /**
     * Kept after the action mode ends; only its color is reset there.
     */
    private View mSelectedView = null;
    /**
     * Used both as the preference key and as the tag of the feedback dialog fragment.
     */
    private final String FEEDBACK_FORM_SHOWN = "FEEDBACK_FORM_SHOWN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_users_list_layout);
        initializeActionbar();
        // The list and adapter are set up before the callback is registered, so a result that
        // arrives later finds an adapter to fill.
        initializeView();
        initializeUserAccountController();
        showFeedbackFormOnce();
    }

    private void showFeedbackFormOnce() {
        SharedPreferences prefs = getSharedPreferences(getPackageName() + ".prefs", MODE_PRIVATE);
        if (!prefs.getBoolean(FEEDBACK_FORM_SHOWN, false)) {
            // The flag is committed before the dialog is shown, so the form appears once even if
            // it is dismissed unanswered.
            prefs.edit().putBoolean(FEEDBACK_FORM_SHOWN, true).commit();
            new FeedbackFragment().show(getFragmentManager(), FEEDBACK_FORM_SHOWN);
        }
    }

    @Override
    protected void onResume() {

        // Reloads on each resume so the list reflects changes made while away, for example in
        // UsersSettingsActivity.
        UserAccountController.getInstance().getAllUsersInOrder(this);
        super.onResume();
    }

    private void initializeActionbar() {
        getActionBar().setDisplayShowHomeEnabled(false);
    }

    private void initializeUserAccountController() {
        UserAccountController.getInstance().registerCallbacks(this);
    }

    private void initializeView() {
        mUsersListAdapter = new UsersListAdapter(this, null);
        mUsersListView = (ListView) findViewById(R.id.users_list_view);
        mUsersListView.setAdapter(mUsersListAdapter);
        mUsersListView.setOnItemLongClickListener(this);
        mUsersListView.setOnItemClickListener(this);
    }

    private void swapSelectedUser(View view) {
        if (mSelectedView != null) {
            // Only one row is highlighted at a time: the previous one goes back to transparent.
            mSelectedView.setBackgroundColor(Color.TRANSPARENT);
        }
        mSelectedView = view;
        mSelectedView.setBackgroundColor(getResources().getColor(
                R.color.users_list_action_bar_bg));
    }

    private void addUser() {
        // The limit counts adapter rows, so with five users loaded no form opens and a toast is
        // shown instead.
        if (mUsersListAdapter.getCount() < 5) {
            // A null user object opens the form for a new user; editSelectedUser passes the chosen
            // row's JSONObject instead.
            mUserFormDialog = new UserFormDialog(this, null);
            mUserFormDialog.setActivity(this);
            mUserFormDialog.setUserDisplayImage(BitmapFactory.decodeResource(
                    getResources(), R.drawable.img_user_profile));
            mUserFormDialog.setOnDismissListener(this);
            mUserFormDialog.setOnImageClickListener(this);
            mUserFormDialog.customUserImage(false);
            mUserFormDialog.show();
        } else {
            Toast.makeText(this, "Can't add more than 5 users",
                            Toast.LENGTH_LONG).show();
        }
    }

    private void deleteSelectedUser() {
        // role_id is captured as final because the Yes handler runs after onActionItemClicked has
        // finished the action mode, which resets mSelectedUserPosition to -1.
        final int role_id = mUsersListAdapter.getRoleId(mSelectedUserPosition);
        String user_name = mUsersListAdapter.getRoleName(mSelectedUserPosition);

        // Role 1 is the one the adapter marks as admin, and deleting it is refused.
        if (role_id == 1) {
            Toast.makeText(this, user_name + " cannot be deleted",
                    Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Delete " + user_name + "?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    UserAccountController.getInstance().deleteRoleFromDB(UsersListActivity.this, role_id);
                    // Reloads right after the delete so the removed user leaves the list.
                    UserAccountController.getInstance().getAllUsersInOrder(UsersListActivity.this);
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        }
    }

    private void editSelectedUser() {
        // Must run before the action mode finishes, since it reads mSelectedUserPosition.
        JSONObject user_info = (JSONObject) mUsersListAdapter.getItem(mSelectedUserPosition);
        mUserFormDialog = new UserFormDialog(this, user_info);
        mUserFormDialog.setActivity(this);
        mUserFormDialog.setOnDismissListener(this);
        mUserFormDialog.setOnImageClickListener(this);
        mUserFormDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.users_activity_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_add:
            addUser();
            break;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        UserAccountController.getInstance().unRegisterCallbacks(this);
        super.onDestroy();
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
    public void onFinishedOperationWithResult(JSONArray result) {

        // initializeView creates the adapter in onCreate, so this usually just swaps the array,
        // which also redraws the list.
        if (mUsersListAdapter == null) {
            mUsersListAdapter = new UsersListAdapter(this, result);
            mUsersListView.setAdapter(mUsersListAdapter);
        } else {
            mUsersListAdapter.setUsersArray(result);
        }
    }

    @Override
    public void onErrorofOperation(Exception e) {
        Toast.makeText(this, "Error while doing the requested action",
                Toast.LENGTH_SHORT).show();
    }

    // ////////////////////////Action Mode//////////////////////////
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any item other than delete is treated as edit.
        switch (item.getItemId()) {
        case R.id.action_delete:
            deleteSelectedUser();
            break;
        default:
            editSelectedUser();
            break;
        }

        // Finishing the mode runs onDestroyActionMode, which clears the selection; both actions
        // have read the position by then.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        mode.getMenuInflater().inflate(R.menu.users_activity_action_mode, menu);
        mode.setTitle("");
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mActionMode = null;
        mSelectedUserPosition = -1;
        if (mSelectedView != null) {
            mSelectedView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> list, View view,
            int position, long Id) {

        swapSelectedUser(view);
        mSelectedUserPosition = position;
        // A further long press while the mode is open only moves the selection.
        if (mActionMode == null) {
            mActionMode = startActionMode(this);
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position,
            long id) {
        if (mActionMode != null) {
            swapSelectedUser(view);
            mSelectedUserPosition = position;
        } else {
            Intent intent;
            try {
                intent = new Intent(this, UsersSettingsActivity.class);
                // The username key, not display_name, is what UsersSettingsActivity receives.
                String user_name = ((JSONObject) mUsersListAdapter.getItem(position)).getString("username");
                intent.putExtra("username", user_name);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires for both the add and edit dialogs, including when they are cancelled, so the list
        // is reloaded either way.
        UserAccountController.getInstance().getAllUsersInOrder(this);
    }
}
