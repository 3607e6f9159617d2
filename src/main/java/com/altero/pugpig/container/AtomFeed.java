/*
 * Parses an Atom document and answers XPath queries against it through XMLDOMParser's
 * nodesFromQuery. stringFromQuery takes the first match's trimmed text. urlFromQuery and
 * dateFromQuery build on it: the first resolves links against the URL passed to initWithData, the
 * second parses dates in three forms. entries wraps each top-level entry node together with this
 * feed, for later relative queries.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An Atom feed, queried with XPath (prefixes atom and dcterms). Relative links resolve against
 * the feed's own URL.
 */
public class AtomFeed extends XMLDOMParser {
    /**
     * Longest form first, because parse(String) may stop before the end of the text: "yyyy-MM-dd"
     * tried first would read a full timestamp as midnight of its day. XXX accepts both "Z" and
     * offsets such as "+01:00".
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    private URL baseURL;

    public AtomFeed initWithData(byte[] data, URL baseURL) {
        initWithData(data);
        this.baseURL = baseURL;
        return this;
    }

    public URL baseURL() {
        return baseURL;
    }

    public ArrayList<AtomEntry> entries() {
        ArrayList<AtomEntry> entries = new ArrayList<>();
        Node[] nodes = nodesFromQuery("/atom:feed/atom:entry");
        if (nodes != null) {
            for (Node node : nodes) {
                entries.add(new AtomEntry(this, node));
            }
        }
        // Empty, not null, when the feed has no entries.
        return entries;
    }

    /**
     * The text of the first node selected, or null.
     */
    public String stringFromQuery(String xpath, Node context) {
        Node[] nodes = nodesFromQuery(xpath, context);
        return nodes == null || nodes.length == 0 ? null : nodes[0].getTextContent().trim();
    }

    public URL urlFromQuery(String xpath, Node context) {
        String href = stringFromQuery(xpath, context);
        return href == null ? null : URLUtils.URLWithString(href, baseURL);
    }

    /**
     * An RFC 3339 date or a plain day, or null.
     */
    public Date dateFromQuery(String xpath, Node context) {
        String text = stringFromQuery(xpath, context);
        if (text == null) {
            return null;
        }
        for (String pattern : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // A fresh format on each attempt, since SimpleDateFormat is not thread-safe. UTC
            // applies where the text has no offset, so a plain day parses as midnight UTC.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // tries the next form
            }
        }
        return null;
    }
}
