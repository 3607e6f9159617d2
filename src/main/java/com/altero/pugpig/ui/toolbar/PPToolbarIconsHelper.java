package com.altero.pugpig.ui.toolbar;

import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PPToolbarIconsHelper {
    private static final List<String> IN_OVERFLOW = Arrays.asList(
            "settings", "account", "refresh", "archive", "update", "scrapbooktoggle");

    /**
     * Settings, the account and the less used document actions go to the overflow menu; every
     * other icon is always shown.
     */
    public static int iconAction(String iconType) {
        return iconType != null && IN_OVERFLOW.contains(iconType.toLowerCase(Locale.US))
                ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS;
    }
}
