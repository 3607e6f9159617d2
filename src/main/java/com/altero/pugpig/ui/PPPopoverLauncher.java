/*
 * Declares how popover fragments are shown under a tag, then hidden or destroyed by that tag.
 */
package com.altero.pugpig.ui;

import android.app.Fragment;
import android.widget.FrameLayout;

/**
 * Shows popovers by tag.
 */
public interface PPPopoverLauncher {
    String presentPopover(Fragment popover, FrameLayout.LayoutParams layoutParams, String tag);

    void hidePopover(String tag);

    void destroyPopover(String tag);
}
