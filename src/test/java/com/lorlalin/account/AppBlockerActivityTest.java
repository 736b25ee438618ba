/*
 * Starts the blocker screen with the two extras that name a blocked package and activity. It
 * checks that the first child of the root layout mentions the package and that clicking the second
 * child starts a HOME intent and finishes the screen. installApp first registers com.example.game
 * with the shadow package manager.
 */
package com.lorlalin.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlalin.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The blocker screen names the blocked app and takes the user home. */
@RunWith(RobolectricTestRunner.class)
public class AppBlockerActivityTest {

    @Test
    public void namesTheBlockedPackageAndGoesHome() {
        TestSupport.installApp(RuntimeEnvironment.getApplication(), "com.example.game");
        Intent intent = new Intent().putExtra("locked package name", "com.example.game")
                .putExtra("locked activity name", "com.example.game.game");
        AppBlockerActivity activity =
                Robolectric.buildActivity(AppBlockerActivity.class, intent).setup().get();
        // The test relies on child order in the root layout: index 0 is the message text, index 1
        // the control that goes home.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
        assertTrue(((TextView) layout.getChildAt(0)).getText().toString()
                .contains("com.example.game"));

        layout.getChildAt(1).performClick();
        // The intent is taken from the shadow's queue of started activities; null here would fail
        // on the next line.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
