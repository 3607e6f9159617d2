/*
 * Opens the reader at its launcher on the stub feed and checks what the paid December edition
 * allows without a purchase. The buy button on its paywall starts a purchase that leaves the
 * edition without authorisation. The account's purchases page lists the subscription with its
 * price and a subscribe button. The edition's cache holds the free page's text but none of the
 * paid pages' text. Setup waits until the reader shows a downloaded edition with a page loaded,
 * and teardown clears that download.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.ListFragment;
import com.altero.pugpig.util.URLUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import stubs.FeedServer;

/**
 * The sample feed's paid edition, on sale in the stand-in store's catalogue under its own id,
 * opens at the launcher on its preview.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private com.sun.net.httpserver.HttpServer server;
    private DocumentViewController reader;
    private Document december;

    @Before
    public void launch() throws Exception {
        server = FeedServer.start(0, new File("stubs/feed"));
        ReaderTest.readFrom(server);
        // Looked up before the start, so that a download left by an earlier test can be removed
        // and this launch downloads afresh; the lookup is null when the manager does not know the
        // edition yet.
        december = DocumentManager.sharedManager().documentWithUuid("edition-2026-12");
        if (december != null && december.state() != 0) december.clearContent();
        reader = Robolectric.buildActivity(DocumentViewController.class).setup().get();
        // The reader is ready once it has a current edition in state 5 and a page web view.
        DocumentsTest.waitFor(() -> reader.currentDocument() != null && reader.currentDocument().state() == 5
                && reader.pageControl().innerPagedDocControlEx().mainWebView != null);
        // From here on, december is the edition the reader opened, which is non-null for teardown.
        december = reader.currentDocument();
    }

    @After
    public void stop() {
        // The shared edition leaves no download behind for other tests.
        december.clearContent();
        server.stop(0);
    }

    @Test
    public void thePaywallsBuyStartsAPurchaseThatEndsUnpaid() {
        assertEquals("edition-2026-12", december.uuid());
        // Page 1 is the second page, the first one behind the paywall.
        reader.pageControl().innerPagedDocControlEx().setPageNumber(1);
        assertEquals(View.VISIBLE, reader._paywall.getVisibility());

        // The paywall's button is found by its price label.
        ReaderTest.visibleWithText(reader._paywall, "£2.99").performClick();
        // The click's work is posted to the main looper; idling runs it before the log checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BackgroundDownloadTest.logged("AppStore stand-in: purchase of edition-2026-12 started"));
        assertTrue(BackgroundDownloadTest.logged("Analytics: BuyAction edition-2026-12"));
        // The preview stays downloaded and unpaid, and the paywall stays up.
        assertEquals(5, december.state());
        assertFalse(december.hasAuthorisation());
        assertEquals(View.VISIBLE, reader._paywall.getVisibility());
    }

    @Test
    public void theAccountsPurchasesPageListsTheSubscriptionOnSale() {
        assertTrue(((AppDelegate) Application.delegate()).showAccount());
        // The account screen is built from the intent that showAccount started.
        AccountViewController account = Robolectric.buildActivity(AccountViewController.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ListView menu = ((ListFragment) account.getSupportFragmentManager()
                .findFragmentById(com.altero.pugpig.products.lib.R.id.settings_list)).getListView();
        String title = Application.context().getString(com.altero.pugpig.products.lib.R.string.pugpig_title_account_appstore);
        for (int row = 0; row < menu.getAdapter().getCount(); row++) {
            // Clicks every row whose label matches the purchases title.
            if (menu.getAdapter().getItem(row).toString().equals(title)) menu.performItemClick(null, row, row);
        }
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The purchases page is chosen by the item_id extra of the started intent.
        assertEquals("account_inapp_purchases", page.getStringExtra("item_id"));
        DetailViewController purchases = Robolectric.buildActivity(DetailViewController.class, page).setup().get();
        // Lets the page's posted work fill in the products before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ReaderTest.visibleWithText(purchases.getWindow().getDecorView(), "£4.99 a month"));
        ReaderTest.visibleWithText(purchases.getWindow().getDecorView(), "Subscribe").performClick();
        assertTrue(BackgroundDownloadTest.logged("AppStore stand-in: purchase of subscription-monthly started"));
    }

    @Test
    public void thePreviewsCacheHoldsNoneOfThePaidPagesText() throws Exception {
        // A URL with an empty host and the path "/" resolves through the edition's cache to the
        // directory walked below.
        File cache = new File(december.cache().cacheURLForURL(URLUtils.URLWithString("http:///")).getPath());
        StringBuilder cached = new StringBuilder();
        // try-with-resources closes the walk's stream and its directory handles.
        try (Stream<java.nio.file.Path> files = Files.walk(cache.toPath())) {
            // The method reference turns the stream into an Iterable, so the for-each loop can use
            // it.
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                if (Files.isRegularFile(file)) cached.append(new String(Files.readAllBytes(file), "UTF-8"));
            }
        }
        // The free page's text is cached; the texts of the paid pages are not.
        assertTrue(cached.toString().contains("Welcome to the December edition"));
        assertFalse(cached.toString().contains("Winter walks reward a slow walk"));
        assertFalse(cached.toString().contains("Warm the oven"));
    }
}
