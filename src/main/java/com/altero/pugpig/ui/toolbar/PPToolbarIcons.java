/*
 * Maps toolbar icon type strings to drawable IDs, label string IDs, visibility and click handling
 * for a toolbar. Every lookup lowercases the incoming type with the default locale and compares it
 * with the lowercase constants below, so "Home" and "home" resolve the same way. Unmatched types
 * give 0 or false. Visibility mixes fixed true results with flags read at call time from the
 * shared PPConfig and from whether the AppDelegate has a scrapbook. Clicks for five types are
 * forwarded to the AppDelegate, and action codes come from PPToolbarIconsHelper. The class holds
 * no instance state, so its methods can be called in any order.
 */
package com.altero.pugpig.ui.toolbar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.ui.PPConfig;

import java.util.Locale;
import java.util.Map;

public class PPToolbarIcons implements PPToolbarIconsProvider {
    /**
     * These constants are the keys every switch matches against after lowercasing the input. A new
     * constant must therefore be written all in lowercase, or no input can ever reach its case.
     */
    public static final String ICON_AUDIO = "audio";
    public static final String ICON_HOME = "home";
    public static final String ICON_TABLE_OF_CONTENTS = "tableofcontents";
    public static final String ICON_SHARE = "share";
    /**
     * Private types such as this one (and refresh, settings, account, done and edit) can still be
     * requested from outside by passing the same literal string, because matching compares string
     * content, not the constant.
     */
    private static final String ICON_SCRAPBOOK = "scrapbook";
    public static final String ICON_SCRAPBOOK_TOGGLE = "scrapbooktoggle";
    public static final String ICON_SCRAPBOOK_DIRECT_TOGGLE = "scrapbookdirecttoggle";
    public static final String ICON_SEARCH = "search";
    public static final String ICON_GLOBALSEARCH = "globalsearch";
    public static final String ICON_THUMBNAILS = "thumbnails";
    public static final String ICON_TEXTRESIZE = "textresize";
    public static final String ICON_BACK = "back";
    private static final String ICON_REFRESH = "refresh";
    private static final String ICON_SETTINGS = "settings";
    private static final String ICON_ACCOUNT = "account";
    public static final String ICON_NIGHTMODE_TOGGLE = "nightmodetoggle";
    public static final String ICON_ARCHIVE = "archive";
    public static final String ICON_UPDATE = "update";

    private static final String ICON_DONE = "done";
    private static final String ICON_EDIT = "edit";

    public static final String ICON_MEDIA_PREVIOUS = "mediaprevious";
    public static final String ICON_MEDIA_PLAY = "mediaplay";
    public static final String ICON_MEDIA_NEXT = "medianext";

    public static final String ICON_FILTERS = "filtermenu";

    public static final String ICON_WISHLIST = "wishlist";
    public static final String ICON_DELETE = "delete";
    public static final String ICON_REORDER = "reorder";

    public static final String SHOW_NEVER = "never";
    public static final String SHOW_ALWAYS = "always";

    /**
     * Nothing is set up and the toolbar is not kept, so none of the lookups depend on init having
     * run.
     */
    @Override
    public void init(PPToolbar toolbar) {

    }


    /**
     * Returns the normal-state drawable for a type, or 0 for null or an unknown type. For example,
     * "TableOfContents" lowercases to "tableofcontents" and yields R.drawable.contents.
     */
    @Override
    public int iconResourceID(String iconType) {
        if (iconType == null) return 0;
        switch (iconType.toLowerCase(Locale.getDefault())) {
            case ICON_HOME:
                return com.altero.pugpig.products.lib.R.drawable.home;
            case ICON_BACK:
                return com.altero.pugpig.products.lib.R.drawable.back;
            case ICON_TABLE_OF_CONTENTS:
                return com.altero.pugpig.products.lib.R.drawable.contents;
            case ICON_THUMBNAILS:
                return com.altero.pugpig.products.lib.R.drawable.thumbs;
            case ICON_SHARE:
                return com.altero.pugpig.products.lib.R.drawable.share;
            case ICON_SCRAPBOOK:
                return com.altero.pugpig.products.lib.R.drawable.scrapbook;
            // Both scrapbook toggle types share the same unselected and selected images. They
            // differ only in visibility and label handling elsewhere, not in appearance.
            case ICON_SCRAPBOOK_TOGGLE:
                return com.altero.pugpig.products.lib.R.drawable.save;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return com.altero.pugpig.products.lib.R.drawable.save;
            case ICON_SEARCH:
                return com.altero.pugpig.products.lib.R.drawable.search;
            case ICON_GLOBALSEARCH:
                return com.altero.pugpig.products.lib.R.drawable.globalsearch;
            case ICON_AUDIO:
                return com.altero.pugpig.products.lib.R.drawable.audio;
            case ICON_REFRESH:
                return com.altero.pugpig.products.lib.R.drawable.refresh;
            case ICON_SETTINGS:
                return com.altero.pugpig.products.lib.R.drawable.settings;
            case ICON_ACCOUNT:
                return com.altero.pugpig.products.lib.R.drawable.account;
            case ICON_NIGHTMODE_TOGGLE:
                return com.altero.pugpig.products.lib.R.drawable.nightmodeenable;
            case ICON_TEXTRESIZE:
                return com.altero.pugpig.products.lib.R.drawable.textresize;
            // The update type is drawn with the download image.
            case ICON_UPDATE:
                return com.altero.pugpig.products.lib.R.drawable.download;
            case ICON_ARCHIVE:
                return com.altero.pugpig.products.lib.R.drawable.archive;

            case ICON_EDIT:
                return com.altero.pugpig.products.lib.R.drawable.edit;
            case ICON_DONE:
                return com.altero.pugpig.products.lib.R.drawable.done;

            // Media
            case ICON_MEDIA_PREVIOUS:
                return com.altero.pugpig.products.lib.R.drawable.skipprevious;
            case ICON_MEDIA_PLAY:
                return com.altero.pugpig.products.lib.R.drawable.play;
            case ICON_MEDIA_NEXT:
                return com.altero.pugpig.products.lib.R.drawable.skipnext;

            case ICON_FILTERS:
                return com.altero.pugpig.products.lib.R.drawable.filters;

            case ICON_WISHLIST:
                return com.altero.pugpig.products.lib.R.drawable.wishlist;

            case ICON_DELETE:
                return com.altero.pugpig.products.lib.R.drawable.trash;

            case ICON_REORDER:
                return com.altero.pugpig.products.lib.R.drawable.reorder;

            default:
                return 0;
        }
    }

