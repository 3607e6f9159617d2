package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.TableView;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.FeedServer;

/**
 * Starts the app under Robolectric, its host here: the stub servers on the ports the app's
 * settings name (8321 for the feeds, 8443 for the remote config, whose keystore this run trusts),
 * then the launcher activity, which shows the feed picker; the first feed is chosen. Once its
 * newest edition shows, it prints what the screen shows and writes target/reader.png. Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        FeedServer.start(8321, new File("stubs/feed"));
        File keyStore = new File("target/stub-keystore.p12");
        FeedServer.startHttps(8443, new File("stubs/remote-config"), keyStore);
        trust(keyStore);

        org.robolectric.android.controller.ActivityController<DocumentViewController> start =
                Robolectric.buildActivity(DocumentViewController.class).setup();
        DocumentViewController reader = start.get();
        // Config.plist lists two feeds and none is chosen yet: the start shows the feed picker,
        // where the first feed is chosen; its newest edition then opens in the reader.
        FeedPickerViewController picker = Robolectric.buildActivity(FeedPickerViewController.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TableView feeds = picker.findViewById(R.id.feedPickerTableView);
        System.out.println("Feed picker: " + feeds.getAdapter().getCount() + " feeds; choosing the first");
        feeds.performItemClick(feeds.getAdapter().getView(0, null, feeds), 0, 0);
        for (int i = 0; i < 1000 && DocumentManager.sharedManager().currentlyReadingDocument() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Intent opened = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened = next;
        }
        start.newIntent(opened);
        for (int i = 0; i < 1000 && !shown(reader); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Edition: " + DocumentManager.sharedManager().currentlyReadingDocument().name());
        WebView page = firstWebView(reader.getWindow().getDecorView());
        String html = page == null ? "" : shadowOf(page).getLastLoadDataWithBaseURL().data;
        System.out.println("Page: " + html.replaceAll("(?s).*<h1>(.*?)</h1>.*", "$1"));
        PPToolbar toolbar = reader.findViewById(R.id.documentToolbar);
        System.out.println("Toolbar icons: " + icons(toolbar, new ArrayList<String>()));

        // The main looper lays the screen out, its toolbar's icons too, and runs the refreshes
        // that it has queued, before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = reader.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/reader.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/reader.png");
    }

    private static boolean shown(DocumentViewController reader) {
        return DocumentManager.sharedManager().currentlyReadingDocument() != null
                && DocumentManager.sharedManager().currentlyReadingDocument().state() == 5
                && firstWebView(reader.getWindow().getDecorView()) != null;
    }

    private static WebView firstWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = firstWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ArrayList<String> icons(View view, ArrayList<String> found) {
        if (view.getTag() instanceof String && view.getVisibility() == View.VISIBLE && !(view instanceof PPToolbar)) {
            found.add((String) view.getTag());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) icons(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static void trust(File keyStore) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            trusted.load(in, FeedServer.KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
