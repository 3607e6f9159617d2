package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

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

        control.setSelectedItem(0);
        assertEquals(0, listener.changes);
        control.getChildAt(1).performClick();
        assertEquals(1, listener.changes);
        assertEquals(Integer.valueOf(1), control.selectedItem());
        assertTrue(control.getChildAt(1).getLeft() > 0);

        control.removeActionForControlEvents(listener, "textSizeChange", 2);
        control.setSelectedItem(0);
        assertEquals(1, listener.changes);
    }

    @Test
    public void themeAndConfigAnswerFromTheirPlists() {
        assertEquals(Color.parseColor("#1E5AA0"), PPTheme.currentTheme().colorForKey("PrimaryColor"));
        assertEquals(0x010101, PPTheme.currentTheme().colorForKey("No.Such.Color"));
        assertEquals(Color.WHITE, PPTheme.currentTheme().colorForKey("No.Such.Color", Color.WHITE));
        assertEquals("http://127.0.0.1:8321/opds.xml",
                ((com.altero.pugpig.util.Dictionary) PPConfig.sharedConfig().endpoints().get(0)).objectForKey("URL"));
        assertTrue(PPConfig.sharedConfig().enableDocPicker());
        assertEquals(3, PPConfig.sharedConfig().fontSizes().size());
    }

    @Test
    public void frameIsAppliedAtOnce() {
        FrameLayout parent = new FrameLayout(context);
        TextView child = new TextView(context);
        ViewUtils.addSubview(parent, child, new Rect(10, 20, 100, 50));
        assertEquals(20, child.getTop());
        assertEquals(50, child.getHeight());
        assertEquals(10, ((FrameLayout.LayoutParams) child.getLayoutParams()).leftMargin);

        AbsoluteLayout absolute = new AbsoluteLayout(context);
        TextView placed = new TextView(context);
        absolute.addView(placed);
        ViewUtils.setViewFrame(placed, new Rect(5, 6, 70, 80));
        assertEquals(75, placed.getRight());
        assertEquals(6, ((AbsoluteLayout.LayoutParams) placed.getLayoutParams()).y);

        TextView unparented = new TextView(context);
        ViewUtils.setViewFrame(unparented, new Rect(1, 2, 30, 40));
        assertEquals(30, unparented.getWidth());
    }

    @Test
    public void flexibleMaskFollowsParentSize() {
        FrameLayout parent = new FrameLayout(context);
        parent.measure(FrameLayout.MeasureSpec.makeMeasureSpec(400, FrameLayout.MeasureSpec.EXACTLY),
                FrameLayout.MeasureSpec.makeMeasureSpec(600, FrameLayout.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 600);
        TextView child = new TextView(context);
        PPViewUtils.addSubview(parent, child, new Rect(0, 48, 400, 552), 18);
        parent.measure(FrameLayout.MeasureSpec.makeMeasureSpec(300, FrameLayout.MeasureSpec.EXACTLY),
                FrameLayout.MeasureSpec.makeMeasureSpec(500, FrameLayout.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 300, 500);
        assertEquals(300, child.getWidth());
        assertEquals(452, child.getHeight());
    }
}
