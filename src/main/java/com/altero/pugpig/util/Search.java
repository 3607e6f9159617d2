package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Looks for a term, ignoring case, in the text of every page of a data source, on a background
 * thread; "isReady" is announced on the main thread when it is done. The results are then stepped
 * through with nextSearchResult and previousSearchResult.
 */
public class Search implements Observable {
    private static final int SNIPPET_CONTEXT = 40;

    /**
     * At most this many results from one page; 0 for no limit.
     */
    public int maxResultsPerPage;

    private final ObservationManager observers = new ObservationManager(this);
    private final ArrayList<SearchResult> results = new ArrayList<>();
    private String searchTerm;
    private volatile boolean ready;
    private int position = -1;

    public Object initWithSearchTerm(final String term, final DocumentDataSource dataSource) {
        searchTerm = term == null ? "" : term.trim();
        if (searchTerm.isEmpty() || dataSource == null) {
            ready = true;
            return this;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SearchResult> found = searchPages(dataSource);
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        willChangeValueForKey("isReady");
                        results.addAll(found);
                        ready = true;
                        didChangeValueForKey("isReady");
                    }
                });
            }
        }, "Search").start();
        return this;
    }

    private ArrayList<SearchResult> searchPages(DocumentDataSource dataSource) {
        ArrayList<SearchResult> found = new ArrayList<>();
        String needle = searchTerm.toLowerCase(Locale.ROOT);
        for (int page = 0; page < dataSource.numberOfPages(); page++) {
            URL url = dataSource.urlForPageNumber(page);
            byte[] data = url == null ? null : DataUtils.dataWithContentsOfURL(url);
            if (data == null) {
                continue;
            }
            String text = pageText(new String(data, StandardCharsets.UTF_8));
            String lower = text.toLowerCase(Locale.ROOT);
            String title = dataSource instanceof DocumentExtendedDataSource
                    ? ((DocumentExtendedDataSource) dataSource).titleForPageNumber(page) : null;
            int count = 0;
            for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                if (maxResultsPerPage > 0 && count++ >= maxResultsPerPage) {
                    break;
                }
                int start = Math.max(0, at - SNIPPET_CONTEXT);
                int end = Math.min(text.length(), at + needle.length() + SNIPPET_CONTEXT);
                ArrayList<Integer> ranges = new ArrayList<>();
                for (int m = lower.indexOf(needle, start); m >= 0 && m + needle.length() <= end; m = lower.indexOf(needle, m + needle.length())) {
                    ranges.add(m - start);
                    ranges.add(needle.length());
                }
                found.add(new SearchResult().initWithMatch(this, page, title, text.substring(start, end), ranges));
            }
        }
        return found;
    }

    /**
     * The visible text of a page's HTML, white space collapsed.
     */
    static String pageText(String html) {
        String body = html.replaceAll("(?is)<head.*?</head>|<script.*?</script>|<style.*?</style>", " ")
                .replaceAll("(?s)<[^>]*>", " ");
        return android.text.Html.fromHtml(body).toString()
                .replaceAll("\\s+", " ").trim();
    }

    public boolean isReady() {
        return ready;
    }

    public String searchTerm() {
        return searchTerm;
    }

    /**
     * The next result, or null past the last.
     */
    public SearchResult nextSearchResult() {
        if (position + 1 >= results.size()) {
            return null;
        }
        return results.get(++position);
    }

    /**
     * The previous result, or null before the first.
     */
    public SearchResult previousSearchResult() {
        if (position <= 0) {
            return null;
        }
        return results.get(--position);
    }

    public String status() {
        if (!ready) {
            return "Searching for \u201C" + searchTerm + "\u201D\u2026";
        }
        if (results.isEmpty()) {
            return searchTerm.isEmpty() ? "Type a word to search for" : "No results for \u201C" + searchTerm + "\u201D";
        }
        return results.size() + (results.size() == 1 ? " result" : " results") + " for \u201C" + searchTerm + "\u201D";
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }
}
