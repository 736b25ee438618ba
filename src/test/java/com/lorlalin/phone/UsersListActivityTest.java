/*
 * Drives UsersListActivity under Robolectric with two stored users, the admin "admin" and the
 * non-admin "kid", and the admin logged in. Each test calls start() to build the activity and find
 * its list, then reads rows through row() and rowName(), which ask the adapter for new views, so
 * they show the adapter's data rather than what is laid out. addThroughForm() reproduces the add
 * menu and form, and actOnRow() reproduces the long-press action mode. The tests then check both
 * what is on screen (dialogs, toasts, rows) and what UserAccountController holds afterwards,
 * calling TestSupport.idle() after each action and before reading results.
 */
package com.lorlalin.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.account.UserAccountController;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.lockedlauncher.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The users manager lists, adds, edits and deletes users. */
@RunWith(RobolectricTestRunner.class)
public class UsersListActivityTest {
    private Context mContext;
    private UsersListActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() throws Exception {
        // Comes first in setUp, ahead of the users and the login added below.
        TestSupport.resetSingletons();
        mContext = RuntimeEnvironment.getApplication();
        // Written before start() builds the activity, so the flag is already stored when the
        // activity is created.
        mContext.getSharedPreferences("com.lorlalin.lockedlauncher.prefs", Context.MODE_PRIVATE)
                .edit().putBoolean("FEEDBACK_FORM_SHOWN", true).commit();
        TestSupport.addUser(mContext, "admin", true, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.addUser(mContext, "kid", false, UserSettings.LOCK_MODE.NONE, "");
        // The tests expect the rows in the order the users are added here: admin at 0 and kid at
        // 1.
        TestSupport.login(mContext, "admin", "");
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the list is looked up.
        mActivity = Robolectric.buildActivity(UsersListActivity.class).setup().get();
        TestSupport.idle();
        mList = (ListView) mActivity.findViewById(R.id.users_list_view);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row on each call, so the returned view
        // is not the one in the list and shows the adapter's current data for that position.
        return mList.getAdapter().getView(position, null, mList);
    }

    private String rowName(int position) {
        return ((TextView) row(position).findViewById(R.id.user_name)).getText().toString();
    }

    /** Opens the add form, fills it in and saves; returns the form. */
    private Dialog addThroughForm(String name, String pin) {
        // The form is then taken as the latest dialog Robolectric has recorded, so the add item
        // has to open a new dialog for the helper to work.
        shadowOf(mActivity).clickMenuItem(R.id.action_add);
        TestSupport.idle();
        Dialog form = ShadowDialog.getLatestDialog();
        // A null pin leaves the lock choice as it is; otherwise spinner position 1 is picked,
        // which addsUserWithPinThroughTheForm expects to be stored as PIN mode, and the reset PIN
        // is set to 5555.
        if (pin != null) {
            ((SecuritySpinner) form.findViewById(R.id.user_screen_lock_chooser)).setSelection(1);
            TestSupport.idle();
            ((EditText) form.findViewById(R.id.et_password)).setText(pin);
            ((EditText) form.findViewById(R.id.et_confirmpassword)).setText(pin);
            ((EditText) form.findViewById(R.id.et_resetPin)).setText("5555");
        }
        ((EditText) form.findViewById(R.id.user_name)).setText(name);
        // The form is returned even when saving fails, so callers can check whether it is still
        // showing and read its error text.
        form.findViewById(R.id.user_save).performClick();
        TestSupport.idle();
        return form;
    }

    /** Long-presses a row and picks an action of the action mode. */
    private void actOnRow(int position, int action) {
        View view = row(position);
        // The list's long-click listener is called directly, with the position also passed as the
        // id, and the action then goes to the activity with a null ActionMode, so the activity's
        // handler has no mode object here.
        mList.getOnItemLongClickListener().onItemLongClick(mList, view, position, position);
        mActivity.onActionItemClicked(null, new RoboMenuItem(action));
        TestSupport.idle();
    }

    @Test
    public void listShowsUsersWithTheAdminMarked() {
        start();
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("admin", rowName(0));
        assertEquals("kid", rowName(1));
        // Only the admin row shows the marker; the other row is expected to be INVISIBLE, not
        // GONE.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.user_is_admin).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.user_is_admin).getVisibility());
    }

    @Test
    public void addsUserWithPinThroughTheForm() throws Exception {
        start();
        // Traced: name ann, PIN 2468 in both PIN fields and reset PIN 5555; a successful save
        // closes the form and adds a third row, at position 2.
        Dialog form = addThroughForm("ann", "2468");
        assertFalse(form.isShowing());
        JSONObject ann = UserAccountController.getInstance().getUserInfoForEdit("ann", mContext);
        assertEquals(UserSettings.LOCK_MODE.PIN.ordinal(), ann.getInt("lockmode"));
        assertEquals("2468", ann.getString("pin"));
        assertEquals("5555", ann.getString("resetPin"));
        // Checks only that the new role's id is above 1, not any particular value.
        assertTrue(ann.getInt("role_id") > 1);
        assertEquals(3, mList.getAdapter().getCount());
        assertEquals("ann", rowName(2));
    }

    @Test
    public void formRefusesEmptyAndTakenNames() {
        start();
        // A name of two spaces is expected to be refused like an empty one, with the form left
        // open and its error text set.
        Dialog form = addThroughForm("  ", null);
        TextView error = (TextView) form.findViewById(R.id.user_form_error_text);
        assertTrue(form.isShowing());
        assertEquals("请输入用户名", error.getText().toString());

        ((EditText) form.findViewById(R.id.user_name)).setText("kid");
        form.findViewById(R.id.user_save).performClick();
        TestSupport.idle();
        assertTrue(form.isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("用户名已经存在", error.getText().toString());
        // The role count stays at 2, the count after setUp, so neither refused save created a
        // role.
        assertEquals(2, UserAccountController.getInstance().getAllRoles(mContext).length());
    }

    @Test
    public void failedAddKeepsTheFormOpenWithTheError() throws Exception {
        // A role named like the new user is left over, so creating the user's role fails.
        UserAccountController.getInstance().addNewRole(mContext, TestSupport.icon(), "ann", 2);
        start();
        Dialog form = addThroughForm("ann", null);
        assertTrue(form.isShowing());
        assertEquals(View.VISIBLE, form.findViewById(R.id.user_form_error_text).getVisibility());
        // getUserInfo gives null for ann, so a failed role creation leaves no user record behind.
        assertNull(UserAccountController.getInstance().getUserInfo("ann", mContext));
    }

    @Test
    public void refusesASixthUser() throws Exception {
        // Three more users bring the total to 5: admin, kid, u3, u4 and u5.
        for (String name : new String[] {"u3", "u4", "u5"}) {
            TestSupport.addUser(mContext, name, false, UserSettings.LOCK_MODE.NONE, "");
        }
        start();
        assertEquals(5, mList.getAdapter().getCount());
        // This may be null if no dialog has been shown yet; assertSame still passes as long as
        // pressing add opens no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(mActivity).clickMenuItem(R.id.action_add);
        TestSupport.idle();
        assertEquals("Can't add more than 5 users", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void editsANameThroughTheActionMode() throws Exception {
        start();
        // Row 1 is kid.
        actOnRow(1, R.id.action_edit);
        Dialog form = ShadowDialog.getLatestDialog();
        EditText name = (EditText) form.findViewById(R.id.user_name);
        assertEquals("kid", name.getText().toString());
        name.setText("Kiddo");
        form.findViewById(R.id.user_save).performClick();
        TestSupport.idle();
        // The account is still found under kid after the rename, so the form changes the display
        // name, not the name the user is stored under.
        JSONObject kid = UserAccountController.getInstance().getUserInfoForEdit("kid", mContext);
        assertEquals("Kiddo", kid.getString("display_name"));
        // The row shows the display name, so the list is refreshed after the save.
        assertEquals("Kiddo", rowName(1));
    }

    @Test
    public void editedResetPinIsKeptWhenTheFieldLosesFocus() throws Exception {
        // Added third, so ann sits at row 2, already in PIN lock mode with 1234.
        TestSupport.addUser(mContext, "ann", false, UserSettings.LOCK_MODE.PIN, "1234");
        start();
        actOnRow(2, R.id.action_edit);
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.et_password)).setText("1234");
        ((EditText) form.findViewById(R.id.et_confirmpassword)).setText("1234");
        EditText reset = (EditText) form.findViewById(R.id.et_resetPin);
        // requestFocus has to succeed so that moving focus to the name field afterwards really
        // takes focus away from the reset PIN field.
        assertTrue(reset.requestFocus());
        reset.setText("7777");
        assertTrue(form.findViewById(R.id.user_name).requestFocus());
        form.findViewById(R.id.user_save).performClick();
        TestSupport.idle();
        JSONObject ann = UserAccountController.getInstance().getUserInfoForEdit("ann", mContext);
        // The 7777 typed before focus moved away is what gets saved.
        assertEquals("7777", ann.getString("resetPin"));
    }

    @Test
    public void deletesAUserButNotTheAdmin() {
        start();
        // Deleting row 0, the admin, is refused with a toast.
        actOnRow(0, R.id.action_delete);
        assertEquals("admin cannot be deleted", ShadowToast.getTextOfLatestToast());

        actOnRow(1, R.id.action_delete);
        // Deleting kid opens a confirmation AlertDialog; pressing its positive button performs the
        // delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(UserAccountController.getInstance().getUserInfo("kid", mContext));
        assertNotNull(UserAccountController.getInstance().getUserInfo("admin", mContext));
        // Only the admin's row is left after the delete.
        assertEquals(1, mList.getAdapter().getCount());
        assertEquals("admin", rowName(0));
    }
}
