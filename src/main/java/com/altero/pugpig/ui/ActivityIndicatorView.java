package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

import com.altero.pugpig.util.ColorUtils;

/**
 * A spinning indicator.
 */
public class ActivityIndicatorView extends ProgressBar {
    public ActivityIndicatorView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    /**
     * Colours the spinner to stand out on that background.
     */
    public void setStyleForColor(int backgroundColor) {
        setIndeterminateTintList(ColorStateList.valueOf(ColorUtils.textColorForBackgroundColor(backgroundColor)));
    }
}