    /**
     * Returns the drawable shown when the icon is in its selected state. Only six types have one,
     * and every other type, including null, returns 0. Edit and reorder both switch to the done
     * image, media play switches to pause, and night mode switches to its disable image.
     */
    @Override
    public int selectedIconResourceID(String iconType) {
        if (iconType == null) return 0;
        switch (iconType.toLowerCase(Locale.getDefault())) {
            case ICON_SCRAPBOOK_TOGGLE:
                return com.altero.pugpig.products.lib.R.drawable.saved;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return com.altero.pugpig.products.lib.R.drawable.saved;
            case ICON_EDIT:
                return com.altero.pugpig.products.lib.R.drawable.done;
            case ICON_NIGHTMODE_TOGGLE:
                return com.altero.pugpig.products.lib.R.drawable.nightmodedisable;
            case ICON_MEDIA_PLAY:
                return com.altero.pugpig.products.lib.R.drawable.pause;
            case ICON_REORDER:
                return com.altero.pugpig.products.lib.R.drawable.done;

            default:
                return 0;
        }
    }

    /**
     * Returns the label string resource for a type, with the same conventions: null or an unknown
     * type gives 0. The key set matches iconResourceID, so an icon that has an image also has a
     * label.
     */
    @Override
    public int textResourceID(String iconType) {
        if (iconType == null) return 0;
        switch (iconType.toLowerCase(Locale.getDefault())) {
            case ICON_HOME:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_home;
            case ICON_BACK:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_back;
            case ICON_TABLE_OF_CONTENTS:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_tableofcontents;
            case ICON_THUMBNAILS:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_thumbnails;
            case ICON_SHARE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_share;
            case ICON_SCRAPBOOK:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_scrapbook;
            case ICON_SCRAPBOOK_TOGGLE:
                // Both toggle variants use the same scrapbook item label.
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_scrapbook_item;
            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_scrapbook_item;
            case ICON_SEARCH:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_search;
            case ICON_GLOBALSEARCH:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_globalsearch;
            case ICON_AUDIO:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_audio;
            case ICON_REFRESH:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_refresh;
            case ICON_SETTINGS:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_settings;
            case ICON_ACCOUNT:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_account;
            case ICON_NIGHTMODE_TOGGLE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_nightmode;
            case ICON_TEXTRESIZE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_textresize;
            case ICON_UPDATE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_update;
            case ICON_ARCHIVE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_archive;

            case ICON_EDIT:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_edit;
            case ICON_DONE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_done;

            // Media
            case ICON_MEDIA_PREVIOUS:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_media_previous;
            case ICON_MEDIA_PLAY:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_media_play;
            case ICON_MEDIA_NEXT:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_media_next;

            case ICON_FILTERS:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_filtermenu;

            case ICON_WISHLIST:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_wishlist;
            case ICON_DELETE:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_delete;

            case ICON_REORDER:
                return com.altero.pugpig.products.lib.R.string.pugpig_toolbar_icon_reorder;

            default:
                return 0;
        }
    }

    /**
     * Action codes are not defined here. Any change to what a type does when tapped belongs in
     * PPToolbarIconsHelper.
     */
    @Override
    public int iconAction(String iconType) {
        return PPToolbarIconsHelper.iconAction(iconType);
    }

    /**
     * The context map is ignored, and false is returned for every type.
     */
    @Override
    public boolean updateWithContext(String iconType, Map contextMap) {
        return false;
    }

