package com.altero.pugpig.container;

import java.net.URL;
import java.util.Date;

/**
 * The catalogue feed of editions; queries run from the document.
 */
public class OPDSFeed extends AtomFeed {
    public String stringFromQuery(String xpath) {
        return stringFromQuery(xpath, null);
    }

    public URL urlFromQuery(String xpath) {
        return urlFromQuery(xpath, null);
    }

    public Date dateFromQuery(String xpath) {
        return dateFromQuery(xpath, null);
    }
}
