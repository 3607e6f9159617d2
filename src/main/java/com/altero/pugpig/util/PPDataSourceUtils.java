/*
 * Answers per-page questions about scrapbooking, sharing and table-of-contents visibility from a
 * page's attributes property. attributes fetches the first property string in the attributes
 * scheme and parses it into a Dictionary, and each query then tests for one key. A data source
 * without extended properties, or a page number out of range, has no attributes, so every
 * attribute query answers false.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.util.ArrayList;

/**
 * What a page allows, from the keys of its attributes property (scheme
 * http://schema.pugpig.com/attributes): "noscrapbook", "shareurl", "sharescreenshot",
 * "shareimage: <link relation>" and "hidefromtoc".
 */
public class PPDataSourceUtils {
    private static final String ATTRIBUTES_SCHEME = "http://schema.pugpig.com/attributes";

    private static Dictionary attributes(DocumentDataSource dataSource, int pageNumber) {
        // Null, unlike an empty Dictionary, marks a page that cannot carry attributes, and
        // canScrapbookPageNumber tells the two apart.
        if (!(dataSource instanceof DocumentExtendedDataSource) || pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            return null;
        }
        ArrayList<String> properties = ((DocumentExtendedDataSource) dataSource).propertiesForPageNumber(pageNumber, ATTRIBUTES_SCHEME);
        // Only the first property string is parsed; a page with none gets an empty Dictionary,
        // which allows scrapbooking and no sharing.
        return properties == null || properties.isEmpty() ? new Dictionary() : PPStringUtils.dictionaryFromPugpigPropertyString(properties.get(0));
    }

    private static boolean has(DocumentDataSource dataSource, int pageNumber, String key) {
        Dictionary attributes = attributes(dataSource, pageNumber);
        // A key counts when it holds any non-null value, so a flag such as "shareurl" needs no
        // value of its own.
        return attributes != null && attributes.objectForKey(key) != null;
    }

    public static boolean canScrapbookPageNumber(DocumentDataSource dataSource, int pageNumber) {
        // Scrapbooking is allowed by default on pages that can carry attributes; only
        // "noscrapbook" turns it off.
        return attributes(dataSource, pageNumber) != null && !has(dataSource, pageNumber, "noscrapbook");
    }

    /**
     * Whether the pages are feed entries, which scrapbooking keeps.
     */
    public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
        return dataSource instanceof AtomFeedDataSource || dataSource instanceof KGFilteredDataSource;
    }

    public static boolean hasShareableContent(DocumentDataSource dataSource) {
        // Stops at the first shareable page, and a null data source has none; each query fetches
        // and parses the attributes again.
        for (int page = 0; dataSource != null && page < dataSource.numberOfPages(); page++) {
            if (canShareForPageNumber(dataSource, page)) {
                return true;
            }
        }
        return false;
    }

    public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return shareURLForPageNumber(dataSource, pageNumber) || shareScreenshotForPageNumber(dataSource, pageNumber)
                || shareImageRelationForPageNumber(dataSource, pageNumber) != null;
    }

    public static String shareImageRelationForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        Dictionary attributes = attributes(dataSource, pageNumber);
        String relation = attributes == null ? null : (String) attributes.objectForKey("shareimage");
        // An empty relation is treated like a missing one, so callers get null or a non-empty
        // relation name.
        return relation == null || relation.isEmpty() ? null : relation;
    }

    public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return has(dataSource, pageNumber, "sharescreenshot");
    }

    public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber) {
        return has(dataSource, pageNumber, "shareurl");
    }

    public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
        return has(dataSource, pageNumber, "hidefromtoc");
    }

    /**
     * A data source other than the Atom feed's own.
     */
    public static boolean isCustomDataSource(DocumentDataSource dataSource) {
        return dataSource != null && !(dataSource instanceof AtomFeedDataSource);
    }
}
