/*
 * Shows one document's name, date or subtitle, page title, summary and download size above a
 * centred row of action buttons, all chosen from the document's state. setCurrentDocument swaps
 * the key-value observers, fills the fixed labels and calls updateDescriptionsAsync. That
 * schedules updateDescriptions, which picks the title and summary text and calls refreshItems.
 * refreshItems lays the labels out top to bottom and then calls refreshButtons, which sets every
 * child's visibility and lays out the visible buttons in one row. Size changes in onLayout, the
 * observed "state", "downloadProgress" and "dataSource" keys, and the auth-change notification all
 * feed back into this path. destroy undoes the observer registrations.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.URLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Acts as a Control by forwarding all listener registration and event dispatch to an EventManager
 * bound to this view.
 */
public class PPDocumentActionsView extends RelativeLayout implements Control
{
    /**
     * Fraction of the view height at which the reserved thumbnail area begins; set through
     * setReservedThumbnailAreaWithTop. While it stays 0, thumbnailTop is just the 24 scaled units.
     */
    private float _reservedThumbnailTop;
    private ImageView _logo;
    Label _issueLabel;
    Label _dateLabel;
    Label _titleLabel;
    Label _summaryLabel;
    private Label _downloadSizeLabel;
    private Button _primaryActionButton;
    Button _subscribeButton;
    Button _loginButton;
    private Button _previewButton;
    Button _archiveButton;
    Button _cancelButton;
    private PPProgressView _downloadProgress;
    /**
     * Size at the last re-layout; onLayout compares against it so that refreshes run only when the
     * size actually changes.
     */
    private final Size lastLayoutSize = new Size(0, 0);
    /**
     * Scratch size reused on every onLayout call, so the comparison allocates nothing.
     */
    private final Size tempLayoutSize = new Size(0, 0);

    private Document _currentDocument;

    /**
     * Button titles indexed by document state, filled by setupPrimaryActionButtonTitles with eight
     * entries (indices 0 to 7).
     */
    private ArrayList _buttonTitles;
    /**
     * Page whose title and summary are shown; setCurrentPageNumber clamps it to 0 or more, and
     * updateDescriptions resets it to 0 whenever the document is not downloaded.
     */
    int _currentPageNumber;

    private DocumentExtendedDataSource _dataSource;

    /**
     * Handed to the archive confirmation dialog; stays null until setArchiveDocumentAction is
     * called.
     */
    private Runnable _archiveDocumentAction = null;

    /**
     * Cached result of the preview check; null means not yet computed for the current document.
     */
    private Boolean _currentDocumentHasPreview = null;

    /**
     * Last archive confirmation dialog; kept so a second tap cannot open another while it is
     * showing.
     */
    private AlertDialog activeDialog;

    // Control event handling
    private final Control.EventManager em = new Control.EventManager(this);

