/*
 * Popover fragment that shows the wishlist under a toolbar with back, share and delete actions. It
 * sizes itself through the delegate the manager gives it: full width in portrait, 320 dp in
 * landscape. It subscribes to WishlistManager changes while its view exists, refreshing the list
 * and enabling share and delete only when the wishlist has items.
 */
package com.altero.pugpig.ui;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.shopping.WishlistManager;
import com.altero.pugpig.shopping.WishlistUtils;
import com.altero.pugpig.shopping.WishlistView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

public class PPPopoverWishlist extends Fragment implements PPPopover {
    private FrameLayout.LayoutParams layoutParams = null;
    private PPPopoverDelegate delegate = null;
    private Runnable wishlistOnChangeDelegate;
    private WishlistView wishlistControl;
    private PPToolbar wishlistToolbar;

    // Private methods

    private void setContainerSize() {
        // Landscape here means screenWidthDp is greater than screenHeightDp. The delegate must
        // already be set, as PPPopoverManager.add does before committing, or this call throws.
        Configuration config = getResources().getConfiguration();

        layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT
        );

        if (config.screenWidthDp > config.screenHeightDp) {
            layoutParams.width = (int)PPTheme.currentTheme().scaleToDisplayDensity(320);
        }

        delegate.setLayoutParams(layoutParams);
    }

    private void updateWishlistToolbar() {
        // Both icons are valid only while the wishlist has at least one item; resetIcons redraws
        // them with the new validity.
        wishlistToolbar.setIconValidity("share", WishlistManager.sharedManager().wishlist().size() > 0);
        wishlistToolbar.setIconValidity("delete", WishlistManager.sharedManager().wishlist().size() > 0);
        wishlistToolbar.resetIcons();
    }

    // Overrides

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setContainerSize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PPTheme theme = PPTheme.currentTheme();

        View fragmentView = inflater.inflate(R.layout.popover_wishlist, container);

        wishlistToolbar = fragmentView.findViewById(R.id.wishlistToolbar);
        wishlistToolbar.setDelegate(new PPToolbarDelegate() {
            public boolean handleIconClick(String icon) {
                // "back" closes this popover through the manager. Unknown icons return false so
                // the toolbar can handle them itself.
                switch (icon) {
                    case "back":
                        delegate.destroy();
                        return true;
                    case "share":
                        WishlistUtils.shareListByEmail();
                        return true;
                    case "delete":
                        WishlistUtils.confirmClearAll();
                        return true;
                    default:
                        return false;
                }
            }
        });
        wishlistToolbar.setTitle(PPStringUtils.get(R.string.pugpig_wishlist_toolbar_title));

        wishlistControl = fragmentView.findViewById(R.id.wishlistView);
        wishlistControl.setBackgroundColor(theme.colorForKey("Wishlist.Products.List.BackgroundColor", 0xffffffff));

        // The returned listener object is kept so onDestroyView can unregister it. The refresh is
        // posted to the main queue because it touches views.
        wishlistOnChangeDelegate = WishlistManager.sharedManager().addOnChangeListener(new Runnable() {
            public void run() {
                Dispatch.mainQueue().post(new Runnable() {
                    public void run() {
                        wishlistControl.notifyDataSetChanged();
                        updateWishlistToolbar();
                    }
                });
            }
        });

        // This runs after the view is inflated, so the manager can size the root that wraps it.
        setContainerSize();

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is null when no view was ever created, so there is nothing to unregister.
        if (wishlistOnChangeDelegate != null) {
            WishlistManager.sharedManager().removeOnChangeListener(wishlistOnChangeDelegate);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public boolean onOutsideTouch(MotionEvent event) {
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshing on each start covers wishlist changes made while the change listener was not
        // registered.
        updateWishlistToolbar();
    }

    @Override
    public void setDelegate(PPPopoverDelegate popoverDelegate) {
        delegate = popoverDelegate;
    }

    /**
     * setDocument and setPageToken do nothing; the wishlist view ignores both.
     */
    @Override
    public void setDocument(Document doc) {
    }

    @Override
    public void setPageToken(PPUniquePageToken token) {
    }
}
