package com.altero.pugpig.products;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.UserDefaults;

import java.util.List;

/**
 * The reader's page settings: night mode ("KGNightMode") and the text size, an index into the
 * configured font sizes whose size in percent is kept as "fontSize". A change is posted as
 * PPNightModeChangeNotification or PPTextSizeChangeNotification.
 */
public class PugpigProducts {
    private static final String FONT_SIZE_INDEX = "KGFontSizeIndex";

    public static boolean contentNightMode() {
        return new UserDefaults().boolForKey("KGNightMode");
    }

    /**
     * True where the mode changed.
     */
    public static boolean setContentNightMode(boolean nightMode) {
        if (nightMode == contentNightMode()) {
            return false;
        }
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(nightMode, "KGNightMode");
        defaults.synchronize();
        NotificationCenter.postNotificationName("PPNightModeChangeNotification", null, null);
        return true;
    }

    /**
     * The stored index, else that of 100%, else the middle size.
     */
    public static int contentFontSize() {
        List sizes = PPConfig.sharedConfig().fontSizes();
        int stored = Application.preferences().getInt(FONT_SIZE_INDEX, -1);
        if (stored >= 0 && stored < sizes.size()) {
            return stored;
        }
        int hundred = sizes.indexOf(100);
        return hundred >= 0 ? hundred : sizes.size() / 2;
    }

    /**
     * True where the size changed.
     */
    public static boolean setContentFontSize(int index) {
        List sizes = PPConfig.sharedConfig().fontSizes();
        if (index == contentFontSize() || index < 0 || index >= sizes.size()) {
            return false;
        }
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(index, FONT_SIZE_INDEX);
        defaults.setObject(((Number) sizes.get(index)).floatValue(), "fontSize");
        defaults.synchronize();
        NotificationCenter.postNotificationName("PPTextSizeChangeNotification", null, null);
        return true;
    }
}
