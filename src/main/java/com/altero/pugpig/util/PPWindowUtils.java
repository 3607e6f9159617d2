/*
 * Adjusts the window of the front activity, as Application.topActivity reports it, or of a given
 * activity. It handles system-bar visibility, inset fitting, the soft keyboard and how far the
 * navigation bar overlaps the content. Methods that look up the front activity do nothing, or
 * return 0, when there is none.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.Application;

public class PPWindowUtils {
    /**
     * Hiding the system bars puts the front activity in immersive mode.
     */
    public static void showSystemBars(boolean show) {
        Activity activity = Application.topActivity();
        if (activity == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // LAYOUT_STABLE stays set in both states so the layout does not jump as the bars come and
        // go. IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing the hide
        // flags.
        decor.setSystemUiVisibility(show ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Keeps the container's content clear of the system bars in any orientation.
     */
    public static void resizeContainerForSystemBars(View container, int orientation) {
        // Fitting system windows pads the container by the current insets, and requestApplyInsets
        // makes an already attached view receive them again.
        container.setFitsSystemWindows(true);
        container.requestApplyInsets();
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        // With no focused view the decor view is used; its token belongs to the same window, so
        // the keyboard can still be hidden.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The height of the navigation bar where it covers the front activity's content, else 0.
     */
    public static int getNavigationBarHeight() {
        Activity activity = Application.topActivity();
        if (activity == null) {
            return 0;
        }
        View decor = activity.getWindow().getDecorView();
        WindowInsets insets = decor.getRootWindowInsets();
        View content = decor.findViewById(android.R.id.content);
        if (insets == null || content == null) {
            return 0;
        }
        int[] location = new int[2];
        content.getLocationInWindow(location);
        // belowContent is the part of the decor below the content view, which the system already
        // keeps clear, so only the rest of the bottom inset overlaps the content. Example: an
        // inset of 126 with a decor 2000 high and content at y 0 that is 1874 high gives 0. If the
        // content fills the whole decor, the result is 126.
        int belowContent = decor.getHeight() - location[1] - content.getHeight();
        return Math.max(0, insets.getSystemWindowInsetBottom() - belowContent);
    }
}
