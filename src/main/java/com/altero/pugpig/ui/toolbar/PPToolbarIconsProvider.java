package com.altero.pugpig.ui.toolbar;

import java.util.Map;

/**
 * What a toolbar icon looks like and does, by its type name.
 */
public interface PPToolbarIconsProvider {
    void init(PPToolbar toolbar);

    /**
     * A drawable resource, 0 for none.
     */
    int iconResourceID(String iconType);

    int selectedIconResourceID(String iconType);

    int textResourceID(String iconType);

    /**
     * A MenuItem SHOW_AS_ACTION value: the icons shown never go to the overflow menu.
     */
    int iconAction(String iconType);

    /**
     * True where the context changed the icon.
     */
    boolean updateWithContext(String iconType, Map context);

    boolean iconVisible(String iconType);

    boolean handleClick(String iconType);
}
