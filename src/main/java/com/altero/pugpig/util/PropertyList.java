/*
 * Reads an XML property list from a URL into plain Java values, using the mapping given on the
 * class. The document is parsed with DOM, and the first element inside the root plist element is
 * taken as the value. valueOf then walks that element recursively, skipping text and other
 * non-element nodes between elements. Read and parse errors are thrown to the caller, and a plist
 * with no element inside gives null.
 */
package com.altero.pugpig.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML property lists: dict is a Dictionary, array an ArrayList, string a String, integer an
 * Integer (a Long when it does not fit), real a Double, true and false a Boolean.
 */
public class PropertyList {
    public static Object withContentsOfURL(URL fileURL) throws Exception {
        try (InputStream in = DataUtils.openURL(fileURL)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setIgnoringComments(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The plist DTD is not fetched.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Returning an empty source for every external entity keeps the parser from
                    // fetching the DOCTYPE's DTD, so parsing needs no network.
                    return new InputSource(new StringReader(""));
                }
            });
            Element plist = builder.parse(in).getDocumentElement();
            Element root = firstElement(plist.getFirstChild());
            return root == null ? null : valueOf(root);
        }
    }

    private static Element firstElement(Node node) {
        // Skips white-space text and other non-element nodes, and returns null once the siblings
        // run out.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Object valueOf(Element element) {
        String tag = element.getTagName();
        String text = element.getTextContent().trim();
        switch (tag) {
            case "dict": {
                Dictionary dict = new Dictionary();
                // Children alternate key and value: each pass takes a key, then the next element
                // as its value, then moves past that value. A trailing key with no value ends the
                // loop.
                for (Element key = firstElement(element.getFirstChild()); key != null; ) {
                    Element value = firstElement(key.getNextSibling());
                    if (value == null) break;
                    // Key text is taken untrimmed, as string values are.
                    dict.setObject(valueOf(value), key.getTextContent());
                    key = firstElement(value.getNextSibling());
                }
                return dict;
            }
            case "array": {
                ArrayList<Object> list = new ArrayList<>();
                for (Element child = firstElement(element.getFirstChild()); child != null; child = firstElement(child.getNextSibling())) {
                    list.add(valueOf(child));
                }
                return list;
            }
            case "integer": {
                long value = Long.parseLong(text);
                // The value is narrowed to Integer when the int cast loses nothing: "42" gives
                // Integer 42, while "5000000000" stays a Long.
                return value == (int) value ? (Object) (int) value : (Object) value;
            }
            case "real":
                return Double.parseDouble(text);
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            // string, and any tag not listed above such as date or data, gives the raw untrimmed
            // text.
            default:
                return element.getTextContent();
        }
    }
}
