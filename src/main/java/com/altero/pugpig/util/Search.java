/*
 * Finds each case-insensitive occurrence of a term in the visible text of every page of a data
 * source. A viewer can then step through the matches and mark them on the displayed page.
 * initWithSearchTerm starts a worker thread that fetches and strips each page. The results are
 * added and the ready flag is set on the main thread, between will- and didChangeValueForKey for
 * "isReady", so observers see the complete list. SearchResult objects call back into highlight,
 * which runs JavaScript in the control's web view, and clearHighlights undoes the marks on the
 * control highlighted last.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PagedDocControl;

import org.json.JSONObject;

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
    /**
     * Characters of page text kept on each side of a match in its snippet.
     */
    private static final int SNIPPET_CONTEXT = 40;
    /**
     * Replaces each highlight span with its plain text and normalizes the parent so the split text
     * nodes merge again.
     */
    private static final String CLEAR_SCRIPT = "(function(){var s=document.querySelectorAll('span.pp-search-highlight');"
            + "for(var i=0;i<s.length;i++){var p=s[i].parentNode;p.replaceChild(document.createTextNode(s[i].textContent),s[i]);p.normalize();}})()";
    /**
     * Takes the term, the normal colour, the active colour and the active index. Text nodes are
     * collected before any change so the new spans do not disturb the walk. Each match is wrapped
     * in a span and numbered in document order, and the n-th match is scrolled into view once the
     * script has finished.
     */
    private static final String HIGHLIGHT_SCRIPT = "(function(term,color,active,n){var lower=term.toLowerCase(),nodes=[],count=0;"
            + "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);while(w.nextNode())nodes.push(w.currentNode);"
            + "nodes.forEach(function(node){var text=node.nodeValue,i=text.toLowerCase().indexOf(lower),last=0;if(i<0)return;"
            + "var f=document.createDocumentFragment();while(i>=0){f.appendChild(document.createTextNode(text.substring(last,i)));"
            + "var s=document.createElement('span');s.className='pp-search-highlight';s.style.backgroundColor=(count==n?active:color);"
            + "s.textContent=text.substr(i,term.length);f.appendChild(s);if(count==n)setTimeout(function(){s.scrollIntoView();},0);"
            + "count++;last=i+term.length;i=text.toLowerCase().indexOf(lower,last);}"
            + "f.appendChild(document.createTextNode(text.substring(last)));node.parentNode.replaceChild(f,node);});})(%s,%s,%s,%d)";

    /**
     * At most this many results from one page; 0 for no limit.
     */
    public int maxResultsPerPage;

    private final ObservationManager observers = new ObservationManager(this);
    private final ArrayList<SearchResult> results = new ArrayList<>();
    private String searchTerm;
    /**
     * ARGB values: semi-transparent for ordinary matches, opaque for the active one.
     */
    private int highlightColor = 0x80FFEB3B;
    private int activeHighlightColor = 0xFFFF9800;
    private PagedDocControl highlightedControl;
    private volatile boolean ready;
    /**
     * Index of the result returned last; -1 means before the first.
     */
    private int position = -1;

    public Object initWithSearchTerm(final String term, final DocumentDataSource dataSource) {
        searchTerm = term == null ? "" : term.trim();
        // A blank term or a missing data source gives a Search that is ready at once, with no
        // results and no change notice.
        if (searchTerm.isEmpty() || dataSource == null) {
            ready = true;
            return this;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<SearchResult> found = searchPages(dataSource);
                // The list is built on the worker and only handed over here, so results changes on
                // the main thread, where observers are told.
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
            // Each search resumes after the end of the previous match, so matches do not overlap:
            // "aa" in "aaa" is found once.
            for (int at = lower.indexOf(needle); at >= 0; at = lower.indexOf(needle, at + needle.length())) {
                if (maxResultsPerPage > 0 && count >= maxResultsPerPage) {
                    break;
                }
                count++;
                int start = Math.max(0, at - SNIPPET_CONTEXT);
                // Example: a 4-character match at 100 on a 300-character page gives a snippet from
                // 60 to 144.
                int end = Math.min(text.length(), at + needle.length() + SNIPPET_CONTEXT);
                ArrayList<Integer> ranges = new ArrayList<>();
                // Every occurrence lying wholly inside the snippet, including those around the
                // current match, is stored as a snippet-relative start and a length. In the
                // example above the current match gives the pair 40, 4.
                for (int m = lower.indexOf(needle, start); m >= 0 && m + needle.length() <= end; m = lower.indexOf(needle, m + needle.length())) {
                    ranges.add(m - start);
                    ranges.add(needle.length());
                }
                // count - 1 is the match's index on its page, which highlight later passes to the
                // script as the active match.
                found.add(new SearchResult().initWithMatch(this, page, count - 1, title, text.substring(start, end), ranges));
            }
        }
        return found;
    }

    /**
     * The visible text of a page's HTML, white space collapsed.
     */
    static String pageText(String html) {
        // Head, script and style sections are removed with their content first, so their text is
        // not searched. The remaining tags then become spaces, so words in neighbouring elements
        // do not run together.
        String body = html.replaceAll("(?is)<head.*?</head>|<script.*?</script>|<style.*?</style>", " ")
                .replaceAll("(?s)<[^>]*>", " ");
        // fromHtml decodes entities such as &amp;. White space is then collapsed, so snippets and
        // offsets refer to this normalized text.
        return android.text.Html.fromHtml(body).toString()
                .replaceAll("\\s+", " ").trim();
    }

    public void setHighlightColor(Integer argb) {
        highlightColor = argb;
    }

    public void setActiveHighlightColor(Integer argb) {
        activeHighlightColor = argb;
    }

    private static String css(int argb) {
        // Example: 0x80FFEB3B gives rgba(255,235,59,0.50). The >>> shift keeps alpha from being
        // sign-extended, and the US locale keeps the decimal point a dot.
        return PPStringUtils.machineFormat("rgba(%d,%d,%d,%.2f)", (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, ((argb >>> 24) & 0xFF) / 255f);
    }

    /**
     * Marks the term on the control's page, the match-th one in the active colour and scrolled to;
     * a negative match marks none as active.
     */
    void highlight(PagedDocControl control, int match) {
        // The previous control's marks are cleared first, so only one page carries highlights and
        // spans are never nested.
        clearHighlights();
        highlightedControl = control;
        if (control.mainWebView != null) {
            // JSONObject.quote turns each string into an escaped, quoted literal, so quotes or
            // backslashes in the term cannot break the script.
            control.mainWebView.evaluateJavaScriptFromString(PPStringUtils.machineFormat(HIGHLIGHT_SCRIPT,
                    JSONObject.quote(searchTerm), JSONObject.quote(css(highlightColor)), JSONObject.quote(css(activeHighlightColor)), match), null);
        }
    }

    /**
     * Takes the marks off the page they were put on.
     */
    public void clearHighlights() {
        if (highlightedControl != null && highlightedControl.mainWebView != null) {
            highlightedControl.mainWebView.evaluateJavaScriptFromString(CLEAR_SCRIPT, null);
        }
        highlightedControl = null;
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
        // At the end this returns null without moving the cursor, so a later previousSearchResult
        // still gives the one before the last.
        if (position + 1 >= results.size()) {
            return null;
        }
        return results.get(++position);
    }

    /**
     * The previous result, or null before the first.
     */
    public SearchResult previousSearchResult() {
        // Position 0 is the first result and -1 is before it, so both give null.
        if (position <= 0) {
            return null;
        }
        return results.get(--position);
    }

    public String status() {
        if (!ready) {
            return PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_search_status_searching), searchTerm);
        }
        if (results.isEmpty()) {
            // An empty term means no search ran; otherwise the none-found text shows the term.
            return searchTerm.isEmpty() ? PPStringUtils.get(R.string.pugpig_search_status_empty)
                    : PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_search_status_none), searchTerm);
        }
        // A single result selects the singular string; both the singular and the plural get the
        // count and then the term.
        return PPStringUtils.userFormat(PPStringUtils.get(results.size() == 1 ? R.string.pugpig_search_status_result
                : R.string.pugpig_search_status_results), results.size(), searchTerm);
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        // Observers added here receive the "isReady" notices sent when the worker's results
        // arrive.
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
