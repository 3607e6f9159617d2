package com.altero.pugpig.util;

import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;

/**
 * One place a search term was found: the page, its title, and a snippet of the page's text with
 * the matches as (start, length) pairs.
 */
public class SearchResult {
    private Search search;
    private boolean emptyResult;
    private int pageNumber = -1;
    private int matchOnPage = -1;
    private String title;
    private String snippet;
    private ArrayList<Integer> snippetMatchRanges;

    public Object initWithSearch(Search search) {
        this.search = search;
        return this;
    }

    SearchResult initWithMatch(Search search, int pageNumber, int matchOnPage, String title, String snippet, ArrayList<Integer> ranges) {
        initWithSearch(search);
        this.pageNumber = pageNumber;
        this.matchOnPage = matchOnPage;
        this.title = title;
        this.snippet = snippet;
        this.snippetMatchRanges = ranges;
        return this;
    }

    /**
     * Marks the search term on the control's page, this result's match as the active one; an
     * empty result marks every match alike.
     */
    public void highlightResultInDocument(PagedDocControl control) {
        search.highlight(control, emptyResult ? -1 : matchOnPage);
    }

    public void setEmptyResult(boolean emptyResult) {
        this.emptyResult = emptyResult;
    }

    public boolean isEmptyResult() {
        return emptyResult;
    }

    public int pageNumber() {
        return pageNumber;
    }

    public String title() {
        return title;
    }

    public CharSequence snippet() {
        return snippet;
    }

    public ArrayList<Integer> snippetMatchRanges() {
        return snippetMatchRanges;
    }
}
