/*
 * Filters the document manager's list for display. It drops each edition whose attributes category
 * marks it private when that edition requires authorisation and the purchases manager does not
 * currently authorise it. Every other document passes, and a null list stays null.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PPDocumentManagerFilters {

    public static ArrayList<Document> availableDocuments() {
        // Get all the documents
        ArrayList<Document> docs = DocumentManager.sharedManager().documents();
        if (docs == null) {
            return null;
        }

        // Return filtered collection
        ArrayList<Document> result = new ArrayList<>();
        for (Document doc : docs) {
            String attributes = doc.categoryWithScheme("http://schema.pugpig.com/attributes");
            if (attributes != null) {
                // Below, only the presence of the "private" key matters; its value is not read.
                Dictionary attrs = PPStringUtils.dictionaryFromPugpigPropertyString(attributes);
                // Private editions require subscription.
                if (attrs != null && attrs.objectForKey("private") != null) {
                    if (doc.requiresAuthorisation()) {
                        if (!PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(doc)) {
                            continue;
                        }
                    }
                }
            }
            result.add(doc);
        }

        return result;
    }
}
