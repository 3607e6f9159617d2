package com.altero.pugpig.datasource;

import java.net.URL;
import java.util.ArrayList;

/**
 * Pages with titles, sections, summaries, links and properties.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource {
    /**
     * The page's links with that relation, or null.
     */
    ArrayList<URL> linksForPageNumber(int pageNumber, String rel);

    /**
     * The page's property strings under that scheme, or null.
     */
    ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme);

    String titleForPageNumber(int pageNumber);

    String sectionForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);
}
