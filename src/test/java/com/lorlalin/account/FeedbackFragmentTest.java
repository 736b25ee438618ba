/*
 * Before each test, a local FeedbackServer is started and the JDK proxy properties point plain
 * HTTP at it. Singletons are reset, then an admin is created and logged in. Opening the users list
 * then shows the feedback form, which each test drives by clicking. awaitReceived polls the
 * server's record of what arrived, and tearDown clears the properties and stops the server.
 */
package com.lorlalin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.widget.EditText;

import com.lorlalin.TestSupport;
import com.lorlalin.accountsettings.UserSettings;
import com.lorlalin.feedbackserver.FeedbackServer;
import com.lorlalin.lockedlauncher.R;
import com.lorlalin.phone.UsersListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The chosen use, or the typed text for Other, reaches the feedback server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {
    private FeedbackServer mServer;
    private Dialog mForm;

    @Before
    public void setUp() throws Exception {
        mServer = new FeedbackServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));
        // Resets first, so users and settings from an earlier test cannot change whether the form
        // appears.
        TestSupport.resetSingletons();
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.addUser(context, "admin", true, UserSettings.LOCK_MODE.NONE, "");
        TestSupport.login(context, "admin", "");
        // The users manager shows the form the first time it opens.
        UsersListActivity activity = Robolectric.buildActivity(UsersListActivity.class).setup()
                .get();
        TestSupport.idle();
        FragmentManager fm = activity.getFragmentManager();
        // If the form was not shown, the fragment lookup is null and this line throws, failing
        // setUp.
        mForm = ((FeedbackFragment) fm.findFragmentByTag("FEEDBACK_FORM_SHOWN")).getDialog();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop();
    }

    @Test
    public void chosenUseReachesTheServer() throws Exception {
        click(R.id.rdbtn_School);
        click(R.id.btn_done);
        // Comparing the whole list means exactly one send: a duplicate sent within the extra 200
        // ms wait fails the test.
        assertEquals(Collections.singletonList("School"), awaitReceived(1));
        assertFalse(mForm.isShowing());
    }

    @Test
    public void otherNeedsTextAndSendsIt() throws Exception {
        click(R.id.rdbtn_other);
        click(R.id.btn_done);
        // With Other chosen and no text, Done only toasts and keeps the form open. The later
        // single-item check also proves nothing was sent here.
        assertEquals("Please provide your feedback", ShadowToast.getTextOfLatestToast());
        assertTrue(mForm.isShowing());

        ((EditText) mForm.findViewById(R.id.edt_other_feedback)).setText("Family tablet/phone? #1");
        click(R.id.btn_done);
        assertEquals(Arrays.asList("Family tablet/phone? #1"), awaitReceived(1));
    }

    private void click(int id) {
        mForm.findViewById(id).performClick();
        // Idles after each click so click handlers and posted work finish before the next step.
        TestSupport.idle();
    }

    /** Waits for the server to record the texts; a little longer, so extra sends show too. */
    private List<String> awaitReceived(int count) throws InterruptedException {
        // Waits at most 10 s; when fewer texts arrive it still returns what came, and the test's
        // equality check then shows the list.
        long end = System.currentTimeMillis() + 10000;
        while (mServer.getReceived().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        return mServer.getReceived();
    }
}
