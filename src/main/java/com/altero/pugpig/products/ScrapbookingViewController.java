package com.altero.pugpig.products;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;

/**
 * The reader over the pages saved in the scrapbook.
 */
public class ScrapbookingViewController extends ContentViewController {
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
        refreshToolbarIcons();
    }

    /**
     * The page tools show while the scrapbook has pages.
     */
    public boolean showScrapbookIcon() {
        return appDelegate().scrapbook().dataSource().numberOfPages() > 0;
    }
}
