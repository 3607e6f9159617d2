package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document.
 */
public interface DocumentDataSource {
    /**
     * The page's file: URL in the document's cache.
     */
    URL urlForPageNumber(int pageNumber);

    int numberOfPages();

    /**
     * -1 where no page has that URL.
     */
    int pageNumberForURL(URL url);
}
