/*
 * Facebook sharing sends no subject and takes as its text only the page's bookmark link, or an
 * empty string where the page has none.
 */
package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * Sharing on Facebook, which takes the link alone.
 */
public class FacebookSharing extends SharingService {
    public FacebookSharing(PagedDocControl pageControl) {
        super(pageControl);
    }

    @Override
    String targetPackage() {
        return "com.facebook.katana";
    }

    @Override
    String subject() {
        return null;
    }

    @Override
    String text() {
        return pageLink();
    }
}
