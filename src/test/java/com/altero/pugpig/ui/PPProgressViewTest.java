package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ClipDrawable;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PPProgressViewTest {
    @Test
    public void showsProgressAndLabel() {
        PPProgressView view = new PPProgressView(RuntimeEnvironment.getApplication());
        view.setTrackImage(0xff3366cc);
        view.setProgress(0.25f);
        view.setText("Downloading");

        ProgressBar bar = (ProgressBar) view.findViewWithTag(Integer.valueOf(5));
        assertEquals(2500, ((ClipDrawable) bar.getProgressDrawable()).getLevel());
        assertEquals("Downloading", ((TextView) view.getChildAt(1)).getText().toString());

        view.setProgress(2f);
        assertEquals(10000, bar.getProgressDrawable().getLevel());
    }
}
