package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * A horizontal, determinate progress bar whose progress is set as a fraction from 0 to 1.
 */
public class ProgressView extends ProgressBar {
    private static final int MAX = 10000;

    public ProgressView(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(MAX);
    }

    public void setProgress(float value) {
        setProgress(Math.round(Math.max(0f, Math.min(1f, value)) * MAX));
    }
}
