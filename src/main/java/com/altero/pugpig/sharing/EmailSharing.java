/*
 * Shares by e-mail: the subject and body are built from settable formats filled with the page
 * title and bookmark link, and by default the body puts the link on its own line.
 */
package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * Sharing by e-mail.
 */
public class EmailSharing extends SharingService {
    private String subjectFormat = "%1$s";
    private String bodyFormat = "%1$s\n%2$s";

    public EmailSharing(PagedDocControl pageControl) {
        super(pageControl);
    }

    public void setSubjectFormat(String format) {
        subjectFormat = format;
    }

    public void setBodyFormat(String format) {
        bodyFormat = format;
    }

    @Override
    String targetPackage() {
        // The share chooser swaps in this service's subject and body for the app with this
        // package.
        return "com.google.android.gm";
    }

    @Override
    String subject() {
        return format(subjectFormat);
    }

    @Override
    String text() {
        return format(bodyFormat);
    }
}
