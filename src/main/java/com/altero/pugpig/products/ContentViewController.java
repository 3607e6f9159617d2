/*
 * Drives the document reading screen: it builds a paged document control, toolbars, a table of
 * contents drawer, search and audio popovers, a paywall and scrapbook actions, then keeps them in
 * step as the reader moves between pages. viewDidLoad creates and wires the views, and
 * addObservers subscribes to notifications and page control properties. observeValueForKeyPath
 * then passes page, mode, document state and playback changes on to the toolbar, the table of
 * contents and the audio icon. Toolbar taps arrive as string tags in handleIconClick and are
 * routed to a toggle for each feature. Many callbacks are reached by method name through Dispatch,
 * NotificationCenter and observer registration, so those names act as contracts, and static flags
 * set in setup from the shared config choose between picker and cover layouts.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.GenericSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPTiledTableOfContentsProvider;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.StackedTableOfContentsProvider;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@SuppressLint("Registered")
public class ContentViewController extends AppCompatViewController implements
		PagedDocControlDelegate,
		PPContentViewTableOfContentsInterface,
		SoundPlayerControl.TrackPermissionsProvider,
		PPToolbarDelegate,
		PromoSlotsManagerDelegate,
        PPPopoverLauncher,
		AppCompatViewController.OnBackPressedHandler {

	/**
	 * Shared across instances; -1 means the theme has not been asked yet, so viewDidLoad looks the
	 * toolbar logo up once and later screens reuse the result. A value of 0 means the theme has no
	 * logo and none is set on the toolbar.
	 */
	private static int defaultToolbarLogoResource = -1;
	private PPPagedDocControl _pageControl;
	private PagedDocThumbnailControl _thumbnailControl = null;
	/**
	 * Flipped on each thumbnail toggle that runs while the pager is at rest; this class only
	 * writes it.
	 */
	private boolean wasFullMode = true;
	private FrameLayout _containerView;
	Document _currentDocument;
	private PPToolbar _soundsToolbar;
	private PPToolbar _tableOfContentsToolbar;
	private PPToolbar _toolbar;
	private PPDocumentActionsView _documentActionsView;
	private PPAbstractTableOfContentsProvider _tocProvider;
	private RelativeLayout _tableOfContentsContainer;
	private DrawerLayout _drawerContainer;
	private LinearLayout _tableOfContentsPromoSlotContainer;
	/**
	 * A single Runnable, so the archive confirmation and the document actions view both lead to
	 * the same archiving path.
	 */
	private final Runnable _archiveAction = new Runnable() {
		@Override
		public void run() {
			archiveCurrentDocument();
		}
	};
	private Label _tableOfContentsRefresh;
	private ImageView _backgroundImage;
	/**
	 * Cached copy of the KGNightMode user default; nightModeChange compares against it so the
	 * night mode body class is added or removed only on a real change.
	 */
	private boolean _nightModeEnabled;
	/**
	 * Toolbar background colour captured in viewDidLoad; updateToolbarForPageNumber falls back to
	 * it for pages whose header gives no usable colour.
	 */
	private int _defaultToolbarColor;

	// search vars
	private RelativeLayout _searchPopoverView;
	SearchControl _searchControl;
	private PPSearchToolbar _searchToolbar;

	// Audio manager
	private RelativeLayout _audioPopoverView;
	SoundPlayerControl _audioControl;

	// paywall
	PaywallView _paywall;
	private WebView _currentWebView;

	// add to library
	View _addToLayout;

	/**
	 * Both flags are static and reset by setup on every init, so the most recently initialised
	 * screen decides them for all instances; canZoomPages can only be true when hasPicker is.
	 */
	static boolean canZoomPages;
	static boolean hasPicker;

	/**
	 * Set when a page header asks for no toolbar while the toolbar was showing, so a later page
	 * without that header shows it again; while set, scroll gestures do not move the toolbar.
	 */
	private boolean hiddenToolbarForPage = false;
	/**
	 * Current target state of the toolbar; hideToolbar returns early when asked for the state
	 * already recorded here.
	 */
	private boolean toolbarIsHidden = false;

	//Promo slot
	private PromoSlot _promoSlot;

	private PPPopoverManager popoverManager;
    private View noticeOverlay = null;

	private AppDelegate _appDelegate;

	/**
	 * Prefix for theme keys; updatePageControlColour, styleSearchControl and styleSoundPlayer all
	 * receive it.
	 */
	protected String themePrefix;
	//spread mode
	protected int activeOrientation;
	/**
	 * When true, landscape and portrait alternates of a page are followed for scrapbooking and for
	 * table of contents selection, and spreadOrientation reports activeOrientation.
	 */
	protected boolean spreadMode;

	//stats
	int trackedPageShuffleGap;
	URL trackedShuffleUrl;

    private URL _currentPageURL;

    /**
     * Static; setup seeds it from the config, and tableOfContentsProviderClassForDocument can only
     * turn it on, for documents whose ToC style carries an autoopen key.
     */
    static boolean shouldAutomaticallyOpenTOC = false;

	public ContentViewController() {
		super(R.layout.documentview);
	}

	public ContentViewController(int layoutResourceID) {
		super(layoutResourceID);
	}

	/**
	 * setup runs right after the base init and fills the static flags and the app delegate that
	 * viewDidLoad and the back handler read.
	 */
	@Override
	public void init() {
		super.init();
		setup();
	}

	/**
	 * Opens the drawer after a 500 ms delay when auto-open is on; false means not hidden, and
	 * hideTableOfContents still keeps the drawer closed while the document is not downloaded.
	 */
	private void autoOpenTableOfContents() {
		if (shouldAutomaticallyOpenTOC) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					hideTableOfContents(false);
				}
			}, 500);
		}
	}

	private RelativeLayout tableOfContentsContainer() {
		return _tableOfContentsContainer;
	}

	/**
	 * Returning true from the listener consumes every touch on the drawer container, so touches on
	 * its empty areas do not reach the document underneath.
	 */
	private void setTableOfContentsContainer(RelativeLayout tableOfContentsContainer) {
		this._tableOfContentsContainer = tableOfContentsContainer;
        this._tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == event.getAction() + 1){
                    v.performClick();
                }
                return true;
            }
        });
	}

	private LinearLayout tableOfContentsPromoSlotContainer() {
		return _tableOfContentsPromoSlotContainer;
	}

	private void setTableOfContentsPromoSlotContainer(LinearLayout tableOfContentsPromoSlotContainer) {
		this._tableOfContentsPromoSlotContainer = tableOfContentsPromoSlotContainer;
	}

	@SuppressWarnings("WeakerAccess")
	protected void configureSearchMode() {
	}

	PagedDocThumbnailControl thumbnailControl() {
		return _thumbnailControl;
	}

	private WebView currentWebview() {
		return _currentWebView;
	}

	private void setCurrentWebview(WebView webview) {
		this._currentWebView = webview;
	}

	/**
	 * Reached by name through the WEB_VIEW_CHANGED control event registered in addObservers; it
	 * records the new web view that the zoom, scroll and toolbar checks read.
	 */
	@SuppressWarnings("unused")
	private void setObserversOnWebview(WebView webView) {
		setCurrentWebview(webView);
	}

	private PPToolbar toolbar() {
		return _toolbar;
	}

	private void setToolbar(PPToolbar toolbar) {
		this._toolbar = toolbar;
	}

	RelativeLayout searchPopoverView() {
		return _searchPopoverView;
	}

	/**
	 * Wraps child in a full-screen RelativeLayout. A click that reaches that outer layout calls
	 * the method named by hideSelector on this controller, so the name must match a method here,
	 * such as closeSearch. The panel is popover_width wide, aligned right and starts below the
	 * toolbar. The child must have a ColorDrawable background, because its colour is copied onto
	 * the panel and the cast fails for any other drawable.
	 */
	private RelativeLayout createPopover(final View child, final String hideSelector) {
		PPTheme theme = PPTheme.currentTheme();

		int popoverWidth = Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width);

		RelativeLayout popover = new RelativeLayout(getContext());
		popover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dispatch.performSelectorAfterDelay(ContentViewController.this, hideSelector, null, 0);
			}
		});
		FrameLayout padded = new FrameLayout(getContext());
		padded.setBackgroundColor(((ColorDrawable)child.getBackground()).getColor());
		padded.setId(R.id.documentPaddedContainer);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.setMargins(0, 0, 0, 0);
		child.setLayoutParams(params);
		padded.addView(child);
		RelativeLayout.LayoutParams paddedParams = new RelativeLayout.LayoutParams(popoverWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		// A 30 px left margin is added only on Lollipop and later when the panel has a positive
		// width; the top margin equal to the toolbar height keeps the panel below the toolbar.
		paddedParams.setMargins((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && popoverWidth > 0) ? 30 : 0, (int)theme.toolbarHeight(), 0, 0);
		paddedParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		padded.setLayoutParams(paddedParams);
		// Lollipop and later give the panel an elevation shadow; older versions instead get a 60
		// px gradient strip, from transparent to translucent black, placed just left of the panel.
		if (popoverWidth > 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				padded.setClipToPadding(false);
				DeprecatedUtils.setOutlineProviderBounds(padded);
				padded.setElevation(theme.scaleToDisplayDensity(50));
			} else {
				RelativeLayout shade = new RelativeLayout(getContext());
				shade.setBackgroundColor(0);
				DeprecatedUtils.setBackground(shade, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x33000000}));
				RelativeLayout.LayoutParams shadeLayout = new RelativeLayout.LayoutParams(60, ViewGroup.LayoutParams.MATCH_PARENT);
				shadeLayout.addRule(RelativeLayout.LEFT_OF, padded.getId());
				shade.setLayoutParams(shadeLayout);
				popover.addView(shade);
			}
		}
		popover.addView(padded);

		return popover;
	}

	/**
	 * The currently reading document is cleared first, then the audio control and search are torn
	 * down before archiving, and the toolbar icons are refreshed afterwards so icons that depend
	 * on download state follow the change.
	 */
	private void archiveCurrentDocument() {
		// first, forget the current document
		DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

		destroySoundPlayerControl();
		closeSearch();

		PPDocumentUtils.archive(currentDocument());
		refreshToolbarIcons();
	}

	/**
	 * Returns whether confirmArchive produced a prompt; the archiving itself is left to
	 * _archiveAction, which is handed to confirmArchive.
	 */
	private boolean promptToArchiveCurrentDocument() {
		return (PPDocumentUtils.confirmArchive(_currentDocument, _archiveAction) != null);
	}

	/**
	 * Ignored while the pager sits between panes. A non-zero horizontal offset of the content
	 * container is taken to mean the drawer is open, so the call closes it; at offset 0 it opens
	 * it. Always reports the tag as handled.
	 */
	private boolean toggleTableOfContents() {
		if (isPageControlNotScrolling()) {
            hideTableOfContents(containerView().getTranslationX() != 0);
		}
		return true;
	}

	public boolean tableOfContentsIsOpen() {
		return _drawerContainer.isDrawerOpen(tableOfContentsContainer());
	}

	/**
	 * Moves the drawer only when the request differs from its state: with the drawer open and
	 * hidden true, isClosed is false, the two differ and closeDrawer runs; with the drawer already
	 * closed nothing happens.
	 */
	public void hideTableOfContents(boolean hidden) {
		RelativeLayout container = tableOfContentsContainer();

		// The comparison below moves the drawer only when the requested state differs from its
		// present state.
		boolean isClosed = !tableOfContentsIsOpen();

        //Keep the table of contents closed while the document is not yet downloaded
		if(!currentDocumentIsDownloaded()) hidden = true;

		if(hidden != isClosed) {
			if (hidden) {
                _drawerContainer.closeDrawer(container);
			} else {
                // The current page is selected in the contents before the drawer opens, so the
                // drawer opens with that entry already selected.
                tableOfContentsProvider().updateContentsSelectionForPageWithToken(_pageControl.uniqueTokenForCurrentPage());
                _drawerContainer.openDrawer(container);
			}
		}
	}

	/**
	 * Reusing a provider of the same class keeps its view and state; a new instance is created
	 * only when the resolved class differs or no provider exists yet.
	 */
	void setTableOfContentsForDocument(Document doc) {
        // determine the class of provider to use
        Class cls = tableOfContentsProviderClassForDocument(doc);

        // don't change providers if instance of a provider of the same class is already used
        if (tableOfContentsProvider() == null || !tableOfContentsProvider().getClass().equals(cls)) {
            setTableOfContentsProvider(cls, this);
        }
    }

	/**
	 * An undownloaded document locks the drawer closed so it cannot be swiped open; otherwise the
	 * provider picks the lock mode, with unlocked as the default when no provider is set.
	 */
	void setTableOfContentsLockMode() {
		_drawerContainer.setDrawerLockMode(currentDocumentIsDownloaded() ? tableOfContentsDrawerLockMode() : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	private int tableOfContentsDrawerLockMode() {
		if (tableOfContentsProvider() != null) {
			return tableOfContentsProvider().drawerLayoutLockMode();
		} else {
			return DrawerLayout.LOCK_MODE_UNLOCKED;
		}
	}

	// Search
	private boolean toggleSearch() {
		// The visibility of the results popover decides the direction; since showSearch keeps that
		// popover hidden for an empty query, a second tap in that case calls showSearch again
		// instead of closing search.
		if (_searchPopoverView.getVisibility() != View.VISIBLE) {
			showSearch();
		} else {
			closeSearch();
		}
		return true;
	}

	/**
	 * Closes the drawer first and copies the main toolbar's colours so the search toolbar matches
	 * it.
	 */
	private void showSearch() {
        hideTableOfContents(true);
		if (_addToLayout != null) {
			_addToLayout.setVisibility(View.GONE);
		}

		_searchToolbar.setBackgroundColor(toolbar().backgroundColor());
		_searchToolbar.setTintColor(toolbar().tintColor());
		_searchToolbar.setVisibility(View.VISIBLE);

        // The query field is reached by position: the search toolbar's third child must be a
        // LinearLayout whose first child is the EditText, or these casts fail. An empty query
        // focuses the field and keeps the results hidden; an earlier query reopens its results
        // without taking focus.
        LinearLayout linearLayout = (LinearLayout)_searchToolbar.getChildAt(2);
        EditText editText = (EditText)linearLayout.getChildAt(0);
        if (editText == null || editText.getText() == null || editText.getText().length() == 0) {
            _searchToolbar.takeFocus();
            _searchPopoverView.setVisibility(View.GONE);
        } else {
            _searchToolbar.clearFocus();
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
		KGAnalyticsManager.sharedInstance().trackSearchOpened();
	}

	/**
	 * Detaches the table of contents, page control, image store and search from their data; the
	 * ToC selection is cleared before its data source is removed.
	 */
	void clearDataSource() {
		if (tableOfContentsProvider() != null) {
			tableOfContentsProvider().updateContentsSelectionForPageWithToken(null);
			tableOfContentsProvider().setDataSource(null);
		}
		pageControl().setDataSource(null);
		pageControl().setImageStore(null);

		if (searchControl() != null) {
			searchControl().setDataSource(null);
		}
	}

	/**
	 * Hides the soft keyboard using the search control's window token, then hides both the results
	 * popover and the search toolbar; _searchControl must already exist.
	 */
	private void closeSearch() {
		InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this._searchControl.getWindowToken(), 0);
		_searchPopoverView.setVisibility(View.GONE);
		_searchToolbar.setVisibility(View.GONE);
	}

	/**
	 * Same pattern as toggleSearch, driven by the audio popover's visibility; always returns true.
	 */
	private boolean toggleAudioPlayer() {
		if (_audioPopoverView.getVisibility() != View.VISIBLE) {
			showAudioPlayer();
		} else {
			closeAudioPlayer();
		}
		return true;
	}

	/**
	 * Unlike search, it leaves the drawer as it is; it hides the add-to layout, matches the main
	 * toolbar colours, resets the media icons and brings the popover above other views.
	 */
	private void showAudioPlayer() {
		if (_addToLayout != null) {
			_addToLayout.setVisibility(View.GONE);
		}

		_soundsToolbar.setBackgroundColor(toolbar().backgroundColor());
		_soundsToolbar.setTintColor(toolbar().tintColor());
		_soundsToolbar.resetIcons();
		_soundsToolbar.setVisibility(View.VISIBLE);
		_audioPopoverView.setVisibility(View.VISIBLE);
		_audioPopoverView.bringToFront();
		KGAnalyticsManager.sharedInstance().trackSoundPlayerOpened();
	}

	/**
	 * The null checks let it run before the audio views exist; it is also the outside-click
	 * handler of the audio popover, called by name.
	 */
	@SuppressWarnings("unused")
	private void closeAudioPlayer() {
		if (_audioPopoverView != null) {
			_audioPopoverView.setVisibility(View.GONE);
		}
		if (_soundsToolbar != null) {
			_soundsToolbar.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts a purchase request for the current document, marked as user-requested; the toolbar
	 * offers this update icon only when the document is downloaded and in state 1.
	 */
	private boolean updateCurrentDocument() {
		PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
		return true;
	}

	/**
	 * Stops playback, removes the playing observer added in initSoundPlayerControl and releases
	 * the player; clearing the field lets initSoundPlayerControl build a new one later.
	 */
	private void destroySoundPlayerControl() {
		closeAudioPlayer();

		if (_audioControl != null) {
			_audioControl.setPlaying(false);
			_audioControl.removeObserver(this, "playing");
			_audioControl.release();
			_audioControl = null;
		}
	}

	/**
	 * Without an audio control the icon is marked invalid. Otherwise the drawable is chosen in
	 * priority order, playing first, then tracks on the current page, then plain audio, tinted
	 * with the theme's toolbar tint colour.
	 */
	private void updateAudioIcon() {
		PPToolbar toolbar = toolbar();
		if (toolbar != null) {
			if (_audioControl == null) {
				toolbar.setIconValidity("audio", false);
				toolbar.resetIcons();
			} else {
				if (_soundsToolbar != null) {
					_soundsToolbar.setIconSelectedState("mediaplay", _audioControl.playing());
				}

				int iconResId = _audioControl.playing() ? R.drawable.audioplaying :
					(_audioControl.pageNumberHasTracks(pageControl().pageNumber()) ? R.drawable.audioavailable :
					R.drawable.audio);
				PPTheme theme = PPTheme.currentTheme();
				toolbar.setIconDrawable("audio", new PPStateDrawable(iconResId, theme.colorForKey("Document.Toolbar.TintColor"), 0));
			}
		}
	}

	// Scrapbooking
	boolean scrapbookPage(boolean showsheet) {
		// With showsheet true a dialog is always shown: add or remove plus scrapbook when the page
		// can be scrapbooked, or scrapbook alone otherwise. With showsheet false the first entry
		// is applied at once, so the page is added or removed; if the page cannot be scrapbooked
		// nothing happens. Always returns true.
		int pageNumber = -1;
		int index = -1;
		// Translates the pager's page number through its URL into the numbering of the document's
		// data source, which the scrapbook uses; an index of -1 means the page is not in the
		// scrapbook yet.
		if (pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
			URL url = pageControl().dataSource().urlForPageNumber(pageControl().pageNumber());
			pageNumber = currentDocument().dataSource().pageNumberForURL(url);
			index = appDelegate().scrapbook().indexForPageNumber(pageNumber, currentDocument());
		}

		String scrapbook = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
		CharSequence[] array = {scrapbook};

		if (pageNumber == -1 || !canScrapbookPage(pageControl().pageNumber())) {
			// Scrapbook is disabled for this page
		} else if (index == -1) {
			array = new CharSequence[] {
				PPStringUtils.get(R.string.pugpig_scrapbooking_add),
				scrapbook
			};
			if (!showsheet) {
				actionSheetClickedButtonAtIndex(array, 0);
			}
		} else {
			array = new CharSequence[] {
				PPStringUtils.get(R.string.pugpig_scrapbooking_remove),
				scrapbook
			};
			if (!showsheet) {
				actionSheetClickedButtonAtIndex(array, 0);
			}
		}

		if (showsheet) {
			createActionSheet(array).show();
		}

		return true;
	}

	/**
	 * Collects the page and, in spread mode, every landscape or portrait alternate reachable from
	 * it, then sorts the numbers in descending order; page 4 with a landscape alternate at page 9
	 * gives [9, 4].
	 */
	@SuppressWarnings("WeakerAccess")
	protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource dataSource) {
		ArrayList<Integer> related = orientationRelatedPageNumbersForURL(url, dataSource, new HashSet<URL>());
		Collections.sort(related, Collections.reverseOrder());

		return related;
	}

	/**
	 * The exclude set is shared through the recursion, and alternates are added to it before
	 * recursing, so each URL is visited at most once and alternate links that point back to each
	 * other still end. A URL the data source cannot resolve (-1) adds nothing and its alternates
	 * are not followed.
	 */
	protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource dataSource, Set<URL> exclude) {
		ArrayList<Integer> related = new ArrayList<>();

		exclude.add(url);

		// add current
		int pn = dataSource.pageNumberForURL(url);
		if (pn != -1) {
			related.add(pn);

			if (spreadMode) {
				ArrayList<URL> toAdd = new ArrayList<>();

				// landscape related
				ArrayList<URL> alternate = dataSource.linksForPageNumber(pn, "alternate/landscape");
				if (alternate != null) {
					for (URL alt : alternate) {
						if (!exclude.contains(alt)) {
							toAdd.add(alt);
						}
					}
					exclude.addAll(alternate);
				}

				// portrait related
				alternate = dataSource.linksForPageNumber(pn, "alternate/portrait");
				if (alternate != null) {
					for (URL alt : alternate) {
						if (!exclude.contains(alt)) {
							toAdd.add(alt);
						}
					}
					exclude.addAll(alternate);
				}

				// add (recursively)!
				for (URL alt : toAdd) {
					related.addAll(orientationRelatedPageNumbersForURL(alt, dataSource, exclude));
				}
			}
		}

		return related;
	}

	/**
	 * Each item passes its label array and the tapped index to actionSheetClickedButtonAtIndex,
	 * which acts on the label text rather than the position.
	 */
	AlertDialog createActionSheet(final CharSequence[] array) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setItems(array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				actionSheetClickedButtonAtIndex(array, which);
			}
		});

		return alertDialogBuilder.create();
	}

	/**
	 * Acts by comparing the chosen label with the localised add, remove and scrapbook strings, so
	 * the array must come from scrapbookPage. Remove gathers the scrapbook index of every related
	 * page that is present; add saves every related page number; any other label opens the
	 * scrapbook. Nothing happens while no valid page is shown.
	 */
	void actionSheetClickedButtonAtIndex(CharSequence[] array, int index) {
		if (pageControl() != null && pageControl().pageNumber() >=0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
			URL url = (pageControl().dataSource()).urlForPageNumber(pageControl().pageNumber());

			// resolve to page number
			ArrayList<Integer> related = orientationRelatedPageNumbersForURL(url, (DocumentExtendedDataSource) _currentDocument.dataSource());

			String scrapbook = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
			String remove = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
			String add = PPStringUtils.get(R.string.pugpig_scrapbooking_add);

			String text = array[index].toString();

			if( text.equals(remove) ) {
				ArrayList<Integer> toRemove = new ArrayList<>();
				for (Integer anInt : related) {
					int item = appDelegate().scrapbook().indexForPageNumber(anInt, _currentDocument);
					if (item != -1) {
						toRemove.add(item);
					}
				}
				if( toRemove.size() > 0 ) {
					scrapbookRemoveItem(toRemove);
				}
			} else if( text.equals(scrapbook) && !pageNumberIsFree(pageControl().pageNumber())) {
				appDelegate().openScrapbook();
			} else if( text.equals(add) ) {
				if (related.size() > 0) {
					scrapbookAddItem(related);
				}
			} else {
				appDelegate().openScrapbook();
			}
		}
	}

	/**
	 * Always true inside ScrapbookingViewController; elsewhere the page must be free and the data
	 * source must allow scrapbooking for that page number.
	 */
	private boolean canScrapbookPage(int pageNumber) {
		return ((this instanceof ScrapbookingViewController) || (_pageControl != null && pageNumberIsFree(pageNumber) && PPDataSourceUtils.canScrapbookPageNumber(_pageControl.dataSource(), pageNumber)));
	}

	/**
	 * Every page counts as free here; this one answer gates sharing, scrapbooking, the scrapbook
	 * menu and audio tracks in this class.
	 */
	boolean pageNumberIsFree(@SuppressWarnings("unused") int pageNumber) {
		return true;
	}

	/**
	 * Both scrapbook toggles change together so the icon and the direct toggle agree; the direct
	 * toggle's text names the action its next tap takes, here add.
	 */
	private void scrapbookToggleShowAdd() {
		if (toolbar() != null) {
			setScrapbookToggleState(false, "scrapbooktoggle", null);
			setScrapbookToggleState(false, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_add));
		}
	}

	private void setScrapbookToggleState(boolean selected, String tag, String title) {
		this.toolbar().setIconSelectedState(tag, selected);
		if (title != null) {
			this.toolbar().setIconText(tag, title);
		}
	}

	/**
	 * Counterpart of scrapbookToggleShowAdd, selecting both toggles and labelling the direct one
	 * remove.
	 */
	private void scrapbookToggleShowRemove() {
		if (toolbar() != null) {
			setScrapbookToggleState(true, "scrapbooktoggle", null);
			setScrapbookToggleState(true, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_remove));
		}
	}

	/**
	 * Shows the saving notice, then runs saveScrapbookPages by name after a 0.01 delay instead of
	 * inline, letting the notice appear before the save starts; the notice hides itself after 0.5.
	 */
	private void scrapbookAddItem(final ArrayList<Integer> relatedPageNumbers) {
        showNoticeOverlay(PPStringUtils.get(R.string.pugpig_label_scrapbook_saving), 0.5f);
        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPages", relatedPageNumbers, 0.01f);
	}

	/**
	 * Adds each related page in turn; if any add throws, the toggles return to the add state and
	 * the error is logged, while pages added before the failure remain in the scrapbook.
	 */
	@SuppressWarnings("unused")
	private void saveScrapbookPages(ArrayList<Integer> relatedPageNumbers){
        try {
            for (Integer relatedPageNumber : relatedPageNumbers) {
                appDelegate().scrapbook().addPageNumber(relatedPageNumber, currentDocument());
            }
            KGAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());

            scrapbookToggleShowRemove();
        } catch (Exception e) {
            scrapbookToggleShowAdd();
            PPLog.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
	}

	/**
	 * The removing notice is shown only when its localised string is non-empty; the removal itself
	 * is deferred by name, as saving is.
	 */
	private void scrapbookRemoveItem(final ArrayList<Integer> scrapbookIndexes) {
        String notice = PPStringUtils.get(R.string.pugpig_label_scrapbook_removing);
		if (!PPStringUtils.isNullOrEmpty(notice)) {
            showNoticeOverlay(notice, 0.5f);
        }
        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPages", scrapbookIndexes, 0.01f);
	}

	/**
	 * Removes each given scrapbook index in order, reports the new scrapbook to analytics and
	 * switches the toggles back to add.
	 */
	@SuppressWarnings("unused")
	private void unsaveScrapbookPages(ArrayList<Integer> scrapbookIndexes){
		for (Integer scrapbookIndex : scrapbookIndexes) {
			appDelegate().scrapbook().removePageAtIndex(scrapbookIndex);
		}
		KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());

		scrapbookToggleShowAdd();
	}

    /**
     * Acts only while the pager is at rest. With zooming enabled it flips full-page mode;
     * otherwise it shows or hides the thumbnail strip with an animation. Always returns true.
     */
    private boolean toggleThumbnailView() {
        if (isPageControlNotScrolling()) {
            if (canZoomPages) {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            } else {
                boolean isVisible = _thumbnailControl.getVisibility() == View.VISIBLE;

                Animation.setHidden(_thumbnailControl, isVisible, 24, 0.5f);
                _thumbnailControl.setHidden(isVisible);
            }
            wasFullMode = !wasFullMode;
        }
        return true;
	}

	void returnToDocumentPicker() {
		appDelegate().returnToDocumentPicker();
	}

	/**
	 * When zoomed into a full page it closes the drawer and zooms out, but only while the pager is
	 * at rest; in any other mode it returns to the document picker.
	 */
	void returnToThumbnailView() {
		if (canZoomPages && pageControl().isFullPageMode()) {
			if (isPageControlNotScrolling()) {
				hideTableOfContents(true);
				pageControl().setFullPageMode(false, true);
			}
		} else {
			returnToDocumentPicker();
		}
	}

	void closeViewController() {
		returnToDocumentPicker();
	}

	/**
	 * Chooses the navigation icon: contents for a downloaded document, back for a scrapbook opened
	 * over a running document view, home otherwise. It then marks each feature icon valid or
	 * invalid and refreshes selection states before resetIcons redraws the toolbar.
	 */
	void refreshToolbarIcons() {
		if (toolbar() != null) {
			if (currentDocumentIsDownloaded()) {
                toolbar().setNavigationIcon("tableofcontents");
            } else if (this instanceof ScrapbookingViewController &&
                    appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
                toolbar().setNavigationIcon("back");
            } else {
				toolbar().setNavigationIcon("home");
			}

			// In the scrapbook view the subclass decides; elsewhere scrapbooking needs a data
			// source that implements per-page entries. Search, thumbnails, text size and night
			// mode stay valid when either scrapbooking is on or the document is downloaded.
			boolean scrapbookEnabled = this instanceof ScrapbookingViewController ?
					((ScrapbookingViewController) this).showScrapbookIcon() :
					PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());
			toolbar().setIconValidity("share",  PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
			toolbar().setIconValidity("scrapbooktoggle", scrapbookEnabled);
			toolbar().setIconValidity("scrapbookdirecttoggle", scrapbookEnabled);

			toolbar().setIconValidity("audio", currentDocumentIsDownloaded() && _audioControl != null && _audioControl.hasTracks());
			toolbar().setIconValidity("search", scrapbookEnabled || currentDocumentIsDownloaded());
			toolbar().setIconValidity("thumbnails", scrapbookEnabled || currentDocumentIsDownloaded());
			toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
			toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
			toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
			toolbar().setIconValidity("textresize", scrapbookEnabled || currentDocumentIsDownloaded());
			toolbar().setIconValidity("nightmodetoggle", scrapbookEnabled || currentDocumentIsDownloaded());

			refreshToolbarIconStates();
			toolbar().resetIcons();
		}
	}

	/**
	 * Reports the screen to analytics: the synopsis when no content is loaded, a page view in
	 * full-page mode, and the navigator otherwise.
	 */
	protected void becomeScreen() {
		if ((pageControl() == null) || (pageControl().dataSource() == null)) {
			KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
        } else if (pageControl().isFullPageMode()) {
            KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
		} else {
			KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
		}
	}

	/**
	 * Flips the provider's edit mode and mirrors it in the reorder icon's selected state.
	 */
	private boolean toggleTableOfContentsEdit() {
		if (tableOfContentsProvider() !=null) {
			boolean mode = !tableOfContentsProvider().editMode();
			tableOfContentsProvider().setEditMode(mode);
			if (_tableOfContentsToolbar != null) {
				_tableOfContentsToolbar.setIconSelectedState("reorder", mode);
			}
		}
		return true;
	}

	/**
	 * Handlers are named by string, so updateFontSize, nightModeChange, searchQueryChange,
	 * refreshProducts, setObserversOnWebview and searchSelectionChanged must keep those names, and
	 * removeObservers must mirror each registration. The page control and search control must
	 * already exist, which is why viewDidLoad calls this near its end.
	 */
	void addObservers() {
		NotificationCenter.addObserver(this, "updateFontSize", "PPTextSizeChangeNotification", null);
		NotificationCenter.addObserver(this, "nightModeChange", "PPNightModeChangeNotification", null);
		NotificationCenter.addObserver(this, "searchQueryChange", "PPSearchQueryChanged", null);

		NotificationCenter.addObserver(this, "refreshProducts", Application.DidBecomeActiveNotification, null);
		pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", PagedDocControl.WEB_VIEW_CHANGED);

		pageControl().addObserver(this, "fullPageMode", 1, null);
		pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);

		_searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
	}

	/**
	 * The null checks let this run after parts have been torn down; besides mirroring addObservers
	 * it also unregisters the page control's load event.
	 */
	void removeObservers() {
		NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
		NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
		NotificationCenter.removeObserver(this, "PPSearchQueryChanged", null);
		NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);

        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

		if (pageControl() != null) {
			if (pageControl().innerPagedDocControlEx() != null) {
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", PagedDocControl.WEB_VIEW_CHANGED);
            }

			pageControl().removeObserver(this, "fullPageMode");
			pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");
			pageControl().unregisterLoadEvent();
		}

		if (_searchControl != null) {
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
        }
	}

	/**
	 * Order matters: observers are removed while the page control still exists, then the web view,
	 * actions view, page control and popovers are destroyed, and only then are the references
	 * cleared, with setPageControl releasing the old control's memory.
	 */
	private void cleanUpAllReferences() {
		PromoSlotsManager.sharedInstance().popDelegate(this);
		removeObservers();

		if (currentWebview() != null) {
			currentWebview().destroy();
		}

		if (documentActionsView() != null) {
			documentActionsView().destroy();
		}

		if (pageControl() != null) {
			pageControl().destroy();
		}

		if (popoverManager != null) {
            popoverManager.destroyAll();
        }
		setPageControl(null);
		setToolbar(null);
		destroySoundPlayerControl();
	}

	/**
	 * Acts only when the stored setting differs from the cached flag, toggling the pp-is-nightmode
	 * body class and recolouring the page background.
	 */
	private void nightModeChange() {
		boolean enabled = new UserDefaults().boolForKey("KGNightMode");
		if (enabled != _nightModeEnabled) {
			_nightModeEnabled = enabled;
			if (_nightModeEnabled) {
				pageControl().addBodyClass("pp-is-nightmode");
			} else {
				pageControl().removeBodyClass("pp-is-nightmode");
			}
			updatePageControlColour();
		}
	}

	/**
	 * Pushes the stored font size only when it differs from the page control's current size.
	 */
	private void updateFontSize() {
		float fontSize = new UserDefaults().floatForKey("fontSize");
		if (fontSize != pageControl().fontSize()) {
			pageControl().setFontSize(fontSize);
		}
	}

	@SuppressWarnings("WeakerAccess")
	protected void updatePageControlColour() {
		// With the prefix Document, night mode looks up Document.Page.DarkBackgroundColor and day
		// mode Document.Page.BackgroundColor, with white passed as the default colour.
		String key = PPStringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : "");
		_pageControl.setBackgroundColor(PPTheme.currentTheme().colorForKey(key, Color.WHITE));
	}

	/**
	 * Dispatches on the URL host: onImageClick opens a full-screen image viewer for the path
	 * without its leading slash, trackAnalyticsEvent forwards the query string, browseproductlist
	 * opens the shop for a document in state 5, and any other host goes to the app's internal
	 * router and, if that declines it, to the JavaScript bridge.
	 */
	@Override
	public void documentDidExecuteCommand(PagedDocControl documentControl, URL url) {
		final String host = url.getHost();
		if ( host.equals("onImageClick") ) {
			ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, documentControl, url.getPath().substring(1));
			// The viewer is styled before init, and its current image name, or ? when the page is
			// out of range or has no URL, is reported to analytics.
			launcher.onInit(new RunnableWith<ViewController>() {
				@Override
				public void run(ViewController controller) {
					ImageViewController ivc = (ImageViewController) controller;
					PPTheme.currentTheme().styleFullscreenImageView(ivc);
					ivc.init();
					String imageName = "?";
					if (ivc.pageNumber() < ivc.numberOfPages()) {
						URL imageURL = ivc.urlForPageNumber(ivc.pageNumber());
						if (imageURL != null) {
							imageName = URLUtils.URLLastPathComponent(imageURL);
						}
					}
					KGAnalyticsManager.sharedInstance().trackFullScreenImage(imageName);
				}
			});
			presentViewController(launcher);
		} else if ( host.equals("trackAnalyticsEvent") ) {
			KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(url.getQuery());
		} else if (host.equalsIgnoreCase("browseproductlist")) {
			if (currentDocument().state() == 5) {
				refreshProducts();

				final URL productURL = ShoppingViewController.productURLFromDocument(currentDocument());
				if (productURL != null) {
					presentViewController(ViewLauncher.launcherForClass(ShoppingViewController.class,currentDocument(),productURL,url));
				}
			}
		} else if (!appDelegate().routeInternalAppURL(url)){
			JavascriptBridge.sharedBridge().didExecuteCommand(documentControl, url);
		}
	}

	/**
	 * Always returns false; no link is claimed here.
	 */
	@Override
	public boolean documentDidClickLink(PagedDocControl documentControl, URL url) {
		return false;
	}

	void refreshProducts() {
		if (_currentDocument != null && _currentDocument.state() == 5) {
			ShoppingViewController.refreshProductsForDocument(_currentDocument);
		}
	}

	/**
	 * Picks a tocHero slot: the first shown slot whose filter matches the currently reading
	 * document wins and ends the loop; without such a match, the last shown unfiltered slot is
	 * used. With no reading document or no slots the promo is cleared.
	 */
	@Override
	public void promoSlotsChanged() {
		ArrayList<PromoSlot> placementPromos = PromoSlotsManager.sharedInstance().promosWithPlacement("tocHero");
		PromoSlot result = null;

		Document doc = DocumentManager.sharedManager().currentlyReadingDocument();
		if (placementPromos != null && doc != null) {
			for (PromoSlot promoSlot : placementPromos) {
				// if this slot should be shown
				if (PromoSlotsManager.sharedInstance().shouldShowPromo(promoSlot)) {
					// if this slot is period-/price-filtered
					if (promoSlot.filterKeys() != null) {
						if (PromoSlotsManager.sharedInstance().shouldShowFilteredPromoForDocument(promoSlot, doc)) {
							result = promoSlot;
							break;
						}
					} else {
						// slot is not filtered
						result = promoSlot;
					}
				}
			}
		}

		setPromoSlot(result);
	}

	/**
	 * Compares by reference, so passing the same slot does nothing; a different one detaches the
	 * old view, and positionPromoSlot attaches the new one.
	 */
	private void setPromoSlot(PromoSlot promoSlot) {
		if (_promoSlot != promoSlot) {
			if (_promoSlot != null) {
				PPViewUtils.removeFromSuperView(_promoSlot);
			}
			_promoSlot = promoSlot;
			positionPromoSlot();
		}
	}

	private void styleTableOfContents() {
		if (tableOfContentsProvider() instanceof PPStandardTableOfContentsProvider) {
			((PPStandardTableOfContentsProvider) tableOfContentsProvider()).styleToc(currentDocument());
		}
		setTableOfContentsLockMode();
	}

	/**
	 * Case-insensitive match: a pane_model category of horizontal in any letter case returns true,
	 * while any other value or a missing category returns false.
	 */
	boolean showAllPanesForDocument(Document document) {
		String style = document.categoryWithScheme("http://schema.pugpig.com/pane_model");
		return (style != null && style.toUpperCase(Locale.US).equals("HORIZONTAL"));
	}

	boolean goToPageForUniqueToken(PPUniquePageToken uniqueToken, boolean animated) {
		return pageControl().goToPageForUniqueToken(uniqueToken, animated);
	}

	/**
	 * Reads the page's header_style property into options. display=none hides the toolbar and
	 * remembers that this page did it; hide_toc removes the navigation icon. The logo, title and
	 * background colour are then worked out from the defaults and the display option.
	 */
	private void updateToolbarForPageNumber(int pageNumber) {
		Dictionary headerOptions = null;
		DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource) pageControl().dataSource();
		if (dataSource != null) {
			ArrayList properties = null;
			// Out-of-range numbers, including -1 while no page is shown, leave the options null so
			// the defaults apply.
			if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
				properties = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");
			}
			if (properties != null && properties.size() > 0) {
				headerOptions = PPStringUtils.dictionaryFromPugpigPropertyString((String) properties.get(0));
			}

			boolean hideToc = headerOptions != null && headerOptions.objectForKey("hide_toc") != null;
			if (toolbar() != null) {
				if (headerOptions != null && "none".equalsIgnoreCase((String)headerOptions.objectForKey("display"))) {
					// Records the hide only when the toolbar was showing, so a toolbar already
					// hidden by scrolling is not forced back on when the next page arrives.
					hiddenToolbarForPage = !toolbarIsHidden;
					hideToolbar(true, true);
				} else if (hiddenToolbarForPage) {
					hiddenToolbarForPage = false;
					showToolbar(true, true);
				}
				// The navigation icon is only cleared or restored when its presence disagrees with
				// hide_toc, avoiding repeated resets on every page change.
				if (hideToc && toolbar().getNavigationIcon() != null) {
					toolbar().setNavigationIcon((String)null);
				} else if (!hideToc && toolbar().getNavigationIcon() == null) {
					toolbar().setNavigationIcon("tableofcontents");
				}
			}
		}

		//Defaults
		int logo = defaultToolbarLogoResource;
		int color = _defaultToolbarColor;
		String title = PPStringUtils.get(R.string.pugpig_title_toolbar);
		if (TextUtils.isEmpty(title)) title = null;

		String display = headerOptions != null ? (String)headerOptions.objectForKey("display") : null;
		if (display != null) {
			String lower = display.toLowerCase(Locale.getDefault());
			// image(name) names a theme image: for image(Logo.png) the substring is Logo.png,
			// characters other than letters, digits, underscore and dot become underscores, and
			// the extension is dropped to look up Logo. The substring comes from the original
			// text, so case is kept; the lower-case copy is only used for matching.
			if (lower.startsWith("image(") && lower.endsWith(")") ) {
				String image = display.substring(6, lower.length()-1).replaceAll("[^a-zA-Z0-9_\\.]", "_");

				PPTheme theme = PPTheme.currentTheme();
				logo = theme.imageForResourceName(PPStringUtils.stringByRemovingFileExtension(image));
			} else if ( lower.equals("image") ) {
				// Plain image keeps the default logo, or uses the bundled logo drawable when the
				// default is 0.
				if (logo == 0) logo = R.drawable.logo;
			} else if ( lower.equals("section")) {
				title = null;
			} else if ( lower.equals("title")) {
				// title uses the page's own title, and text(Hello) shows Hello as the title.
				title = dataSource.titleForPageNumber(pageNumber);
			} else if ( lower.startsWith("text(") && lower.endsWith(")") ) {
				title = display.substring(5, lower.length() - 1);
			}
		}

		// if no header (or section was explicitly requested)
		if ( title == null && dataSource != null && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
			// A null title, whether from section, an empty configured title or no header at all,
			// falls back to the page's section name.
			title = dataSource.sectionForPageNumber(pageNumber);
		}

		// A logo replaces the title; only positive resource ids count, so 0 or the -1 sentinel
		// shows the title instead.
		if (logo > 0) {
			toolbar().setLogo(logo);
			toolbar().setTitle(null);
		} else {
			toolbar().setLogo(0);
			toolbar().setTitle(title);
		}

        //Set background color if header provides one.
        String backgroundColor = headerOptions != null ? (String)headerOptions.objectForKey("backgroundcolor") : null;
        if (backgroundColor != null) {
            int providedColor = PPColorUtils.colorFromString(backgroundColor);
            // When the value does not parse to a colour, the default toolbar colour stays in place.
            if (providedColor != PPTheme.NO_COLOR) {
                color = providedColor;
            }
        }
		// Skips re-setting a background colour that is already in place.
		if (toolbar().backgroundColor() != color) {
			toolbar().setBackgroundColor(color);
		}
	}

	/**
	 * In spread mode the ToC may list only one orientation of a page; if the token is not found
	 * there, it is looked up through the alternate link for the active orientation, such as
	 * alternate/landscape when that orientation is 1.
	 */
	private void updateTableOfContentsSelection(int pageNumber) {
		if (pageControl() != null && pageControl().dataSource() != null && tableOfContentsProvider() != null) {
			PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, pageControl().dataSource());

			if (spreadMode) {
				// make sure we find the item in the ToC. If not, fall back to first-orientation equivalent.
				DocumentExtendedDataSource tocDS = tableOfContentsProvider().dataSource();
				if (PPUniquePageToken.pageNumberForUniquePageToken(token, tocDS) == -1) {
					int pn = PPUniquePageToken.pageNumberForUniquePageToken(token, PPStringUtils.machineFormat("alternate/%s", stringFromOrientation(_pageControl.activeOrientation())), tocDS);
					token = PPUniquePageToken.uniquePageTokenForPageNumber(pn, tocDS);
				}
			}
			tableOfContentsProvider().updateContentsSelectionForPageWithToken(token);
		}
	}

	/**
	 * An empty result has no page to move to, so it is tracked and highlighted in the current
	 * page; otherwise the pager goes to the result's page and highlights it only if navigation
	 * succeeded, closing search on phones.
	 */
	void searchSelectionChanged() {
		// go to page
		if (_searchControl.currentResult() != null) {
			if (_searchControl.currentResult().isEmptyResult()) {
				KGAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
				_searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
			} else {
				PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(_searchControl.currentResult().pageNumber(), _searchControl.dataSource());
				if (goToPageForUniqueToken(token, true)) {
					_searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
					if (PPTheme.isPhone()) {
						closeSearch();
					}
				}
			}
		}
	}

	/**
	 * Any query change reveals the results popover above other views, even when showSearch had
	 * hidden it for an empty query.
	 */
	private void searchQueryChange() {
		if (_searchPopoverView.getVisibility() != View.VISIBLE) {
			_searchPopoverView.setVisibility(View.VISIBLE);
			_searchPopoverView.bringToFront();
		}
	}

	/**
	 * The pane manager and image store are set before the data source, so both are in place when
	 * the data source is set. Search mode is configured only once its views exist, and after
	 * refreshing the audio track list, next and previous are enabled only for more than one track.
	 */
	void openDataSource(DocumentDataSource dataSource, final DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
		pageControl().setPaneManager(paneManager);

		pageControl().setImageStore(imageStore);
		pageControl().setDataSource(dataSource);

		if (_searchControl != null && _searchPopoverView != null) {
			configureSearchMode();
		}

		if (_audioControl != null) {
			// refresh the track list of the audio controller
			_audioControl.refreshTracklist();

			if (_soundsToolbar != null) {
				_soundsToolbar.setIconEnabledState("medianext", _audioControl.numberOfTracks() > 1);
				_soundsToolbar.setIconEnabledState("mediaprevious", _audioControl.numberOfTracks() > 1);
			}
		}
	}

	void setCurrentPageURL(URL url) {
		_currentPageURL = url;
	}

    URL currentPageURL() { return _currentPageURL; }

    /**
     * verticalScroll is the gesture's distanceY, positive when the finger moves up. A visible
     * paywall always shows the toolbar, and AutoTop shows it whenever the page is at the top. At
     * density 2 it hides for a delta above 2 px and shows for one below -20 px; with Auto at the
     * top both thresholds double to 4 and -40, and a scroll position below -72 px hides it.
     */
    private void updateToolbarForScrollChange(Float verticalScroll) {
        WebView webview = currentWebview();
        if (_paywall != null && _paywall.getVisibility() == View.VISIBLE) {
            hideToolbar(false, true);
        } else if (webview != null) {
            PPToolbarVisibility visibility = PPConfig.sharedConfig().toolbarVisibility();
            // make toolbar visible if page is at top (and setting is on)
            if (visibility == PPToolbarVisibility.AutoTop && webview.getScrollY() <= 0) {
                hideToolbar(false, true);
            } else if (webview.getScrollY() < PPTheme.currentTheme().scaleToDisplayDensity(-36)) {
                // hide when bouncing top
                hideToolbar(true, true);
            } else {
                // 1 is the minimum scroll delta we need to be considered as a scroll
                float deltaSensitivity = visibility == PPToolbarVisibility.Auto && webview.getScrollY() <= 0 ? 2 : 1;

                if (verticalScroll > PPTheme.currentTheme().scaleToDisplayDensity(1) * deltaSensitivity) {
                    hideToolbar(true, true);
                } else if (verticalScroll < deltaSensitivity * PPTheme.currentTheme().scaleToDisplayDensity(-10)) {
                    hideToolbar(false, true);
                }
            }
        }
    }

	private void showToolbar(boolean visible, boolean animated) {
		hideToolbar(!visible, animated);
	}

	/**
	 * Returns early when there is no toolbar or the state is unchanged. Animated changes slide the
	 * toolbar by its own height, and only in that case are the system bars hidden, when the page
	 * is in full-page mode and the toolbar is hidden.
	 */
	void hideToolbar(boolean hidden, boolean animated) {
		if (toolbar() == null || hidden == toolbarIsHidden) {
			return;
		}
		toolbarIsHidden = hidden;

		// The listener reads the field, not the argument, at start and end, so if a later call
		// reverses the state mid-animation the toolbar is not made GONE or VISIBLE against the
		// newer request.
		if (animated) {
			//noinspection ResourceType
			toolbar().animate().translationY(hidden ? -toolbar().getHeight() : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if (toolbarIsHidden) {
						if (toolbar() != null) {
							toolbar().setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
					if (!toolbarIsHidden) {
						if (toolbar() != null) {
							toolbar().setVisibility(View.VISIBLE);
						}
					}
				}
			});
			//When the toolbar is hidden and full screen let the system bar be in immersive mode.
			PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !hidden);
		} else if (toolbar() != null) {
			if (!this.toolbarIsHidden) {
				toolbar().setTranslationY(0);
				toolbar().setVisibility(View.VISIBLE);
			} else {
				toolbar().setTranslationY(-toolbar().getHeight());
				toolbar().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Recomputes per-page icon states: share, scrapbook toggles, night mode and audio, then passes
	 * the inner page control and reading document to the toolbar icons as context.
	 */
	void refreshToolbarIconStates() {
		if (toolbar() != null) {
			// Sharing needs a shown page that is free and that the data source allows to be
			// shared.
			boolean canShare = pageControl() != null &&
					pageControl().pageNumber() > -1 &&
					pageNumberIsFree(pageControl().pageNumber()) &&
					PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber());
			toolbar().setIconEnabledState("share", canShare);
			toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));

			if (this instanceof ScrapbookingViewController) {
				scrapbookToggleShowRemove();
			} else {
				// check if this page is scrapbooked
				boolean pageScrapbooked = false;
				// Same URL translation as scrapbookPage, guarded so any missing scrapbook,
				// control, data source, document or out-of-range page simply counts as not
				// scrapbooked.
				if (appDelegate().scrapbook() != null && pageControl() != null && pageControl().dataSource() != null && pageControl().pageNumber() > -1 && pageControl().pageNumber() < pageControl().numberOfPages() && _currentDocument != null && _currentDocument.dataSource() != null) {
					URL url = pageControl().dataSource().urlForPageNumber(pageControl().pageNumber());
					int pageNumber = _currentDocument.dataSource().pageNumberForURL(url);
					int index = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);

					pageScrapbooked = (index != -1);
				}

				if (pageScrapbooked) {
					scrapbookToggleShowRemove();
				} else {
					scrapbookToggleShowAdd();
				}
			}

			//Night mode
			toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

			updateAudioIcon();

			//Pass the current context to the toolbar icons
			HashMap<String, Object> values = new HashMap<>();
            // Context keys are left out when their objects are missing, so icons must cope without
            // KGPagedDocControl or KGDocument.
            if ((_pageControl != null) && (_pageControl.innerPagedDocControlEx() != null)) {
                values.put("KGPagedDocControl", _pageControl.innerPagedDocControlEx());
            }

			Document document = DocumentManager.sharedManager().currentlyReadingDocument();
			if (document != null) values.put("KGDocument", document);
			_toolbar.updateToolbarIconsWithContext(values);
		}
	}

	/**
	 * Every download-dependent icon, the drawer lock and hideTableOfContents rely on this check.
	 */
	boolean currentDocumentIsDownloaded() {
		return PPDocumentUtils.isDownloaded(currentDocument());
	}

	private void updateToolbar() {
		if (pageControl() != null) {
			updateToolbarForPageNumber(pageControl().pageNumber());
		}

		refreshToolbarIconStates();

		updateAudioIcon();
	}

	Document currentDocument() {
		return _currentDocument;
	}

	PPDocumentActionsView documentActionsView() {
		return _documentActionsView;
	}

	private void setDocumentActionsView(PPDocumentActionsView documentActionsView) {
		this._documentActionsView = documentActionsView;
	}

	FrameLayout containerView() {
		return _containerView;
	}

	private void setContainerView(FrameLayout view) {
		this._containerView = view;
	}

	ImageView backgroundImage() {
		return _backgroundImage;
	}

	private void setBackgroundImage(ImageView backgroundImage) {
		this._backgroundImage = backgroundImage;
	}

	PPPagedDocControl pageControl() {
		return _pageControl;
	}

	/**
	 * Releases the old control's memory before replacing it, including when the replacement is
	 * null.
	 */
	private void setPageControl(PPPagedDocControl newPageControl) {
		if ( _pageControl != null ) {
			_pageControl.releaseMemory();
		}

		_pageControl = newPageControl;
	}

	SearchControl searchControl() {
		return _searchControl;
	}

	protected String spreadOrientation() {
		return spreadMode ? stringFromOrientation(activeOrientation) : null;
	}

	/**
	 * Only 1 maps to landscape; every other value reads as portrait.
	 */
	public static String stringFromOrientation(int orientation) {
		return (orientation == 1 ? "landscape" : "portrait");
	}

	/**
	 * Builds and opens the share sheet for the current page with Facebook, Twitter, email and
	 * generic services, added in that order, and reports the opening to analytics.
	 */
	private boolean showSharingActionSheet() {
		if (_addToLayout != null) {
			_addToLayout.setVisibility(View.GONE);
		}

		// share image?
		int pageNumber = pageControl().pageNumber();
		// An image relation for the page takes precedence; a screenshot is attached only when
		// there is none and the data source asks for one.
		String imageLinkRel = PPDataSourceUtils.shareImageRelationForPageNumber(_pageControl.dataSource(), pageNumber);
		boolean snapshotShare = (imageLinkRel == null) && PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber);

		boolean useURLHandedOverToEnvironment = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber);
		int formatID = useURLHandedOverToEnvironment ? R.string.pugpig_sharing_email_bodyformat_with_shareurl : R.string.pugpig_sharing_email_bodyformat;
		String emailBodyFormat= PPStringUtils.get(formatID);

		EmailSharing mailSharing = new EmailSharing(pageControl().innerPagedDocControlEx());
		FacebookSharing fbSharing = new FacebookSharing(pageControl().innerPagedDocControlEx());
		TwitterSharing twitterSharing = new TwitterSharing(pageControl().innerPagedDocControlEx());
        GenericSharing genericSharing = new GenericSharing(pageControl().innerPagedDocControlEx());
		ShareManager sharingViewController = new ShareManager("Share via");

		mailSharing.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_email_subjectformat));
		mailSharing.setBodyFormat(emailBodyFormat);
		twitterSharing.setTweetFormat(PPStringUtils.get(R.string.pugpig_sharing_twitter_tweetformat));
        genericSharing.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_subjectformat));
        genericSharing.setTextFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_textformat));

		if (imageLinkRel != null) {
			sharingViewController.attachImageLinkWithRelation(imageLinkRel);
		} else {
			sharingViewController.setAttachSnapshot(snapshotShare);
		}
		sharingViewController.addSharingService(fbSharing);
		sharingViewController.addSharingService(twitterSharing);
		sharingViewController.addSharingService(mailSharing);
		sharingViewController.addSharingService(genericSharing);
		sharingViewController.share();

		KGAnalyticsManager.sharedInstance().trackShareOpened();

		return true;
	}

	/**
	 * Maps toolbar tags to actions; the result says whether the tag was handled, and unknown tags
	 * return false.
	 */
	@Override
	public boolean handleIconClick(String iconTag) {
		switch (iconTag) {
			case "back":
				onBackPressed();
				return true;
			case "tableofcontents":
				return toggleTableOfContents();
			case "scrapbooktoggle":
				return scrapbookPage(true);
			case "scrapbookdirecttoggle":
				return scrapbookPage(false);
			case "search":
				return toggleSearch();
			case "audio":
				return toggleAudioPlayer();
			case "share":
				return showSharingActionSheet();
			case "thumbnails":
				return toggleThumbnailView();
			case "update":
				return updateCurrentDocument();
			case "archive":
				return promptToArchiveCurrentDocument();
			case "reorder":
				return toggleTableOfContentsEdit();
			case "nightmodetoggle": {
				//Stop the current snapshotting, as this is invalidated while changing the night mode.
				pageControl().stopSnapshotting();
				// Cached pane images are dropped because they were rendered in the old mode.
				pageControl().paneManager().imageStore().removeAllImages();

				// Snapshotting restarts and the icon changes only when the setter reports the new
				// mode was applied; otherwise the method returns false with snapshotting stopped.
				boolean contentNightMode = !PugpigProducts.contentNightMode();
				boolean updated = PugpigProducts.setContentNightMode(contentNightMode);
				if (updated) {
					toolbar().setIconSelectedState(iconTag, contentNightMode);
					//Restart the snapshotting after the mode has been updated.
					pageControl().startSnapshotting();
				}
				return updated;
			}
			// With three configured sizes, index 2 wraps to 0 and index 0 moves to 1; the result
			// is whether the setter accepted the new index.
			case "textresize":
				//Cycle through the font sizes defined in the config.
				return PugpigProducts.setContentFontSize((PugpigProducts.contentFontSize() + 1)
						% PPConfig.sharedConfig().fontSizes().size());
			case "wishlist":
                PPPopoverWishlist popoverWishlist = new PPPopoverWishlist();
                presentPopover(popoverWishlist, null, "Wishlist");
				return true;
		}

		return false;
	}

	/***
	 * Popovers
	 ***/

	@Override
	public String presentPopover(@NonNull Fragment popover, FrameLayout.LayoutParams layoutParams, String tag) {
		// popoverManager is created in viewDidLoad, so popovers can be presented only after it has
		// run.
		return popoverManager.present(popover, layoutParams, tag);
	}

	@Override
	public void hidePopover(String tag) {
		popoverManager.hide(tag);
	}

	@Override
	public void destroyPopover(String tag) {
		popoverManager.destroy(tag);
	}

	/**
	 * Routes by source: page number changes may reveal the toolbar and refresh the ToC selection
	 * and toolbar, fullPageMode changes recompute toolbar visibility, document state changes
	 * adjust the drawer and audio, and playing changes refresh the toolbar and report playback.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        //Handle events of the page control.
        PPToolbarVisibility visibilityPreference = PPConfig.sharedConfig().toolbarVisibility();
        if (object == pageControl()) {
			if (keyPath.equals("pageNumber")) {
                // Outside Auto visibility, turning a page in full-page mode brings the toolbar
                // back.
                if (visibilityPreference != PPToolbarVisibility.Auto && pageControl().isFullPageMode()) hideToolbar(false, true);
				updateTableOfContentsSelection(pageControl().pageNumber());
				updateToolbar();
			} else if (keyPath.equals("fullPageMode")) {
                // Visible unless the current page hid it, and then outside full-page mode, or at
                // the top with AutoTop, or always with Always.
                boolean visible = !hiddenToolbarForPage && (!pageControl().isFullPageMode()
                    || (visibilityPreference == PPToolbarVisibility.AutoTop && isPageAtTop())
                    || visibilityPreference == PPToolbarVisibility.Always);
				showToolbar(visible, true);
			}
        } else if (object == currentDocument() && keyPath.equals("state")) {
			// State 5 updates the drawer lock, may auto-open the drawer and builds the audio
			// control if missing; state 6 only updates the lock.
			if (currentDocument().state() == 5) {
				setTableOfContentsLockMode();
				autoOpenTableOfContents();
				initSoundPlayerControl();
			} else if (currentDocument().state() == 6) {
				setTableOfContentsLockMode();
			}
		} else if (keyPath.equals("playing") && change.objectForKey("old") != change.objectForKey("new")) {
			// Refreshes the toolbar, then reports start or stop with a label of number and title,
			// such as 3 - Intro.
			updateToolbar();

			// tracking
			String trackTitle = PPStringUtils.machineFormat("%d - %s", _audioControl.trackNumber(), _audioControl.currentTrackTitle());
			if (_audioControl.playing()) {
				KGAnalyticsManager.sharedInstance().trackSoundStarted(trackTitle);
			} else {
				KGAnalyticsManager.sharedInstance().trackSoundStopped(trackTitle);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
	}

	/**
	 * Uses the longer screen side as width, so the size is landscape-shaped in either orientation.
	 * The factor is density/7 capped at 0.2: density 2 gives 0.2, so a 1920x1080 screen yields
	 * 384x216; density 1 gives about 0.143.
	 */
	private Size computeThumbSize() {
		float density = getResources().getDisplayMetrics().density;
		float width = getResources().getDisplayMetrics().widthPixels;
		float height = getResources().getDisplayMetrics().heightPixels;

		if (height > width) {
			float temp = height;
			height = width;
			width = temp;
		}

		float factor = Math.min(0.2f, density / 7);

		return new Size((int)(width * factor), (int)(height * factor));
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		PPTheme theme = PPTheme.currentTheme();
		popoverManager = new PPPopoverManager(this, findViewById(R.id.popoversContainer));

		// The theme lookup happens only for the first screen loaded; later instances reuse the
		// stored id.
		if (defaultToolbarLogoResource == -1) {
			defaultToolbarLogoResource = theme.imageForResourceName("toolbarlogo");
		}

		_addToLayout = findViewById(R.id.addtolayout);

		setTableOfContentsContainer(findViewById(R.id.tableOfContentsContainer));
		setTableOfContentsPromoSlotContainer(tableOfContentsContainer().findViewById(R.id.promoSlotContainer));

		// Pairs with popDelegate in cleanUpAllReferences.
		PromoSlotsManager.sharedInstance().pushDelegate(this);

		// The drawer is taken as the ToC container's direct parent, so the layout must nest the
		// container directly in a DrawerLayout or this cast fails.
		_drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();
		GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {0x20000000, 0x06000000});
		// A 20 px faint gradient shadow along the drawer's start edge.
		shadow.setSize(20, 1);
		_drawerContainer.setDrawerShadow(shadow, Gravity.START);
		_drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}

			@Override
			public void onDrawerOpened(View drawerView) {
				KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
			}

			@Override
			public void onDrawerStateChanged(int newState) {}
		});

		// setup document view
		setContainerView(findViewById(R.id.containerView));
		setBackgroundImage(findViewById(R.id.backgroundImage));

		_tableOfContentsToolbar = findViewById(R.id.tableOfContentsToolbar);
		_tableOfContentsToolbar.setDelegate(this);

		// With the picker, a synopsis page control and a document actions view are used; without
		// it, a cover page control with a thumbnail strip and a refreshed-ago label in the drawer.
		if (hasPicker) {
			setDocumentActionsView(new PPDocumentActionsView(getContext()));
			PPViewUtils.addSubview(containerView(), documentActionsView(),
					new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
					18);
			documentActionsView().setArchiveDocumentAction(_archiveAction);

			PPPagedDocControlWithSynopsis pagedDoc = new PPPagedDocControlWithSynopsis(getContext());
			setPageControl(pagedDoc);
			pagedDoc.setShowSynopsis(canZoomPages);
			PPViewUtils.addSubview(containerView(), pagedDoc,
					new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
					18);
		} else {
			PPPagedDocControlWithCover pagedDoc = new PPPagedDocControlWithCover(getContext());
			setPageControl(pagedDoc);
			PPViewUtils.addSubview(containerView(), pagedDoc,
					new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
					18);

			// thumbnail navigator
			_thumbnailControl = new PagedDocThumbnailControl(getContext());
			_thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
			_thumbnailControl.setVisibility(View.GONE);
			PPViewUtils.addSubview(containerView(), _thumbnailControl,
					new Rect(0f, 0f, containerView().getWidth(), theme.scaleToDisplayDensity(150)),
					10);
			_thumbnailControl.setPageSeparation(10f);
			Size thumbSize = computeThumbSize();
			// Portrait thumbnails swap the computed landscape width and height.
			_thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
			_thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

			final AppDelegate appDelegate = (AppDelegate)Application.delegate();
			setTableOfContentsRefresh(tableOfContentsContainer().findViewById(R.id.tableOfContentsRefresh));
			theme.styleTableOfContentsRefresh(tableOfContentsRefresh());
			tableOfContentsRefresh().setVisibility(View.VISIBLE);
			appDelegate.refreshedAgoLabel = tableOfContentsRefresh();
			appDelegate.updateRefreshedAgoLabel();
		}

		int logo = theme.imageForResourceName("tableofcontentslogo");
		if (logo != 0) {
			_tableOfContentsToolbar.setLogo(logo);
		} else {
			_tableOfContentsToolbar.setTitle(PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
		}
		setToolbar(findViewById(R.id.documentToolbar));

		_paywall = new PaywallView(getContext());
		// Before Lollipop the paywall also gets a top margin equal to the toolbar height; on every
		// version its frame starts below the toolbar.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			_paywall.setMarginTop(toolbar().getHeight());
		}
		PPViewUtils.addSubview(containerView(), _paywall,
                new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()),
                10);
        pageControl().setPaywall(_paywall);

		if (defaultToolbarLogoResource != 0) {
			toolbar().setLogo(defaultToolbarLogoResource);
		}
		// Captured once the toolbar exists and before any page header can recolour it.
		_defaultToolbarColor = toolbar().backgroundColor();

		tableOfContentsContainer().setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor"));

		containerView().setBackgroundColor(theme.colorForKey("Document.BackgroundColor"));
		int backgroundImageResource = theme.imageForKey("Document.BackgroundImage");
		if (backgroundImageResource != 0) {
			backgroundImage().setImageResource(backgroundImageResource);
		}
		// All panes are shown only with variable partitioning, and scrolling is enabled only with
		// single-pane partitioning.
		pageControl().setShowAllPanes(pageControl().paneManager() instanceof VariablePanePartitioning);
		pageControl().setShowReflection(false);
		pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));

		if (documentActionsView()!=null){
			documentActionsView().setReservedThumbnailAreaWithTop(0.725f);
		}
		// The same 0.725 value goes to the actions view and to the page control so their thumbnail
		// areas agree.
		pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);

		pageControl().layoutSubviews();
		pageControl().setDelegate(this);
		pageControl().setImageViewingEnabled(true);
		pageControl().setMonitorPageUpdates(pageControl().dataSource() != null);
		pageControl().setScrollEnabled(pageControl().paneManager() instanceof SinglePanePartitioning);

		pageControl().initFontSizeFromUserDefaults();

		_nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
		updatePageControlColour();
		if (_nightModeEnabled) {
			pageControl().addBodyClass("pp-is-nightmode");
		}

		// A configured Body Class replaces pp-is-android; device type and subscriber status add
		// further classes for the page markup.
		String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
		if (bodyClass != null && bodyClass.length() > 0) {
			pageControl().addBodyClass(bodyClass);
		} else {
			pageControl().addBodyClass("pp-is-android");
		}
		pageControl().addBodyClass(PPTheme.isPhone() ? "pp-is-phone" : "pp-is-tablet");


		if (PPPurchasesManager.sharedManager().isSubscriber()) {
			pageControl().addBodyClass("pp-is-subscribed");
		}

		// The purchases manager's user info is merged into the custom data under ppUserInfo before
		// it is set back on the page control.
		Dictionary customDataDictionary = pageControl().customDataDictionary();
		Dictionary userInfoDictionary = PPPurchasesManager.sharedManager().userInfo();
		if (userInfoDictionary !=null ) {
			customDataDictionary.setObject(userInfoDictionary.map(), "ppUserInfo");
		}
		pageControl().setCustomDataDictionary(customDataDictionary);

		if (_thumbnailControl != null) {
			pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
		}

		// configure search
		_searchControl = new SearchControl(getContext());
		// One result per page and no built-in search bar or navigation buttons; the search toolbar
		// supplies the query and the popover shows the result list.
		_searchControl.maxResultsPerPage = 1;
		_searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
		_searchControl.setShowSearchBar(false);
		_searchControl.setShowNavigationButtons(false);
		_searchControl.setShowResultList(true);

		theme.styleSearchControl(_searchControl, themePrefix);
		// closeSearch is passed by name as the popover's outside-click handler.
		_searchPopoverView = createPopover(_searchControl, "closeSearch");
		containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
		_searchPopoverView.setVisibility(View.GONE);

		_searchToolbar = findViewById(R.id.searchToolbar);
		// Text changes update the search term; an explicit start runs the search.
		_searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
			@Override
			public void searchTextChanged(String text) {
				searchControl().setSearchTerm(text);
			}

			@Override
			public void startSearch(String text) {
				searchControl().searchText(text);
			}
		});
		_searchToolbar.setDelegate(new PPToolbarDelegate() {
			@Override
			public boolean handleIconClick(String iconTag) {
				switch (iconTag) {
					case "back":
						closeSearch();
						return true;
				}
				return false;
			}
		});

		// configure and style audio manager
		_soundsToolbar = findViewById(R.id.soundsToolbar);
		// The media buttons dereference _audioControl directly; initSoundPlayerControl creates it
		// just below.
		_soundsToolbar.setDelegate(new PPToolbarDelegate() {
			@Override
			public boolean handleIconClick(String iconTag) {
				switch (iconTag) {
					case "back":
						closeAudioPlayer();
						return true;
					case "mediaprevious":
						_audioControl.prevButtonClick();
						return true;
					case "mediaplay":
						_audioControl.playButtonClick();
						return true;
					case "medianext":
						_audioControl.nextButtonClick();
						return true;
				}
				return false;
			}
		});

		initSoundPlayerControl();

		// toolbar visibility
		final boolean toolbarVisible = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;

		// The Always flag is read once when the listener is built, so scroll gestures never move
		// the toolbar under that setting.
		pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!toolbarVisible && !hiddenToolbarForPage) {
					// The scroll delta is handed to updateToolbarForScrollChange by name with no
					// delay.
					PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", distanceY, 0);
				}
				return false;
			}

			// Double tap zooms to 5 at the tap point, or back to 1 when already zoomed, and only
			// in full-page mode with a zoomable page and a hidden paywall.
			@Override
			public boolean onDoubleTap(MotionEvent event){
			// toggle between the default and the zoomed-in scale
			if (_currentWebView != null && pageControl() != null && pageControl().isZoomable() && _paywall.getVisibility() == View.GONE && pageControl().isFullPageMode()) {
				_currentWebView.zoomToScale((_currentWebView.zoomScale() > 1) ? 1 : 5, event.getX(), event.getY());
			}
			return false;
			}
		});

		// Observers go near the end because addObservers needs the page control and search control
		// created above.
		addObservers();
		toolbar().setDelegate(this);
		_searchPopoverView.bringToFront();
	}

	/**
	 * With no web view the page counts as being at the top.
	 */
	private boolean isPageAtTop() {
		return (currentWebview() == null) || (currentWebview().getScrollY() <= 0);
	}

	/**
	 * Within 0.00001 of a whole pane number the pager is at rest: 3.000001 passes, 2.5 does not.
	 */
	private boolean isPageControlNotScrolling() {
		float fractionalPaneNumber = pageControl().fractionalPaneNumber();
		return Math.abs(fractionalPaneNumber - Math.round(fractionalPaneNumber)) <= 1e-05f;
	}

	@Override
	public void viewDidUnload() {
		cleanUpAllReferences();
		super.viewDidUnload();
	}

	/**
	 * Refreshes the promo, icons and header each time the screen appears, reports it to analytics,
	 * restarts snapshotting when content is loaded and keeps the keyboard hidden.
	 */
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();

		promoSlotsChanged();
		refreshToolbarIcons();

		if (pageControl() != null) {
			updateToolbarForPageNumber(pageControl().pageNumber());
		}

        // Notify analytics that we became an active screen
		becomeScreen();

		// Snapshotting is paired with the stop in viewWillDisappear.
		if ((pageControl() != null) && (pageControl().dataSource() != null)) pageControl().startSnapshotting();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	//Stop the snapshotting when leaving the view, and when rotating the screen, etc.
	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		if (pageControl() != null) pageControl().stopSnapshotting();
	}

    /**
     * Handles back in priority order: pop a fragment, close the audio popover, close search, close
     * the scrapbook, open the auto-open drawer in full-page mode, return to the picker, or close
     * the app. Always returns true, so each back press counts as handled here.
     */
    @Override
    public boolean hasHandledBackPress() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else if (_audioPopoverView != null && _audioPopoverView.getVisibility() == View.VISIBLE) {
            closeAudioPlayer();
        } else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else if (this instanceof ScrapbookingViewController) {
            closeViewController();
        } else if (shouldAutomaticallyOpenTOC && !tableOfContentsIsOpen() && pageControl() != null && pageControl().isFullPageMode()) {
            hideTableOfContents(false);
        } else if (hasPicker) {
            closeViewController();
        } else {
            appDelegate().closeApp();
        }
        return true;
    }

	/**
	 * Restoring after recreation shows the splash screen instead of restoring the saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		appDelegate().showSplashScreen();
	}

	AppDelegate appDelegate() {
		return _appDelegate;
	}

	void setAppDelegate(AppDelegate appDelegate) {
		this._appDelegate = appDelegate;
	}

	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
		super.willRotateToInterfaceOrientation(toInterfaceOrientation);

		// Resize container early on if a system bar is visible, to reduce clipping
		PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), toInterfaceOrientation);
	}

	/**
	 * The page control is laid out again for the new size, and a ToC width of -1 means full width,
	 * so the container is resized to the new container width.
	 */
	@Override
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {

		// resize views whose height is not defined in the layout
		if (pageControl() != null) {
			pageControl().layoutSubviews();
		}

		if (tableOfContentsProvider() != null && tableOfContentsProvider().tableOfContentsWidth() == -1) {
			ViewGroup.LayoutParams params = tableOfContentsContainer().getLayoutParams();
			params.width = _containerView.getWidth();
			tableOfContentsContainer().setLayoutParams(params);
            tableOfContentsContainer().invalidate();
		}

		positionPromoSlot();
	}

	/**
	 * Moves the provider's view into the placeholder, detaching it from any earlier parent first.
	 * If the view is not built yet, the method runs itself again by name and repeats until the
	 * view exists.
	 */
	private void positionTocProvider() {
        View view = tableOfContentsProvider().tableOfContentsView();
        if(view != null){
            if (view.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                viewGroup.removeView(view);
            }
            PPViewUtils.replaceViewWithParams(tableOfContentsContainer().findViewById(R.id.tableOfContentsPlaceHolder), view);

            float tableOfContentsWidth = tableOfContentsProvider().tableOfContentsWidth();
            ViewGroup.LayoutParams params = tableOfContentsContainer().getLayoutParams();
            // A width of -1 means the full display width.
            params.width = (int) (tableOfContentsWidth == -1 ? getContext().getResources().getDisplayMetrics().widthPixels : tableOfContentsWidth);
            tableOfContentsContainer().setLayoutParams(params);
            // Auto-open here applies only to the document view with a document in state 5.
            if (shouldAutomaticallyOpenTOC && this instanceof DocumentViewController && currentDocument() != null && currentDocument().state() == 5) {
                autoOpenTableOfContents();
            }

            positionPromoSlot();
        } else {
            // retry once the table of contents view is available
            Dispatch.performSelectorAfterDelay(this, "positionTocProvider", null, 0);
        }
	}

	/**
	 * Acts only once the ToC view is attached and a slot is set; the slot is detached and re-added
	 * with a height worked out for the container's width, so repeated calls, such as after
	 * rotation, do not add it twice.
	 */
	private void positionPromoSlot() {
		if (_tocProvider != null) {
			View view = _tocProvider.tableOfContentsView();
			if (view != null && view.getParent() != null && _promoSlot != null) {
				PPViewUtils.removeFromSuperView(_promoSlot);
				float height = _promoSlot.promoHeightForWidth(tableOfContentsContainer().getLayoutParams().width);
				tableOfContentsPromoSlotContainer().addView(_promoSlot);
				PPViewUtils.setViewFrame(_promoSlot, -1f, height, 0f);
				showPromoSlot();
			}
		}
	}

	void showPromoSlot() {
		if (_promoSlot != null) {
			_promoSlot.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Audio tracks follow the same free-page rule as sharing and scrapbooking.
	 */
	@Override
	public boolean canPlayTrackForPageNumber(int pageNumber) {
		return pageNumberIsFree(pageNumber);
	}

	//Table of Contents
	private void setTableOfContentsProvider(PPAbstractTableOfContentsProvider provider) {
		// The view is positioned before styling, and styling also sets the drawer lock mode.
		_tocProvider = provider;
		positionTocProvider();
		styleTableOfContents();
	}

	/**
	 * newInstance needs an accessible no-argument constructor; a failure is logged and leaves the
	 * current provider unchanged. The reorder icon is offered only when the new provider has an
	 * edit mode.
	 */
	private void setTableOfContentsProvider(Class<?> providerClass, PPContentViewTableOfContentsInterface contentView) {

		PPAbstractTableOfContentsProvider provider = null;
		try {
            provider = (PPAbstractTableOfContentsProvider) providerClass.newInstance();
		} catch (IllegalAccessException e) {
			PPLog.Log("IllegalAccessException: %s", e.getMessage());
		} catch (InstantiationException e) {
			PPLog.Log("InstantiationException: %s", e.getMessage());
		}

		if (provider != null) {
			setTableOfContentsProvider(provider.initWithContentView(contentView));
			if (_tableOfContentsToolbar != null) {
                _tableOfContentsToolbar.setIconValidity("reorder", provider.hasEditMode());
                _tableOfContentsToolbar.resetIcons();
            }
		}
	}

	PPAbstractTableOfContentsProvider tableOfContentsProvider() {
		return _tocProvider;
	}

	/**
	 * Wraps the data source so pages marked to be hidden in the ToC are filtered out, then
	 * reselects the current page.
	 */
	void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource) {
		if (tableOfContentsProvider() != null && dataSource != null) {
			KGFilteredDataSource filteredDataSource = new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
				@Override
				public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
					return !PPDataSourceUtils.shouldHidePageNumberInToC(dataSource, pageNumber);
				}
			});
			tableOfContentsProvider().setDataSource(filteredDataSource);
			//Update the selection of the current page in the table of contents.
			tableOfContentsProvider().updateContentsSelectionForPageWithToken(_pageControl.uniqueTokenForCurrentPage());
		}
	}

	/**
	 * Ignored without a token or loaded content; otherwise navigates with animation and closes the
	 * drawer.
	 */
	@Override
	public void selectPageWithToken(PPUniquePageToken token) {
		if (token != null && pageControl() != null && pageControl().dataSource() != null) {
			KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
			goToPageForUniqueToken(token, true);
			hideTableOfContents(true);
		}
	}

	/**
	 * Resolution order: the document's toc_style type mapped through config, then the built-in
	 * type names, then the configured class name, and finally the standard provider, so a class is
	 * always returned.
	 */
	private static Class<?> tableOfContentsProviderClassForDocument(Document document) {
		Class<?> returnClass = null;
		Dictionary tocStyle = null;

		if (document != null) {
			// get toc style from document
			String styleString = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
			if (styleString != null) {
				tocStyle = PPStringUtils.dictionaryFromPugpigPropertyString(styleString);
				if (tocStyle != null && tocStyle.objectForKey("type") != null) {
					String type = (String)tocStyle.objectForKey("type");
					if (type != null) {
						// check if we have a mapping for this type key in config
						Dictionary mapping = PPConfig.sharedConfig().tocProviders();
						if (mapping != null && mapping.objectForKey(type) != null) {
                            // The mapped name is resolved against com.altero.pugpig.ui and must be
                            // a table of contents provider class.
                            Class<?> cls = PPCustomClassHelper.classFromName((String) mapping.objectForKey(type), "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
                            if (cls != null) {
                                returnClass = cls;
							}
						}

						// fallback default
						if (returnClass == null) {
							// standard and sections both use the standard provider; unknown types
							// carry on to the config fallback.
							if (type.equals("standard") || type.equals("sections")) {
								returnClass = PPStandardTableOfContentsProvider.class;
                            } else if (type.equals("tiled")) {
								returnClass = PPTiledTableOfContentsProvider.class;
                            } else if (type.equals("stacked")) {
								returnClass = StackedTableOfContentsProvider.class;
							}
						}
					}
				}
				// autoopen only ever turns the static flag on; it stays on until setup runs again.
				if (tocStyle != null) {
					if (tocStyle.objectForKey("autoopen") != null) {
						shouldAutomaticallyOpenTOC = true;
					}
				}
			}
		}

		// fallback: check if there is a classname in config
		if (returnClass == null) {
			// A class name that does not resolve falls through to the standard provider.
			String className = PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class");
			Class<?> cls = PPCustomClassHelper.classFromName(className, "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
			if (cls != null) {
                returnClass = cls;
            }
		}

		// default to standard toc provider as last resort
		if (returnClass == null) {
			returnClass = PPStandardTableOfContentsProvider.class;
		}

		return returnClass;
	}

	private Label tableOfContentsRefresh() {
		return _tableOfContentsRefresh;
	}

	private void setTableOfContentsRefresh(Label tableOfContentsRefresh) {
		this._tableOfContentsRefresh = tableOfContentsRefresh;
	}

	/**
	 * Only the page control is asked to free memory here.
	 */
	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();

		if (pageControl() != null) {
			pageControl().releaseMemory();
		}
	}

	private void setup() {
		shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();
		hasPicker = PPConfig.sharedConfig().enableDocPicker();
		// Zooming requires the picker as well as its own config switch.
		canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();
		setAppDelegate((AppDelegate)Application.delegate());
		setOnBackPressedHandler(this);
	}

	////////// AUDIO SUBSECTION

	private void initSoundPlayerControl() {
		// Builds the player once; later calls do nothing until destroySoundPlayerControl clears
		// the field.
		if (_audioControl == null) {
            _audioControl = new SoundPlayerControl(getContext());
			_audioControl.initWithPageControl(pageControl().innerPagedDocControlEx());
			_audioControl.setPermissionsProvider(this);

			// style the sound player control
			_audioControl.setMinRowHeight((int)PPTheme.currentTheme().scaleToDisplayDensity(50));
			_audioControl.setShowMediaButtons(false);

			// The playing observer feeds observeValueForKeyPath, which refreshes the toolbar and
			// reports playback.
			_audioControl.addObserver(this, "playing", 3, null);
			PPTheme.currentTheme().styleSoundPlayer(_audioControl, themePrefix);

			// closeAudioPlayer is passed by name as the outside-click handler.
			_audioPopoverView = createPopover(_audioControl, "closeAudioPlayer");
			containerView().addView(_audioPopoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
			_audioPopoverView.setVisibility(View.GONE);
		}
	}

    //Utility methods

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        // Link clicks and commands on promo slots both go to the app delegate; the URL is not
        // used.
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    /**
     * Reuses a single overlay view, detaching it if it is still attached, then centres a 300x60 dp
     * frame: at density 2 in a 1080 px wide view the frame is 600 px wide at x 240.
     * hideNoticeOverlay runs by name after the given delay.
     */
    private void showNoticeOverlay(String text, float delay) {
        PPTheme theme = PPTheme.currentTheme();
        View notice = buildNoticeOverlay(text);
        if (notice.getParent() != null) {
            PPViewUtils.removeFromSuperView(notice);
        }

        float width = theme.scaleToDisplayDensity(300f);
        float height = theme.scaleToDisplayDensity(60f);
        Rect rect = new Rect(
                (view().getWidth() - width) * 0.5f,
                (view().getHeight() - height) * 0.5f,
                width,
                height
        );
        PPViewUtils.addSubview(view(), notice, rect, 45);

        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, delay);
    }

    /**
     * Removes the shared overlay from its parent if it is attached; the view is kept for the next
     * notice.
     */
    @SuppressWarnings("unused")
    private void hideNoticeOverlay() {
        if(this.noticeOverlay != null) {
            ViewGroup parent = (ViewGroup) this.noticeOverlay.getParent();
            if (parent != null) {
                parent.removeView(this.noticeOverlay);
            }
        }
    }

    /**
     * Creates the overlay once with a translucent black background and a centred white label;
     * later calls only replace the label text, which depends on the label staying the overlay's
     * first child.
     */
    private View buildNoticeOverlay(String message) {
        Rect frame = new Rect(0, 0, view().getWidth(), view().getHeight());
        if (noticeOverlay == null) {
            noticeOverlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(noticeOverlay, frame);
            noticeOverlay.setBackgroundColor(Color.argb(0x99,0,0,0));

            Label scrapbookOverlay = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22, Color.BLACK);
            scrapbookOverlay.setGravity(Gravity.CENTER);
            PPViewUtils.setViewFrame(scrapbookOverlay, frame);
            scrapbookOverlay.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            scrapbookOverlay.setLayoutParams(params);

            ((RelativeLayout) noticeOverlay).addView(scrapbookOverlay, params);
        }

        //Update the text of the overlay label with the new message.
        ((Label) ((ViewGroup) noticeOverlay).getChildAt(0)).setText(message);

        noticeOverlay.requestLayout();
        return noticeOverlay;
    }


}
