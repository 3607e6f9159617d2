/*
 * Static wrappers around three platform calls: setting a view's outline from its bounds, setting a
 * view's background drawable, and loading a drawable resource through ContextCompat.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewOutlineProvider;

public class DeprecatedUtils {
    public static void setOutlineProviderBounds(View view) {
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
