package com.altero.pugpig.ui;

import android.content.Context;

/**
 * The page view of an app with a document picker. With the synopsis shown it opens out of full
 * page mode, on the edition's synopsis, until the reader goes into the pages.
 */
public class PPPagedDocControlWithSynopsis extends PPPagedDocControl {
    public PPPagedDocControlWithSynopsis(Context context) {
        super(context);
    }

    public void setShowSynopsis(boolean showSynopsis) {
        setFullPageMode(!showSynopsis, false);
    }
}
