package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.util.ArrayList;

/**
 * Names a page by its URL, so it can be found in data sources that number pages differently.
 */
public class PPUniquePageToken {
    private final URL url;

    private PPUniquePageToken(URL url) {
        this.url = url;
    }

    /**
     * Null for a page the data source does not have.
     */
    public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource) {
        if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages()) {
            return null;
        }
        URL url = dataSource.urlForPageNumber(pageNumber);
        return url == null ? null : new PPUniquePageToken(url);
    }

    public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentExtendedDataSource dataSource) {
        return token == null || dataSource == null ? -1 : dataSource.pageNumberForURL(token.url);
    }

    /**
     * The page whose links with that relation lead to the token's page, or -1.
     */
    public static int pageNumberForUniquePageToken(PPUniquePageToken token, String relation, DocumentExtendedDataSource dataSource) {
        if (token == null || dataSource == null) {
            return -1;
        }
        for (int page = 0; page < dataSource.numberOfPages(); page++) {
            ArrayList<URL> links = dataSource.linksForPageNumber(page, relation);
            if (links != null) {
                for (URL link : links) {
                    if (link != null && link.getPath().equals(token.url.getPath())) {
                        return page;
                    }
                }
            }
        }
        return -1;
    }
}
