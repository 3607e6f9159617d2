/*
 * Checks under Robolectric that a segmented control with two drawable items reports a click on its
 * second item to a listener registered by method name for event 2, updates its selection, and
 * stops reporting once that listener is removed.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndThemeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static class Listener {
        int changes;

        /**
         * Nothing in the test calls this directly; the assertions expect the control to reach it
         * through the name "textSizeChange", so this name and those strings must change together.
         */
        private void textSizeChange() {
            changes++;
        }
    }

    @Test
    public void segmentedControlSelectionSendsEventTwo() {
        PPSegmentedControl control = new PPSegmentedControl(context);
        control.setItems(new ArrayList<Object>(Arrays.asList(android.R.drawable.star_on, android.R.drawable.star_off)));
        Listener listener = new Listener();
        control.addActionForControlEvents(listener, "textSizeChange", 2);

        // Selecting from code must leave the count at zero; only the click below counts.
        control.setSelectedItem(0);
        assertEquals(0, listener.changes);
        control.getChildAt(1).performClick();
        assertEquals(1, listener.changes);
        assertEquals(Integer.valueOf(1), control.selectedItem());
        assertTrue(control.getChildAt(1).getLeft() > 0);

        control.removeActionForControlEvents(listener, "textSizeChange", 2);
        // After removal the count must stay at one.
        control.setSelectedItem(0);
        assertEquals(1, listener.changes);
    }
}
