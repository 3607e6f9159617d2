package com.altero.pugpig.promoslots;

import java.net.URL;

public interface PromoSlotsManagerDelegate {
    void promoSlotsChanged();

    /**
     * True to open the link in the browser.
     */
    boolean promoSlotDidClickLink(PromoSlot promo, URL link);

    /**
     * A promo's link within the app (scheme pugpig).
     */
    void promoSlotDidExecuteCommand(PromoSlot promo, URL command);
}
