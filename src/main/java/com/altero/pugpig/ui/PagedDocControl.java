/*
 * setPageNumber clamps the page, raises the observed change and builds a fresh web view from the
 * data source's cached bytes, with the body classes and custom data written into the HTML. When a
 * navigator is set, it is kept on the same page and pane and is given a snapshot when a page
 * finishes loading while snapshotting is on. Touches go to every gesture detector and then to the
 * children. Link taps are routed to the delegate, to another page or to the browser. Paging needs
 * a data source, and snapshots need an image store.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Shows the pages of a data source one at a time, each in a WebView loaded from the edition's
 * cache; a horizontal fling turns the page. "pageNumber" is observable, and control event 1<<25
 * is sent with the new web view whenever the page's web view changes. The pages get the body
 * classes, the text size and the custom data set here.
 */
public class PagedDocControl extends FrameLayout implements Control, Observable, WebViewDelegate {
    public static final int WEB_VIEW_CHANGED = 1 << 25;

    /**
     * Public so owners can reach the current page's web view. It is null before the first page,
     * after destroy, and after an empty data source.
     */
    public WebView mainWebView;

    private final Control.EventManager events = new Control.EventManager(this);
    private final ObservationManager observers = new ObservationManager(this);
    private final ArrayList<GestureDetector> gestureDetectors = new ArrayList<>();
    /**
     * Ordered and free of duplicates, so each class is added once and the classes appear in the
     * body attribute in the order they were added.
     */
    private final LinkedHashSet<String> bodyClasses = new LinkedHashSet<>();
    private DocumentDataSource dataSource;
    private DocumentPaneManagement paneManager;
    private DocumentImageStore imageStore;
    private PagedDocControlDelegate delegate;
    private PagedDocControlNavigator navigator;
    private Dictionary customData = new Dictionary();
    /**
     * -1 means no page is shown yet, so the first setPageNumber(0) is not treated as a no-op.
     */
    private int pageNumber = -1;
    /**
     * 1 for landscape, 2 for portrait, set once from the configuration at construction. It keys
     * the snapshots and the pane lookups.
     */
    private int orientation;
    /**
     * Text zoom in percent, where 100 is the web view's normal size.
     */
    private float fontSize = 100;
    private boolean scrollEnabled = true;
    private boolean snapshotting;
    private boolean loadEventsRegistered = true;
    private boolean imageViewingEnabled = true;
    private boolean showAllPanes;
    private boolean showReflection;
    private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);

    public PagedDocControl(Context context) {
        super(context);
        orientation = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;
        gestureDetectors.add(new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings that are more vertical than horizontal are left to others, as are all
                // flings while scrolling is off.
                if (!scrollEnabled || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                // A leftward fling (negative velocity) goes forward one page. setPageNumber clamps
                // at both ends, so flinging past the last page does nothing.
                setPageNumber(pageNumber + (velocityX < 0 ? 1 : -1));
                return true;
            }
        }));
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    /**
     * Shows the first page of the new data source.
     */
    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
        // Resetting to -1 lets setPageNumber(0) below load page 0 even if the old source was
        // already showing it.
        pageNumber = -1;
        if (navigator != null) {
            navigator.setNumberOfPages(numberOfPages());
        }
        if (numberOfPages() > 0) {
            setPageNumber(0);
        } else {
            // An empty source removes the current web view and leaves pageNumber at -1.
            showWebView(null);
        }
    }

    public int numberOfPages() {
        return dataSource == null ? 0 : dataSource.numberOfPages();
    }

    public int pageNumber() {
        return pageNumber;
    }

    int orientation() {
        return orientation;
    }

    /**
     * Moves to the page, kept within the document, and loads it.
     */
    public void setPageNumber(int pageNumber) {
        // Example: with 5 pages, 7 becomes 4 and -2 becomes 0. With no pages the clamp gives -1,
        // and the check below returns.
        int page = Math.max(0, Math.min(pageNumber, numberOfPages() - 1));
        if (page == this.pageNumber || numberOfPages() == 0) {
            return;
        }
        // The observer notifications wrap both the field update and the load of the new web view.
        willChangeValueForKey("pageNumber");
        this.pageNumber = page;
        loadPage(page);
        didChangeValueForKey("pageNumber");
        if (navigator != null) {
            navigator.setPageNumber(page);
            // The thumbnail strip is also given the pane that holds the page in the current
            // orientation.
            if (navigator instanceof PPPagedDocThumbnailControl && paneManager != null) {
                ((PPPagedDocThumbnailControl) navigator).setPaneNumber(paneManager.paneForPageNumber(page, orientation));
            }
        }
    }

    private void loadPage(int page) {
        // A page without a URL, or whose data comes back null, is loaded with null content.
        URL url = dataSource.urlForPageNumber(page);
        byte[] data = url == null ? null : DataUtils.dataWithContentsOfURL(url);
        // Each page gets a new web view, so nothing from the old page carries over. JavaScript is
        // enabled because body classes are later changed by script.
        WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextZoom(Math.round(fontSize));
        webView.setDelegate(this);
        // The view is attached and announced before loading starts.
        showWebView(webView);
        webView.loadHTMLString(data == null ? null : preparedPage(new String(data, StandardCharsets.UTF_8)), url);
    }

    private void showWebView(WebView webView) {
        WebView old = mainWebView;
        mainWebView = webView;
        // The new view is added before the old one is removed and destroyed.
        if (webView != null) {
            addView(webView, pageLayoutParams());
        }
        if (old != null) {
            removeView(old);
            old.destroy();
        }
        if (webView != null) {
            // No event is sent when the view is only cleared.
            events.sendActionsForControlEvents(WEB_VIEW_CHANGED, webView);
        }
    }

    /**
     * The page with the body classes on its body and the custom data as window.ppCustomData.
     */
    private String preparedPage(String html) {
        String classes = android.text.TextUtils.join(" ", bodyClasses);
        // When the body already has a class attribute, the classes are appended to it, and (?i)
        // also matches <BODY>. For example, <body class="a"> with classes b and c becomes <body
        // class="a b c">.
        String page = html.replaceFirst("(?i)<body([^>]*?)\\sclass=\"([^\"]*)\"", "<body$1 class=\"$2 " + classes + "\"");
        // An unchanged page means the body had no class attribute, so one is inserted instead.
        // With no body tag at all, the page stays as it was.
        if (page.equals(html)) {
            page = html.replaceFirst("(?i)<body", "<body class=\"" + classes + "\"");
        }
        String script = "<script>window.ppCustomData = " + new JSONObject(customData.map()) + ";</script>";
        // Dollar signs are escaped because replaceFirst reads $ in the replacement as a group
        // reference. The script is placed only after a literal <head> with no attributes.
        return page.replaceFirst("(?i)<head>", "<head>" + script.replace("$", "\\$"));
    }

    void addBodyClass(String bodyClass) {
        // The set keeps the class for pages loaded later, and the script applies it to the page
        // already shown.
        bodyClasses.add(bodyClass);
        runOnPage(PPStringUtils.machineFormat("document.body.classList.add('%s')", bodyClass));
    }

    void removeBodyClass(String bodyClass) {
        bodyClasses.remove(bodyClass);
        runOnPage(PPStringUtils.machineFormat("document.body.classList.remove('%s')", bodyClass));
    }

    private void runOnPage(String script) {
        if (mainWebView != null) {
            mainWebView.evaluateJavaScriptFromString(script, null);
        }
    }

    float fontSize() {
        return fontSize;
    }

    /**
     * The pages' text size, in percent.
     */
    void setFontSize(float fontSize) {
        // The size is stored for later pages and applied at once to the current one; 120 means 120
        // % text.
        this.fontSize = fontSize;
        if (mainWebView != null) {
            mainWebView.getSettings().setTextZoom(Math.round(fontSize));
        }
    }

    void initFontSizeFromUserDefaults() {
        float stored = new UserDefaults().floatForKey("fontSize");
        // Only a positive stored value is applied.
        if (stored > 0) {
            setFontSize(stored);
        }
    }

    Dictionary customDataDictionary() {
        return customData;
    }

    void setCustomDataDictionary(Dictionary customData) {
        this.customData = customData;
    }

    void setDelegate(PagedDocControlDelegate delegate) {
        this.delegate = delegate;
    }

    void setPaneManager(DocumentPaneManagement paneManager) {
        this.paneManager = paneManager;
        // Each of these setters pushes all three thumbnail settings again, so the order in which
        // they are called does not matter.
        applyThumbnailSettings();
    }

    DocumentPaneManagement paneManager() {
        return paneManager;
    }

    void setImageStore(DocumentImageStore imageStore) {
        this.imageStore = imageStore;
        // Without a navigator, the store is passed on later by setNavigator.
        if (navigator != null) {
            navigator.setDataSource(imageStore);
        }
    }

    void setImageViewingEnabled(boolean enabled) {
        imageViewingEnabled = enabled;
    }

    void setShowAllPanes(boolean showAllPanes) {
        this.showAllPanes = showAllPanes;
        applyThumbnailSettings();
    }

    void setShowReflection(boolean showReflection) {
        this.showReflection = showReflection;
        applyThumbnailSettings();
    }

    /**
     * The margins of each page's web view; negative ones let a page reach past the edges.
     */
    void setPageSeparation(EdgeInsets separation) {
        pageSeparation = separation;
        if (mainWebView != null) {
            mainWebView.setLayoutParams(pageLayoutParams());
        }
    }

    private LayoutParams pageLayoutParams() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Margins are rounded to whole pixels, and negative values extend the web view past this
        // control.
        params.setMargins(Math.round(pageSeparation.left), Math.round(pageSeparation.top),
                Math.round(pageSeparation.right), Math.round(pageSeparation.bottom));
        return params;
    }

    private void applyThumbnailSettings() {
        // Only a thumbnail control takes these settings; any other navigator is left alone.
        if (navigator instanceof PPPagedDocThumbnailControl) {
            PPPagedDocThumbnailControl thumbnails = (PPPagedDocThumbnailControl) navigator;
            thumbnails.setPaneManager(paneManager);
            thumbnails.setShowAllPanes(showAllPanes);
            thumbnails.setShowReflection(showReflection);
        }
    }

    void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    void setSnapshotting(boolean snapshotting) {
        this.snapshotting = snapshotting;
    }

    /**
     * Stops telling of finished page loads.
     */
    void unregisterLoadEvent() {
        // Nothing here sets the flag back to true, so from then on no snapshot is taken by this
        // control.
        loadEventsRegistered = false;
    }

    void destroy() {
        // Removes and destroys the current web view and drops the navigator, without sending an
        // event.
        showWebView(null);
        navigator = null;
    }

    /**
     * The thumbnail strip follows the pages and gets their snapshots; a tap on a thumbnail goes
     * to its page.
     */
    public void setNavigator(PagedDocControlNavigator navigator) {
        this.navigator = navigator;
        if (navigator instanceof PPPagedDocThumbnailControl) {
            final PPPagedDocThumbnailControl thumbnails = (PPPagedDocThumbnailControl) navigator;
            thumbnails.addGestureListener(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    // The tap is mapped to a thumb in the strip's own coordinates, and a miss
                    // (negative) is not consumed.
                    int thumb = thumbnails.thumbNumberForPoint(new Point(event.getX(), event.getY()), thumbnails);
                    if (thumb < 0) {
                        return false;
                    }
                    thumbnails.setThumbNumber(thumb);
                    // The strip turns the thumb into a page, and setPageNumber then pushes that
                    // page back to the strip.
                    setPageNumber(thumbnails.pageNumber());
                    return true;
                }
            });
        }
        // The new navigator is brought up to date in one go: orientation, image source, settings,
        // page count and, once a page is shown, the page number.
        navigator.setPageOrientation(orientation);
        navigator.setDataSource(imageStore);
        applyThumbnailSettings();
        navigator.setNumberOfPages(numberOfPages());
        if (pageNumber >= 0) {
            navigator.setPageNumber(pageNumber);
        }
    }

    public void addGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetectors.add(new GestureDetector(getContext(), listener));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Every detector sees every event even after another has handled it, so each one gets the
        // full gesture stream.
        for (GestureDetector detector : gestureDetectors) {
            handled |= detector.onTouchEvent(event);
        }
        // The children always get the event too, and it counts as handled if either side handles
        // it.
        return super.dispatchTouchEvent(event) || handled;
    }

    @Override
    public void webViewDidFinishLoad(WebView webView) {
        // Snapshots are taken only for the current page's view, and only while snapshotting and
        // load events are on and an image store exists. A late load from a replaced view is
        // ignored.
        if (webView != mainWebView || !loadEventsRegistered || !snapshotting || imageStore == null) {
            return;
        }
        Bitmap snapshot = webView.getImageFromView();
        if (snapshot != null) {
            // The image is keyed by page number and by orientation as a string, so each
            // orientation keeps its own snapshot.
            imageStore.saveImage(snapshot, pageNumber, String.valueOf(orientation));
            if (navigator != null) {
                // Tells the navigator that the page has a new image, at pane 0, in this
                // orientation.
                navigator.newImageForPageNumber(pageNumber, 0, orientation);
            }
        }
    }

    @Override
    public void webViewDidFailLoadWithError(WebView webView, Exception error) {
        PPLog.Log("PagedDocControl: page %d failed to load: %s", pageNumber, error.getLocalizedMessage());
    }

    /**
     * Commands of the app's scheme go to the delegate; other links too, and when it leaves them,
     * a link to a page of this document turns to it and any other opens in the browser.
     */
    @Override
    public boolean webViewShouldStartLoadWithRequest(WebView webView, URLRequest request, int navigationType) {
        URL url = request.url;
        if ("pugpig".equals(url.getProtocol())) {
            // onImageClick commands are dropped while image viewing is off. Other commands always
            // reach the delegate, and no command goes anywhere without one.
            if (delegate != null && (imageViewingEnabled || !"onImageClick".equals(url.getHost()))) {
                delegate.documentDidExecuteCommand(this, url);
            }
        } else if (delegate == null || !delegate.documentDidClickLink(this, url)) {
            int page = dataSource == null ? -1 : dataSource.pageNumberForURL(url);
            if (page >= 0) {
                setPageNumber(page);
            } else if (url.getProtocol().startsWith("http")) {
                PPBrowserHelper.openURL(url);
            }
        }
        // Always false, so the web view never navigates by itself and every page change goes
        // through setPageNumber and a new web view.
        return false;
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        events.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        events.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        // The control itself is the sender.
        events.sendActionsForControlEvents(controlEvents, this);
    }

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }
}
