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
}
