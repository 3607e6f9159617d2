/*
 * Builds on the page from the base fragment by adding a line that says whether the reader
 * subscribes. Only when a subscription can be bought, it also adds one line per available
 * subscription showing its price string, then a subscribe button that starts the purchase.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;

/**
 * The app store's side of the account: whether the reader subscribes, and while subscriptions
 * are on sale, their prices and a button to subscribe.
 */
public class AccountPurchasesFragment extends BaseFragment {
    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        ViewGroup page = super.init(inflater, container);
        // Declared final so the click listener below can use it.
        final PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        TextView status = new TextView(getContext());
        status.setText(PPStringUtils.get(purchases.isSubscriber() ? R.string.pugpig_copy_purchases_subscriber : R.string.pugpig_copy_purchases_none));
        page.addView(status);
        // Without this branch, the page shows only the status line.
        if (purchases.canBuySubscription()) {
            for (String product : purchases.appStoreSubsAuth.availableSubscriptions()) {
                TextView offer = new TextView(getContext());
                // The price lines appear in the order availableSubscriptions returns them.
                offer.setText(purchases.appStoreSubsAuth.priceString(product));
                page.addView(offer);
            }
            Button subscribe = new Button(getContext());
            subscribe.setText(PPStringUtils.get(R.string.pugpig_button_docview_subscribe));
            subscribe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing here updates the status line after the purchase starts, so it keeps
                    // its text until init runs again.
                    purchases.buySubscription();
                }
            });
            page.addView(subscribe);
        }
        return page;
    }
}
