/*
 * Robolectric tests of the table of contents, in-edition search, popovers and toolbar icons. The
 * table-of-contents test downloads the stub edition and reads rows through the control's adapter,
 * while the search tests build data sources with PagedDocTest.pages. SearchControl is driven
 * through searchText and its field, and a held search plus a injected factory control when results
 * arrive. The popover test checks how layout params are applied, and the toolbar test reads the
 * configured icons and checks that settings starts an activity.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.ui.toolbar.PPToolbarIcons;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsAndSearchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DocumentsTest feed = new DocumentsTest();

    @After
    public void stopServer() {
        feed.stopServer();
    }

    /**
     * Stands in for the content view and keeps only the last token the contents asked it to
     * select.
     */
    static class Reader implements PPContentViewTableOfContentsInterface {
        PPUniquePageToken selected;

        @Override
        public void selectPageWithToken(PPUniquePageToken token) {
            selected = token;
        }
    }

    /**
     * Builds each row through the adapter with no view to reuse and reads the text of the child
     * tagged 5.
     */
    private static ArrayList<String> rows(TableOfContentsControl toc) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < toc.getAdapter().getCount(); i++) {
            View row = toc.getAdapter().getView(i, null, toc);
            rows.add(((TextView) row.findViewWithTag(5)).getText().toString());
        }
        return rows;
    }

    @Test
    public void tableOfContentsListsSectionsAndArticlesAndGoesToTheTappedPage() throws Exception {
        ArrayList<Document> documents = feed.load(new File("stubs/feed"));
        Document edition = documents.get(1);
        edition.download();
        DocumentsTest.waitFor(() -> edition.state() == 5);
        Reader reader = new Reader();
        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) edition.dataSource();
        // The reader's page may be known before its contents are first shown.
        PPStandardTableOfContentsProvider unshown = (PPStandardTableOfContentsProvider) new PPStandardTableOfContentsProvider().initWithContentView(reader);
        unshown.setDataSource(pages);
        unshown.updateContentsSelectionForPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(1, pages));

        PPStandardTableOfContentsProvider provider = (PPStandardTableOfContentsProvider) new PPStandardTableOfContentsProvider().initWithContentView(reader);
        // The contents view is fetched before the data source is set, and styleToc then fills its
        // rows.
        TableOfContentsControl toc = (TableOfContentsControl) provider.tableOfContentsView();
        provider.setDataSource(pages);
        provider.styleToc(edition);
        assertEquals("[Front, Cover, Features, Autumn gardens, Kitchen, Leek and potato soup]", rows(toc).toString());

        // Row 3 in the list above is the first article, and tapping it makes the reader select
        // page 1.
        toc.performItemClick(toc.getAdapter().getView(3, null, toc), 3, 3);
        assertEquals(1, PPUniquePageToken.pageNumberForUniquePageToken(reader.selected, pages));

        // toc_style "type: sections" leaves the articles out.
        provider.styleToc(documents.get(0));
        assertEquals("[Front, Features, Kitchen]", rows(toc).toString());
    }

    /**
     * Counts calls to searchSelectionChanged, which the search control is given by name, private
     * as it is.
     */
    static class Listener {
        int changes;

        private void searchSelectionChanged() {
            changes++;
        }
    }

    @Test
    public void searchListsMatchesInBoldAndAnEmptyTermClearsThem() throws Exception {
        AtomFeedDataSource pages = PagedDocTest.pages("edition1");
        SearchControl search = new SearchControl(context);
        search.setDataSource(pages);
        Listener listener = new Listener();
        // The listener is registered for control event 2 under the method's name.
        search.addActionForControlEvents(listener, "searchSelectionChanged", 2);

        search.searchText("hedges");
        // Searching runs asynchronously, so the test waits for exactly one result.
        DocumentsTest.waitFor(() -> search.searchResults() != null && search.searchResults().size() == 1);
        TableView results = search.resultView();
        ViewGroup cell = (ViewGroup) results.getAdapter().getView(0, null, results);
        Spanned snippet = null;
        for (int i = 0; i < cell.getChildCount(); i++) {
            CharSequence text = ((TextView) cell.getChildAt(i)).getText();
            // The snippet is whichever child TextView holds spanned text containing the term.
            if (text instanceof Spanned && text.toString().contains("hedges")) snippet = (Spanned) text;
        }
        // The first StyleSpan in the snippet is expected to be bold and to cover exactly the
        // searched word.
        StyleSpan bold = snippet.getSpans(0, snippet.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("hedges", snippet.subSequence(snippet.getSpanStart(bold), snippet.getSpanEnd(bold)).toString());

        int before = listener.changes;
        // Tapping a result fires the registered action once and makes that result current, on page
        // 1.
        results.performItemClick(cell, 0, 0);
        assertEquals(before + 1, listener.changes);
        assertEquals(1, search.currentResult().pageNumber());

        EditText field = null;
        for (int i = 0; i < search.getChildCount(); i++) {
            if (search.getChildAt(i) instanceof EditText) field = (EditText) search.getChildAt(i);
        }
        field.setText("");
        // Emptying the field keeps the results at first; they are cleared only once the main
        // looper has run 1100 ms.
        assertEquals(1, search.searchResults().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(search.searchResults());
    }

    /**
     * A search that becomes ready only when the test says so.
     */
    static class HeldSearch extends com.altero.pugpig.util.Search {
        /**
         * Stays false until finish() is called, so the control keeps waiting on this search.
         */
        boolean ready;

        @Override
        public boolean isReady() {
            return ready;
        }

        void finish() {
            // Setting ready between the will- and did-change calls lets observers of isReady see
            // the search finish.
            willChangeValueForKey("isReady");
            ready = true;
            didChangeValueForKey("isReady");
        }
    }

    @Test
    public void emptyingTheFieldDropsARunningSearchAndNavigationNeedsNoSearch() throws Exception {
        AtomFeedDataSource pages = PagedDocTest.pages("edition1");
        com.altero.pugpig.util.Search ready = (com.altero.pugpig.util.Search) new com.altero.pugpig.util.Search().initWithSearchTerm("hedges", pages);
        // The second search is made ready up front, so the factory can hand over a finished
        // search.
        DocumentsTest.waitFor(ready::isReady);
        HeldSearch running = new HeldSearch();
        java.util.ArrayDeque<com.altero.pugpig.util.Search> searches = new java.util.ArrayDeque<>(java.util.Arrays.asList(running, ready));
        SearchControl search = new SearchControl(context);
        search.setDataSource(pages);
        // The factory ignores the term and hands out the queued searches in order: the held one
        // first, the ready one second.
        search.searchFactory = (term, dataSource) -> searches.poll();

        search.searchText("hedges");
        assertEquals(View.VISIBLE, search.busyView.getVisibility());
        // Emptying the term while the held search runs hides the busy view and stops the wait on
        // it.
        search.setSearchTerm("");
        assertEquals(View.GONE, search.busyView.getVisibility());
        assertFalse(search.isWaitingForCurrentSearch);

        // The dropped search finishing later adds nothing to the next one's results.
        search.searchText("hedges");
        // The dropped search finishes only after a new search has replaced it, so its finish must
        // not add results.
        running.finish();
        // One result, all from the ready search.
        assertEquals(1, search.searchResults().size());

        // Stepping through results, with no search yet.
        SearchControl steps = new SearchControl(context);
        // This control is given a size and no data source, and its result list is hidden.
        steps.setLayoutParams(new ViewGroup.LayoutParams(300, 100));
        steps.setShowResultList(false);
        steps.nextButton.performClick();
        steps.prevButton.performClick();
        // Next and previous with no search leave no current result and no placeholder.
        assertNull(steps.currentResult());
        assertNull(steps.placeholder());
    }

    public static class Panel extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare TextView is enough body for the fragment the popover shows.
            return new TextView(inflater.getContext());
        }
    }

    @Test
    public void popoverIsPresentedAtTheRightAndAnOutsideTouchRemovesIt() {
        AppCompatViewController activity = Robolectric.buildActivity(AppCompatViewController.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.view().addView(container);
        PPPopoverManager popovers = new PPPopoverManager(activity, container);
        Panel panel = new Panel();
        // A 300-wide, full-height panel pinned to the right by FrameLayout gravity.
        FrameLayout.LayoutParams right = new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.RIGHT);
        popovers.present(panel, right, "panel");
        shadowOf(Looper.getMainLooper()).idle();

        // The popover view is found by the tag PP_POPOVER_ followed by the name it was presented
        // with.
        View popover = container.findViewWithTag("PP_POPOVER_panel");
        assertEquals(View.VISIBLE, popover.getVisibility());
        ViewGroup.LayoutParams placed = ((ViewGroup) popover).getChildAt(0).getLayoutParams();
        // The panel sits inside a relative layout, so the right gravity comes out as an
        // align-parent-right rule.
        assertTrue(placed instanceof android.widget.RelativeLayout.LayoutParams);
        assertEquals(300, placed.width);
        assertEquals(android.widget.RelativeLayout.TRUE, ((android.widget.RelativeLayout.LayoutParams) placed).getRule(android.widget.RelativeLayout.ALIGN_PARENT_RIGHT));

        // A narrower panel: the popover still fills the container to catch outside touches.
        popovers.setLayoutParams("panel", new FrameLayout.LayoutParams(200, FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.RIGHT));
        // After the change the outer popover is still full width, and only the panel shrinks to
        // 200.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popover.getLayoutParams().width);
        assertEquals(200, ((ViewGroup) popover).getChildAt(0).getLayoutParams().width);

        // A touch at (5, 5) falls left of the right-pinned panel, and after idling the popover is
        // removed.
        popover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(container.findViewWithTag("PP_POPOVER_panel"));
    }

    @Test
    public void toolbarIconsFollowConfigAndSettingsReachesTheAppDelegate() {
        PPToolbarIcons icons = new PPToolbarIcons();
        assertTrue(icons.iconVisible("search"));
        // Config.plist turns the wishlist on and, with a document picker, leaves no refresh icon.
        assertTrue(icons.iconVisible("wishlist"));
        // With this config the wishlist icon shows and the refresh icon is hidden.
        assertTrue(!icons.iconVisible("refresh"));

        // Settings is handled by the icons and opens the settings activity, checked through the
        // next started activity.
        assertTrue(icons.handleClick("settings"));
        assertEquals("com.altero.pugpig.products.settings.SettingsViewController",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
