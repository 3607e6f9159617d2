/*
 * Maps pages to panes one to one in every orientation: page n is pane n at offset 0, and the pane
 * count is the page count. Each partitioning owns its own in-memory image store.
 */
package com.altero.pugpig.panemanagement;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;

/**
 * One pane per page.
 */
public class SinglePanePartitioning implements DocumentPaneManagement {
    private final DocumentDataSource dataSource;
    private final DocumentImageStore imageStore = (DocumentImageStore) new InMemoryImageStore().init();

    public SinglePanePartitioning(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public int numberOfPanesInOrientation(int orientation) {
        // Asked on each call, so the count follows the data source, e.g. 12 pages give 12 panes.
        return dataSource.numberOfPages();
    }

    @Override
    public int paneForPageNumber(int pageNumber, int orientation) {
        return pageNumber;
    }

    @Override
    public int pageForPaneNumber(int pane, int orientation) {
        return pane;
    }

    @Override
    public int offsetForPaneNumber(int pane, int orientation) {
        return 0;
    }

    @Override
    public DocumentImageStore imageStore() {
        return imageStore;
    }
}
