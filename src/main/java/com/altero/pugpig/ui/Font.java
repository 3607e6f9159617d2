package com.altero.pugpig.ui;

import android.graphics.Typeface;

/**
 * A typeface with a size in pixels.
 */
public class Font {
    public Typeface typeface;
    public float size;

    public Font(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }

    /**
     * A family the device does not have falls back to its default family in that style.
     */
    public Font(String family, int typefaceStyle, float size) {
        this(Typeface.create(family, typefaceStyle), size);
    }
}
