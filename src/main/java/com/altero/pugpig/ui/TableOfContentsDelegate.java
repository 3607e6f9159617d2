package com.altero.pugpig.ui;

import android.view.View;

/**
 * Builds, measures and styles the rows of a table of contents.
 */
public interface TableOfContentsDelegate {
    /**
     * outerView is the row, a RelativeLayout, before it shows any page.
     */
    void contentsDidAddControlsForItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, View outerView);

    /**
     * The height of the row's title, insets aside.
     */
    float contentsHeightForItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, int pageNumber, float width);

    /**
     * view holds the title Label tagged 5.
     */
    void contentsWillRenderItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType itemType, int pageNumber, View view);
}
