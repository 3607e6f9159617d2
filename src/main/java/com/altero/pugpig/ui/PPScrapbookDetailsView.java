/*
 * Details panel for the scrapbook, built on the document-actions view with its primary action,
 * subscribe and archive buttons and download progress hidden. It shows the scrapbook title and
 * last-updated date. It also shows the title and summary of the page at currentPageControl's thumb
 * position, prefixed with the scrapbook document's name when the page maps to one.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PPScrapbookDetailsView extends PPDocumentActionsView {
    private Scrapbook _currentScrapbook;

    /**
     * Set by the caller. Until it is set, updateDescriptions returns without changing any label.
     */
    public PPPagedDocControl currentPageControl;

    public PPScrapbookDetailsView(Context context) {
        super(context);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPScrapbookDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * References are dropped after the base teardown, so later description updates return early.
     */
    public void destroy() {
        super.destroy();

        currentPageControl = null;
        _currentScrapbook = null;
    }

    void initControl() {
        PPTheme theme = PPTheme.currentTheme();

        // The scrapbook background color is passed to the base setup before the controls it
        // creates are hidden.
        initControl(theme.colorForKey("Scrapbook.BackgroundColor"));

        primaryActionButton().setVisibility(View.GONE);
        _subscribeButton.setVisibility(View.GONE);
        _archiveButton.setVisibility(View.GONE);

        downloadProgress().setVisibility(View.GONE);
    }

    /**
     * Places the view at the given frame and returns it so calls can be chained.
     */
    public PPScrapbookDetailsView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);

        return this;
    }

    /**
     * Any observed change triggers an asynchronous description refresh before the base class
     * handles the change.
     */
    public void observeValueForKeyPath(String keyPath, Object ofObject, Dictionary changeInfo, Object context) {
        updateDescriptionsAsync();
        super.observeValueForKeyPath(keyPath, ofObject, changeInfo, context);
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        // Passing the same reference again does nothing. A null scrapbook is dereferenced on the
        // next lines unless the current one is also null.
        if (scrapbook != _currentScrapbook) {
            _currentScrapbook = scrapbook;

            _issueLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_title));
            if (scrapbook.updatedDate() != null) {
                // The date is day, full month name and four-digit year, in UK English regardless
                // of the device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
                String lastUpdatedLabel = PPStringUtils.get(R.string.pugpig_scrapbook_lastupdated);
                _dateLabel.setText(PPStringUtils.userFormat("%s %s", lastUpdatedLabel, dateFormat.format(scrapbook.updatedDate())));
            } else {
                _dateLabel.setText("");
            }

            updateDescriptions();
        }
    }

    void updateDescriptions() {
        // An early return leaves the labels as they are and skips refreshItems.
        if (_currentScrapbook == null || currentPageControl == null) {
            return;
        }

        DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)currentPageControl.dataSource();
        // The thumb position is cast to int, which drops any fractional part.
        int currentPageNumber = (int)currentPageControl.thumbPageNumber();
        // A position outside 0 to numberOfPages-1 shows the no-pages texts; for example, -1 or
        // numberOfPages itself both do.
        if (_currentScrapbook.dataSource() == null || dataSource == null ||
                (currentPageNumber < 0 || currentPageNumber >= dataSource.numberOfPages())) {
            _titleLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_title_nopages));
            _summaryLabel.setText(PPStringUtils.get(R.string.pugpig_scrapbook_copy_nopages));
        } else {
            URL pageUrl = dataSource.urlForPageNumber(currentPageNumber);
            // The viewer's page is matched to a scrapbook entry by URL. When documentForIndex
            // returns null, only the page title is shown.
            int scrapbookPageNumber = _currentScrapbook.dataSource().pageNumberForURL(pageUrl);
            Document doc = _currentScrapbook.documentForIndex(scrapbookPageNumber);

            String pageTitle = dataSource.titleForPageNumber(currentPageNumber);
            // The document name and page title are joined with a bar that has three spaces on each
            // side.
            _titleLabel.setText((doc != null) ? PPStringUtils.userFormat("%s   |   %s", doc.name(), pageTitle) : pageTitle);
            _summaryLabel.setText(dataSource.summaryForPageNumber(currentPageNumber));
        }

        // Items are refreshed after both branches, including the no-pages case.
        refreshItems();
    }
}
