/*
 * Builds a state list from one drawable resource, with a separately tinted copy for each state.
 */
package com.altero.pugpig.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPColorUtils;

/**
 * An image tinted with a colour, and with its highlight shade when pressed or selected.
 */
public class PPStateDrawable extends StateListDrawable {
    public PPStateDrawable(int drawableResId, int tintColor, int flags) {
        int highlight = PPColorUtils.highlightColorForColor(tintColor);
        // State sets are matched in the order they are added, so pressed and selected come first.
        // The empty set matches any state, so it comes last as the default.
        addState(new int[]{android.R.attr.state_pressed}, tinted(drawableResId, highlight));
        addState(new int[]{android.R.attr.state_selected}, tinted(drawableResId, highlight));
        addState(new int[0], tinted(drawableResId, tintColor));
    }

    private static Drawable tinted(int drawableResId, int color) {
        // mutate gives each copy its own state, so tinting one copy does not recolour the others.
        Drawable drawable = Application.context().getResources().getDrawable(drawableResId, null).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }
}
