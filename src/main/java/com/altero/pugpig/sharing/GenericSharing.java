/*
 * A null target package makes ShareManager use this service for the chooser's main intent, with
 * subject and text built from settable formats.
 */
package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * Sharing with any app.
 */
public class GenericSharing extends SharingService {
    private String subjectFormat = "%1$s";
    /**
     * Title, a space, then the link; format's trim drops the space when the link is empty.
     */
    private String textFormat = "%1$s %2$s";

    public GenericSharing(PagedDocControl pageControl) {
        super(pageControl);
    }

    public void setSubjectFormat(String format) {
        subjectFormat = format;
    }

    public void setTextFormat(String format) {
        textFormat = format;
    }

    @Override
    String targetPackage() {
        return null;
    }

    @Override
    String subject() {
        return format(subjectFormat);
    }

    @Override
    String text() {
        return format(textFormat);
    }
}
