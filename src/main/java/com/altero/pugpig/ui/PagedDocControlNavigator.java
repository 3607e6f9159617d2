package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * A view that follows the paged control's position, such as a strip of thumbnails.
 */
public interface PagedDocControlNavigator {
    DocumentImageStore dataSource();

    void setDataSource(DocumentImageStore dataSource);

    float fractionalPageNumber();

    void setFractionalPageNumber(float fractionalPageNumber);

    /**
     * A snapshot of that page's pane was stored.
     */
    void newImageForPageNumber(int pageNumber, int offset, int orientation);

    int numberOfPages();

    void setNumberOfPages(int numberOfPages);

    int pageNumber();

    void setPageNumber(int pageNumber);

    int pageOrientation();

    void setPageOrientation(int pageOrientation);
}
