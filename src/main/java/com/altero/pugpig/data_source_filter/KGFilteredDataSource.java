/*
 * Presents a subset of another data source's pages as a page list of its own. The constructor asks
 * the predicate once for each source page and records the kept source page numbers in order. Each
 * query maps its page number to the source page through that list and delegates. Pages are chosen
 * only at construction, so later changes to the source are not reflected.
 */
package com.altero.pugpig.data_source_filter;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.util.ArrayList;

/**
 * The pages of another data source that a predicate keeps, numbered from 0.
 */
public class KGFilteredDataSource implements DocumentExtendedDataSource {
    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource dataSource, int pageNumber);
    }

    private final DocumentExtendedDataSource source;
    /**
     * Source page numbers in ascending order, index i being filtered page i. With source pages 0
     * to 4 and pages 1 and 3 kept, this holds [1, 3], and filtered page 1 is source page 3.
     */
    private final ArrayList<Integer> kept = new ArrayList<>();

    public KGFilteredDataSource(DocumentExtendedDataSource source, FilterPredicate predicate) {
        this.source = source;
        for (int page = 0; page < source.numberOfPages(); page++) {
            if (predicate.apply(source, page)) {
                kept.add(page);
            }
        }
    }

    /**
     * The entry of the kept page, where the source is an Atom feed; else null.
     */
    public AtomEntry entryForPageNumber(int pageNumber) {
        // Only an AtomFeedDataSource source exposes entries; any other source, including another
        // filter, gives null.
        return source instanceof AtomFeedDataSource ? ((AtomFeedDataSource) source).entryForPageNumber(kept.get(pageNumber)) : null;
    }

    @Override
    public URL urlForPageNumber(int pageNumber) {
        // An index outside 0 to numberOfPages()-1 throws from kept.get.
        return source.urlForPageNumber(kept.get(pageNumber));
    }

    @Override
    public int numberOfPages() {
        return kept.size();
    }

    @Override
    public int pageNumberForURL(URL url) {
        // Maps back through the list. A URL on source page 3 gives 1; a URL on a dropped page, or
        // on no page (-1), gives -1, since -1 is never kept.
        return kept.indexOf(source.pageNumberForURL(url));
    }

    @Override
    public ArrayList<URL> linksForPageNumber(int pageNumber, String rel) {
        return source.linksForPageNumber(kept.get(pageNumber), rel);
    }

    @Override
    public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
        return source.propertiesForPageNumber(kept.get(pageNumber), scheme);
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        return source.titleForPageNumber(kept.get(pageNumber));
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        return source.sectionForPageNumber(kept.get(pageNumber));
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        return source.summaryForPageNumber(kept.get(pageNumber));
    }
}
