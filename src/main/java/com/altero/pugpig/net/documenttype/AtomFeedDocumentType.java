package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.DataUtils;

import java.net.URL;

/**
 * Editions whose source is an Atom feed of pages.
 */
public class AtomFeedDocumentType implements DocumentTypeDelegate {
    /**
     * Reads the cached feed; its relative links resolve into the cache. Null where the feed is not
     * cached.
     */
    @Override
    public DocumentDataSource dataSourceForDocument(Document document) {
        URL cached = document.cache().cacheURLForURL(document.sourceURL());
        byte[] data = DataUtils.dataWithContentsOfURL(cached);
        return data == null ? null : new AtomFeedDataSource(new AtomFeed().initWithData(data, cached));
    }
}
