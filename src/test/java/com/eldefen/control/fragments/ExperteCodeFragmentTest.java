/*
 * Tests of the expert PIN screen. enter inflates ExperteCodeFragment, types a PIN and presses the
 * check button. Each test then reads the expert level back from Global and from the activity's
 * preferences.
 */
package com.eldefen.control.fragments;

import android.widget.EditText;

import com.eldefen.control.AppHarness;
import com.eldefen.control.R;
import com.eldefen.control.models.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExperteCodeFragmentTest {

    /**
     * idle runs after inflating, so the PIN field exists, and after the click, so the result has
     * been stored and the screen switched.
     */
    private static void enter(AppHarness h, String pin) {
        h.activity.inflateFragment("ExperteCodeFragment");
        AppHarness.idle();
        ((EditText) h.activity.findViewById(R.id.pin_edittext)).setText(pin);
        h.activity.findViewById(R.id.pin_checkBTN).performClick();
        AppHarness.idle();
    }

    @Test
    public void aRightPinSetsAndStoresTheExpertLevelAndReturnsToTheGroups() {
        AppHarness h = AppHarness.start();
        enter(h, "123142");
        assertEquals(38, Global.getInstance().ExpertValue);
        assertEquals(38, h.activity.getPreferences(0).getInt("IsExpertKey", 0));
        // A right PIN also replaces the screen with GroupControlFragment.
        assertTrue(h.activity.getSupportFragmentManager().findFragmentByTag("GroupControlFragment").isVisible());
    }

    @Test
    public void aWrongPinClearsTheFieldAndStoresZero() {
        AppHarness h = AppHarness.start();
        // This PIN differs from the right one only in its last digit.
        enter(h, "123143");
        assertEquals("", ((EditText) h.activity.findViewById(R.id.pin_edittext)).getText().toString());
        assertEquals(0, Global.getInstance().ExpertValue);
        // The default 1 makes the check fail if nothing were stored, so the 0 must have been
        // written.
        assertEquals(0, h.activity.getPreferences(0).getInt("IsExpertKey", 1));
    }
}
