package com.altero.pugpig.products;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * The reader and the app's start screen: it shows the edition being read, the newest one at
 * start, and opens its pages once they are downloaded. The app's own links (pugpig://content...)
 * reach it too.
 */
public class DocumentViewController extends ContentViewController {
    /**
     * The URL of the page to open at.
     */
    static final String EXTRA_PAGE = "page";

    @Override
    public void init() {
        super.init();
        themePrefix = "Document";
    }

    /**
     * Search looks through the pages shown.
     */
    @Override
    protected void configureSearchMode() {
        searchControl().setDataSource(pageControl().dataSource());
    }

    /**
     * The globalsearch icon opens the search of every issue.
     */
    @Override
    public boolean handleIconClick(String iconTag) {
        return "globalsearch".equals(iconTag) ? appDelegate().showGlobalSearch() : super.handleIconClick(iconTag);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        NotificationCenter.addObserver(this, "currentDocumentChanged", AppDelegate.CurrentDocumentChangedNotification, null);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && intent.getData() != null && "pugpig".equals(intent.getData().getScheme())) {
            appDelegate().handleDeepLink(URLUtils.URLWithString(intent.getData().toString()));
            return;
        }
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        if (document != null) {
            showDocument(document, URLUtils.URLWithString(intent == null ? null : intent.getStringExtra(EXTRA_PAGE)));
        }
    }

    private void currentDocumentChanged(Notification notification) {
        Document document = (Document) notification.object();
        if (document != null) {
            showDocument(document, null);
        }
    }

    /**
     * Makes the document the one shown, at the page given.
     */
    void showDocument(Document document, URL page) {
        if (_currentDocument != document) {
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "dataSource");
                clearDataSource();
            }
            _currentDocument = document;
            document.addObserver(this, "state", 0, null);
            document.addObserver(this, "dataSource", 0, null);
            setTableOfContentsForDocument(document);
            // A provider kept from the edition before takes this edition's contents style.
            if (tableOfContentsProvider() instanceof PPStandardTableOfContentsProvider) {
                ((PPStandardTableOfContentsProvider) tableOfContentsProvider()).styleToc(document);
            }
            if (documentActionsView() != null) {
                documentActionsView().setCurrentDocument(document);
            }
        }
        openPages(page);
        refreshToolbarIcons();
    }

    /**
     * Shows the pages of a downloaded edition, unless they are shown already.
     */
    private void openPages(URL page) {
        DocumentDataSource pages = _currentDocument.dataSource();
        if (pages == null || !PPDocumentUtils.isDownloaded(_currentDocument)) {
            return;
        }
        if (pageControl().dataSource() != pages) {
            openDataSource(pages, (DocumentImageStore) new InMemoryImageStore().init(), new SinglePanePartitioning(pages));
            // One pane a page: the pages turn with a swipe.
            pageControl().setScrollEnabled(true);
            if (pages instanceof DocumentExtendedDataSource) {
                setTableOfContentsDataSource((DocumentExtendedDataSource) pages);
            }
            // Each page turn is logged as a page view of this edition.
            KGAnalyticsHelper.sharedInstance().startUpdatingScreensForPageControl(pageControl().innerPagedDocControlEx(), _currentDocument);
        }
        if (page != null) {
            setCurrentPageURL(page);
            goToPageForUniqueToken(PPUniquePageToken.uniquePageTokenForPageNumber(pages.pageNumberForURL(page), pages), false);
        }
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);
        if (object == _currentDocument && (keyPath.equals("dataSource") || keyPath.equals("state"))) {
            // An archived edition's pages go, and the actions view under them shows again.
            if (_currentDocument.dataSource() == null && pageControl().dataSource() != null) {
                clearDataSource();
            }
            openPages(null);
            refreshToolbarIcons();
        }
    }

    @Override
    public void viewDidUnload() {
        NotificationCenter.removeObserver(this, AppDelegate.CurrentDocumentChangedNotification, null);
        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "dataSource");
        }
        super.viewDidUnload();
    }
}
