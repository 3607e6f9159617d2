/*
 * Implements a search widget that combines a single-line text field, previous and next buttons,
 * and a result table with a busy indicator laid over it. Typing is debounced, and only clearing
 * the text acts on its own. Submitting through the keyboard's search action or searchText builds a
 * Search, resets currentResult to an empty placeholder and fires control event 2. In list mode it
 * then fills searchResults with up to 50 results, straight away if the search is ready or later
 * through an "isReady" observer; in navigation mode it steps straight to the next result. The
 * control also serves as the TableView's data source and delegate, so row counts, heights, cells
 * and selection all come from searchResults and selectedPath. clearCurrentSearch keeps
 * currentSearch, searchResults, selectedPath and the observer flag consistent.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * Acts as both DataSource and Delegate of its own result TableView, and as a Control whose
 * target/action registrations are handled by em.
 */
public class SearchControl extends AbsoluteLayout implements TableView.DataSource, TableView.Delegate, Control {
    /**
     * Null means the Search keeps its own colour; it is copied into a Search only when that search
     * is created, so a change here takes effect at the next submission.
     */
    protected Integer activeHighlightColor;

    protected ActivityIndicatorView busyView;
    /**
     * Set in setDataSource to true only for a DocumentExtendedDataSource; it guards the casts to
     * that type in the cell and height methods.
     */
    protected boolean canShowTitles;
    protected SearchResult currentResult;
    protected Search currentSearch;
    protected DocumentDataSource dataSource;
    /**
     * Null means not applied; like activeHighlightColor, it is copied into each new Search when
     * that search is built.
     */
    protected Integer highlightColor;

    /**
     * True while this control is registered as an "isReady" observer on currentSearch. Whichever
     * runs first, observeValueForKeyPath or clearCurrentSearch, removes the registration and
     * resets the flag.
     */
    protected boolean isWaitingForCurrentSearch;

    protected ImageButton nextButton;
    protected ImageButton prevButton;
    /**
     * Stays 0 until setResultBackgroundColor changes it, and initControl already passes it to the
     * busy view.
     */
    protected int resultBackgroundColor;

    protected Label resultLabel;
    protected TableView resultView;
    protected EditText searchBar;
    /**
     * Null means no search, which gives zero rows. An empty list means a search exists but has no
     * results, which gives one status row. Otherwise there is one row per SearchResult.
     */
    protected ArrayList searchResults;
    protected int selectedResultBackgroundColor;
    protected boolean showNavigationButtons;
    protected boolean showPageTitles;
    protected boolean showResultList;
    protected Label titleLabel;
    /**
     * Row index of the highlighted result, or null for none. It is reset on each new search, on
     * clearing and on a data source change.
     */
    private Integer selectedPath = null;

    /**
     * Copied into each Search when it is created, and defaults to 0.
     */
    public int maxResultsPerPage;

    /**
     * When null, a plain Search is built from the trimmed term and dataSource.
     */
    public SearchFactory searchFactory;


    /**
     * The starting value of 44 is replaced in initControl by the measured bar height. The same
     * value sizes the square nav buttons and the search icon.
     */
    private int searchBarHeight = 44;
    /**
     * Margin, in pixels, used around and between the child views in onLayout.
     */
    private final int borderSize = 4;
    private boolean showSearchBar;
	public SearchControl(Context context) {
		super(context);
        this.initControl();
	}

