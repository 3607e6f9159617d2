package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URL;
import java.util.ArrayList;

/**
 * One entry of an Atom feed: an edition in the catalogue, or a page of an edition.
 */
public class AtomEntry {
    private final AtomFeed feed;
    private final Node node;

    public AtomEntry(AtomFeed feed, Node node) {
        this.feed = feed;
        this.node = node;
    }

    public AtomFeed feed() {
        return feed;
    }

    public Node node() {
        return node;
    }

    public String stringFromQuery(String xpath) {
        return feed.stringFromQuery(xpath, node);
    }

    public URL urlFromQuery(String xpath) {
        return feed.urlFromQuery(xpath, node);
    }

    /**
     * The link with rel "related" of that type, or null.
     */
    public URL relatedLinkOfType(String mimeType) {
        return urlFromQuery("atom:link[@rel='related' and @type='" + mimeType + "']/@href");
    }

    /**
     * The term of the entry's category with that scheme, or null.
     */
    public String categoryWithScheme(String schemeURI) {
        return stringFromQuery("atom:category[@scheme='" + schemeURI + "']/@term");
    }

    /**
     * The entry's links, each a Dictionary of "rel", "type" and "href" (resolved).
     */
    public ArrayList<Dictionary> links() {
        ArrayList<Dictionary> links = new ArrayList<>();
        Node[] nodes = feed.nodesFromQuery("atom:link", node);
        if (nodes != null) {
            for (Node link : nodes) {
                Element element = (Element) link;
                Dictionary dict = new Dictionary();
                dict.setObject(element.getAttribute("rel"), "rel");
                dict.setObject(element.getAttribute("type"), "type");
                dict.setObject(feed.urlFromQuery("@href", link), "href");
                links.add(dict);
            }
        }
        return links;
    }
}
