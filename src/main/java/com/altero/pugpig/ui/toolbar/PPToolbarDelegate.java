package com.altero.pugpig.ui.toolbar;

public interface PPToolbarDelegate {
    /**
     * A tap on the icon with that tag; true when handled.
     */
    boolean handleIconClick(String iconTag);
}
