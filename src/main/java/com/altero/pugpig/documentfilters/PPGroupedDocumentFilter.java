package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * Document filters by name: "PPAllDocumentFilter" passes every document,
 * "PPDownloadedDocumentFilter" the downloaded ones, and "group~#~value" those with a category of
 * scheme http://schema.pugpig.com/group whose term is value.
 */
public class PPGroupedDocumentFilter {
    private static final String GROUP_SCHEME = "http://schema.pugpig.com/";

    /**
     * True where any of the filters passes the document.
     */
    public static boolean documentMatchesFilterNames(Document document, ArrayList<String> names) {
        for (String name : names) {
            if (name.equalsIgnoreCase("PPAllDocumentFilter")) {
                return true;
            }
            if (name.equalsIgnoreCase("PPDownloadedDocumentFilter")) {
                if (document.state() == 5 || document.state() == 1) {
                    return true;
                }
                continue;
            }
            String[] parts = name.split("~#~", 2);
            String term = parts.length == 2 ? document.categoryWithScheme(GROUP_SCHEME + parts[0]) : null;
            if (term != null && term.equalsIgnoreCase(parts[1])) {
                return true;
            }
        }
        return false;
    }
}
