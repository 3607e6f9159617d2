package com.altero.pugpig.ui.toolbar;

/**
 * Auto hides the reader's toolbar while scrolling, AutoTop shows it again only at the top of a
 * page, Always keeps it.
 */
public enum PPToolbarVisibility {
    Auto, AutoTop, Always
}
