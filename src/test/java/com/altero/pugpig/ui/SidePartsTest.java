/*
 * Robolectric tests of side features: a scrapbook whose pages survive a new instance, the wishlist
 * popover with its delete-all confirmation, and the global search screen both online and offline.
 * The scrapbook test downloads the stub edition through a DocumentsTest feed helper, whose server
 * stops after each test. The search test swaps in a subscribed app store and restores it in a
 * finally block. The wishlist test clears the shared wishlist before adding its items.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.util.Dictionary;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.AppStore;

@RunWith(RobolectricTestRunner.class)
public class SidePartsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DocumentsTest feed = new DocumentsTest();

    @After
    public void stopServer() {
        feed.stopServer();
    }

    /**
     * Loads the stub feed and downloads its second document unless it is already at state 5, then
     * returns it.
     */
    private Document downloadedEdition() throws Exception {
        Document edition = feed.load(new File("stubs/feed")).get(1);
        if (edition.state() != 5) {
            edition.download();
            DocumentsTest.waitFor(() -> edition.state() == 5);
        }
        return edition;
    }

    /**
     * Adds every TextView in the tree, depth-first and including the root, to found and returns
     * that same list.
     */
    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void scrapbookKeepsItsPagesAndTheDetailsShowTheSavedTitle() throws Exception {
        Document edition = downloadedEdition();
        Scrapbook scrapbook = new Scrapbook();
        scrapbook.addPageNumber(1, edition);
        scrapbook.addPageNumber(2, edition);
        // Removes the entry at index 1, the second page added, leaving page 1 alone.
        scrapbook.removePageAtIndex(1);
        // A fresh Scrapbook has to read back the saved pages, so its counts show what was kept.
        Scrapbook restarted = new Scrapbook();
        assertEquals(1, restarted.dataSource().numberOfPages());
        assertEquals(0, restarted.indexForPageNumber(1, edition));
        // A page that is not in the scrapbook gives index -1.
        assertEquals(-1, restarted.indexForPageNumber(2, edition));

        PPPagedDocControl pages = new PPPagedDocControl(context);
        pages.setDataSource(restarted.dataSource());
        PPScrapbookDetailsView details = new PPScrapbookDetailsView(context);
        // The details view takes its page control as a field set before the scrapbook is given.
        details.currentPageControl = pages;
        details.setCurrentScrapbook(restarted);
        boolean shown = false;
        for (TextView text : texts(details, new ArrayList<>())) {
            // The title check is an exact match on the whole string, spacing included, and any
            // TextView in the tree may hold it.
            shown |= text.getText().toString().equals("November 2026   |   Autumn gardens");
        }
        assertTrue(shown);
    }

    @Test
    public void wishlistListsItsItemsAndDeleteAllEmptiesItAfterConfirming() {
        AppCompatViewController activity = Robolectric.buildActivity(AppCompatViewController.class).setup().get();
        // The wishlist manager is shared, so it is cleared before this test's two items are added.
        WishlistManager.sharedManager().clear();
        for (String id : new String[]{"scarf", "gloves"}) {
            Dictionary item = new Dictionary();
            item.setObject(id, "id");
            item.setObject("Wool " + id, "title");
            item.setObject("£20", "price");
            WishlistManager.sharedManager().addItem(item);
        }
        FrameLayout container = new FrameLayout(activity);
        activity.view().addView(container);
        PPPopoverManager popovers = new PPPopoverManager(activity, container);
        popovers.present(new PPPopoverWishlist(), null, "Wishlist");
        // Idling the main looper lets the presented popover finish attaching its views before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        com.altero.pugpig.shopping.WishlistView list = container.findViewById(com.altero.pugpig.products.lib.R.id.wishlistView);
        assertEquals(2, list.getAdapter().getCount());
        View share = container.findViewWithTag("share");
        assertTrue(share.isEnabled());

        container.findViewWithTag("delete").performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Delete empties the list only after the positive button of the confirmation dialog is
        // clicked.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WishlistManager.sharedManager().wishlist().size());
        assertEquals(0, list.getAdapter().getCount());
        // With the list empty, no view tagged share remains in the container.
        assertTrue(container.findViewWithTag("share") == null);
    }

    /**
     * Store with a single subscription product, monthly, which is also the only product reported
     * as purchased.
     */
    static class Subscribed extends AppStore {
        static AppStore install() {
            AppStore previous = shared();
            setShared(new Subscribed());
            return previous;
        }

        static void restore(AppStore previous) {
            setShared(previous);
        }

        @Override
        public List<String> subscriptionProducts() {
            List<String> products = new ArrayList<>();
            products.add("monthly");
            return products;
        }

        @Override
        public boolean isPurchased(String productId) {
            return "monthly".equals(productId);
        }
    }

    @Test
    public void globalSearchLoadsTheFeedSearchPageOrTellsItIsOffline() throws Exception {
        OPDSFeed opds = new OPDSFeed();
        // The stub OPDS file is given a fixed local base URL, so the search page URL it names
        // resolves against that base without a server.
        opds.initWithData(Files.readAllBytes(new File("stubs/feed/opds.xml").toPath()), new java.net.URL("http://127.0.0.1:8321/opds.xml"));
        GlobalSearchViewController.configureWithFeed(opds);
        // The subscribed store is installed before either search activity is built.
        AppStore previous = Subscribed.install();
        try {
            GlobalSearchViewController search = Robolectric.buildActivity(GlobalSearchViewController.class).setup().get();
            assertEquals("http://127.0.0.1:8321/search.html", shadowOf(search.webView).getLastLoadedUrl());

            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network makes the second activity start in its offline state.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            GlobalSearchViewController offline = Robolectric.buildActivity(GlobalSearchViewController.class).setup().get();
            assertEquals(View.GONE, offline.webView.getVisibility());
            boolean told = false;
            for (TextView text : texts(offline.view(), new ArrayList<>())) {
                // The offline message has to be both present and visible; the web view is hidden
                // instead.
                told |= text.getText().toString().equals("Search needs an internet connection.") && text.getVisibility() == View.VISIBLE;
            }
            assertTrue(told);
        } finally {
            Subscribed.restore(previous);
        }
    }
}
