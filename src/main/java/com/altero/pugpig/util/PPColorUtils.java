package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.ui.PPTheme;

public class PPColorUtils {
    /**
     * Parses "#RRGGBB" or "#AARRGGBB"; 0x010101, which means no colour, when it can't.
     */
    public static int colorFromString(String string) {
        try {
            return Color.parseColor(string.trim());
        } catch (Exception e) {
            return PPTheme.NO_COLOR;
        }
    }

    public static int textColorForBackgroundColor(int argb) {
        return ColorUtils.textColorForBackgroundColor(argb);
    }

    /**
     * A darker shade of a light colour, a lighter one of a dark colour.
     */
    public static int highlightColorForColor(int argb) {
        float[] hsv = new float[3];
        Color.colorToHSV(argb, hsv);
        hsv[2] = hsv[2] > 0.5f ? hsv[2] * 0.8f : Math.min(1f, hsv[2] + 0.2f);
        return Color.HSVToColor(Color.alpha(argb), hsv);
    }
}
