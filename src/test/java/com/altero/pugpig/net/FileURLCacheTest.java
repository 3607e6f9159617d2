/*
 * Tests the per-edition file cache against the stub feed server: downloading with a conditional
 * refetch, rewriting text as it is stored, and files shared between caches through symbolic links.
 * Each test makes its caches in a temporary folder. download turns the cache's callback into a
 * return value by waiting for it.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.util.RunnableWith;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FileURLCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        server = FeedServer.start(0, new File("stubs/feed"));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Waits until the callback has reported and returns its first result: true for a fetched or
     * unchanged file, false for one the server does not have.
     */
    static boolean download(FileURLCache cache, URL url) throws Exception {
        final ArrayList<Boolean> results = new ArrayList<>();
        cache.downloadURL(url, new RunnableWith<Boolean>() {
            @Override
            public void run(Boolean success) {
                results.add(success);
            }
        });
        DocumentsTest.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void downloadThenNotModifiedKeepsTheLocalCopy() throws Exception {
        PPFileURLCache cache = (PPFileURLCache) new PPFileURLCache().initWithPath(folder.newFolder("doc").getPath());
        URL url = new URL(base + "edition1/page2.html");
        // A URL with no cached copy is stale.
        assertTrue(cache.isURLStale(url));
        assertTrue(download(cache, url));
        File file = new File(cache.filePathForURL(url));
        assertArrayEquals(Files.readAllBytes(new File("stubs/feed/edition1/page2.html").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), cache.cacheURLForURL(url).getPath());

        // The local copy is overwritten; the second download still reports success but leaves it
        // as it is, since the server answers not modified.
        Files.write(file.toPath(), "local".getBytes(StandardCharsets.UTF_8));
        assertTrue(download(cache, url));
        assertEquals("local", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        assertFalse(download(cache, new URL(base + "edition1/missing.html")));
    }

    @Test
    public void rewriteChangesOnlyMatchingURLs() throws Exception {
        PPFileURLCache cache = (PPFileURLCache) new PPFileURLCache().initWithPath(folder.newFolder("doc").getPath());
        // Storing a body under a URL that matches /rewritten/ replaces colour with color; other
        // URLs keep the body unchanged.
        PPFileURLCache.addRewrite("/rewritten/", "colour", "color");
        URL matching = new URL("http://example.invalid/rewritten/a.html");
        URL other = new URL("http://example.invalid/plain/a.html");
        byte[] body = "late colour".getBytes(StandardCharsets.UTF_8);
        cache.setData(body, matching);
        cache.setData(body, other);
        assertEquals("late color", new String(cache.dataForURL(matching), StandardCharsets.UTF_8));
        assertEquals("late colour", new String(cache.dataForURL(other), StandardCharsets.UTF_8));
    }

    @Test
    public void sharedURLIsStoredOnceAndLinkedFromASecondCache() throws Exception {
        PPFileURLCache first = (PPFileURLCache) new PPFileURLCache().initWithPath(folder.newFolder("first").getPath());
        PPFileURLCache second = (PPFileURLCache) new PPFileURLCache().initWithPath(folder.newFolder("second").getPath());
        URL url = new URL(base + "edition1/pp-shared-style.css");
        File download = folder.newFile("download");
        Files.write(download.toPath(), "body{}".getBytes(StandardCharsets.UTF_8));

        // The body is stored once at the shared path, and the cache's own path holds only a
        // symbolic link to it.
        assertTrue(first.setDataFromFile(download.getPath(), url));
        File shared = new File(first.sharedFilePathForURL(url));
        assertEquals("body{}", new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8));
        assertTrue(Files.isSymbolicLink(new File(first.filePathForURL(url)).toPath()));

        java.util.Date modified = new java.util.Date(1_700_000_000_000L);
        first.setLastModifiedDate(modified, url);

        // The second cache finds the shared copy, so the URL is not stale there, and reading it
        // links the copy in as well.
        assertFalse(second.isURLStale(url));
        assertEquals("body{}", new String(second.dataForURL(url), StandardCharsets.UTF_8));
        assertTrue(Files.isSymbolicLink(new File(second.filePathForURL(url)).toPath()));

        // The first edition goes; the second keeps the shared file's headers.
        com.altero.pugpig.util.FileManager.removeItemAtPath(folder.getRoot() + "/first");
        assertEquals(modified, second.lastModifiedDateForURL(url));

        // Used again after a month, the shared file and its headers are both kept.
        long monthAgo = System.currentTimeMillis() - PPFileURLCache.maxCacheAge - 60_000;
        File sharedHeaders = new File(shared.getPath() + ".plist");
        assertTrue(shared.setLastModified(monthAgo) && sharedHeaders.setLastModified(monthAgo));
        assertFalse(second.isURLStale(url));
        // After the access through isURLStale, the collection keeps the shared file and its
        // headers.
        second.gcSharedCache();
        assertTrue(shared.isFile() && sharedHeaders.isFile());
    }
}
