/*
 * Receives a ScrollView's events: every scroll, then for each drag its start, its end, and any
 * deceleration until it stops.
 */
package com.altero.pugpig.ui;

public interface ScrollViewDelegate {
    void scrollViewDidScroll(ScrollView scrollView);

    void scrollViewWillBeginDragging(ScrollView scrollView);

    void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate);

    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
