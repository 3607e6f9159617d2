package com.altero.pugpig.util;

import android.graphics.Color;

public class ColorUtils {
    /**
     * Black on light backgrounds, white on dark ones; black on a transparent one, which shows the
     * light panel behind it.
     */
    public static int textColorForBackgroundColor(int argb) {
        if (Color.alpha(argb) == 0) {
            return Color.BLACK;
        }
        double luminance = 0.299 * Color.red(argb) + 0.587 * Color.green(argb) + 0.114 * Color.blue(argb);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
