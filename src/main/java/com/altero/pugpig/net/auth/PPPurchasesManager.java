package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;

/**
 * What the reader has bought or subscribed to, and what that opens.
 */
public class PPPurchasesManager {
    private static PPPurchasesManager sharedManager;

    public static synchronized PPPurchasesManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    /**
     * A free edition is always open; one that needs authorisation only with a purchase or login.
     */
    public boolean isCurrentlyAuthorisedFor(Document document) {
        return !document.requiresAuthorisation();
    }
}
