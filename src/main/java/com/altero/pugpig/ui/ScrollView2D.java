package com.altero.pugpig.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A container that takes touches from its children only while interceptTouches is set.
 */
public class ScrollView2D extends FrameLayout {
    boolean interceptTouches = true;

    public ScrollView2D(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return interceptTouches && super.onInterceptTouchEvent(event);
    }
}
