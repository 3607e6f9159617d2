/*
 * Turns an edition's Atom feed into numbered pages, page i being the feed's i-th entry. The
 * entries are captured once in the constructor. Every query runs XPath relative to one entry node,
 * through the feed that made it, so relative links resolve against the feed's URL. Lookups that
 * find nothing return null, and pageNumberForURL scans the entries in order.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;

/**
 * The pages of an edition's Atom feed, one entry each: the entry's alternate HTML link is the
 * page, its category with the section scheme names the section.
 */
public class AtomFeedDataSource implements DocumentExtendedDataSource {
    static final String SECTION_SCHEME = "http://schema.pugpig.com/section";

    private final ArrayList<AtomEntry> entries;

    public AtomFeedDataSource(AtomFeed feed) {
        // entries() builds a new list, so this source keeps the feed's entries as they were at
        // construction.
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

    /**
     * The page of the cached file's URL, or of the page's URL in the feed, whose path the cached
     * file's path ends with.
     */
    @Override
    public int pageNumberForURL(URL url) {
        for (int i = 0; url != null && i < entries.size(); i++) {
            URL page = urlForPageNumber(i);
            // An exact path match comes first. Otherwise, a non-file URL whose path begins with
            // "/" matches a page whose path ends with that path, so a web URL with path
            // /pages/p1.html finds a page cached at .../ed/pages/p1.html. The first matching entry
            // wins.
            if (page != null && (page.getPath().equals(url.getPath())
                    || !"file".equals(url.getProtocol()) && url.getPath().startsWith("/") && page.getPath().endsWith(url.getPath()))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ArrayList<URL> linksForPageNumber(int pageNumber, String rel) {
        AtomEntry entry = entries.get(pageNumber);
        Node[] links = entry.feed().nodesFromQuery("atom:link[@rel='" + rel + "']", entry.node());
        // Returns null, not an empty list, when the entry has no link with that rel, so callers
        // must test for null.
        if (links == null || links.length == 0) {
            return null;
        }
        ArrayList<URL> urls = new ArrayList<>();
        for (Node link : links) {
            urls.add(entry.feed().urlFromQuery("@href", link));
        }
        return urls;
    }

    @Override
    public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
        AtomEntry entry = entries.get(pageNumber);
        Node[] terms = entry.feed().nodesFromQuery("atom:category[@scheme='" + scheme + "']/@term", entry.node());
        if (terms == null || terms.length == 0) {
            return null;
        }
        ArrayList<String> values = new ArrayList<>();
        for (Node term : terms) {
            // Unlike stringFromQuery, the terms are not trimmed.
            values.add(term.getTextContent());
        }
        return values;
    }

    @Override
    public String titleForPageNumber(int pageNumber) {
        // The trimmed text of the first atom:title; null when the element is absent, and the same
        // holds for the summary.
        return entries.get(pageNumber).stringFromQuery("atom:title");
    }

    @Override
    public String sectionForPageNumber(int pageNumber) {
        // The term of the first category with the section scheme; an entry without one has no
        // section (null).
        return entries.get(pageNumber).categoryWithScheme(SECTION_SCHEME);
    }

    @Override
    public String summaryForPageNumber(int pageNumber) {
        return entries.get(pageNumber).stringFromQuery("atom:summary");
    }
}
