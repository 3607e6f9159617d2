package com.altero.pugpig.ui.tableofcontents;

import com.altero.pugpig.app.Application;

public class TableOfContentsHelper {
    /**
     * The dimension's width, or -1 for the full width where the screen is not wider than it.
     */
    public static float getTableOfContentsWidth(int dimenResId) {
        float width = Application.context().getResources().getDimension(dimenResId);
        return width >= Application.context().getResources().getDisplayMetrics().widthPixels ? -1 : width;
    }
}
