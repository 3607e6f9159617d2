/*
 * Extends TextView so that its size comes from a Font in pixels, its padding is kept as
 * EdgeInsets, and a line limit of 0 means no limit; getExpectedHeight sizes it before layout.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView with a Font, text insets and 0 lines meaning no limit.
 */
public class Label extends TextView {
    /**
     * Starts at zero so getExpectedHeight works before any insets are set.
     */
    private EdgeInsets edgeInsets = new EdgeInsets(0, 0, 0, 0);

    public Label(Context context) {
        super(context);
    }

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFont(Font font) {
        setTypeface(font.typeface);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    public Font getFont() {
        return new Font(getTypeface(), getTextSize());
    }

    public void setEdgeInsets(EdgeInsets insets) {
        edgeInsets = insets;
        // Padding takes ints, so 4.7 becomes 4 here, while getExpectedHeight still adds the float
        // values.
        setPadding((int) insets.left, (int) insets.top, (int) insets.right, (int) insets.bottom);
    }

    public EdgeInsets getEdgeInsets() {
        return edgeInsets;
    }

    /**
     * The height of that many lines in the current font, insets included.
     */
    public float getExpectedHeight(int numberOfLines) {
        // For example, two lines at a line height of 20 with insets of 4 and 6 give 50.
        return numberOfLines * getLineHeight() + edgeInsets.top + edgeInsets.bottom;
    }

    @Override
    public void setMaxLines(int maxLines) {
        // TextView has no unlimited value of 0, so 0 becomes the largest int.
        super.setMaxLines(maxLines == 0 ? Integer.MAX_VALUE : maxLines);
    }
}
