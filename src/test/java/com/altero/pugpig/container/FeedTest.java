package com.altero.pugpig.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    @Test
    public void sampleOpdsFeedParsesIntoItsEntries() throws Exception {
        URL base = new URL("http://127.0.0.1:8321/opds.xml");
        OPDSFeed feed = new OPDSFeed();
        feed.initWithData(Files.readAllBytes(new File("stubs/feed/opds.xml").toPath()), base);
        ArrayList<AtomEntry> entries = feed.entries();
        assertEquals(2, entries.size());
        assertEquals("December 2026", entries.get(0).stringFromQuery("atom:title"));
        assertEquals("12 KB", entries.get(0).categoryWithScheme("http://schema.pugpig.com/download_size"));
        assertEquals("zoomable", entries.get(1).categoryWithScheme("http://schema.pugpig.com/attributes"));
        assertNull(entries.get(0).categoryWithScheme("http://schema.pugpig.com/attributes"));

        Dictionary acquisition = entries.get(0).links().get(0);
        assertEquals("http://opds-spec.org/acquisition/buy", acquisition.objectForKey("rel"));
        assertEquals(new URL("http://127.0.0.1:8321/edition2/feed.xml"), acquisition.objectForKey("href"));
        assertEquals(1796115600000L, feed.dateFromQuery("/atom:feed/atom:updated").getTime());
    }

    @Test
    public void manifestEntriesResolveAgainstTheBaseSetLater() throws Exception {
        HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(new File("stubs/feed/edition1/cache.manifest").toURI().toURL());
        manifest.setBaseURL(new URL("http:///edition1/cache.manifest"));
        assertEquals("[http:/edition1/style.css, http:/edition1/images/figure.png, http:/edition1/audio/recipe.wav]", manifest.cacheURLs().toString());
        assertNull(((HTMLManifest) new HTMLManifest().initWithContentsOfURL(new File("stubs/feed/opds.xml").toURI().toURL())).cacheURLs());
    }
}
