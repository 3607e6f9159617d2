package com.altero.pugpig.panemanagement;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * How pages map to the panes shown side by side, per orientation.
 */
public interface DocumentPaneManagement {
    int numberOfPanesInOrientation(int orientation);

    int paneForPageNumber(int pageNumber, int orientation);

    int pageForPaneNumber(int pane, int orientation);

    /**
     * The pane's place within its page, from 0.
     */
    int offsetForPaneNumber(int pane, int orientation);

    DocumentImageStore imageStore();
}
