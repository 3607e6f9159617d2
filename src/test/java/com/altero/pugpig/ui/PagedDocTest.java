/*
 * Robolectric tests of the paged reading views: a web page control fed from a cached edition,
 * thumbnail layout, analytics page views, the paywall, the document actions view and the image
 * viewer. Most tests load the stub feed through a DocumentsTest instance, whose server is stopped
 * after each test. pages() builds an Atom data source straight from a stub edition's feed file and
 * is also used by the search tests. Shared singletons, such as the app store, the currently read
 * document, the analytics helper and the config dictionary, are swapped or changed and then
 * restored inside the test that changes them.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.Button;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.AppStore;

@RunWith(RobolectricTestRunner.class)
public class PagedDocTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DocumentsTest feed = new DocumentsTest();

    @After
    public void stopServer() {
        feed.stopServer();
    }

    /**
     * Reads stubs/feed/<edition>/feed.xml and gives its file URL as the base, so relative page
     * links in the feed resolve to files beside it.
     */
    static AtomFeedDataSource pages(String edition) throws Exception {
        File feedFile = new File("stubs/feed/" + edition + "/feed.xml");
        return new AtomFeedDataSource(new AtomFeed().initWithData(Files.readAllBytes(feedFile.toPath()), feedFile.toURI().toURL()));
    }

    /**
     * Records, in arrival order and in one list, every observed key path and every URL the control
     * hands to it as a command or a clicked link.
     */
    public static class Watcher implements PagedDocControlDelegate {
        final ArrayList<Object> seen = new ArrayList<>();

        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
            seen.add(keyPath);
        }

        @Override
        public void documentDidExecuteCommand(PagedDocControl control, URL url) {
            seen.add(url);
        }

        @Override
        public boolean documentDidClickLink(PagedDocControl control, URL url) {
            seen.add(url);
            // Returns true for every clicked link; the test only checks that the URL arrives here.
            return true;
        }
    }

    @Test
    public void pagesLoadFromTheCacheAndLinksGoToTheDelegate() throws Exception {
        Document edition = feed.load(new File("stubs/feed")).get(1);
        // Skips the download when the edition is already at state 5, and otherwise downloads and
        // waits for that same state.
        if (edition.state() != 5) {
            edition.download();
            DocumentsTest.waitFor(() -> edition.state() == 5);
        }
        PPPagedDocControl control = new PPPagedDocControl(context);
        Watcher watcher = new Watcher();
        // Observing pageNumber is what later puts the key path into watcher.seen when the page
        // changes.
        control.addObserver(watcher, "pageNumber", 0, null);
        control.setDelegate(watcher);
        control.setDataSource(edition.dataSource());

        WebView page = control.innerPagedDocControlEx().mainWebView;
        // The page's images come from the cache, but its scripts read no other file and no other origin.
        assertTrue(page.getSettings().getAllowFileAccess());
        assertFalse(page.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page.getSettings().getAllowUniversalAccessFromFileURLs());
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("file://" + edition.dataSource().urlForPageNumber(0).getPath(), loaded.baseUrl);
        assertTrue(loaded.data.contains("November 2026"));

        // Navigates by unique token rather than by number; the token is built for page 2 of the
        // same data source.
        control.goToPageForUniqueToken(com.altero.pugpig.net.datasource.PPUniquePageToken.uniquePageTokenForPageNumber(2, edition.dataSource()), false);
        assertEquals(2, control.pageNumber());
        assertTrue(watcher.seen.contains("pageNumber"));
        // The main web view is fetched again after navigating instead of reusing the earlier
        // reference.
        page = control.innerPagedDocControlEx().mainWebView;
        loaded = shadowOf(page).getLastLoadDataWithBaseURL();
        assertEquals("file://" + edition.dataSource().urlForPageNumber(2).getPath(), loaded.baseUrl);
        assertTrue(loaded.data.contains("Leek and potato soup"));

        // The load ends, then a tapped link is held back and handed on.
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded.baseUrl);
        // True means the web view does not load the URL itself; the URL is handed to the delegate
        // instead, asynchronously, hence the wait on the next line.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/story"));
        DocumentsTest.waitFor(() -> watcher.seen.contains(new URL("https://example.com/story")));
        // Following the link leaves the control on page 2.
        assertEquals(2, control.pageNumber());
    }

    @Test
    public void aPageWithNoBaseEndsItsLoadAndAnOffsetScrollsThePage() {
        WebView page = new WebView(context);
        // A null base URL still lets the page end its load when finished is reported for
        // about:blank.
        page.loadHTMLString("<p>No page</p>", null);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        assertFalse(page.isLoading());

        // A content offset of (0, 120) maps straight onto the view's vertical scroll, giving 120.
        page.setContentOffset(new Point(0, 120));
        assertEquals(120, page.getScrollY());
    }

    @Test
    public void thumbnailsAreLaidOutForEveryPage() throws Exception {
        PagedDocThumbnailControl thumbnails = new PagedDocThumbnailControl(context);
        AtomFeedDataSource pages = pages("edition1");
        thumbnails.setPaneManager(new SinglePanePartitioning(pages));
        thumbnails.setPageSeparation(10f);
        // Each thumbnail is 60 by 90 with 10 between thumbnails, in a strip laid out at 600 by
        // 150.
        thumbnails.setPortraitSize(new Size(60, 90));
        thumbnails.setDataSource(new com.altero.pugpig.imagestore.InMemoryImageStore());
        thumbnails.setNumberOfPages(pages.numberOfPages());
        thumbnails.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        thumbnails.layout(0, 0, 600, 150);

        assertEquals(3, thumbnails.numberOfThumbs());
        // fullWidth is asserted to equal the 60-pixel portrait width, without the 10-pixel
        // separation.
        assertEquals(60, thumbnails.fullWidth(), 0.01);
        // A point 1.5 thumbnail widths past the left padding, here 90 pixels in, is expected to
        // hit the second thumbnail, index 1.
        float secondThumbX = thumbnails.leftHorizontalPadding() + 1.5f * thumbnails.fullWidth();
        assertEquals(1, thumbnails.thumbNumberForPoint(new Point(secondThumbX, 50), thumbnails));
    }

    /**
     * Analytics stub that records each tracked event as its name plus details[1], so every track
     * call must pass at least two details; a page view of page 1 becomes "PageView 1".
     */
    static class Recorder extends KGAnalytics {
        final ArrayList<Object> events = new ArrayList<>();

        @Override
        protected void track(String event, Object... details) {
            events.add(event + " " + details[1]);
        }
    }

    @Test
    public void helperTracksAPageViewWhenThePageChanges() throws Exception {
        // Detaches the existing shared helper from notifications before a new one replaces it, so
        // only the recorder's helper tracks page changes.
        NotificationCenter.removeObserver(KGAnalyticsHelper.sharedInstance(), null, null);
        Recorder recorder = new Recorder();
        KGAnalyticsHelper helper = KGAnalyticsHelper.createSharedInstanceWithAnalytics(recorder);
        PagedDocControl pages = new PagedDocControl(context);
        pages.setDataSource(pages("edition1"));
        helper.startUpdatingScreensForPageControl(pages, null);
        pages.setPageNumber(1);
        // Tracking stops before page 2, so only the move to page 1 is recorded.
        helper.stopUpdatingScreensForPageControl();
        pages.setPageNumber(2);
        assertEquals("[PageView 1]", recorder.events.toString());
        // Detaches the new helper too, so it does not keep tracking into later tests.
        NotificationCenter.removeObserver(helper, null, null);
    }

    /**
     * A store that has the paid edition on sale: code of this test alone.
     */
    static class StoreWithPrices extends AppStore {
        /**
         * Swaps in this store as the shared one and returns the previous store, which the caller
         * must hand back to restore().
         */
        static AppStore install() {
            AppStore previous = shared();
            setShared(new StoreWithPrices());
            return previous;
        }

        static void restore(AppStore previous) {
            setShared(previous);
        }

        @Override
        public boolean isOnSale(String productId) {
            // Every product counts as on sale with the same price string, so the paywall button's
            // text can be predicted.
            return true;
        }

        @Override
        public String priceString(String productId) {
            return "£2.99";
        }
    }

    /**
     * Depth-first search for the first Button whose text equals the given text exactly and whose
     * own visibility is VISIBLE; ancestors' visibility is not checked, and null is returned when
     * no button matches.
     */
    private static Button visibleButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text) && child.getVisibility() == View.VISIBLE) {
                return (Button) child;
            }
            if (child instanceof ViewGroup && !(child instanceof Button)) {
                Button found = visibleButton((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void paywallOffersThePricedEditionAndStaysAwayFromAFreeOne() throws Exception {
        ArrayList<Document> documents = feed.load(new File("stubs/feed"));
        // The priced store is installed before any paywall is built and restored in the finally
        // block, along with the currently read document.
        AppStore previous = StoreWithPrices.install();
        try {
            PPPagedDocControl control = new PPPagedDocControl(context);
            PaywallView paywall = new PaywallView(context);
            control.setPaywall(paywall);
            // The first document of the feed is set as the one being read, so page 1 of edition2
            // puts up the paywall with the price button, and the page's web view stops taking
            // touches.
            DocumentManager.sharedManager().setCurrentlyReadingDocument(documents.get(0));
            control.setDataSource(pages("edition2"));
            control.innerPagedDocControlEx().setPageNumber(1);
            assertEquals(View.VISIBLE, paywall.getVisibility());
            assertNotNull(visibleButton(paywall, "£2.99"));
            assertFalse(control.innerPagedDocControlEx().mainWebView.isUserInteractionEnabled());

            // With the second document and edition1, the same page 1 leaves the paywall hidden.
            DocumentManager.sharedManager().setCurrentlyReadingDocument(documents.get(1));
            control.setDataSource(pages("edition1"));
            control.innerPagedDocControlEx().setPageNumber(1);
            assertEquals(View.GONE, paywall.getVisibility());
        } finally {
            StoreWithPrices.restore(previous);
            DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        }
    }

    @Test
    public void actionsViewShowsTheStateTitleAndProgressWhileDownloading() throws Exception {
        Document edition = feed.load(new File("stubs/feed")).get(1);
        // Clears content unless the edition is already at state 0, so the actions view starts by
        // offering Download.
        if (edition.state() != 0) edition.clearContent();
        PPDocumentActionsView actions = new PPDocumentActionsView(context);
        actions.setCurrentDocument(edition);
        DocumentsTest.waitFor(() -> visibleButton(actions, "Download") != null);

        // States are set directly rather than through a real download, so each label change can be
        // checked in turn.
        edition.setState(3);
        DocumentsTest.waitFor(() -> visibleButton(actions, "Downloading…") != null);
        PPProgressView progress = actions.downloadProgress();
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Pages that cannot zoom: a downloaded edition shows no label and no button.
        com.altero.pugpig.util.Dictionary config = org.robolectric.util.ReflectionHelpers.getField(PPConfig.sharedConfig(), "config");
        Object zoom = config.objectForKey("Enable Can Zoom Pages");
        config.setObject(false, "Enable Can Zoom Pages");
        try {
            edition.setState(5);
            // At state 5, with zooming off, the progress view is hidden and the wait watches for
            // that.
            DocumentsTest.waitFor(() -> progress.getVisibility() == View.GONE);
            assertEquals(View.GONE, actions.primaryActionButton().getVisibility());
        } finally {
            config.setObject(zoom, "Enable Can Zoom Pages");
        }
        // Puts the edition back at state 0 and destroys the view, leaving neither set up for later
        // tests.
        edition.setState(0);
        actions.destroy();
    }

    @Test
    public void imageViewerShowsTheFiguresOfTheGroup() throws Exception {
        // The figures' images are on a server that answers once the test lets it.
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        // Port 0 lets the system pick a free port; the server is stored on the feed helper so the
        // @After method stops it.
        feed.server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        feed.server.createContext("/figure.png", exchange -> {
            try {
                answer.await(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] image = Files.readAllBytes(new File("stubs/feed/edition1/images/figure.png").toPath());
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        feed.server.start();
        PagedDocControl pages = new PagedDocControl(context);
        pages.setDataSource(pages("edition1"));
        ImageViewController viewer = Robolectric.buildActivity(ImageViewController.class).setup().get();
        // Opening on figure2 makes the second figure, page 1, the centred one.
        viewer.initWithPagedDocControl(pages, "figure2");
        // The page's answer comes after the viewer has appeared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ValueCallback<String> callback = shadowOf(pages.mainWebView).getLastEvaluatedJavascriptCallback();
        // quote separates the fields of each figure in the page's answer.
        String quote = "\u200B";
        String png = "http://127.0.0.1:" + feed.server.getAddress().getPort() + "/figure.png";
        // The page answers in JSON: a quoted string.
        callback.onReceiveValue(org.json.JSONObject.quote(String.join(quote, "figure1", png, "First", "", "figure2", png, "Second", "Photo: Studio")));
        long start = System.nanoTime();
        DocumentsTest.waitFor(() -> viewer.numberOfPages() == 2 && viewer.centerView != null && viewer.centerView.pageNumber() == 1);
        // The screen is not held while the image loads.
        assertTrue(System.nanoTime() - start < 4_000_000_000L);
        // Releases the held image response so the image load can complete.
        answer.countDown();
        assertEquals(1, viewer.pageNumber());
        assertEquals("Second", viewer.captionForPageNumber(1));
        assertEquals("Photo: Studio", viewer.copyrights.get(1));
        DocumentsTest.waitFor(() -> viewer.centerView.image() != null);
        assertTrue(viewer.centerView.getWidth() > 0);
        // The scroll offset equals one page width, which puts page 1 in view.
        assertEquals(viewer.centerView.getWidth(), viewer.scrollView.contentOffset().x, 0.5);
    }
}
