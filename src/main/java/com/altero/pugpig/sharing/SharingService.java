package com.altero.pugpig.sharing;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;
import java.util.ArrayList;

/**
 * A way of sharing the page a paged control shows. Formats take the page's title (%1$s) and its
 * link (%2$s), its "bookmark" link where the page has one.
 */
public abstract class SharingService {
    protected final PagedDocControl pageControl;

    protected SharingService(PagedDocControl pageControl) {
        this.pageControl = pageControl;
    }

    /**
     * The app package this service is for, or null for any.
     */
    abstract String targetPackage();

    abstract String subject();

    abstract String text();

    protected String pageTitle() {
        return pageControl.dataSource() instanceof DocumentExtendedDataSource
                ? ((DocumentExtendedDataSource) pageControl.dataSource()).titleForPageNumber(pageControl.pageNumber()) : "";
    }

    protected String pageLink() {
        if (!(pageControl.dataSource() instanceof DocumentExtendedDataSource)) {
            return "";
        }
        ArrayList<URL> links = ((DocumentExtendedDataSource) pageControl.dataSource()).linksForPageNumber(pageControl.pageNumber(), "bookmark");
        return links == null || links.isEmpty() ? "" : links.get(0).toString();
    }

    protected String format(String format) {
        return format == null ? null : String.format(format, pageTitle(), pageLink()).trim();
    }
}
