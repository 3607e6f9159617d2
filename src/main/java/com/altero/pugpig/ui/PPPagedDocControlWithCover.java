package com.altero.pugpig.ui;

import android.content.Context;

/**
 * The page view of an app without a document picker, opening on the edition's cover.
 */
public class PPPagedDocControlWithCover extends PPPagedDocControl {
    public PPPagedDocControlWithCover(Context context) {
        super(context);
    }
}
