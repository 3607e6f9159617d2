/*
 * Keeps the inherited strip's thumbnail size matched to the orientation and the gap. Every setter
 * stores its value and then reapplies the size, so the order of calls does not matter.
 */
package com.altero.pugpig.ui;

import android.content.Context;

/**
 * The thumbnail strip under the pages, with a thumbnail size per orientation.
 */
public class PagedDocThumbnailControl extends PPPagedDocThumbnailControl {
    private Size portraitSize = new Size(0, 0);
    private Size landscapeSize = new Size(0, 0);
    private float pageSeparation;

    public PagedDocThumbnailControl(Context context) {
        super(context);
    }

    /**
     * The gap between thumbnails, half on each side.
     */
    public void setPageSeparation(float separation) {
        pageSeparation = separation;
        applySize();
    }

    public void setPortraitSize(Size size) {
        portraitSize = size;
        applySize();
    }

    public void setLandscapeSize(Size size) {
        landscapeSize = size;
        applySize();
    }

    @Override
    public void setPageOrientation(int pageOrientation) {
        super.setPageOrientation(pageOrientation);
        applySize();
    }

    /**
     * Orientation 1 picks the landscape size. Each cell grows by the whole gap, with half of it as
     * inset on each side: 100 by 150 with a gap of 10 gives a 110 by 160 cell with insets of 5.
     */
    private void applySize() {
        Size size = pageOrientation() == 1 ? landscapeSize : portraitSize;
        float half = pageSeparation / 2;
        // This is the inherited overload that takes insets, not the float setter above, so it does
        // not recurse.
        setPageSeparation(new EdgeInsets(half, half, half, half));
        setPageSize(new Size(size.width + pageSeparation, size.height + pageSeparation));
    }
}
