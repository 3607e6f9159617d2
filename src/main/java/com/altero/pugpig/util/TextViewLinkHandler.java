/*
 * Replaces a TextView's default link behaviour so that lifting a finger over a link hands its URL
 * to onLinkClick instead of opening it.
 */
package com.altero.pugpig.util;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A tap on a link is handed to onLinkClick instead of opening it.
 */
public abstract class TextViewLinkHandler extends LinkMovementMethod {
    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            // Other actions keep the default handling of scrolling and link selection.
            return super.onTouchEvent(widget, buffer, event);
        }
        // Padding is removed and scroll added to turn the touch into layout coordinates, and the
        // character offset under it is then found.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = widget.getLayout().getLineForVertical(y);
        int offset = widget.getLayout().getOffsetForHorizontal(line, x);
        URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
        if (links.length > 0) {
            onLinkClick(links[0].getURL());
        }
        // The release is consumed whether or not a link was under it; only the first span at that
        // offset is reported.
        return true;
    }
}
