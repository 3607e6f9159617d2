package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;

import java.net.URL;
import java.util.ArrayList;

/**
 * The pages of an edition's Atom feed, one entry each; a page is the entry's alternate HTML link.
 */
public class AtomFeedDataSource implements DocumentDataSource {
    private final ArrayList<AtomEntry> entries;

    public AtomFeedDataSource(AtomFeed feed) {
        entries = feed.entries();
    }

    public AtomEntry entryForPageNumber(int pageNumber) {
        return entries.get(pageNumber);
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        return entries.get(pageNumber).urlFromQuery("atom:link[@rel='alternate' and @type='text/html']/@href");
    }

    @Override
    public int numberOfPages() {
        return entries.size();
    }

    @Override
    public int pageNumberForURL(URL url) {
        for (int i = 0; i < entries.size(); i++) {
            URL page = urlForPageNumber(i);
            if (page != null && url != null && page.getPath().equals(url.getPath())) {
                return i;
            }
        }
        return -1;
    }
}
