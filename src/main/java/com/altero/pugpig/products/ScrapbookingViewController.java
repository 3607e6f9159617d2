package com.altero.pugpig.products;

import android.support.v4.widget.DrawerLayout;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.util.Dictionary;

/**
 * The reader over the pages saved in the scrapbook, with their list in the contents drawer and
 * the scrapbook's details under the pages.
 */
public class ScrapbookingViewController extends ContentViewController {
    private PPScrapbookDetailsView detailsView;

    @Override
    public void init() {
        super.init();
        themePrefix = "Scrapbook";
    }

    /**
     * Search looks through the pages shown.
     */
    @Override
    protected void configureSearchMode() {
        searchControl().setDataSource(pageControl().dataSource());
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        setTableOfContentsForDocument(null);
        DocumentDataSource pages = appDelegate().scrapbook().dataSource();
        openDataSource(pages, (DocumentImageStore) new InMemoryImageStore().init(), new SinglePanePartitioning(pages));
        pageControl().setScrollEnabled(true);
        setTableOfContentsDataSource((DocumentExtendedDataSource) pages);
        detailsView = new PPScrapbookDetailsView(getContext());
        // The details lie below the pages, as the reader's actions view does.
        detailsView.setReservedThumbnailAreaWithTop(0.725f);
        detailsView.currentPageControl = pageControl();
        detailsView.setCurrentScrapbook(appDelegate().scrapbook());
        if (documentActionsView() != null) {
            PPViewUtils.replaceViewWithParams(documentActionsView(), detailsView);
        } else {
            containerView().addView(detailsView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        refreshToolbarIcons();
    }

    /**
     * The list of saved pages opens whatever edition is being read.
     */
    @Override
    void setTableOfContentsLockMode() {
        ((DrawerLayout) findViewById(R.id.tableOfContentsContainer).getParent()).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);
        if (object == pageControl() && keyPath.equals("pageNumber") && detailsView != null) {
            detailsView.setCurrentPageNumber(pageControl().pageNumber());
        }
    }

    /**
     * The page tools show while the scrapbook has pages.
     */
    public boolean showScrapbookIcon() {
        return appDelegate().scrapbook().dataSource().numberOfPages() > 0;
    }
}
