/*
 * Offers two actions on the shared wishlist: sending it as an e-mail body, and emptying it after a
 * confirmation dialog. Both go through WishlistManager, so clearing also saves the empty list and
 * tells every listener.
 */
package com.altero.pugpig.shopping;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;

public class WishlistUtils {
    /**
     * Offers the wishlist, a line per product with its price and link, as an e-mail.
     */
    public static void shareListByEmail() {
        StringBuilder body = new StringBuilder();
        // Loops over a copy taken once, so changes made to the wishlist meanwhile don't affect
        // this message.
        for (Dictionary item : WishlistManager.sharedManager().wishlist()) {
            body.append(item.objectForKey("title"));
            if (item.objectForKey("price") != null) body.append(" - ").append(item.objectForKey("price"));
            if (item.objectForKey("url") != null) body.append("\n").append(item.objectForKey("url"));
            // A blank line separates the products; the trim() below drops the one after the last.
            body.append("\n\n");
        }
        // The recipient list is empty, so the reader fills it in.
        PPSharingUtils.composeEmail(new String[0], PPStringUtils.get(R.string.pugpig_wishlist_email_subject), body.toString().trim(), null);
    }

    /**
     * Empties the wishlist once the reader confirms.
     */
    public static void confirmClearAll() {
        // A dialog needs an activity, hence the top activity; Cancel has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(Application.topActivity())
                .setTitle(PPStringUtils.get(R.string.pugpig_alert_title_clearwishlist))
                .setPositiveButton(PPStringUtils.get(R.string.pugpig_alert_button_clearwishlist), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WishlistManager.sharedManager().clear();
                    }
                })
                .setNegativeButton(PPStringUtils.get(R.string.pugpig_button_cancel), null)
                .show();
    }
}
