/*
 * Checks that an OPDS feed served from a temporary copy fills the shared promo slot manager, and
 * that a pushed delegate sees the change. The test waits for the delegate's change count, then
 * reads the promos for a placement, lays one out so it loads an image, and clicks it to send a
 * command to the delegate. It then rewrites the promo JSON and the OPDS file and reloads to check
 * the promo type again. The delegate is pushed onto a shared singleton, so it is popped in a
 * finally block whatever the outcome.
 */
package com.altero.pugpig.promoslots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.altero.pugpig.net.DocumentsTest;
import com.altero.pugpig.products.lib.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PromoSlotsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final DocumentsTest feed = new DocumentsTest();

    @After
    public void stopServer() {
        feed.stopServer();
    }

    /**
     * Test delegate that counts promoSlotsChanged calls and records each executed command URL in
     * call order; the test reads changes to know when a load or reload has landed and commands to
     * see what a click produced.
     */
    static class Delegate implements PromoSlotsManagerDelegate {
        int changes;
        final ArrayList<URL> commands = new ArrayList<>();

        @Override
        public void promoSlotsChanged() {
            changes++;
        }

        @Override
        public boolean promoSlotDidClickLink(PromoSlot promo, URL link) {
            // Returns false for every link, so the delegate never claims a clicked link.
            return false;
        }

        @Override
        public void promoSlotDidExecuteCommand(PromoSlot promo, URL command) {
            commands.add(command);
        }
    }

    @Test
    public void opdsChangeLoadsThePromosThatShowTheFittingImageAndReachTheDelegate() throws Exception {
        Delegate delegate = new Delegate();
        // sharedInstance is process-wide, which is why the delegate is pushed here and always
        // popped in the finally below.
        PromoSlotsManager manager = PromoSlotsManager.sharedInstance();
        manager.pushDelegate(delegate);
        try {
            // The promos' image links name the server's host and port, so the feed is served from
            // a copy that names this run's.
            java.net.ServerSocket probe = new java.net.ServerSocket(0);
            // Binding port 0 lets the system pick a free port; the socket is closed only to free
            // that number for the feed server started just after.
            int port = probe.getLocalPort();
            probe.close();
            // The copy swaps the fixed host and port written in the stub files for this run's
            // port, so the promos' links reach the server started on the next line.
            DocumentsTest.copyFeed(folder.getRoot().toPath(), "127.0.0.1:8321", "127.0.0.1:" + port);
            feed.server = stubs.FeedServer.start(port, folder.getRoot());
            feed.reload("http://127.0.0.1:" + port + "/opds.xml");
            // Loading is asynchronous, so the test blocks until the delegate has seen at least one
            // change.
            DocumentsTest.waitFor(() -> delegate.changes > 0);

            ArrayList<PromoSlot> promos = manager.promosWithPlacement("tocHero");
            assertEquals(2, promos.size());
            // The order of the two promos is not fixed, so the hero is picked by its identifier
            // rather than its position.
            PromoSlot hero = "hero".equals(promos.get(0).identifier()) ? promos.get(0) : promos.get(1);
            assertEquals(PromoSlotTypes.Generic, hero.type());
            assertEquals(8, hero.spacing());
            assertTrue(manager.promosWithPlacement("elsewhere").isEmpty());

            // A 300 by 150 exact measure and layout give the promo a real size, which it needs
            // before it picks and loads an image.
            hero.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            hero.layout(0, 0, 300, 150);
            ImageView image = hero.findViewById(R.id.promoImage);
            DocumentsTest.waitFor(() -> image.getDrawable() != null);
            // Of the two sizes listed for the promo, 320x160 and 640x320, the 300-pixel-wide view
            // is expected to get the 320-wide bitmap.
            assertEquals(320, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

            assertTrue(hero.performClick());
            assertEquals("pugpig://content?editionID=edition-2026-11", delegate.commands.get(0).toString());

            // A promo with no type and a size given as its height alone; the promos link with no
            // modified date, over the copy already loaded.
            java.nio.file.Path json = folder.getRoot().toPath().resolve("promos.json");
            java.nio.file.Files.write(json, new String(java.nio.file.Files.readAllBytes(json), "UTF-8")
                    .replace("\"promo_type\": \"generic\",", "").replace("[\"320x160\", \"640x320\"]", "[\"160\", \"640x320\"]").getBytes("UTF-8"));
            // Setting both files' modification times a minute ahead marks them as newer than the
            // copies served the first time.
            json.toFile().setLastModified(System.currentTimeMillis() + 60_000);
            java.nio.file.Path opds = folder.getRoot().toPath().resolve("opds.xml");
            java.nio.file.Files.write(opds, new String(java.nio.file.Files.readAllBytes(opds), "UTF-8")
                    .replace(" dcterms:modified=\"2026-12-01T09:00:00Z\"", "").getBytes("UTF-8"));
            opds.toFile().setLastModified(System.currentTimeMillis() + 60_000);
            // Captures the count before reloading, so the wait below fires only on a change made
            // by this second load.
            int changes = delegate.changes;
            feed.reload("http://127.0.0.1:" + port + "/opds.xml");
            DocumentsTest.waitFor(() -> delegate.changes > changes);
            promos = manager.promosWithPlacement("tocHero");
            hero = "hero".equals(promos.get(0).identifier()) ? promos.get(0) : promos.get(1);
            // Even with promo_type removed from the JSON, the rebuilt hero still reports the
            // Generic type.
            assertEquals(PromoSlotTypes.Generic, hero.type());
        } finally {
            // Removes this delegate from the shared manager so later tests do not see its
            // callbacks.
            manager.popDelegate(delegate);
        }
    }
}