    /**
     * Decides whether a type is shown. retVal starts false, so any type not listed in the switch
     * is hidden. Unlike the other lookups there is no null check here, so callers must pass a
     * non-null type, because toLowerCase is called on it directly.
     */
    @Override
    public boolean iconVisible(String iconType) {

        boolean retVal = false;

        switch (iconType.toLowerCase(Locale.getDefault())) {

            case ICON_HOME:
                retVal = true;
                break;

            case ICON_BACK:
                retVal = true;
                break;
            case ICON_TABLE_OF_CONTENTS:
                retVal = true;
                break;
            case ICON_THUMBNAILS:
                retVal = true;
                break;
            case ICON_SHARE:
                retVal = true;
                break;

            // The scrapbook is checked on each call rather than cached. The icon appears as soon
            // as the delegate reports a scrapbook, and disappears when it no longer does.
            case ICON_SCRAPBOOK:
                //Only show the scrapbook icon if the app currently has a scrapbook
                retVal = (((AppDelegate) Application.delegate()).scrapbook() != null);
                break;

            case ICON_SCRAPBOOK_TOGGLE:
                //Only show the scrapbook icon if the app currently has a scrapbook
                retVal = (((AppDelegate) Application.delegate()).scrapbook() != null);
                break;

            case ICON_SCRAPBOOK_DIRECT_TOGGLE:
                //Only show the scrapbook icon if the app currently has a scrapbook
                retVal = (((AppDelegate) Application.delegate()).scrapbook() != null);
                break;

            // Plain search follows the enableSearch config flag, while global search below is
            // shown regardless of that flag.
            case ICON_SEARCH:
                retVal = PPConfig.sharedConfig().enableSearch();
                break;

            case ICON_AUDIO:
                retVal = true;
                break;
            // Refresh and archive are driven by the same flag in opposite directions. With
            // enableDocPicker true, archive is shown and refresh is hidden; with it false, the
            // reverse.
            case ICON_REFRESH:
                //Hide the refresh button if the issue browser is in use
                retVal = !(PPConfig.sharedConfig().enableDocPicker());
                break;

            case ICON_ARCHIVE:
                retVal = PPConfig.sharedConfig().enableDocPicker();
                break;

            case ICON_SETTINGS:
                retVal = true;
                break;
            case ICON_ACCOUNT:
                PPPurchasesManager manager = PPPurchasesManager.sharedManager();
                retVal = (!manager.hasPugpigProviders() && manager.canBuySubscription());
                retVal = true;
                break;
            case ICON_GLOBALSEARCH:
                retVal = true;
                break;
            // Night mode, text resize and wishlist visibility each come straight from their own
            // PPConfig flag, read fresh on every call.
            case ICON_NIGHTMODE_TOGGLE:
                retVal = PPConfig.sharedConfig().enableNightMode();
                break;
            case ICON_TEXTRESIZE:
                retVal = PPConfig.sharedConfig().enableTextResize();
                break;
            case ICON_UPDATE:
                retVal = true;
                break;

            case ICON_EDIT:
                retVal = true;
                break;

            case ICON_DONE:
                retVal = true;
                break;

            // Media
            case ICON_MEDIA_PREVIOUS:
                retVal = true;
                break;
            case ICON_MEDIA_PLAY:
                retVal = true;
                break;
            case ICON_MEDIA_NEXT:
                retVal = true;
                break;

            case ICON_FILTERS:
                retVal = true;
                break;

            case ICON_WISHLIST:
            retVal = PPConfig.sharedConfig().enableWishlist();
            break;
            case ICON_DELETE:
                retVal = true;
                break;
            case ICON_REORDER:
               retVal = true;
               break;
        }

        return retVal;
    }

    /**
     * Handles a tap directly for five types (home, scrapbook, settings, account and refresh) by
     * calling the AppDelegate and passing on its boolean result. Null and every other type return
     * false without any side effect, which reports the tap as not handled here.
     */
    @Override
    public boolean handleClick(String iconType) {
        if (iconType == null) return false;

        boolean retVal = false;

        switch (iconType.toLowerCase(Locale.getDefault())) {
            case ICON_HOME:
                // Home returns the user to the document picker. The delegate's result decides
                // whether the tap counts as handled.
                retVal = ((AppDelegate) Application.delegate()).returnToDocumentPicker();
                break;
            case ICON_SCRAPBOOK:
                // Opening the scrapbook does not check for one first. Its visibility rule above is
                // what keeps the icon hidden when no scrapbook exists.
                retVal = ((AppDelegate) Application.delegate()).openScrapbook();
                break;
            case ICON_SETTINGS:
                retVal = ((AppDelegate) Application.delegate()).showSettings();
                break;
            case ICON_ACCOUNT:
                retVal = ((AppDelegate) Application.delegate()).showAccount();
                break;
            // Refresh asks the delegate to update the current document. It is only reachable when
            // the icon is shown, that is, when enableDocPicker is false.
            case ICON_REFRESH:
                retVal = ((AppDelegate) Application.delegate()).updateCurrentDocument();
                break;
        }

        return retVal;
    }
}
