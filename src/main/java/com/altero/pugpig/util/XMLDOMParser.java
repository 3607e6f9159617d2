package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

/**
 * An XML document answering XPath queries, with the prefixes atom and dcterms bound.
 */
public class XMLDOMParser {
    private static final NamespaceContext NAMESPACES = new NamespaceContext() {
        @Override
        public String getNamespaceURI(String prefix) {
            switch (prefix) {
                case "atom": return "http://www.w3.org/2005/Atom";
                case "dcterms": return "http://purl.org/dc/terms/";
                default: return XMLConstants.NULL_NS_URI;
            }
        }

        @Override
        public String getPrefix(String namespaceURI) {
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            return Collections.<String>emptyList().iterator();
        }
    };

    private Document document;

    public XMLDOMParser() {
    }

    /**
     * Leaves no document where data is null or not XML.
     */
    public XMLDOMParser initWithData(byte[] data) {
        document = null;
        if (data != null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
            } catch (Exception e) {
                Log.log("XMLDOMParser: %s", e);
            }
        }
        return this;
    }

    /**
     * The nodes the query selects from the document node, or null without a document or for a bad
     * query.
     */
    public Node[] nodesFromQuery(String xpath) {
        return nodesFromQuery(xpath, null);
    }

    /**
     * The nodes the query selects from the context node, or from the document node where it is
     * null.
     */
    public Node[] nodesFromQuery(String xpath, Node context) {
        if (document == null) {
            return null;
        }
        try {
            XPath query = XPathFactory.newInstance().newXPath();
            query.setNamespaceContext(NAMESPACES);
            NodeList list = (NodeList) query.evaluate(xpath, context != null ? context : document, XPathConstants.NODESET);
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = list.item(i);
            }
            return nodes;
        } catch (Exception e) {
            Log.log("XMLDOMParser: query %s: %s", xpath, e);
            return null;
        }
    }
}
