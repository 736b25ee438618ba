/*
 * Drives the pattern screen in create mode under Robolectric through one whole flow: a too-short
 * first pattern, a valid one that is confirmed, a mismatched repeat, and then the matching repeat
 * that finishes the activity with the pattern's hash. A second activity is then built from the
 * same intent to check that cancel finishes it with RESULT_CANCELED.
 */
package com.lorlalin.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorlalin.TestSupport;
import com.lorlalin.lockedlauncher.R;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The pattern screen's create mode asks for four dots or more, twice, and returns the SHA-1. */
@RunWith(RobolectricTestRunner.class)
public class PatternLockActivityTest {

    @Test
    public void createModeReturnsTheSha1OfThePatternDrawnTwice() {
        Intent intent = new Intent().putExtra(PatternLockActivity._Mode,
                PatternLockActivity.LPMode.CreatePattern);
        PatternLockActivity activity = Robolectric.buildActivity(PatternLockActivity.class, intent)
                .setup().get();
        // The grid, the confirm button and the hint text are looked up once and reused in every
        // step that follows.
        View pattern = activity.findViewById(R.id.alp_lpa_lockPattern);
        View confirm = activity.findViewById(R.id.alp_lpa_button_confirm);
        TextView info = (TextView) activity.findViewById(R.id.alp_lpa_text_info);

        // Three dots are below the minimum, so the hint asks for four and confirm stays disabled.
        TestSupport.drawPattern(pattern, 0, 1, 2);
        assertEquals(activity.getString(R.string.alp_msg_connect_4dots), info.getText().toString());
        assertFalse(confirm.isEnabled());
        TestSupport.drawPattern(pattern, 0, 1, 2, 5);
        assertTrue(confirm.isEnabled());
        // The first click accepts the pattern, and confirm stays disabled until a matching repeat
        // is drawn.
        confirm.performClick();
        assertFalse(confirm.isEnabled());
        // This ends in dot 4 instead of 5, so the repeat does not match and the screen asks to try
        // again.
        TestSupport.drawPattern(pattern, 0, 1, 2, 4);
        assertEquals(activity.getString(R.string.alp_msg_try_again), info.getText().toString());
        assertFalse(confirm.isEnabled());
        TestSupport.drawPattern(pattern, 0, 1, 2, 5);
        confirm.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The expected cells show that dot index i is row i / 3, column i % 3, so dot 5 becomes
        // cell (1, 2).
        assertEquals(LockPatternUtils.patternToSha1(Arrays.asList(LockPatternView.Cell.of(0, 0),
                LockPatternView.Cell.of(0, 1), LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2))),
                shadowOf(activity).getResultIntent().getStringExtra(PatternLockActivity._Pattern));

        activity = Robolectric.buildActivity(PatternLockActivity.class, intent).setup().get();
        activity.findViewById(R.id.alp_lpa_button_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
