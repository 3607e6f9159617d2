package com.altero.pugpig.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Shows the feed's search page, or a message in place of the web view when offline or not
 * authorised.
 */
public class GlobalSearchViewController extends BrowserViewController {
	
	protected static URL globalSearchUrl;
	
	public static boolean canPerformGlobalSearch() { return globalSearchUrl != null; }
	
	/**
	 * Cleared on every call, so a feed without a search link turns global search off. Only the
	 * link's presence is checked; the page loaded is always /search.html against the feed's base
	 * URL.
	 */
	public static void configureWithFeed(OPDSFeed feed) {
		globalSearchUrl = null;
		String path = feed.stringFromQuery("/atom:feed/atom:link[@rel='search']/@href");
		if (path != null)
			globalSearchUrl = URLUtils.URLWithString("/search.html", feed.baseURL());
	}
	
	static boolean isAuthorisedForSearch() {
		// Search is open when there is nothing to subscribe to, otherwise only for subscribers
		PPPurchasesManager manager = PPPurchasesManager.sharedManager();
		
		boolean allowGlobalSearch = false;
		
		// If there are items in the Pugpig authorised list
		if (manager.pugpigAuths != null && manager.pugpigAuths.size() > 0)
			allowGlobalSearch = true;
		// Check if there are available subscriptions
		else if (manager.appStoreSubsAuth != null && manager.appStoreSubsAuth.availableSubscriptions().size() > 0)
			allowGlobalSearch = true;
		
		// With nothing to subscribe to this returns true; otherwise only subscribers get true.
		return !allowGlobalSearch || manager.isSubscriber();
	}

	@Override
	public void init() {
		super.init();
	}

	@Override
	public void loadURL(URL url) {
		super.loadURL(url);
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		
		// Adjust bounds of page container to fit below the status bar
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view().getLayoutParams();
		layoutParams.topMargin = PPTheme.dimenResourceValueInPixels(R.dimen.status_bar_height);
		
        PPTheme theme = PPTheme.currentTheme();
		int backgroundColor = theme.colorForKey("Picker.GlobalSearch.BackgroundColor");
		setBackgroundColor(backgroundColor);

		// Configure label to display msg to user if global search is not allowed
		Label label = theme.labelWithName("Picker.GlobalSearch", 22, backgroundColor); 		
		label.setMaxLines(3);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		label.setLayoutParams(params);
		label.setGravity(Gravity.CENTER);
		view().addView(label);
		
        // If not allowed, show label and hide webview
		if (!NetworkReachability.isNetworkReachable()) {
			label.setText(PPStringUtils.get(R.string.pugpig_label_globalsearch_offline));
			webView.setVisibility(View.GONE);
		}
		else if (!isAuthorisedForSearch()) {
			label.setText(PPStringUtils.get(R.string.pugpig_label_globalsearch_authorise));
			webView.setVisibility(View.GONE);
        }
        else {
        	label.setVisibility(View.GONE);
        	// With no search URL, nothing is loaded and the label stays hidden.
        	if (globalSearchUrl != null)
        	    loadURL(globalSearchUrl);
        }    	
	}
}
