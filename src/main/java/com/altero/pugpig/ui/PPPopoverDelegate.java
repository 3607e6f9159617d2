package com.altero.pugpig.ui;

import android.widget.FrameLayout;

/**
 * What a popover can ask of the manager that shows it.
 */
public interface PPPopoverDelegate {
    void destroy();

    void setLayoutParams(FrameLayout.LayoutParams layoutParams);

    void hide();

    void show();
}
