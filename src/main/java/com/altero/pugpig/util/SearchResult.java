package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * One place a search term was found: the page, its title, and a snippet of the page's text with
 * the matches as (start, length) pairs.
 */
public class SearchResult {
    private Search search;
    private boolean emptyResult;
    private int pageNumber = -1;
    private String title;
    private String snippet;
    private ArrayList<Integer> snippetMatchRanges;

    public Object initWithSearch(Search search) {
        this.search = search;
        return this;
    }

    SearchResult initWithMatch(Search search, int pageNumber, String title, String snippet, ArrayList<Integer> ranges) {
        initWithSearch(search);
        this.pageNumber = pageNumber;
        this.title = title;
        this.snippet = snippet;
        this.snippetMatchRanges = ranges;
        return this;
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