    public SearchControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initControl();
    }

    public SearchControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initControl();
    }

    /**
     * titleLabel and resultLabel act only as style and measuring templates and are not added here.
     * Each cell gets fresh copies of their font, colours, shadow, line limits, rotation, gravity
     * and insets.
     */
    private Label createLabelFromTemplate(Label templateLabel) {
        Label label = new Label(getContext());
        label.setFont(templateLabel.getFont());
        label.setBackgroundColor(ViewUtils.getBackgroundColor(templateLabel));
        label.setTextColor(templateLabel.getTextColors());
        label.setShadowLayer(templateLabel.getShadowRadius(), templateLabel.getShadowDx(), templateLabel.getShadowDy(), templateLabel.getShadowColor());
        label.setMaxLines(templateLabel.getMaxLines());
        label.setEllipsize(templateLabel.getEllipsize());
        label.setRotation(templateLabel.getRotation());
        label.setGravity(templateLabel.getGravity());
        label.setEdgeInsets(templateLabel.getEdgeInsets());
        return label;
    }

    /**
     * Does nothing while the search bar is hidden, since there is no visible field to type into.
     */
    private void requestKeyboardFocus() {
        if (!this.showSearchBar) return;

        InputMethodManager inputMgr = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(this.searchBar, InputMethodManager.SHOW_IMPLICIT);        
    }

    private void resignKeyboardFocus() {
        if (!this.showSearchBar) return;

        InputMethodManager inputMgr = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(this.searchBar.getWindowToken(), 0);
    }

    /**
     * With a list, prev is enabled only if a row lies before the selection and next only if one
     * lies after it, and no selection counts as index 0. For example, with 3 results and no
     * selection, prev is off and next is on (1 < 3); with row 2 selected, prev is on and next is
     * off (3 < 3 is false).
     */
    private void updateNextPrevButtonStates() {
        if (this.searchResults() != null) {
            int selectedIndex = this.selectedPath != null ? this.selectedPath.intValue() : 0;
            this.prevButton.setEnabled(this.searchResults.size() > 0 && selectedIndex > 0);
            this.nextButton.setEnabled(this.searchResults.size() > 0 && selectedIndex + 1  < this.searchResults.size());
        } else {
            // With no list, navigation mode leaves both buttons on because the Search itself
            // decides whether a next or previous result exists. List mode with no search turns
            // both off.
            if (!this.showResultList) {
                // In search navigation mode, the buttons always appear enabled
                this.prevButton.setEnabled(true);
                this.nextButton.setEnabled(true);
            } else {
                this.prevButton.setEnabled(false);
                this.nextButton.setEnabled(false);
            }
        }
    }

    /**
     * Holds target/action registrations; add, remove and both send methods all delegate to it.
     */
    private Control.EventManager em = new Control.EventManager(this);
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    boolean canShowTitles() {
        return this.canShowTitles;
    }

    /**
     * The observer must be removed while currentSearch is still reachable, which is why it happens
     * before the field is nulled. Afterwards the search, the result and the list are all null, so
     * the table shows zero rows.
     */
    protected void clearCurrentSearch() {
        if (this.currentSearch != null) {
            this.currentSearch.clearHighlights();
            if (this.isWaitingForCurrentSearch) {
                this.currentSearch.removeObserver(this, "isReady");
                this.isWaitingForCurrentSearch = false;
            }
        }

        this.setCurrentSearch(null);
        this.setCurrentResult(null);
        this.setSearchResults(null);
    }

    public SearchResult currentResult() {
        return this.currentResult;
    }

    Search currentSearch() {
        return this.currentSearch;
    }

    public DocumentDataSource dataSource() {
        return this.dataSource;
    }
    public Integer getActiveHighlightColor() {
        return activeHighlightColor;
    }

    public Integer getHighlightColor() {
        return highlightColor;
    }

    /**
     * Lets callers supply their own Search. It receives the trimmed bar text and the current data
     * source, and must return a non-null Search because maxResultsPerPage is written to the result
     * straight away.
     */
    public interface SearchFactory {
        public Search buildSearch(String searchStr, DocumentDataSource dataSource);
    }

    /**
     * Called from every constructor. It builds the children in this order: search bar, next
     * button, prev button, result table, busy view. The busy view is added after the table, so it
     * is drawn on top of it.
     */
    void initControl() {
        this.showPageTitles = true;
        this.showSearchBar  = true;
        this.showNavigationButtons = true;
        this.showResultList = true;
        // All four display flags start true, so a new control shows the bar, the buttons and the
        // result list.
        this.selectedResultBackgroundColor = 0xFF888888;

        this.setTitleLabel(new Label(this.getContext()));
        this.titleLabel().setEllipsize(TextUtils.TruncateAt.END);
        this.titleLabel().setMaxLines(1);
        this.titleLabel().setTextColor(0xFF000000);
        // Template fonts are multiplied by screen density, so 14 becomes 28 pixels at density 2.
        this.titleLabel().setFont(new Font(Typeface.DEFAULT_BOLD, 14.0f * ViewUtils.screenDensity()));
        this.titleLabel().setBackgroundColor(0x00000000);

        this.setResultLabel(new Label(this.getContext()));
        this.resultLabel().setTextColor(0xFF000000);
        this.resultLabel().setFont(new Font(Typeface.DEFAULT, 14.0f * ViewUtils.screenDensity()));
        this.resultLabel().setBackgroundColor(0x00000000);
        this.resultLabel().setMaxLines(2);
        this.resultLabel().setEllipsize(TextUtils.TruncateAt.END);

        this.searchBar = new EditText(this.getContext());
        this.searchBar.setTypeface(Typeface.DEFAULT);
        this.searchBar.setTextSize(14.0f);
        this.searchBar.setSingleLine();
        this.searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The keyboard's search key submits the current text; other editor actions are left to the
        // default handling.
        this.searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    searchBarSearchButtonClicked(searchBar());
                    return true;
                }
                return false;
            }
        });
        this.searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending request and schedules a new one after 1.0. Only
                // the last edit in a burst reaches searchBarTextDidChange, which is invoked by
                // name.
                Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this, "searchBarTextDidChange", null);
                Dispatch.performSelectorAfterDelay(SearchControl.this, "searchBarTextDidChange", null, 1.0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

        // The bar height is derived from the font and padding. For example, a line height of 20
        // with 10 padding above and below gives 40.
        this.searchBarHeight = this.searchBar.getLineHeight() + this.searchBar.getPaddingTop() + this.searchBar.getPaddingBottom();
        Drawable searchIcon = DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_menu_search);
        // The search icon is scaled to a square as tall as the bar.
        searchIcon.setBounds(0, 0, this.searchBarHeight, this.searchBarHeight);
        this.searchBar.setCompoundDrawables(searchIcon, null, null, null);
        this.addView(this.searchBar);

        this.nextButton = new ImageButton(getContext());
        this.nextButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_next));
        this.nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchControl.this.onNextClick(view);
            }
        });
        this.addView(this.nextButton);

        this.prevButton = new ImageButton(getContext());
        this.prevButton.setImageDrawable(DeprecatedUtils.getDrawable(getContext(), android.R.drawable.ic_media_previous));
        this.prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchControl.this.onPrevClick(view);
            }
        });
        this.addView(this.prevButton);

        // At this point searchResults is null and showResultList is true, so both buttons start
        // disabled.
        updateNextPrevButtonStates();


        this.resultView = new TableView(getContext());
        // getWidth and getHeight are still 0 here, so these frames are provisional; onLayout
        // recomputes them from the real bounds.
        ViewUtils.setViewFrame(this.resultView, new Rect(this.borderSize, this.searchBarHeight, getWidth() - this.borderSize * 2, getHeight() - this.searchBarHeight - this.borderSize));
        this.resultView.setDataSource(this);
        this.resultView.setDelegate(this);
        this.resultView.setBackgroundColor(0xFFFFFFFF);

        this.busyView = new ActivityIndicatorView(getContext());
        ViewUtils.setViewFrame(this.busyView, new Rect(this.borderSize, this.searchBarHeight, getWidth() - this.borderSize * 2, getHeight() - this.searchBarHeight - this.borderSize));
        // resultBackgroundColor is still its default here; setResultBackgroundColor restyles the
        // busy view when it changes.
        this.busyView.setBackgroundColor(this.resultBackgroundColor);
        this.busyView.setStyleForColor(this.resultBackgroundColor);
        this.searchBar.setBackgroundColor(0xFFFFFFFF);

        this.addView(this.resultView);
        this.addView(this.busyView);
        // Hidden until a non-empty search starts, and hidden again by loadResultList or an emptied
        // bar.
        this.busyView.setVisibility(View.GONE);
        // Collapses the control's own frame to the height of the search bar.
        ViewUtils.setViewFrame(this, new Rect(getLeft(), getTop(), getWidth(), this.searchBarHeight));

    }

    /**
     * Requires currentSearch and searchResults to be non-null. It pulls at most 50 results and
     * stops at the first null. A search with 7 hits gives 7 rows; one with 120 lists only the
     * first 50, since nothing here loads more.
     */
    protected void loadResultList() {
        for (int i = 0; i < 50; i++) {
            SearchResult searchResult = this.currentSearch.nextSearchResult();
            if (searchResult == null) break;
            searchResults.add(searchResult);
        }

        // Reloading comes before updating the buttons so that row count, button states and the
        // hidden busy view all match the new list.
        this.resultView.reloadData();
        updateNextPrevButtonStates();
        this.busyView.setVisibility(View.GONE);
    }

    /**
     * Receives the "isReady" notification registered in searchBarSearchButtonClicked. It loads the
     * list once, then unregisters so later notices do nothing.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary changes, Object context)  {
        // Only the current search's own notice counts; an abandoned search's is ignored.
        if (currentSearch != null && object == currentSearch && currentSearch.isReady()) {
            loadResultList();                
            currentSearch.removeObserver(this, "isReady");
            this.isWaitingForCurrentSearch = false;
        }
    }

    /**
     * When the search bar is hidden, offsetTop is 0 and the list moves up. Example: width 400, bar
     * height 40, border 4 gives buttonsWidth 88, a search bar at x 4 that is 304 wide, next at x
     * 356 and prev at x 312.
     */
    @Override
    protected void onLayout(boolean changed, int left,
                            int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int offsetTop = this.showSearchBar ? this.searchBarHeight : 0;

        if (this.searchBar != null) {
            // Two square buttons plus two borders are taken from the bar's width, or nothing when
            // the buttons are hidden.
            int buttonsWidth = (this.showNavigationButtons) ? this.searchBarHeight * 2 + this.borderSize * 2 : 0;
            int width  = right  - left;

            ViewUtils.setViewFrame(this.searchBar, new Rect(this.borderSize, this.borderSize, width - this.borderSize * 2 - buttonsWidth, offsetTop));
            if (this.showNavigationButtons) {
                ViewUtils.setViewFrame(this.nextButton, new Rect(width - this.borderSize - this.searchBarHeight, this.borderSize, this.searchBarHeight, this.searchBarHeight));
                ViewUtils.setViewFrame(this.prevButton, new Rect(width - this.borderSize * 2  - this.searchBarHeight * 2, this.borderSize, this.searchBarHeight, this.searchBarHeight));
            }
        }

        if (this.resultView != null) {
            // The list starts two borders below the bar and leaves one border at the bottom. For a
            // height of 600 with the bar showing, the table is 600 − 40 − 12 = 548 tall.
            ViewUtils.setViewFrame(this.resultView, new Rect(this.borderSize, offsetTop + this.borderSize * 2, right - left - this.borderSize * 2, bottom - top - offsetTop - this.borderSize * 3));
        }
        if (this.busyView != null) {
            ViewUtils.setViewFrame(this.busyView, new Rect(this.borderSize, offsetTop + this.borderSize * 2, right - left - this.borderSize * 2, bottom - top - offsetTop - this.borderSize * 3));
        }
    }

    /**
     * In list mode, next goes through the same path as a tap, so selection, currentResult, event 2
     * and styling stay in one place.
     */
    void onNextClick(Object sender) {
        if (this.showResultList) {
            if (this.searchResults != null && this.searchResults.size() > 0) {
                // Moves down one row, clamped to the last row. With 5 rows and row 4 selected it
                // stays on 4; with no selection it picks row 0.
                Integer nextSelectedPath = this.selectedPath != null ? Math.min(this.selectedPath + 1, this.searchResults.size() - 1) : 0;
                this.tableViewDidSelectRowAtIndexPath(this.resultView, nextSelectedPath);
                this.resultView.smoothScrollToPosition(nextSelectedPath);
            }
        } else {
            // In navigation mode the Search is asked for its next result directly. A null result
            // leaves currentResult unchanged and fires no event.
            SearchResult result = this.currentSearch != null ? this.currentSearch.nextSearchResult() : null;
            if (result != null) {
                setCurrentResult(result);
                sendActionsForControlEvents(2);
            }
            this.resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }

    /**
     * Mirror of onNextClick, moving towards row 0.
     */
    void onPrevClick(Object sender) {
        if (this.showResultList) {
            if (this.searchResults != null && this.searchResults.size() > 0) {
                // Moves up one row, clamped at 0. With no selection or row 0 selected, row 0 is
                // chosen again.
                Integer nextSelectedPath = this.selectedPath != null && this.selectedPath > 0 ? this.selectedPath - 1 : 0;
                this.tableViewDidSelectRowAtIndexPath(this.resultView, nextSelectedPath);
                this.resultView.smoothScrollToPosition(nextSelectedPath);
            }
        } else {
            // In navigation mode the Search itself walks backwards; a null result leaves
            // everything unchanged.
            SearchResult result = this.currentSearch != null ? this.currentSearch.previousSearchResult() : null;
            if (result != null) {
                setCurrentResult(result);
                sendActionsForControlEvents(2);
            }
            this.resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }

    public String placeholder() {
        return this.searchBar().getHint() == null ? null : this.searchBar().getHint().toString();
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public int resultBackgroundColor() {
        return this.resultBackgroundColor;
    }

    public Label resultLabel() {
        return this.resultLabel;
    }

    TableView resultView() {
        return this.resultView;
    }

    EditText searchBar() {
        return this.searchBar;
    }

    /**
     * Cancelling the pending debounced update stops an edit made just before submitting from
     * running afterwards. Clearing first removes any observer still on the previous search.
     */
    public void searchBarSearchButtonClicked(EditText searchBar) {
        this.resignKeyboardFocus();
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchBarTextDidChange", null);

        String searchString = this.searchBar.getText().toString().trim();
        
        this.clearCurrentSearch();
        if (searchFactory != null) {
            this.setCurrentSearch(searchFactory.buildSearch(searchString, this.dataSource));
        } else {
            // The default Search is used when no factory is installed.
            this.setCurrentSearch((Search) new Search().initWithSearchTerm(searchString, this.dataSource));
        }
        this.currentSearch.maxResultsPerPage = this.maxResultsPerPage;

        // A placeholder result marked empty is published with event 2 before any real result
        // exists, so listeners can reset straight away.
        this.setCurrentResult((SearchResult) new SearchResult().initWithSearch(this.currentSearch));
        this.currentResult().setEmptyResult(true);

        if (this.highlightColor != null) {
            this.currentSearch().setHighlightColor(this.highlightColor);
        }
        if (this.activeHighlightColor != null) {
            this.currentSearch().setActiveHighlightColor(this.activeHighlightColor);
        }

        this.sendActionsForControlEvents(2);

        // In list mode a fresh empty list gives one status row until results arrive. An empty term
        // still builds a Search but never shows the busy view or loads results.
        if ( this.showResultList) {
            this.setSearchResults(new ArrayList());
            this.resultView.reloadData();

            // The list is empty here, so both buttons turn off whatever selectedPath holds; that
            // is why resetting it afterwards has no effect on them.
            updateNextPrevButtonStates();
            this.selectedPath = null;

            if (searchString.length() != 0) {
                this.busyView.setVisibility(View.VISIBLE);
                // A search that is already ready is listed at once; otherwise loading waits for
                // the observer callback.
                if (this.currentSearch.isReady()) {
                    this.loadResultList();
                } else {
                    this.currentSearch.addObserver(this, "isReady", 0, null);
                    this.isWaitingForCurrentSearch = true;
                }
            }
        } else {
            // Navigation mode has no list to fill, so it steps straight to the first result.
            this.onNextClick(null);
        }
    }

    /**
     * Runs once the debounce delay passes after the last edit, using the trimmed text.
     */
    protected void searchBarTextDidChange() {
        this.searchBarUpdate(searchBar, searchBar.getText().toString().trim());
    }

    protected void searchBarUpdate(EditText searchBar, String searchString) {
        // If the user empties the search bar, de-highlight by removing the current search
        if (searchString.length() == 0) {
            // Also stops waiting for a search that is not ready yet, and hides its busy view.
            this.clearCurrentSearch();
            this.busyView.setVisibility(View.GONE);

            // searchResults is now null, so the table reloads with zero rows and both list-mode
            // buttons are disabled. Non-empty text changes nothing until it is submitted.
            updateNextPrevButtonStates();
            this.resultView.reloadData();
            this.selectedPath = null;
        }
    }

    ArrayList searchResults() {
        return this.searchResults;
    }

    /**
     * Returns the term of the active Search, which can differ from unsubmitted bar text, and null
     * when there is no search.
     */
    public String searchTerm() {
        return this.currentSearch() != null ? this.currentSearch().searchTerm() : null;
    }

    /**
     * setText triggers the text watcher and schedules a debounced update, which the submission
     * that follows cancels.
     */
    public void searchText(String searchString) {
        this.setSearchTerm(searchString);
        this.searchBarSearchButtonClicked(this.searchBar);
    }

    public int selectedResultBackgroundColor() {
        return this.selectedResultBackgroundColor;
    }

    /**
     * Lets a caller pass its own sender; the plural version below always sends this control.
     */
    public void sendActionsForControlEvent(int controlEvent, Object sender) {
        em.sendActionsForControlEvents(controlEvent, sender);
    }

    public void sendActionsForControlEvents(int controlEvent) {
        em.sendActionsForControlEvents(controlEvent, this);
    }

    public void setActiveHighlightColor(Integer activeHighlightColor) {
        this.activeHighlightColor = activeHighlightColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    /**
     * Replaces the default media icons on both nav buttons.
     */
    public void setButtonImages(Drawable prevButtonImage, Drawable nextButtonImage) {
        this.prevButton.setImageDrawable(prevButtonImage);
        this.nextButton.setImageDrawable(nextButtonImage);
        this.invalidate();
    }

    void setCanShowTitles(boolean showTitles) {
        this.canShowTitles = showTitles;
    }

    /**
     * Plain setter; it fires no event, so callers send event 2 themselves where listeners must
     * hear of the change.
     */
    void setCurrentResult(SearchResult result) {
        this.currentResult = result;
    }

    /**
     * Setting the same instance is a no-op. Replacing a search, including with null, first clears
     * the old search's highlights.
     */
    void setCurrentSearch(Search search) {
        if (this.currentSearch != search) {
            if (this.currentSearch != null) {
                this.currentSearch.clearHighlights();
            }
            this.currentSearch = search;
        }
    }

    /**
     * A different source invalidates the search: it is abandoned, the bar is emptied, title
     * support is recomputed and the list is refreshed. Emptying the bar also fires the text
     * watcher.
     */
    public void setDataSource(DocumentDataSource dataSource) {
        if (this.dataSource != dataSource) {

            this.dataSource = dataSource;

            this.clearCurrentSearch();

            if (this.searchBar != null) {
                this.searchBar.setText("");
            }

            // Titles can be shown only when the source can look up a title for a page number.
            this.setCanShowTitles(this.dataSource instanceof DocumentExtendedDataSource);
            
            this.updateNextPrevButtonStates();

            if (this.resultView != null) {
                this.resultView.reloadData();
                this.selectedPath = null;
            }
        }
    }

    public void setHighlightColor(Integer highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setPlaceholder(String placeholder) {
        this.searchBar().setHint(placeholder);
    }

    /**
     * An unchanged colour does nothing. Otherwise the busy indicator, which also adapts its style
     * to the colour, and the table are restyled, and the rows reload.
     */
    public void setResultBackgroundColor(int resultBackgroundColor) {
        if (resultBackgroundColor != this.resultBackgroundColor) {
            this.resultBackgroundColor = resultBackgroundColor;
            this.busyView.setBackgroundColor(this.resultBackgroundColor);
            this.busyView.setStyleForColor(this.resultBackgroundColor);
            this.resultView().setBackgroundColor(this.resultBackgroundColor);
            this.resultView.reloadData();
        }
    }

    void setResultLabel(Label resultLabel) {
        this.resultLabel = resultLabel;
    }

    void setResultView(TableView resultView) {
        this.resultView = resultView;
    }

    void setSearchBar(EditText searchBar) {
        this.searchBar = searchBar;
    }

    /**
     * Resized to the same square as the default icon so the bar's text stays aligned.
     */
    public void setSearchIconImage(Drawable searchIconImage) {
        searchIconImage.setBounds(0, 0, this.searchBarHeight, this.searchBarHeight);
        this.searchBar.setCompoundDrawables(searchIconImage, null, null, null);
        this.invalidate();
    }

    void setSearchResults(ArrayList searchResults) {
        this.searchResults = searchResults;
    }

    /**
     * Runs the update immediately, so an empty or null term clears the search now instead of after
     * the debounce; a non-empty term only fills the bar.
     */
    public void setSearchTerm(String searchTerm) {
        this.searchBar.setText(searchTerm);
        this.searchBarUpdate(this.searchBar, (searchTerm == null ? "" : searchTerm).trim());
    }

    public void setSelectedResultBackgroundColor(int color) {
        this.selectedResultBackgroundColor = color;
    }

    /**
     * Hiding the buttons lets onLayout give their width to the search bar.
     */
    public void setShowNavigationButtons(boolean showNavigationButtons) {
        if (this.showNavigationButtons != showNavigationButtons) {
            this.showNavigationButtons = showNavigationButtons;
            this.nextButton.setVisibility(this.showNavigationButtons ? View.VISIBLE : View.GONE);
            this.prevButton.setVisibility(this.showNavigationButtons ? View.VISIBLE : View.GONE);
            this.invalidate();
            this.requestLayout();
        }
    }

    public void setShowPageTitles(boolean showPageTitles) {
        this.showPageTitles = showPageTitles;
    }

    /**
     * Needs the control to already have layout params. Turning the list off shrinks the height to
     * the bar plus two borders, which puts next and prev into navigation mode.
     */
    public void setShowResultList(boolean showResultList) {
        this.showResultList = showResultList;
        if (!this.showResultList) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            layoutParams.height = this.searchBarHeight + this.borderSize * 2;
            this.setLayoutParams(layoutParams);
            this.requestLayout();
        }
    }

    /**
     * When hidden, onLayout gives the bar zero height and the keyboard helpers do nothing.
     */
    public void setShowSearchBar(boolean flag) {
        if (flag != this.showSearchBar) {
            this.showSearchBar = flag;
            this.searchBar.setVisibility(this.showSearchBar ? View.VISIBLE : View.GONE);
            this.invalidate();
            this.requestLayout();
        }

    }

    void setTitleLabel(Label titleLabel) {
        this.titleLabel = titleLabel;
    }

    /**
     * Forwards only real changes.
     */
    public void setVisibility(int visibility) {
        if (this.getVisibility() != visibility) {
            super.setVisibility(visibility);
        }
    }

    public boolean showNavigationButtons() {
        return this.showNavigationButtons;
    }

    public boolean showPageTitles() {
        return this.showPageTitles;
    }

    public boolean showResultList() {
        return this.showResultList;
    }

    /**
     * The ranges form a flat list of start and length pairs, and each pair is set in bold. With
     * the snippet "the cat sat" and ranges [4, 3], characters 4 to 7, "cat", become bold. A null
     * snippet returns null, so the row shows no result text.
     */
    protected SpannableString spannableStringForResult(SearchResult result) {
        if (result.snippet() == null) return null;
        SpannableString string = new SpannableString(result.snippet());
        ArrayList<Integer> ranges = result.snippetMatchRanges();
        if (ranges != null) {
            for (int i = 0; i < ranges.size(); i += 2) {
                string.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ranges.get(i), ranges.get(i) + ranges.get(i + 1), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return string;
    }

    /**
     * Rows with results show the snippet and, when allowed, a title taken from the result or from
     * the data source's page title. An empty list shows a single status row from
     * currentSearch.status(). searchResults becomes non-empty only after a search has been built,
     * so currentSearch is set whenever that row is drawn.
     */
    @Override
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
        ViewGroup cell = this.resultView.cellWithIdentifier("SearchResultCell");
        SpannableString resultLabelText = null;
        String         titleLabelText = null;
        

        if (this.searchResults != null && this.searchResults.size() != 0) {
            SearchResult searchResult = (SearchResult) this.searchResults.get(indexPath);
            resultLabelText = this.spannableStringForResult(searchResult);

            if (this.canShowTitles() && this.showPageTitles()) {
                String title = searchResult.title();
                titleLabelText = title != null ? title : ((DocumentExtendedDataSource)this.dataSource()).titleForPageNumber(searchResult.pageNumber());
            }
        } else {
            resultLabelText = new SpannableString(this.currentSearch.status());

            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }


        // Text is inset 16 on each side. The title sits at y 8 and the result at title height plus
        // 4 plus 8, matching tableViewHeightForRowAtIndexPath.
        float maxWidth = cell.getWidth() - 2*16;
        float descResultTextHeight = 0.0f;
        if (titleLabelText != null) {
            Label tmpTitleLabel = createLabelFromTemplate(this.titleLabel);

            // The height is taken from the template's line limit, with 0 treated as 1. Multi-line
            // labels are capped by the measured text height within maxWidth and 1024 tall. For
            // example, a limit of 2 lines expecting 40 with text that fits in one 20-high line
            // gives 20.
            float titleTextHeight = this.titleLabel.getExpectedHeight(this.titleLabel.getMaxLines() == 0 ? 1 : this.titleLabel.getMaxLines());
            if (this.titleLabel.getMaxLines() > 1) {
                titleTextHeight = Math.min(titleTextHeight, StringUtils.stringSizeWithLabel(titleLabelText, this.titleLabel,
                        new Size(maxWidth, 1024)).height);
            }

            // Insert a space between title and text
            descResultTextHeight = titleTextHeight + 4;

            tmpTitleLabel.setText(titleLabelText);

            ViewUtils.addSubview(cell, tmpTitleLabel, new Rect(16, 8, maxWidth, titleTextHeight), 2);
        }

        if (resultLabelText != null) {
            Label tmpResultLabel = createLabelFromTemplate(this.resultLabel);
            // Measured the same way as the title, but with the label's Paint because the text
            // carries bold spans.
            float resultTextHeight = this.resultLabel.getExpectedHeight(this.resultLabel.getMaxLines() == 0 ? 1 : this.resultLabel.getMaxLines());
            if (this.resultLabel.getMaxLines() > 1) {
                resultTextHeight = Math.min(resultTextHeight, StringUtils.stringSizeWithPaint(resultLabelText, this.resultLabel.getPaint(),
                        new Size(maxWidth, 1024)).height);
            }
            tmpResultLabel.setText(resultLabelText);
            ViewUtils.addSubview(cell, tmpResultLabel, new Rect(16, descResultTextHeight + 8, maxWidth, resultTextHeight), 2);
        }

        return cell;
    }

    /**
     * The previous cell is restyled as unselected first, then the new one as selected. Child views
     * exist only for visible rows, so row indices are offset by the first visible position, and
     * rows that are off-screen come back null and are skipped.
     */
    @Override
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        Integer lastPath = this.selectedPath;
        this.selectedPath = indexPath;

        if (lastPath != null) {
            ViewGroup prevCell = (ViewGroup)tableView.getChildAt(lastPath - tableView.getFirstVisiblePosition());
            if (prevCell != null) {
                this.tableViewWillDisplayCell(tableView, prevCell, lastPath);
            }
        }
        int index = indexPath.intValue();
        // Tapping the status row moves selectedPath but sets no result and fires no event.
        if (this.searchResults != null && index < this.searchResults.size()) {
            setCurrentResult((SearchResult)this.searchResults.get(index));
            sendActionsForControlEvents(2);
            this.resignKeyboardFocus();
            ViewGroup cell = (ViewGroup)tableView.getChildAt(indexPath - tableView.getFirstVisiblePosition());
            if (cell != null) {
                this.tableViewWillDisplayCell(tableView, cell, indexPath);
            }
        }
        updateNextPrevButtonStates();
    }

    /**
     * Must match the cell layout: title plus 4, then result, with 8 above and 8 below. A title of
     * 20 and a result of 36 give 20 + 4 + 8 + 36 + 8 = 76.
     */
    @Override
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
        float totalHeight = 0;
        if (this.searchResults != null && this.searchResults.size() != 0) {
            SearchResult searchResult = (SearchResult)this.searchResults.get(indexPath);

            float descTextHeight = 0;
            float resultTextHeight = 0;
            String descResultLabelText = null;
            SpannableString resultLabelText = null;

            if (this.canShowTitles() && this.showPageTitles()) {
                descResultLabelText = searchResult.title() != null ? searchResult.title() : ((DocumentExtendedDataSource) dataSource()).titleForPageNumber(searchResult.pageNumber());
            }

            resultLabelText = this.spannableStringForResult(searchResult);

            float maxWidth = tableView.getWidth() - 2*16;

            if (descResultLabelText != null) {
                descTextHeight = this.titleLabel.getExpectedHeight(this.titleLabel.getMaxLines() == 0 ? 1 : this.titleLabel.getMaxLines());
                if (this.titleLabel.getMaxLines() > 1) {
                    descTextHeight = Math.min(descTextHeight, StringUtils.stringSizeWithLabel(descResultLabelText, this.titleLabel, new Size(maxWidth, 1024)).height);
                }
                // Insert a space between result and desc result text
                descTextHeight += 4;
            }

            if (resultLabelText != null) {
                resultTextHeight = this.resultLabel.getExpectedHeight(this.resultLabel.getMaxLines() == 0 ? 1 : this.resultLabel.getMaxLines());
                if (this.resultLabel.getMaxLines() > 1) {
                    resultTextHeight = Math.min(resultTextHeight, StringUtils.stringSizeWithPaint(resultLabelText, this.resultLabel.getPaint(), new Size(maxWidth, 1024)).height);
                }
            }

            // Add a padding above / below the text
            totalHeight = descTextHeight + 8 + resultTextHeight + 8;

        } else {
            // The status row uses the result label's expected height for its line limit, with 0
            // treated as 1.
            int numLines = resultLabel().getMaxLines() != 0 ? resultLabel().getMaxLines() : 1;
            totalHeight = this.resultLabel.getExpectedHeight(numLines);            
        }
        return totalHeight;
    }

    @Override
    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        // A null list gives 0 rows, an empty list gives 1 status row, and otherwise there is one
        // row per result.
        return this.searchResults == null ? 0 : (this.searchResults.size() == 0 ? 1 : this.searchResults.size());
    }

    @Override
    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
        // Only the selected row gets selectedResultBackgroundColor; the others are transparent.
        // Every TextView child then gets a text colour that ColorUtils derives from that
        // background, overriding the template colours.
        int bgCol = Color.TRANSPARENT;
        if (this.selectedPath != null && this.selectedPath.equals(indexPath)) {
            bgCol = this.selectedResultBackgroundColor;
        }
        cell.setBackgroundColor(bgCol);
        int textCol = ColorUtils.textColorForBackgroundColor(bgCol);
        for(int i = 0; i < cell.getChildCount(); ++i) {
            View child = cell.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(textCol);
            }
        }
    }

    /**
     * Every row can be selected, and its index is returned unchanged.
     */
    @Override
    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        return indexPath;
    }

    public Label titleLabel() {
        return this.titleLabel;
    }
}
