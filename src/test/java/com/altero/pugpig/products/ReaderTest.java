/*
 * Launches the reader against a fresh copy of the stub feed for every test and drives it as a user
 * would. The tests cover paging and the paywall, the contents drawer, search, phone layouts, night
 * mode and text size, archiving and updating, thumbnails and zoom, analytics, sharing, the
 * scrapbook, the wishlist, internal links and the audio player. The copy's ids get a per-run
 * prefix and December is renamed, so earlier tests' editions cannot be confused with these. The
 * static helpers readFrom, resetActiveEndpoint, lastStarted and visibleWithText are shared with
 * the other tests in this package. lastStarted drains the queue of started activities, so each
 * caller sees only what started after the previous call.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.ui.TableView;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import stubs.FeedServer;

/**
 * Each test starts the app at its launcher against the stub feed server; the newest edition, the
 * paid December one, here named "Harvest Special", opens on its free preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private com.sun.net.httpserver.HttpServer server;
    /**
     * The reader activity built in setup; one test replaces it with a second instance.
     */
    private DocumentViewController reader;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void launch() throws Exception {
        // Editions of their own, so that what other tests did to the sample's editions stays out.
        java.nio.file.Path feed = folder.getRoot().toPath();
        DocumentsTest.copyFeed(feed, "127.0.0.1:8321", "127.0.0.1:8321");
        java.nio.file.Path opds = feed.resolve("opds.xml");
        // Prefixes every edition id with "reader-<nanos>-" and renames December; the tests look
        // for the new name.
        java.nio.file.Files.write(opds, new String(java.nio.file.Files.readAllBytes(opds), "UTF-8")
                .replace("<id>edition-", "<id>reader-" + System.nanoTime() + "-")
                .replace("<title>December 2026</title>", "<title>Harvest Special</title>").getBytes("UTF-8"));
        server = FeedServer.start(0, feed.toFile());
        readFrom(server);
        reader = Robolectric.buildActivity(DocumentViewController.class).setup().get();
        // Waits until the opened edition is in state 5 and its first page has a web view.
        DocumentsTest.waitFor(() -> reader.currentDocument() != null && reader.currentDocument().state() == 5
                && reader.pageControl().innerPagedDocControlEx().mainWebView != null);
    }

    /**
     * Makes the server's catalogue the app's, with nothing being read: loads and downloads that
     * earlier tests started finish first, and so does the download of the edition that the load opened.
     */
    static void readFrom(com.sun.net.httpserver.HttpServer server) throws Exception {
        // The port comes from the running server, so the URL follows whatever free port the server
        // got.
        resetActiveEndpoint("http://127.0.0.1:" + server.getAddress().getPort() + "/opds.xml");
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
    }

    /**
     * Makes the feed at that URL the app's, read through a feed cache of its own, and waits until
     * its load, and the download that it started, have ended, after what earlier tests started;
     * the screen that the load started is taken, so that the next start seen is the test's own.
     */
    public static void resetActiveEndpoint(String url) throws Exception {
        // Earlier work has to end before the feed cache is replaced.
        DocumentsTest.settle();
        DocumentsTest.freshFeedCache();
        ((AppDelegate) Application.delegate()).resetActiveEndpoint(url);
        DocumentsTest.settle();
        // The result is ignored: the call only empties the queue of started activities.
        lastStarted();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private PagedDocControl pages() {
        return reader.pageControl().innerPagedDocControlEx();
    }

    /**
     * Pages reach the web view as data with a base URL, so the page text is read from the last
     * such call.
     */
    private String shownPage() {
        return shadowOf(pages().mainWebView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Sends a down, then a move to the midpoint 10 ms later, then an up at the end 20 ms after the
     * start, all at y 300. From 600 to 100 this is a 500-pixel leftward swipe in 20 ms.
     */
    private void fling(View view, float fromX, float toX) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    /**
     * Joins the text of every child of the first row; each child is cast to TextView.
     */
    private static String cellText(TableView list) {
        StringBuilder text = new StringBuilder();
        android.view.ViewGroup cell = (android.view.ViewGroup) list.getAdapter().getView(0, null, list);
        for (int i = 0; i < cell.getChildCount(); i++) {
            text.append(((android.widget.TextView) cell.getChildAt(i)).getText());
        }
        return text.toString();
    }

    /**
     * Runs the drawer's animation frame by frame until it rests.
     */
    private void settle(android.support.v4.widget.DrawerLayout drawer) {
        // 100 frames of 16 ms move the clock about 1.6 s, and computeScroll after each frame lets
        // the drawer step its scroller.
        for (int frame = 0; frame < 100; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /**
     * Toolbar buttons carry their action name as their view tag.
     */
    private View icon(PPToolbar toolbar, String tag) {
        return toolbar.findViewWithTag(tag);
    }

    @Test
    public void newestEditionOpensAndPagingLocksThePaidPages() throws Exception {
        Document edition = reader.currentDocument();
        // The opened edition is the renamed December.
        assertEquals("Harvest Special", edition.name());
        assertTrue(shownPage().contains("Welcome to the December edition"));
        // The free first page shows no paywall.
        assertEquals(View.GONE, reader._paywall.getVisibility());

        fling(pages(), 600, 100);
        // The swipe moved to page index 1, the second page.
        assertEquals(1, reader.pageControl().pageNumber());
        // The stand-in store has sold nothing: the preview's page is behind the paywall.
        assertTrue(shownPage().contains("Winter walks"));
        assertEquals(View.VISIBLE, reader._paywall.getVisibility());
    }

    @Test
    public void tableOfContentsOpensAndGoesToTheTappedPage() {
        PPToolbar toolbar = reader.findViewById(com.altero.pugpig.products.lib.R.id.documentToolbar);
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout)
                reader.findViewById(com.altero.pugpig.products.lib.R.id.tableOfContentsContainer).getParent();
        // The first toolbar child opens the contents drawer.
        toolbar.getChildAt(0).performClick();
        settle(drawer);
        assertTrue(reader.tableOfContentsIsOpen());

        TableOfContentsControl toc = (TableOfContentsControl) reader.tableOfContentsProvider().tableOfContentsView();
        // December's toc_style lists its sections alone: Front, Features, Kitchen.
        toc.performItemClick(toc.getAdapter().getView(2, null, toc), 2, 2);
        settle(drawer);
        assertEquals(2, reader.pageControl().pageNumber());
        // Choosing a row also closes the drawer.
        assertFalse(reader.tableOfContentsIsOpen());
    }

    /**
     * Searches November from the search icon and waits for the one result of "oven".
     */
    private TableView search() throws Exception {
        openNovember();
        reader.handleIconClick("search");
        // The query field is the first child of the third child of the search toolbar.
        android.widget.EditText field = (android.widget.EditText) ((android.widget.LinearLayout)
                ((PPToolbar) reader.findViewById(com.altero.pugpig.products.lib.R.id.searchToolbar)).getChildAt(2)).getChildAt(0);
        field.setText("oven");
        // Submitting with the search IME action starts the search, as the keyboard's search key
        // would.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        TableView results = null;
        // The result list is the TableView among the search control's children; if there are
        // several, the last one wins.
        for (int i = 0; i < reader.searchControl().getChildCount(); i++) {
            if (reader.searchControl().getChildAt(i) instanceof TableView) results = (TableView) reader.searchControl().getChildAt(i);
        }
        // A final copy, so that the lambda can read it.
        final TableView list = results;
        DocumentsTest.waitFor(() -> list.getAdapter().getCount() == 1 && cellText(list).contains("Warm the oven"));
        return results;
    }

    @Test
    public void searchShowsResultsThatGoToTheirPageAndBackClosesIt() throws Exception {
        TableView results = search();
        assertEquals(View.VISIBLE, reader.searchPopoverView().getVisibility());

        // The only result lies on page index 2.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(2, reader.pageControl().pageNumber());

        reader.handleIconClick("search");
        assertEquals(View.VISIBLE, reader.searchPopoverView().getVisibility());
        // Back closes the open search panel.
        reader.onBackPressed();
        assertEquals(View.GONE, reader.searchPopoverView().getVisibility());
    }

    /**
     * The qualifiers give a 411 × 731 dp phone screen.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void onAPhoneTheSearchPanelFillsTheScreenAndResultsAndContentsAreReadable() throws Exception {
        TableView results = search();
        shadowOf(Looper.getMainLooper()).idle();
        // On a phone, the panel is as wide as the whole window.
        assertEquals(reader.getWindow().getDecorView().getWidth(), reader.searchControl().getWidth());
        // The panel's background has to be a plain ColorDrawable for this cast.
        int panel = ((android.graphics.drawable.ColorDrawable) reader.searchControl().getBackground()).getColor();
        android.view.ViewGroup cell = (android.view.ViewGroup) results.getAdapter().getView(0, null, results);
        // The result text colour differs from the panel colour, so the text can be read.
        assertNotEquals(panel, ((android.widget.TextView) cell.getChildAt(0)).getCurrentTextColor());

        // November's contents: sections, their articles and the first page's, selected.
        TableOfContentsControl toc = (TableOfContentsControl) reader.tableOfContentsProvider().tableOfContentsView();
        java.util.HashSet<Integer> backgrounds = new java.util.HashSet<>();
        for (int row = 0; row < toc.getAdapter().getCount(); row++) {
            // Each row's title Label carries tag 5; the first layer of its ripple background holds
            // the row colour.
            com.altero.pugpig.ui.Label title = (com.altero.pugpig.ui.Label) toc.getAdapter().getView(row, null, toc).findViewWithTag(5);
            int background = ((android.graphics.drawable.ColorDrawable) ((android.graphics.drawable.RippleDrawable) title.getBackground()).getDrawable(0)).getColor();
            assertNotEquals(background, title.getCurrentTextColor());
            backgrounds.add(background);
        }
        // The rows use exactly three distinct background colours.
        assertEquals(3, backgrounds.size());
    }

    /**
     * xxhdpi density and native graphics give real text measurement, so the line counts and
     * heights below are those of drawn text.
     */
    @Test
    @Config(qualifiers = "w411dp-h731dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onAPhoneTheActionsViewShowsTheWholeNameEachButtonsTextAndTheSizeAboveTheButtons() {
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView name = (android.widget.TextView) visibleWithText(reader.documentActionsView(), "Harvest Special");
        // The full name fits on one line, and its laid-out text is no taller than the view.
        assertEquals(1, name.getLineCount());
        assertTrue(name.getLayout().getHeight() <= name.getHeight());
        // The edition size label, "12 KB" for this copy.
        View size = visibleWithText(reader.documentActionsView(), "12 KB");
        int buttons = 0;
        for (int i = 0; i < reader.documentActionsView().getChildCount(); i++) {
            View child = reader.documentActionsView().getChildAt(i);
            // Only visible Button children are checked and counted.
            if (!(child instanceof android.widget.Button) || child.getVisibility() != View.VISIBLE) continue;
            android.widget.Button button = (android.widget.Button) child;
            assertEquals(button.getText().toString(), 1, button.getLineCount());
            // The text's height must fit inside the button once its top and bottom padding are
            // taken off; the assertion message names the button.
            assertTrue(button.getText().toString(), button.getLayout().getHeight() <= button.getHeight() - button.getTotalPaddingTop() - button.getTotalPaddingBottom());
            // Every such button sits wholly below the size label.
            assertTrue(size.getBottom() <= button.getTop());
            buttons++;
        }
        // Exactly three buttons are visible.
        assertEquals(3, buttons);
    }

    @Test
    public void nightModeAndTextSizeIconsRestyleThePage() {
        float before = reader.pageControl().fontSize();
        PPToolbar toolbar = reader.findViewById(com.altero.pugpig.products.lib.R.id.documentToolbar);
        icon(toolbar, "nightmodetoggle").performClick();
        // Night mode is applied through JavaScript that names the night-mode class on the page.
        assertTrue(shadowOf(pages().mainWebView).getLastEvaluatedJavascript().contains("pp-is-nightmode"));
        icon(toolbar, "textresize").performClick();
        // After one click, the font size differs from the old one by more than 0.01.
        assertNotEquals(before, reader.pageControl().fontSize(), 0.01);
        icon(toolbar, "nightmodetoggle").performClick();
    }

    /**
     * Opens the free November edition as the app's open does, and waits for its pages.
     */
    private Document openNovember() throws Exception {
        // Index 1 of the manager's documents is November.
        Document november = DocumentManager.sharedManager().documents().get(1);
        // open starts the reader as an activity; the intent it started is passed to the running
        // reader, as the platform would do.
        PPDocumentUtils.open(november);
        reader.onNewIntent(lastStarted());
        // Ready when November has downloaded and the page control reads its data source.
        DocumentsTest.waitFor(() -> november.state() == 5 && pages().dataSource() == november.dataSource());
        return november;
    }

    /**
     * Depth-first search for a visible TextView whose whole text equals the argument. A hidden
     * view hides its whole subtree, and the result is null when nothing matches. Buttons match
     * too, since they are TextViews.
     */
    static View visibleWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = visibleWithText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void archiveDropsThePagesAndDownloadBringsThemBack() throws Exception {
        Document edition = openNovember();
        assertTrue(reader.handleIconClick("archive"));
        // The confirmation dialog that the archive icon opened.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 200 ms of main-looper time lets the archive's posted work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, edition.state());
        // Archiving removes the page web view and hides the page control.
        assertNull(pages().mainWebView);
        assertEquals(View.GONE, pages().getVisibility());

        // The actions view offers Download for the archived edition.
        visibleWithText(reader.documentActionsView(), "Download").performClick();
        DocumentsTest.waitFor(() -> edition.state() == 5 && pages().mainWebView != null);
        assertTrue(shownPage().contains("Welcome to the November edition"));
    }

    @Test
    public void aNewerEntryOffersAnUpdateThatDownloadsTheNewPages() throws Exception {
        Document edition = openNovember();
        // Revises November's first page in the served copy.
        java.nio.file.Path page = folder.getRoot().toPath().resolve("edition1/page1.html");
        java.nio.file.Files.write(page, new String(java.nio.file.Files.readAllBytes(page), "UTF-8")
                .replace("Welcome to the November edition", "Welcome to the revised November edition").getBytes("UTF-8"));
        // Two hours ahead, so the page and the edition's feed file look newer than anything
        // cached.
        long later = System.currentTimeMillis() + 7200000;
        page.toFile().setLastModified(later);
        folder.getRoot().toPath().resolve("edition1/feed.xml").toFile().setLastModified(later);
        java.nio.file.Path opds = folder.getRoot().toPath().resolve("opds.xml");
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // The catalogue entry's updated time becomes later − 1 h, that is one hour from now, which
        // is after its old value.
        java.nio.file.Files.write(opds, new String(java.nio.file.Files.readAllBytes(opds), "UTF-8").replace(
                "<updated>2026-11-01T09:00:00Z</updated>", "<updated>" + iso.format(new java.util.Date(later - 3600000)) + "</updated>").getBytes("UTF-8"));

        ((AppDelegate) Application.delegate()).loadActiveFeed(true);
        // A forced catalogue reload takes the open edition to state 1.
        DocumentsTest.waitFor(() -> edition.state() == 1);
        // The update icon is handled and downloads the revised pages.
        assertTrue(reader.handleIconClick("update"));
        // Passes once the edition is back at state 5 and the revised text is shown.
        DocumentsTest.waitFor(() -> edition.state() == 5 && shownPage().contains("Welcome to the revised November edition"));
    }

    @Test
    public void thumbnailsIconTogglesTheOverviewAndDoubleTapZoomsAZoomableEdition() throws Exception {
        // The thumbnails icon turns full-page mode on here and off again at the end.
        assertFalse(reader.pageControl().isFullPageMode());
        reader.handleIconClick("thumbnails");
        assertTrue(reader.pageControl().isFullPageMode());
        doubleTap();
        // December is not marked zoomable.
        assertNull(pages().mainWebView.getAnimation());

        openNovember();
        doubleTap();
        // November zooms: its web view gets an animation.
        assertNotNull(pages().mainWebView.getAnimation());
        reader.handleIconClick("thumbnails");
        assertFalse(reader.pageControl().isFullPageMode());
    }

    /**
     * Two taps at (200, 300), 100 ms apart, each lifting 10 ms after it lands.
     */
    private void doubleTap() {
        long start = SystemClock.uptimeMillis();
        for (long t : new long[]{start, start + 100}) {
            pages().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
            pages().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 200, 300, 0));
        }
    }

    @Test
    public void withoutTheDocPickerATapOnTheStripGoesToThatPage() throws Exception {
        // The shared config's private dictionary is changed in place; the old value is put back in
        // finally, so later tests see the same config.
        Dictionary config = (Dictionary) ReflectionHelpers.getField(PPConfig.sharedConfig(), "config");
        Object before = config.objectForKey("Enable Doc Picker");
        config.setObject(false, "Enable Doc Picker");
        try {
            // A new reader is built after the change, so it starts with the doc picker off.
            reader = Robolectric.buildActivity(DocumentViewController.class).setup().get();
            DocumentsTest.waitFor(() -> pages().mainWebView != null);
            reader.handleIconClick("thumbnails");
            PagedDocThumbnailControl strip = reader.thumbnailControl();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, strip.getVisibility());
            // The strip shows three thumbs for the opened edition.
            assertEquals(3, strip.numberOfThumbs());

            // Taps at the centre that the strip reports for thumb 2.
            com.altero.pugpig.ui.Point cell = strip.centerForThumbNumber(2, strip);
            long start = SystemClock.uptimeMillis();
            strip.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, cell.x, cell.y, 0));
            strip.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_UP, cell.x, cell.y, 0));
            assertEquals(2, reader.pageControl().pageNumber());
        } finally {
            config.setObject(before, "Enable Doc Picker");
        }
    }

    @Test
    public void eachPageTurnIsLoggedAsAPageView() throws Exception {
        final java.util.ArrayList<String> events = new java.util.ArrayList<>();
        // Replaces the shared analytics helper with one that records each PageView event as
        // "<uuid> <page>".
        KGAnalyticsHelper.createSharedInstanceWithAnalytics(new KGAnalytics() {
            @Override
            protected void track(String event, Object... details) {
                // details[0] is the edition and details[1] the page number.
                if (event.equals("PageView")) events.add(((Document) details[0]).uuid() + " " + details[1]);
            }
        });
        Document edition = openNovember();
        fling(pages(), 600, 100);
        // Only the swipe to page 1 is logged; opening November adds no PageView.
        assertEquals(java.util.Arrays.asList(edition.uuid() + " 1"), events);
    }

    /**
     * Drains the activities started so far and returns the last one, or null when there are none;
     * later calls see only what started after this one.
     */
    static Intent lastStarted() {
        Intent started = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started = next;
        }
        return started;
    }

    private static String sharedText() {
        // The share started a chooser; its EXTRA_INTENT holds the send intent, whose subject and
        // text are joined with " | ".
        Intent send = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_SUBJECT) + " | " + send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theTextSharedWithEveryAppHasThePagesTitleAndLink() throws Exception {
        openNovember();
        pages().setPageNumber(1);
        assertTrue(reader.handleIconClick("share"));
        // Page index 1 is November's "Autumn gardens"; the subject is the title, and the text is
        // the title followed by the page's link.
        assertEquals("Autumn gardens | Autumn gardens https://www.example.com/november/page2", sharedText());
    }

    @Test
    public void theScrapbookListsTheSavedPagesAndKeepsTheirShareLink() throws Exception {
        openNovember();
        pages().setPageNumber(1);
        // Saves the current page to the scrapbook.
        reader.handleIconClick("scrapbookdirecttoggle");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((AppDelegate) Application.delegate()).openScrapbook());
        ScrapbookingViewController scrapbook = Robolectric.buildActivity(ScrapbookingViewController.class, lastStarted()).setup().get();
        View contents = scrapbook.findViewById(com.altero.pugpig.products.lib.R.id.tableOfContentsContainer);
        // In the scrapbook, the contents drawer is unlocked.
        assertEquals(android.support.v4.widget.DrawerLayout.LOCK_MODE_UNLOCKED,
                ((android.support.v4.widget.DrawerLayout) contents.getParent()).getDrawerLockMode(contents));
        TableOfContentsControl list = (TableOfContentsControl) scrapbook.tableOfContentsProvider().tableOfContentsView();
        // The last row is the page just saved.
        assertNotNull(visibleWithText(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), "Autumn gardens"));
        View title = visibleWithText(scrapbook.getWindow().getDecorView(), "November 2026   |   Autumn gardens");
        // The details refresh a tenth of a second after a change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The title label starts below the details view's date label; both are read through
        // private fields.
        assertTrue(title.getTop() >= ReflectionHelpers.<View>getField(ReflectionHelpers.getField(scrapbook, "detailsView"), "_dateLabel").getBottom());

        assertTrue(scrapbook.handleIconClick("share"));
        // The scrapbook's share keeps the saved page's link.
        assertTrue(sharedText().endsWith("https://www.example.com/november/page2"));
    }

    @Test
    public void aProductAPageAddsShowsInTheWishlist() throws Exception {
        // The wishlist is shared across tests, so it is emptied first.
        com.altero.pugpig.shopping.WishlistManager.sharedManager().clear();
        openNovember();
        WebView page = pages().mainWebView;
        // The link is handed straight to the page's web view client, as a tap on it would be.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pugpig://browseproductlist");
        shadowOf(Looper.getMainLooper()).idle();
        // The shopping screen is built from the activity that the reader started.
        com.altero.pugpig.ui.ShoppingViewController products = Robolectric.buildActivity(
                com.altero.pugpig.ui.ShoppingViewController.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        WebView productPage = (WebView) ((android.view.ViewGroup) products.view()).getChildAt(0);
        // The product list page is loaded from the edition's folder.
        assertTrue(shadowOf(productPage).getLastLoadedUrl().endsWith("/edition1/products.html"));
        // The add link carries an id, a title and a price; the title is URL-encoded.
        shadowOf(productPage).getWebViewClient().shouldOverrideUrlLoading(productPage,
                "pugpig://addtowishlist?id=trowel&title=Garden%20trowel&price=12.50");

        assertTrue(reader.handleIconClick("wishlist"));
        shadowOf(Looper.getMainLooper()).idle();
        com.altero.pugpig.shopping.WishlistView wishlist = reader.findViewById(com.altero.pugpig.products.lib.R.id.wishlistView);
        assertEquals(1, wishlist.getAdapter().getCount());
        // The row shows the title and the price separated by two spaces.
        assertNotNull(visibleWithText(wishlist.getAdapter().getView(0, null, wishlist), "Garden trowel  12.50"));
    }

    @Test
    public void aContentLinksPageOpensThatPage() throws Exception {
        Document november = openNovember();
        // A content link names November by uuid and its page3.html by URL; the reader answers by
        // starting an activity, whose intent is then handed back to it.
        reader.onNewIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("pugpig://content?editionID=" + november.uuid()
                + "&page=http://127.0.0.1:" + server.getAddress().getPort() + "/edition1/page3.html")));
        reader.onNewIntent(lastStarted());
        // page3.html is page index 2.
        assertEquals(2, reader.pageControl().pageNumber());
    }

    @Test
    public void aSettingsLinkFromOutsideOpensThatSettingsPage() {
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("pugpig://settings?index=2"));
        // The manifest routes the link to the reader.
        assertEquals(DocumentViewController.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Empties the queue of started activities before the link is delivered.
        lastStarted();
        reader.onNewIntent(link);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.altero.pugpig.products.settings.SettingsViewController.class.getName(), settings.getComponent().getClassName());
        // index=2 is passed on as the menu option index; -1 is the default returned when the extra
        // is absent.
        assertEquals(2, settings.getIntExtra(com.altero.pugpig.products.settings.SettingsViewController.MENU_OPTION_INDEX, -1));
    }

    /**
     * Depth-first search for the first view of the given type, starting with the view itself;
     * unlike visibleWithText, it ignores visibility.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theAudioIconOpensThePlayerWhosePlayIconPlaysTheEditionsTrack() throws Exception {
        Document november = openNovember();
        // The track's URL is page 3's URL with the file name replaced by audio/recipe.wav.
        String track = november.dataSource().urlForPageNumber(2).toString().replace("page3.html", "audio/recipe.wav");
        // Registers the track with the media player shadow: 500 ms long and prepared with no
        // delay.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(track),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
        assertTrue(reader.handleIconClick("audio"));
        com.altero.pugpig.sounds.SoundPlayerControl player = find(reader.getWindow().getDecorView(), com.altero.pugpig.sounds.SoundPlayerControl.class);
        // The player's grandparent is the panel that must be visible.
        assertEquals(View.VISIBLE, ((View) player.getParent().getParent()).getVisibility());
        // The title is the file name without its folder or extension.
        assertEquals("recipe", player.currentTrackTitle());

        // The play icon sits in the sounds toolbar.
        icon((PPToolbar) reader.findViewById(com.altero.pugpig.products.lib.R.id.soundsToolbar), "mediaplay").performClick();
        assertTrue(player.playing());
    }

    @Test
    public void imageClickInAPageOpensTheImageViewer() {
        WebView page = pages().mainWebView;
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        // The page is reported finished at its base URL before the image link is sent.
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded.baseUrl);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pugpig://onImageClick/figure1");
        shadowOf(Looper.getMainLooper()).idle();
        // The image viewer is started from the reader activity itself.
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(ImageViewController.class.getName(), started.getComponent().getClassName());
    }
}
