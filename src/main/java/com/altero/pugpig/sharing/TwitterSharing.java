/*
 * Twitter sharing has no subject; the tweet text comes from a settable format, by default the page
 * title, a space and the bookmark link, trimmed.
 */
package com.altero.pugpig.sharing;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * Sharing in a tweet.
 */
public class TwitterSharing extends SharingService {
    private String tweetFormat = "%1$s %2$s";

    public TwitterSharing(PagedDocControl pageControl) {
        super(pageControl);
    }

    public void setTweetFormat(String format) {
        tweetFormat = format;
    }

    @Override
    String targetPackage() {
        return "com.twitter.android";
    }

    @Override
    String subject() {
        return null;
    }

    @Override
    String text() {
        return format(tweetFormat);
    }
}
