package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

/**
 * The reader's page view: a PagedDocControl with the reading modes around it. "pageNumber",
 * "thumbPageNumber" and "fullPageMode" are observable. It keeps the paywall over the pages of an
 * edition the reader may not open, after its first page.
 */
public class PPPagedDocControl extends FrameLayout implements Observable {
    private final ObservationManager observers = new ObservationManager(this);
    private final PagedDocControl inner;
    private DocumentImageStore imageStore;
    private PaywallView paywall;
    private boolean fullPageMode = true;
    private Document monitoredDocument;
    private float bandTop = 0;
    private float bandBottom = 1;

    public PPPagedDocControl(Context context) {
        super(context);
        inner = new PagedDocControl(context);
        addView(inner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        inner.addObserver(this, "pageNumber", 0, null);
    }

    /**
     * Passes the inner control's page changes on as this control's own, and takes a monitored
     * document's new pages, staying on the same page.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        if (object == monitoredDocument) {
            int page = pageNumber();
            setDataSource(monitoredDocument.dataSource());
            inner.setPageNumber(page);
            return;
        }
        willChangeValueForKey("thumbPageNumber");
        didChangeValueForKey("thumbPageNumber");
        willChangeValueForKey("pageNumber");
        didChangeValueForKey("pageNumber");
        updatePaywall();
    }

    public PagedDocControl innerPagedDocControlEx() {
        return inner;
    }

    public DocumentDataSource dataSource() {
        return inner.dataSource();
    }

    /**
     * Without pages nothing is shown, and the views under this one show through.
     */
    public void setDataSource(DocumentDataSource dataSource) {
        inner.setDataSource(dataSource);
        inner.setVisibility(dataSource == null ? GONE : VISIBLE);
        updatePaywall();
    }

    /**
     * The page colour goes behind the pages alone, so that out of full page mode the views under
     * this one show round them.
     */
    @Override
    public void setBackgroundColor(int color) {
        inner.setBackgroundColor(color);
    }

    public void setImageStore(DocumentImageStore imageStore) {
        this.imageStore = imageStore;
        inner.setImageStore(imageStore);
    }

    public void setPaneManager(DocumentPaneManagement paneManager) {
        inner.setPaneManager(paneManager);
    }

    public DocumentPaneManagement paneManager() {
        return inner.paneManager();
    }

    public int pageNumber() {
        return inner.pageNumber();
    }

    public int numberOfPages() {
        return inner.numberOfPages();
    }

    public float fractionalPaneNumber() {
        return paneManager() == null ? pageNumber() : paneManager().paneForPageNumber(pageNumber(), activeOrientation());
    }

    public float thumbPageNumber() {
        return pageNumber();
    }

    /**
     * 1 in landscape, 2 in portrait.
     */
    public int activeOrientation() {
        return inner.orientation();
    }

    public boolean isFullPageMode() {
        return fullPageMode;
    }

    public void setFullPageMode(boolean mode, boolean animated) {
        if (mode != fullPageMode) {
            willChangeValueForKey("fullPageMode");
            fullPageMode = mode;
            didChangeValueForKey("fullPageMode");
            requestLayout();
        }
    }

    /**
     * Where the settings allow it, the pages of an edition marked zoomable zoom.
     */
    public boolean isZoomable() {
        return PPConfig.sharedConfig().enableCanZoomPages()
                && PPDocumentUtils.isZoomable(DocumentManager.sharedManager().currentlyReadingDocument());
    }

    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber(), dataSource());
    }

    /**
     * False where the data source has no such page.
     */
    public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        int page = dataSource() instanceof DocumentExtendedDataSource
                ? PPUniquePageToken.pageNumberForUniquePageToken(token, (DocumentExtendedDataSource) dataSource()) : -1;
        if (page >= 0) {
            inner.setPageNumber(page);
        }
        return page >= 0;
    }

    public void unregisterLoadEvent() {
        inner.unregisterLoadEvent();
    }

    public void destroy() {
        setMonitorPageUpdates(false);
        inner.removeObserver(this, "pageNumber");
        inner.destroy();
    }

    public void releaseMemory() {
        if (imageStore != null) {
            imageStore.releaseMemory();
        }
    }

    public void addBodyClass(String bodyClass) {
        inner.addBodyClass(bodyClass);
    }

    public void removeBodyClass(String bodyClass) {
        inner.removeBodyClass(bodyClass);
    }

    public float fontSize() {
        return inner.fontSize();
    }

    public void setFontSize(float fontSize) {
        inner.setFontSize(fontSize);
    }

    public void initFontSizeFromUserDefaults() {
        inner.initFontSizeFromUserDefaults();
    }

    /**
     * Each page, once loaded, is kept as a snapshot for the thumbnails.
     */
    public void startSnapshotting() {
        inner.setSnapshotting(true);
    }

    public void stopSnapshotting() {
        inner.setSnapshotting(false);
    }

    public void setPaywall(PaywallView paywall) {
        this.paywall = paywall;
        updatePaywall();
    }

    /**
     * Shows the paywall, with the page's title and summary, over every page but the first of an
     * edition that needs an authorisation the reader lacks; hides it otherwise.
     */
    private void updatePaywall() {
        if (paywall == null) {
            return;
        }
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        boolean locked = document != null && document.requiresAuthorisation()
                && !PPPurchasesManager.sharedManager().isCurrentlyAuthorisedFor(document) && pageNumber() > 0;
        paywall.setVisibility(locked ? VISIBLE : GONE);
        if (locked) {
            paywall.setDocument(document);
            if (dataSource() instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource pages = (DocumentExtendedDataSource) dataSource();
                paywall.setTitle(pages.titleForPageNumber(pageNumber()));
                paywall.setSummary(pages.summaryForPageNumber(pageNumber()));
            }
            paywall.refreshButtons();
            paywall.layoutSubviews();
        }
        paywall.setWebViewUserInteraction(inner);
    }

    /**
     * The thumbnails show a thumb per pane, not per page.
     */
    public void setShowAllPanes(boolean showAllPanes) {
        inner.setShowAllPanes(showAllPanes);
    }

    public void setShowReflection(boolean showReflection) {
        inner.setShowReflection(showReflection);
    }

    public void setPageSeparation(EdgeInsets pageSeparation) {
        inner.setPageSeparation(pageSeparation);
    }

    /**
     * The band of the view, as fractions of its height, that the pages take out of full page
     * mode.
     */
    public void setThumbnailPositionWithTop(float top, float bottom) {
        bandTop = top;
        bandBottom = bottom;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        if (fullPageMode) {
            inner.layout(0, 0, right - left, height);
        } else {
            inner.layout(0, Math.round(bandTop * height), right - left, Math.round(bandBottom * height));
        }
    }

    public void layoutSubviews() {
        requestLayout();
    }

    public void setDelegate(PagedDocControlDelegate delegate) {
        inner.setDelegate(delegate);
    }

    /**
     * Whether a tap on a page's image opens it full screen.
     */
    public void setImageViewingEnabled(boolean enabled) {
        inner.setImageViewingEnabled(enabled);
    }

    /**
     * Follows the edition being read, so that an update of its pages is shown at once.
     */
    public void setMonitorPageUpdates(boolean monitor) {
        if (monitoredDocument != null) {
            monitoredDocument.removeObserver(this, "dataSource");
        }
        monitoredDocument = monitor ? DocumentManager.sharedManager().currentlyReadingDocument() : null;
        if (monitoredDocument != null) {
            monitoredDocument.addObserver(this, "dataSource", 0, null);
        }
    }

    public void setScrollEnabled(boolean enabled) {
        inner.setScrollEnabled(enabled);
    }

    public Dictionary customDataDictionary() {
        return inner.customDataDictionary();
    }

    public void setCustomDataDictionary(Dictionary customData) {
        inner.setCustomDataDictionary(customData);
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