    public PPDocumentActionsView(Context context)
    {
        super(context);
        // Every constructor runs initControl, so all labels and buttons exist before any setter or
        // layout pass touches them.
        initControl();
    }
    public PPDocumentActionsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initControl();
    }
    public PPDocumentActionsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initControl();
    }

    @Override
    public void sendActionsForControlEvents(int events) {
        // Dispatches with this view as the sender; the overload below lets the caller name a
        // different sender.
        em.sendActionsForControlEvents(events, this);
    }
    public void sendActionsForControlEvent(int events, Object sender) {
        em.sendActionsForControlEvents(events, sender);
    }

    @Override
    public void addActionForControlEvents(Object sender, String method, int events)
    {
        em.addActionForControlEvents(sender, method, events);
    }

    @Override
    public void removeActionForControlEvents(Object sender, String method, int events) {
        em.removeActionForControlEvents(sender, method, events);
    }

    public void setArchiveDocumentAction(Runnable archiveDocumentAction) {
        _archiveDocumentAction = archiveDocumentAction;
    }

    /**
     * Computes frames top to bottom: issue label, date label, optional title, summary, then
     * download size near the bottom, each measured with its label's font. It then calls
     * refreshButtons so the button row uses the same view size. It is called directly from
     * updateDescriptions and, by name, from refreshItemsAsync.
     */
    void refreshItems()
    {
        PPTheme theme = PPTheme.currentTheme();
        // 189 scaled units, used only as the threshold for whether the issue and date labels fit
        // above the thumbnail area.
        float logoHeight = theme.scaleToDisplayDensity(189);

        // _reservedThumbnailTop is a fraction of the view height, so 0.5 puts the thumbnail area's
        // top halfway down, with a further 24 scaled units added.
        float thumbnailTop = (getHeight() * _reservedThumbnailTop) + theme.scaleToDisplayDensity(24);

        // Usable width is the view width minus the outer gutter on both sides.
        float itemWidth = getWidth() - theme.outerGutter() * 2;
        // Measures the sample text "Tj" and adds 10% to get one line height, e.g. 20 px becomes 22
        // px. This height caps the issue, date, title and download-size labels at a single line.
        float itemHeight = PPStringUtils.stringSizeWithLabel("Tj", _issueLabel, new Size(itemWidth, 1000)).height * 1.1f;

        Size issueLabelSize = PPStringUtils.stringSizeWithLabel(_issueLabel.getText(), _issueLabel, new Size(itemWidth, itemHeight));
        Size dateLabelSize = PPStringUtils.stringSizeWithLabel(_dateLabel.getText(), _dateLabel, new Size(itemWidth, itemHeight));
        Size titleSize = PPStringUtils.stringSizeWithLabel(_titleLabel.getText(), _titleLabel, new Size(itemWidth, itemHeight));
        Size downloadSizeLabelSize = PPStringUtils.stringSizeWithLabel(_downloadSizeLabel.getText(), _downloadSizeLabel, new Size(itemWidth, itemHeight));

        float spacing = theme.actionsViewSpacing();


        // Only read by the logo scaling branch below.
        final float logoMaxHeight = getHeight() - theme.upperGutter();


        // The logo frame starts empty and is only scaled down if it would not fit
        Rect logoFrame = new Rect();
        float defaultLogoHeight = 0;
        if (defaultLogoHeight > logoMaxHeight) {
            logoFrame.size.width = logoFrame.size.width * logoMaxHeight / defaultLogoHeight;
            logoFrame.size.height = logoMaxHeight;
        }
        // The logo frame sits at the outer gutter, 8 scaled units below the toolbar; its height
        // feeds the first yOffset.
        logoFrame.origin.x = theme.outerGutter();
        logoFrame.origin.y = theme.toolbarHeight() + theme.scaleToDisplayDensity(8);

        float xOffset = theme.outerGutter();
        float yOffset = logoFrame.origin.y + logoFrame.size.height + spacing;

        // If the issue and date labels stacked from yOffset would reach past logoHeight, both move
        // below the thumbnail area plus three spacings. For example, yOffset 60 with labels of 25
        // and 20 gives 105, which stays; labels of 80 and 60 give 200 > 189, so they move.
        if (dateLabelSize.height + yOffset + issueLabelSize.height > logoHeight)
        {
            yOffset = thumbnailTop + 3 * spacing;
        }

        Rect issueLabelRect = new Rect(xOffset, yOffset, issueLabelSize.width, issueLabelSize.height);
        ViewUtils.setViewFrame(_issueLabel, issueLabelRect);
        // Reads the placed label back so the date label stacks directly beneath it.
        yOffset = _issueLabel.getTop() + _issueLabel.getHeight();

        Rect dateLabelRect = new Rect(xOffset, yOffset, dateLabelSize.width, dateLabelSize.height);
        ViewUtils.setViewFrame(_dateLabel, dateLabelRect);
        yOffset = _dateLabel.getTop() + _dateLabel.getHeight();

        // Centres the title horizontally on the view, not within the gutters.
        float x = getWidth() * 0.5f - titleSize.width * 0.5f;

        float titleYOffset = yOffset;
        if (titleYOffset < thumbnailTop)
        {
            // Keep the title below the reserved thumbnail area
            titleYOffset = (getWidth() > getHeight() ? 2 : 4) * spacing + thumbnailTop;
        }

        // The same bottom space is used for the button row, and here it lifts the title. For
        // example, thumbnailTop 400, spacing 10 in portrait gives 440, and a space of 20 leaves
        // 420.
        final float titleButtonSpace = theme.documentButtonsSpace();

        titleYOffset -= titleButtonSpace;

        // An empty title keeps its previous frame and does not advance titleYOffset, so the
        // summary starts where the title would have.
        if (_titleLabel.getText() != null && !_titleLabel.getText().equals("")) {
            Rect labelRect = new Rect(x, titleYOffset, titleSize.width, titleSize.height);
            ViewUtils.setViewFrame(_titleLabel, labelRect);
            titleYOffset += _titleLabel.getHeight();
        }

        // Summary line limits: tablet portrait 6; tablet landscape 3 when the download-size label
        // measures zero height, otherwise 2; phone landscape 1; phone portrait 4 with no download
        // size, otherwise 3.
        int numberOfDescriptionLines = 2;
        if (PPTheme.isTablet())
        {
            if (getWidth() <= getHeight()) {
                numberOfDescriptionLines = 6;
            }
            else if (!(downloadSizeLabelSize.height > 0)) {
                numberOfDescriptionLines = 3;
            }
        }
        else
        {
            if (getWidth() > getHeight()) {
                numberOfDescriptionLines = 1;
            }
            else {
                if (!(downloadSizeLabelSize.height > 0)) {
                    numberOfDescriptionLines = 4;
                }
                else {
                    numberOfDescriptionLines = 3;
                }
            }
        }

        _summaryLabel.setMaxLines(numberOfDescriptionLines);

        // The summary is 70% of the view width and centred. It is measured with unbounded height,
        // so the max-lines setting above decides how tall it gets.
        float summaryWidth = getWidth() * 0.7f;
        Size summarySize = PPStringUtils.stringSizeWithLabel(_summaryLabel.getText(), _summaryLabel, new Size(summaryWidth, Integer.MAX_VALUE));

        // Gap below the title is 5 scaled units in landscape and 10 in portrait.
        yOffset = titleYOffset + theme.scaleToDisplaySize(getWidth() > getHeight() ? 5 : 10);
        x = getWidth() * 0.5f - summaryWidth * 0.5f;
        Rect frame = new Rect(x, yOffset, summaryWidth, summarySize.height);
        ViewUtils.setViewFrame(_summaryLabel, frame);

        x = getWidth() * 0.5f - 0.5f * downloadSizeLabelSize.width;
        // Places the download size above the button row: view height minus button height, bottom
        // button space and 1.5 times its own height, which leaves half a line of gap.
        yOffset = getHeight() - theme.buttonHeight() - titleButtonSpace - downloadSizeLabelSize.height * 1.5f;

        Rect downloadSizeFrame = new Rect(x, yOffset, downloadSizeLabelSize.width, downloadSizeLabelSize.height);
        ViewUtils.setViewFrame(_downloadSizeLabel, downloadSizeFrame);

        refreshButtons();
    }

    void initControl()
    {
        // Labels and buttons are built against the theme's document background colour.
        initControl(PPTheme.currentTheme().colorForKey("Document.BackgroundColor"));
    }

    void initControl(int bgColor)
    {
        // In a layout editor preview the application is initialised first, so the theme lookups
        // below can work.
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }

        PPTheme theme = PPTheme.currentTheme();

        setIssueLabel(theme.labelWithName("Document.TitleLabel", 18, bgColor));
        setDateLabel(theme.labelWithName("Document.DateLabel", 14, bgColor));
        setTitleLabel(theme.labelWithName("Document.PageTitleLabel", 14, bgColor));
        setSummaryLabel(theme.labelWithName("Document.DescriptionLabel", 14, bgColor));
        setDownloadSizeLabel(theme.labelWithName("Document.DownloadSizeLabel", 13, bgColor));

        _titleLabel.setGravity(Gravity.CENTER);
        _summaryLabel.setMaxLines(4);
        _summaryLabel.setGravity(Gravity.CENTER);
        _downloadSizeLabel.setGravity(Gravity.CENTER);

        setLogo(new ImageView(getContext()));
        logo().setImageResource(R.drawable.logo);

        // Labels are added before setupButtons adds the buttons, so the buttons draw above them.
        addView(_issueLabel);
        addView(_dateLabel);
        addView(_titleLabel);
        addView(_summaryLabel);
        addView(_downloadSizeLabel);

        setupButtons();

        // Records the size at construction, so the first onLayout that reports a different size
        // triggers a layout.
        lastLayoutSize.width = getWidth();
        lastLayoutSize.height = getHeight();
    }

    /**
     * Lazily caches the preview check per document; setCurrentDocument clears the cache when the
     * document changes.
     */
    private boolean currentDocumentHasPreview() {
        if(_currentDocumentHasPreview == null) {
            _currentDocumentHasPreview = PPDocumentUtils.hasPreview(_currentDocument);
        }
        return _currentDocumentHasPreview;
    }

    /**
     * Derives a hide flag per control from the document's state, purchase and authorisation
     * status, then applies visibility. It then places the visible buttons left to right in a fixed
     * order: preview, primary, subscribe, login, archive, cancel.
     */
    private void refreshButtons()
    {
        // With a document present the primary button is shown by default; only states 0 and 5
        // narrow this below.
        boolean primaryActionVisible = _currentDocument != null;

        boolean isDownloaded;
        boolean hidePreview;
        boolean hideDownloadProgress;
        boolean hideArchive;
        boolean hideSubscribe;
        if(_currentDocument != null) {
            // Downloaded (5) or has an update (1)
            isDownloaded = _currentDocument.state() == 5
                    ||  _currentDocument.state() == 1;

            // Updates the primary button's title and enabled flag before visibility is decided.
            refreshButton(primaryActionButton(), _currentDocument);

            // Preview is offered only for a locked document that has a preview, is neither
            // authorised nor purchased, and is not downloaded (5) or downloading (3). Even then it
            // stays hidden while authorising (2) or processing (4), so it can show only in states
            // 0, 1 and 6.
            if (_currentDocument.requiresAuthorisation() && currentDocumentHasPreview()
                    && !_currentDocument.hasAuthorisation()
                    && !_currentDocument.isPurchased()
                    && _currentDocument.state() != 5
                    && _currentDocument.state() != 3) {
                hidePreview = _currentDocument.state() == 2 || _currentDocument.state() == 4;
            } else {
                hidePreview = true;
            }

            // New documents that need authorisation show the primary button only if already
            // purchased or buyable singly.
            if(_currentDocument.state() == 0)
            {
                if (_currentDocument.requiresAuthorisation()) {
                    primaryActionVisible = _currentDocument.isPurchased() || PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument);
                }
            }
            else if(_currentDocument.state() == 5)
            {
                // A downloaded document keeps the primary button only when it has a preview and
                // the full copy can still be bought singly.
                primaryActionVisible = PPDocumentUtils.hasPreview(_currentDocument) && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased() && PPPurchasesManager.sharedManager().canBuySingleDocument(_currentDocument);
            }

            // The progress bar and the cancel button appear only while downloading (state 3).
            hideDownloadProgress = _currentDocument.state() != 3;
            // Archive is offered for downloaded (5) or updated (1) documents.
            hideArchive = !isDownloaded;
            hideSubscribe = !PPPurchasesManager.sharedManager().canBuySubscription();
        } else {
            isDownloaded = false;
            hideDownloadProgress = true;
            hidePreview = true;
            hideArchive = true;
            hideSubscribe = true;
        }

        boolean canShowLogin = _currentDocument != null && PPPurchasesManager.sharedManager().canLogin() && _currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased();

        boolean hideLogin;
        // With a preview, login additionally requires that the document is not yet authorised.
        // Without a preview, canShowLogin alone decides, and with no document login is hidden.
        if (PPDocumentUtils.hasPreview(_currentDocument)) {
            hideLogin = !(_currentDocument.requiresAuthorisation() && !_currentDocument.hasAuthorisation()
                    && !_currentDocument.isPurchased() && canShowLogin);
        } else if (_currentDocument != null) {
            hideLogin = !canShowLogin;
        } else {
            hideLogin = true;
        }

        // When page zooming is disabled and the document is downloaded, every label and action is
        // hidden. Cancel follows hideDownloadProgress instead, but a downloaded document is never
        // in state 3, so it is hidden as well.
        boolean hideAllLabels = !PPConfig.sharedConfig().enableCanZoomPages() && isDownloaded;
        // On a phone in landscape the date and summary are always hidden; the issue and
        // download-size labels are hidden only once the document is downloaded.
        boolean phoneLandscape = !PPTheme.isTablet() && getWidth() > getHeight();

        _issueLabel.setVisibility(!hideAllLabels && (!phoneLandscape || !isDownloaded) ? View.VISIBLE : View.GONE);
        _dateLabel.setVisibility(!hideAllLabels && !phoneLandscape ? View.VISIBLE : View.GONE);
        _summaryLabel.setVisibility(!hideAllLabels && !phoneLandscape ? View.VISIBLE : View.GONE);
        _downloadSizeLabel.setVisibility(!hideAllLabels && (!phoneLandscape || !isDownloaded) ? View.VISIBLE : View.GONE);
        _titleLabel.setVisibility(hideAllLabels ? View.GONE : View.VISIBLE);
        _previewButton.setVisibility(!hideAllLabels && !hidePreview ? View.VISIBLE : View.GONE);
        primaryActionButton().setVisibility(!hideAllLabels && primaryActionVisible ? View.VISIBLE : View.GONE);
        downloadProgress().setVisibility(!hideAllLabels && !hideDownloadProgress ? View.VISIBLE : View.GONE);
        _archiveButton.setVisibility(!hideAllLabels && !hideArchive ? View.VISIBLE : View.GONE);
        _cancelButton.setVisibility(hideDownloadProgress ? View.GONE : View.VISIBLE);
        _subscribeButton.setVisibility(!hideAllLabels && !hideSubscribe ? View.VISIBLE : View.GONE);
        _loginButton.setVisibility(!hideAllLabels && !hideLogin ? View.VISIBLE : View.GONE);

        // In the updated state (1) the preview button takes the "updated" title; in every other
        // case it resets to "preview".
        if (_previewButton.getVisibility() == View.VISIBLE && _currentDocument.state() == 1) {
            _previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_updated));
        } else {
            _previewButton.setText(PPStringUtils.getCharSequence(R.string.pugpig_button_docview_preview));
        }

        PPTheme theme = PPTheme.currentTheme();

        // The order of these checks is the on-screen order from left to right.
        ArrayList<Button> visibleButtons = new ArrayList<>();
        if (_previewButton.getVisibility() == View.VISIBLE)
        {
            visibleButtons.add(_previewButton);
        }
        if (primaryActionButton().getVisibility() == View.VISIBLE)
        {
            visibleButtons.add(primaryActionButton());
        }
        if (_subscribeButton.getVisibility() == View.VISIBLE)
        {
            visibleButtons.add(_subscribeButton);
        }
        if (_loginButton.getVisibility() == View.VISIBLE)
        {
            visibleButtons.add(_loginButton);
        }
        if (_archiveButton.getVisibility() == View.VISIBLE)
        {
            visibleButtons.add(_archiveButton);
        }
        if (_cancelButton.getVisibility() == View.VISIBLE)
        {
            visibleButtons.add(_cancelButton);
        }

        float buttonWidth = theme.buttonWidth();
        float buttonHeight = theme.buttonHeight();
        int numberOfVisibleButtons = visibleButtons.size();
        float buttonSpacing = theme.buttonSpacing();
        // n buttons plus n-1 gaps, centred. For example, 3 buttons 120 wide with spacing 10 total
        // 380; in a 600-wide view they start at 110.
        float buttonsTotalWidth = buttonWidth * numberOfVisibleButtons + (numberOfVisibleButtons > 0 ? numberOfVisibleButtons - 1 : 0) * buttonSpacing;
        float buttonStartX = getWidth() * 0.5f - buttonsTotalWidth * 0.5f;

        float buttonsX;
        // When the row overflows, buttons shrink to fill the width with a spacing margin on each
        // side. For example, a width of 300, 3 buttons and spacing 10 gives floor(260/3) = 86,
        // starting at 10. With no visible buttons the total is 0, so this branch, and its
        // division, is never reached.
        if (buttonStartX < 0) {
            // Not enough room for the buttons: shrink them to fit the width
            buttonWidth = (float) Math.floor((getWidth() - 2.0f * buttonSpacing - (numberOfVisibleButtons - 1) * buttonSpacing) / (float) numberOfVisibleButtons);
            buttonsX = buttonSpacing;
        } else {
            buttonsX = buttonStartX;
        }

        // The row sits documentButtonsSpace above the bottom; in portrait it is raised further by
        // the navigation bar height.
        float buttonsY = getHeight() - theme.documentButtonsSpace() - buttonHeight;
        if (getWidth() <= getHeight())
        {
            buttonsY -= PPWindowUtils.getNavigationBarHeight();
        }
        Rect rect = new Rect(buttonsX, buttonsY, buttonWidth, buttonHeight);

        for (Button button : visibleButtons)
        {
            ViewUtils.setViewFrame(button, rect);
            if (button == primaryActionButton())
            {
                // The progress view takes the primary button's frame so it overlays that button
                // during a download.
                ViewUtils.setViewFrame(downloadProgress(), rect);
            }
            button.invalidate();
            // Advances by the possibly shrunk width plus the theme spacing.
            rect.origin.x += rect.size.width + theme.buttonSpacing();
        }
    }

    /**
     * Takes effect on the next refreshItems; nothing is re-laid out here.
     */
    public void setReservedThumbnailAreaWithTop(float top)
    {
        setReservedThumbnailTop(top);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        tempLayoutSize.width = getWidth();
        tempLayoutSize.height = getHeight();

        // Re-layout runs only when the size differs from the last one handled. The work itself is
        // deferred by layoutSubviews, so the labels move a moment after the layout pass.
        if (!lastLayoutSize.equals(tempLayoutSize))
        {
            layoutSubviews();

            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
        }
    }

    /**
     * Key-value observer callback for the three keys registered in setCurrentDocument. Progress
     * updates go straight to the progress view; state and data-source changes re-run the
     * description and button path. Any other key is ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        switch (keyPath) {
            case "state":
                updateDescriptionsAsync();
                break;
            case "downloadProgress":
                downloadProgress().setProgress(_currentDocument.downloadProgress());
                break;
            case "dataSource":
                updateDescriptionsAsync();
                break;
        }
    }

    public void setCurrentPageNumber(int currentPageNumber)
    {
        // Returns early for the current page. Negative values are stored as 0, e.g. -3 becomes 0,
        // which still triggers a refresh when the current page was not 0.
        if (currentPageNumber == _currentPageNumber)
        {
            return;
        }

        _currentPageNumber = (currentPageNumber >= 0) ? currentPageNumber : 0;
        updateDescriptionsAsync();
    }

    public void updateDescriptionsAsync()
    {
        // Runs updateDescriptions after 0.1 s; the method is referenced only by this name string,
        // so the two must stay in step.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateDescriptions", null, 0.1f);
    }

    /**
     * If a data source exists and the document is downloaded, the current page's title and summary
     * are shown, and a page number outside the data source's range leaves the previous text in
     * place. Otherwise the page resets to 0, the title clears and the summary shows the document
     * description, or nothing when there is no document.
     */
    void updateDescriptions()
    {
        if (dataSource() != null && PPDocumentUtils.isDownloaded(currentDocument()))
        {
            if (_currentPageNumber >= 0 && _currentPageNumber < dataSource().numberOfPages())
            {
                _titleLabel.setText(dataSource().titleForPageNumber(_currentPageNumber));
                _summaryLabel.setText(dataSource().summaryForPageNumber(_currentPageNumber));
            }
            _downloadSizeLabel.setVisibility(GONE);
        }
        else
        {
            _currentPageNumber = 0;
            _titleLabel.setText("");
            _summaryLabel.setText(_currentDocument == null ? "" : _currentDocument.description());

            _downloadSizeLabel.setVisibility(VISIBLE);
        }

        refreshItems();
    }

    private DocumentExtendedDataSource dataSource() {
        return _dataSource;
    }

    private Document currentDocument() {
        return _currentDocument;
    }

    /**
     * Stores the source only; it is used from the next updateDescriptions call.
     */
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        _dataSource = dataSource;
    }

    /*
     * Property methods
     */
    private void setReservedThumbnailTop(float top) {
        _reservedThumbnailTop = top;
    }

    private ImageView logo() {
        return _logo;
    }

    private void setLogo(ImageView logo) {
        _logo = logo;
    }

    private void setIssueLabel(Label issueLabel) {
        _issueLabel = issueLabel;
    }

    private void setDateLabel(Label dateLabel) {
        _dateLabel = dateLabel;
    }

    private void setTitleLabel(Label titleLabel) {
        _titleLabel = titleLabel;
    }

    private void setSummaryLabel(Label summaryLabel) {
        _summaryLabel = summaryLabel;
    }

    private void setDownloadSizeLabel(Label downloadSizeLabel) {
        _downloadSizeLabel = downloadSizeLabel;
    }

    Button primaryActionButton() {
        return _primaryActionButton;
    }

    private void setPrimaryActionButton(Button primaryActionButton) {
        _primaryActionButton = primaryActionButton;
    }

    private void setSubscribeButton(Button subscribeButton) {
        _subscribeButton = subscribeButton;
    }

    private void setPreviewButton(Button previewButton) {
        _previewButton = previewButton;
    }

    private void setArchiveButton(Button archiveButton) {
        _archiveButton = archiveButton;
    }

    PPProgressView downloadProgress() {
        return _downloadProgress;
    }

    private void setDownloadProgress(PPProgressView downloadProgress) {
        _downloadProgress = downloadProgress;
    }

    private ArrayList buttonTitles() {
        return _buttonTitles;
    }

    private void setButtonTitles(ArrayList titles) {
        _buttonTitles = titles;
    }

    private String buttonTitleForState(int state) {
        // The state number is used directly as the list index, so it must be between 0 and 7.
        return (String) buttonTitles().get(state);
    }

    /**
     * Schedules both passes; updateDescriptions itself also ends in refreshItems, so the layout
     * runs twice.
     */
    private void layoutSubviews()
    {
        updateDescriptionsAsync();
        refreshItemsAsync();
    }

    private void refreshItemsAsync() {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshItems", null, 0.1f);
    }

    private void setupButtons()
    {
        PPTheme theme = PPTheme.currentTheme();

        int bgColor = theme.colorForKey("Document.BackgroundColor");
        // Registers refreshAuthStatus by name for auth-change notifications; destroy removes the
        // registration.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);

        // Titles must exist before the downloading title is read a few lines below.
        setupPrimaryActionButtonTitles();

        Rect frame = new Rect(0, 0, theme.buttonWidth(), theme.buttonHeight());
        setPrimaryActionButton(theme.buttonWithName("Document.ActionButton", frame, bgColor));
        setSubscribeButton(theme.buttonWithName("Document.SubscribeButton", frame, bgColor));
        _loginButton = theme.buttonWithName("Document.LoginButton", frame, bgColor);
        setPreviewButton(theme.buttonWithName("Document.PreviewButton", frame, bgColor));
        setArchiveButton(theme.buttonWithName("Document.ArchiveButton", frame, bgColor));
        _cancelButton = theme.buttonWithName("Document.CancelButton", frame, bgColor);
        setDownloadProgress(new PPProgressView(getContext()));

        // The progress view is labelled with the downloading title (index 3).
        int downloadingStateIndex = 3;
        String progressTitle = (String) buttonTitles().get(downloadingStateIndex);
        int primaryActionBackground = theme.colorForKey("Document.ActionButton.BackgroundColor");
        // Styles the progress view to match the primary button: a highlighted track, the same
        // background, font, capitalisation and text colour.
        downloadProgress().setTrackImage(PPColorUtils.highlightColorForColor(primaryActionBackground));
        downloadProgress().setGravity(Gravity.CENTER);
        downloadProgress().setBackgroundColor(primaryActionBackground);
        downloadProgress().setFont(theme.fontForKey("Document.ActionButton.Font"));
        downloadProgress().setAllCaps(theme.booleanForKey("Document.ActionButton.AllCaps", true));
        downloadProgress().setTextColor(_primaryActionButton.getTextColors().getDefaultColor());

        // setElevation exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            downloadProgress().setElevation(_primaryActionButton.getElevation());
        }

        // A null or empty downloading title leaves the progress view without text.
        if (progressTitle != null && !progressTitle.equals("")) {
            downloadProgress().setText(progressTitle);
        }
        ViewUtils.setViewFrame(downloadProgress(), frame);

        primaryActionButton().setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                primaryButtonPressed();
            }
        });

        _subscribeButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_subscribe));
        _subscribeButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                subscribeButtonPressed();
            }
        });

        _loginButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_login));
        _loginButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                loginButtonPressed();
            }
        });

        _previewButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_preview));
        _previewButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                previewButtonPressed();
            }
        });

        _archiveButton.setText(PPStringUtils.get(R.string.pugpig_button_docview_archive));
        _archiveButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                archiveButtonPressed();
            }
        });

        _cancelButton.setText(PPStringUtils.get(R.string.pugpig_button_cancel));
        _cancelButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                cancelButtonPressed();
            }
        });

        addView(primaryActionButton());
        addView(_subscribeButton);
        addView(_loginButton);
        addView(_previewButton);
        addView(_archiveButton);
        addView(_cancelButton);
        // Added last, so it draws above the primary button it overlays.
        addView(downloadProgress());
    }

    private void setupPrimaryActionButtonTitles() {
        // List order must match the state numbers used by buttonTitleForState and refreshButton.
        setButtonTitles(new ArrayList<>(Arrays.asList(new String[]{
                PPStringUtils.get(R.string.pugpig_button_docview_new),
                PPStringUtils.get(R.string.pugpig_button_docview_updated),
                PPStringUtils.get(R.string.pugpig_button_docview_authorising),
                PPStringUtils.get(R.string.pugpig_button_docview_downloading),
                PPStringUtils.get(R.string.pugpig_button_docview_processing),
                PPStringUtils.get(R.string.pugpig_button_docview_downloaded),
                PPStringUtils.get(R.string.pugpig_button_docview_clearing),
                PPStringUtils.get(R.string.pugpig_button_docview_requiresauthorisation)
        })));
    }

    /*
     * Button interaction
     */

    private void refreshAuthStatus() {
        // Called by name from the auth-change notification; it re-runs the description and button
        // path so purchase and login buttons reflect the new status.
        updateDescriptionsAsync();
    }

    private void primaryButtonPressed() {
        // Purchases the current document as a user request; the button's title, from
        // refreshButton, shows either the price or the state title.
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }

    private void subscribeButtonPressed() {
        PPPurchasesManager.sharedManager().buySubscription();
    }

    private void loginButtonPressed() {
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        // Opens login by routing the app's internal login URL through the application delegate.
        appDelegate.routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
    }

    private void previewButtonPressed() {
        // The preview button starts a user-requested download of the current document.
        PPDocumentUtils.download(_currentDocument, PPDocumentUtils.RequestedBy.User);
    }

    private void cancelButtonPressed() {
        PPDocumentUtils.cancelDownloading(currentDocument());
    }

    private void archiveButtonPressed() {
        // Ignores taps while an earlier confirmation dialog is still showing.
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }
        activeDialog = PPDocumentUtils.confirmArchive(_currentDocument, _archiveDocumentAction);
    }

    /*
     * Button Refresh
     */

    // Document states index into the button titles: 0 new, 1 updated, 2 authorising,
    // 3 downloading, 4 processing, 5 downloaded, 6 clearing; 7 is the "requires authorisation" title
    private void refreshButton(Button button, Document document)
    {
        // Branch order matters. The busy states (6, 3, 4, 2) show their title and disable the
        // button. Downloaded without a preview is enabled. A locked, unpurchased document then
        // shows its price. States 1 and 0 come last. A case matched by none of these gets an empty
        // title and keeps its enabled flag.
        String text = "";
        if (document.state() == 6)
        {
            text = buttonTitleForState(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == 3)
        {
            text = buttonTitleForState(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == 4)
        {
            text = buttonTitleForState(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == 2)
        {
            text = buttonTitleForState(document.state());
            button.setEnabled(false);
        }
        else if (document.state() == 5 && !PPDocumentUtils.hasPreview(document))
        {
            // Downloaded and without a preview
            text = buttonTitleForState(5);
            button.setEnabled(true);
        }
        else if (document.requiresAuthorisation() && !document.isPurchased())
        {
            // Falls back to the "requires authorisation" title (index 7) when no price string is
            // available.
            text = PPPurchasesManager.sharedManager().priceStringForDocument(document);
            if (text == null || text.length() == 0)
            {
                text =  buttonTitleForState(7);
            }
            button.setEnabled(true);
        }
        else if (document.state() == 1)
        {
            text = buttonTitleForState(document.state());
            button.setEnabled(true);
        }
        else if (document.state() == 0)
        {
            text = buttonTitleForState(document.state());
            button.setEnabled(true);
        }

        button.setText(text);
        button.setGravity(Gravity.CENTER);
    }

    public void destroy()
    {
        // Removes the same three key paths added in setCurrentDocument, plus the notification
        // registered in setupButtons.
        if (_currentDocument != null)
        {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "downloadProgress");
            _currentDocument.removeObserver(this, "dataSource");
        }
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    public void setCurrentDocument(Document document) {
        // Setting the same document again returns at once, so its observers are not registered
        // twice.
        if (document == _currentDocument) {
            return;
        }

        // The preview cache belongs to the previous document and is cleared.
        _currentDocumentHasPreview = null;
        if (_currentDocument != null)
        {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "downloadProgress");
            _currentDocument.removeObserver(this, "dataSource");
        }
        _currentDocument = document;
        _currentDocument.addObserver(this, "state", 0, null);
        _currentDocument.addObserver(this, "downloadProgress", 0, null);
        _currentDocument.addObserver(this, "dataSource", 0, null);

        refreshButton(primaryActionButton(), _currentDocument);

        _issueLabel.setText(document.name());
        // Uses the subtitle category when present; otherwise the issue date is formatted as day,
        // full month name and four-digit year in UK English.
        String subtitle = _currentDocument.categoryWithScheme("http://schema.pugpig.com/subtitle");
        if (subtitle != null) {
            _dateLabel.setText(subtitle);
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy", Locale.UK);
            _dateLabel.setText(dateFormat.format(document.issueDate()));
        }

        // Download size comes from a category; when it is missing, the label text is null.
        String downloadSize = _currentDocument.categoryWithScheme("http://schema.pugpig.com/download_size");

        _downloadSizeLabel.setText(downloadSize);
        // The fixed labels are filled immediately, while the page text and all layout follow in
        // the delayed update.
        updateDescriptionsAsync();
    }
 }
