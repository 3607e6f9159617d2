package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * The reader, as its table of contents sees it.
 */
public interface PPContentViewTableOfContentsInterface {
    /**
     * Goes to the page and closes the table of contents.
     */
    void selectPageWithToken(PPUniquePageToken token);
}
