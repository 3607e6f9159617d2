/*
 * Tests the dynamic bundle manager against the sample remote config served over HTTPS. An update
 * installs a bundle whose files take the place of the app's theme, strings and Config.plist, a
 * restart reads it back, preview mode switches to another version, and reverting removes the
 * bundle's files. The stub's keystore is trusted only while a test runs, by swapping the default
 * HTTPS socket factory, and the static state the bundle fills is cleared at the end.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import stubs.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DynamicBundleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer server;
    private SSLSocketFactory defaultFactory;

    /**
     * Serves the sample remote config on the port the domain resource names, trusted by this
     * test alone.
     */
    @Before
    public void startServer() throws Exception {
        File keyStore = new File(folder.getRoot(), "stub.p12");
        server = FeedServer.startHttps(8443, new File("stubs/remote-config"), keyStore);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, FeedServer.KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The earlier default factory is kept so that stopServer can put it back and later tests
        // no longer trust the stub.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @After
    public void stopServer() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop(0);
    }

    private static String bundled(String path) throws Exception {
        String file = PPDynamicBundleManager.pathForResource(path);
        return file == null ? null : new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    @Test
    public void updateInstallsTheActiveVersionAndPreviewFollowsTheLatest() throws Exception {
        // Before any update the bundle has no files, so the path is null.
        assertNull(PPDynamicBundleManager.pathForResource("assets/Theme.plist"));
        PPDynamicBundleManager.updateBundle();
        // updateBundle works in the background; the wait ends once the theme file exists.
        DocumentsTest.waitFor(() -> PPDynamicBundleManager.pathForResource("assets/Theme.plist") != null);
        assertTrue(bundled("assets/Theme.plist").contains("#8E24AA"));

        // A restart reads the saved version back and applies that bundle.
        StringUtils.localizedOverrides = null;
        // The overrides were cleared just before, so the assertion shows that loadDynamicBundle
        // filled them again.
        PPDynamicBundleManager.loadDynamicBundle();
        assertEquals("In this issue", StringUtils.localizedOverrides.get("pugpig_label_tableofcontents_header"));
        // PPStringUtils resolves the resource id through the same overrides.
        assertEquals("In this issue", PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        // The bundle's Config.plist takes the app's place whole, with its own feedback address.
        ReflectionHelpers.setStaticField(PPConfig.class, "sharedConfig", null);
        // With the cached config cleared, sharedConfig reads Config.plist again, now the bundle's.
        assertEquals("bundle-feedback@example.com", PPConfig.sharedConfig().debugLogEmailAddress());
        assertTrue(PPConfig.sharedConfig().enableNightMode() && PPConfig.sharedConfig().enableTextResize() && PPConfig.sharedConfig().enableReset());
        assertEquals(2, PPConfig.sharedConfig().autoArchiveDurations().length);
        assertTrue(PPConfig.sharedConfig().analyticsDictionary().allKeys().contains("stubs.LoggingAnalytics"));
        assertEquals(1, PPConfig.sharedConfig().listForKey("Push Providers").size());

        PPDynamicBundleManager.setPreviewMode(true);
        // While the file is missing, bundled returns null; String.valueOf makes it "null", so
        // contains does not throw.
        DocumentsTest.waitFor(() -> String.valueOf(bundled("res/values/strings.xml")).contains("(preview)"));
        // The preview version has no Theme.plist of its own.
        assertNull(PPDynamicBundleManager.pathForResource("assets/Theme.plist"));

        PPDynamicBundleManager.revertToDefaultBundle();
        // Once reverted, no bundled file is found.
        assertNull(PPDynamicBundleManager.pathForResource("res/values/strings.xml"));
        // The static overrides and shared config are reset so that later tests see the app's own
        // values.
        StringUtils.localizedOverrides = null;
        ReflectionHelpers.setStaticField(PPConfig.class, "sharedConfig", null);
    }
}
