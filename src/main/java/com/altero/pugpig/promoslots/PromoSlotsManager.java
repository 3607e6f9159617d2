/*
 * Keeps a lazily created singleton that loads promo definitions from a JSON document cached on
 * disk, turns each entry into a PromoSlot view and answers queries by placement, predicate,
 * document filter or subscription state. On creation it restores the last source URL from an
 * archived info file, parses the cached JSON and subscribes to OPDS-change notifications. Each
 * notification re-reads the promos link and its modified date from the feed, then downloads and
 * reparses the JSON when the cached copy is older. Replacing the promo list evicts cached images
 * no slot still uses and notifies the top delegate, and slots fetch their image bytes through the
 * same cache via fetchDataForURL.
 */
package com.altero.pugpig.promoslots;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class PromoSlotsManager {
    /**
     * Set once by sharedInstance(), which runs init on first use.
     */
    private static PromoSlotsManager sharedInstance = null;

    private URL sourceURL;
    /**
     * Used as a stack: the last element is the active delegate and is the only one that receives
     * callbacks.
     */
    private ArrayList<PromoSlotsManagerDelegate> delegates = new ArrayList<PromoSlotsManagerDelegate>();
    private FileURLCache cache;
    private ArrayList<PromoSlot> promos;

    /**
     * Throws on an empty list, so every caller checks delegates.isEmpty() first.
     */
    protected PromoSlotsManagerDelegate activeDelegate() {
        return delegates.get(delegates.size() - 1);
    }

    /**
     * Both the file cache and the archived info file live under this directory.
     */
    private String basePath() {
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGPromoSlots");
    }

    /**
     * Returns null rather than an empty set when no promos are loaded, which
     * updatePromoDataToPromos reads as nothing to evict; URLs shared by several slots appear once.
     */
    private HashSet<Serializable> currentPromoAssetURLs() {
        if (promos == null) return null;

        HashSet<Serializable> assetURLs = new HashSet<Serializable>();
        for (int i = 0; i < promos.size(); i++) {
            PromoSlot promo = promos.get(i);
            ArrayList<URL> imageUrls = promo.imageUrls();

            for (int j = 0; j < imageUrls.size(); j++) {
                URL url = imageUrls.get(j);
                assetURLs.add(url);
            }
        }

        return assetURLs;
    }

    private ArrayList<String> filterKeysForArray(ArrayList<String> strings) {
        ArrayList<String> filterKeys = null;

        // Accepted keys are the two named filters, kept as given, and grouped keys containing '/',
        // with every '/' replaced by '~#~'. Example: ["news/sport", "PPAllDocumentFilter"] gives
        // ["news~#~sport", "PPAllDocumentFilter"].
        if (strings != null) {
            filterKeys = new ArrayList<String>(strings.size());

            for (String s : strings) {
                if (s == null) s = "";

                if (s.equalsIgnoreCase("PPAllDocumentFilter") || s.equalsIgnoreCase("PPDownloadedDocumentFilter")) {
                    filterKeys.add(s);
                } else if (s.contains("/")) {
                    filterKeys.add(s.replace("/", "~#~"));
                } else {
                    // One invalid entry, including a null one treated as empty, discards the whole
                    // list, leaving the slot with no filter keys.
                    PPLog.Log("PromoSlotsManager: filterKeysForArray: ERROR: invalid key: %s", s);
                    return null;
                }
            }
        }

        // An absent or empty input also yields null, never an empty list.
        if (filterKeys != null && filterKeys.size() > 0) return filterKeys;

        return null;
    }

    private float heightForDimensionString(String dimensionString) {

        if (dimensionString == null) return 0;

        // Takes everything after the first 'x' in either case, so "1024X768" gives 768; with no
        // 'x' the index is -1 and the whole string is parsed as the height.
        int index = dimensionString.toLowerCase(Locale.getDefault()).indexOf('x');
        String heightString = dimensionString.substring(index + 1);

        return StringUtils.stringFloatValue(heightString);
    }

    private int heightForLayoutString(String layoutString) {
        if (layoutString == null) return 0;

        // Same split as heightForDimensionString, parsed as an integer: "320x50" gives 50.
        int index = layoutString.toLowerCase(Locale.getDefault()).indexOf('x');
        String heightString = layoutString.substring(index + 1);
        return StringUtils.stringIntegerValue(heightString);
    }

    private String infoPath() {
        return this.basePath() + "/info";
    }

    private Object init() {
        // The cache must exist before the cached JSON can be read below.
        this.cache = (FileURLCache)new FileURLCache().initWithPath(this.basePath());

        Dictionary info = (Dictionary)PPKeyedUnarchiver.unarchiveObjectWithFile(this.infoPath());
        if (info != null) {
            sourceURL = (URL) info.objectForKey("KGPromoSlotsManagerSourceURL");
        }

        if (sourceURL != null) {
            byte[] json = this.cache.dataForURL(sourceURL);
            this.loadPromosFromJSONData(json);
        }

        // Registered by method name; refreshOPDSFeed receives each notification and reads an
        // OPDSFeed from its object.
        NotificationCenter.addObserver(this, "refreshOPDSFeed", DocumentManager.OPDSChangedNotification, null);

        return this;
    }

    private boolean isSupportedPlatform(ArrayList<String> platforms) {
        // Entries have the form os or os-device, and a null or empty list means every platform. An
        // empty os, '*' or "android" matches, and the device part likewise accepts empty, '*' or
        // the current phone/tablet class. On a tablet, ["ios", "android-phone"] gives false while
        // ["*-tablet"] gives true.
        if ((platforms != null) && (platforms.size() != 0)) {
            String deviceType = PPTheme.isPhone() ? "phone" : "tablet";
            Iterator<String> iterator = platforms.iterator();

            while(iterator.hasNext()) {
                String platform = iterator.next();
                String[] divide = platform.split("-");
                String os = divide[0].toLowerCase();
                if ((os.length() == 0) || os.equals("*") || os.equals("android")) {
                    // split drops trailing empty strings, so "android-" has one part and matches
                    // any device.
                    if (divide.length == 1) {
                        return true;
                    }

                    String device = divide[1].toLowerCase();
                    if ((device.length() == 0) || device.equals("*") || device.equals(deviceType)) {
                        return true;
                    }
                }
            }

            return false;
        } else {
            return true;
        }
    }

    private void loadPromosFromJSONData(byte[] data) {

        // With no data, or JSON that does not parse into a dictionary, the current promos stay as
        // they are.
        if (data == null) return;

        Dictionary plist = PPJSONSerialization.deserializeDictionary(StringUtils.stringWithData(data, "UTF-8"));

        if (plist != null) {
            ArrayList<PromoSlot> newPromos = new ArrayList<PromoSlot>();
            ArrayList<String> keys = plist.allKeys();

            // Each top-level key is a slot identifier mapped to that slot's settings; unsupported
            // platforms are skipped, and the resulting set then replaces the old promos.
            for (String identifier : keys) {
                Dictionary promo = (Dictionary)plist.objectForKey(identifier);
                ArrayList<String> platforms = (ArrayList<String>)promo.objectForKey("platforms");
                if (isSupportedPlatform(platforms)) {
                    PromoSlot promoSlot = this.promoWithDictionary(identifier, promo);
                    newPromos.add(promoSlot);
                }
            }

            updatePromoDataToPromos(newPromos);
        }
    }

    private ArrayList processedDimensionsArray(ArrayList strings) {
        // Kept in input order, like processedURLsArray's output, since PromoSlot matches
        // dimensions to URLs by index.
        ArrayList dimensions = new ArrayList(strings.size());

        for (int i = 0; i < strings.size(); ++i) {
            String string = (String)strings.get(i);
            float width = widthForDimensionString(string);
            float height = heightForDimensionString(string);
            Size size = new Size(width, height);

            dimensions.add(size);
        }

        return (ArrayList)dimensions.clone();
    }

    private ArrayList processedURLsArray(ArrayList strings) {
        ArrayList urls = new ArrayList(strings.size());

        for (int i = 0; i < strings.size(); ++i) {
            URL url = URLUtils.URLWithString((String)strings.get(i));
            urls.add(url);
        }

        return (ArrayList)urls.clone();
    }

    private void promoPressed(PromoSlot promo) {
        URL link = promo.link();
        if (link == null) return;

        String scheme = promo.link().getProtocol();
        // Links with this custom scheme are commands for the top delegate and are dropped when
        // there is none; any other link is opened unless the top delegate returns false, and
        // always opened when no delegate is set.
        if (scheme.equals("pugpig")) {
            if (!delegates.isEmpty()) {
                activeDelegate().promoSlotDidExecuteCommand(promo, link);
            }
        } else {
            boolean shouldOpen;
            if (!delegates.isEmpty()) {
                shouldOpen = activeDelegate().promoSlotDidClickLink(promo, link);
            } else {
                shouldOpen = true;
            }

            if (shouldOpen) {
                PPBrowserHelper.openURL(link);
            }
        }

    }

    private PromoSlot promoWithDictionary(String identifier, Dictionary dictionary) {
        final PromoSlot promo = new PromoSlot(Application.context());
        promo.setIdentifier(identifier);

        String placement = (String)dictionary.objectForKey("placement");
        promo.setPlacement(placement);

        promo.filterKeys = filterKeysForArray((ArrayList<String>) dictionary.objectForKey("filterkeys"));

        String promoType = (String)dictionary.objectForKey("promo_type");
        promo.setType(typeForString(promoType));

        int spacing = spacingForObject(dictionary.objectForKey("spacing"));
        promo.setSpacing(spacing);

        // The flat keys images.url and images.dimensions hold parallel lists; entry i of one
        // describes entry i of the other.
        ArrayList urls = processedURLsArray((ArrayList<String>)dictionary.objectForKey("images.url"));
        promo.setImageUrls(urls);

        ArrayList dimensions = processedDimensionsArray((ArrayList<String>)dictionary.objectForKey("images.dimensions"));
        promo.setImageDimensions(dimensions);

        String layout = (String)dictionary.objectForKey("layout");
        promo.setLayoutWidth(widthForLayoutString(layout));
        promo.setLayoutHeight(heightForLayoutString(layout));

        String link = (String)dictionary.objectForKey("link");
        if (link != null) {
            promo.setLink(URLUtils.URLWithString(link));
        }

        // The listener captures this slot, so clicks on copies made with copy() also report this
        // slot.
        promo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoPressed(promo);
            }
        });

        return promo;
    }

    private void refreshOPDSFeed(Notification notification) {
        OPDSFeed feed = ((OPDSFeed)notification.object());
        final URL url = feed.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@href");
        final Date finalDate = feed.dateFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified");
        // A missing or changed promos link drops the old JSON from the cache and saves the new
        // source, or deletes the info file when the source is null, before any download.
        if (url == null || !url.equals(this.sourceURL)) {
            if (this.sourceURL != null) {
                this.cache.removeURL(this.sourceURL);
            }

            this.sourceURL = url;
            this.synchronize();
        }

        // Downloads when the cache holds no date for the link or its copy is older than the feed's
        // modified date; with no link at all every promo is removed.
        if (this.sourceURL != null) {
            final Date lastModifiedDate = this.cache.lastModifiedDateForURL(this.sourceURL);
            // A link with no modified date cannot show the copy current, so it is fetched again.
            if (lastModifiedDate == null || finalDate == null || lastModifiedDate.compareTo(finalDate) < 0) {
                this.cache.downloadURL(this.sourceURL, new RunnableWith<Boolean>() {
                    @Override
                    public void run(Boolean result) {
                        // Storing the feed's date makes the next notification with an unchanged
                        // date skip the download; a failed download leaves the promos unchanged.
                        if (result == true) {
                            if (finalDate != null) {
                                cache.setLastModifiedDate(finalDate, sourceURL);
                            }
                            byte[] data = cache.dataForURL(sourceURL);
                            loadPromosFromJSONData(data);
                        }
                    }
                });
            }
        } else {
            this.updatePromoDataToPromos(null);
        }

    }

    public static PromoSlotsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = (PromoSlotsManager)new PromoSlotsManager().init();
        }
        return sharedInstance;
    }

    private int spacingForObject(Object object) {
        if (object == null) return 0;

        // Numbers pass through; a string is parsed unless it contains 'c', so "12" gives 12 and
        // "12c" gives 0.
        if (object instanceof Integer) return (Integer)object;

        String stringSpacing = (String)object;
        if (stringSpacing.indexOf('c') == -1) {
            return StringUtils.stringIntegerValue(stringSpacing);
        } else {
            return 0;
        }
    }

    private void synchronize() {
        // The info file is what init reads on the next launch, so clearing the source deletes it
        // and the next launch starts with no promos.
        if (this.sourceURL != null) {
            Dictionary info = new Dictionary();
            info.setObject(sourceURL, "KGPromoSlotsManagerSourceURL");
            PPKeyedUnarchiver.archiveRootObject(info, infoPath());
        } else if (FileManager.fileExistsAtPath(this.infoPath())) {
            FileManager.removeItemAtPath(this.infoPath());
        }

    }

    /**
     * Matching ignores case: "subscription" and "marketing" give Marketing, "private" gives
     * Private, and anything else, or no type, gives Generic.
     */
    private PromoSlotTypes typeForString(String string) {
        if (string == null) return PromoSlotTypes.Generic;
        String lowercase = string.toLowerCase(Locale.getDefault());
        if (!lowercase.equals("subscription") && !lowercase.equals("marketing")) {
            if (lowercase.equals("private")) {
                return PromoSlotTypes.Private;
            }
        } else {
            return PromoSlotTypes.Marketing;
        }

        return PromoSlotTypes.Generic;
    }

    private void updatePromoDataToPromos(ArrayList promos) {
        // Computed before the list is replaced, so it reflects the slots being discarded.
        HashSet<Serializable> oldAssetURLs = currentPromoAssetURLs();

        if (promos != null) {
            this.promos = promos;
            if (oldAssetURLs != null) {
                HashSet<Serializable> newAssetURLs = currentPromoAssetURLs();
                if (newAssetURLs != null) {
                    // Leaves only URLs the new slots no longer use: old {a, b} and new {b, c}
                    // evict a. When promos is null nothing is subtracted and every old image is
                    // evicted; when there were no old promos nothing is evicted.
                    oldAssetURLs.removeAll(newAssetURLs);
                }
            }
        } else {
            this.promos = null;
        }

        // Drop cached images no longer used by any promo
        if (oldAssetURLs != null) {
            Iterator<Serializable> iterator = oldAssetURLs.iterator();

            while(iterator.hasNext()) {
                Object object = iterator.next();
                URL url = (URL)object;
                this.cache.removeURL(url);
            }
        }

        // Fires on every call, including clears, without comparing old and new lists.
        if (!delegates.isEmpty()) {
            activeDelegate().promoSlotsChanged();
        }

    }

    private float widthForDimensionString(String dimensionString) {
        if (dimensionString == null) return 0.0F;

        int index = dimensionString.toLowerCase(Locale.getDefault()).indexOf('x');
        // With no 'x' the string holds only the height.
        if (index < 0) return 0.0F;
        String widthString = dimensionString.substring(0, index);
        return StringUtils.stringFloatValue(widthString);
    }

    private int widthForLayoutString(String layoutString) {
        if (layoutString == null) return 0;

        int index = layoutString.toLowerCase(Locale.getDefault()).indexOf('x');
        if (index < 0) return 0;
        String widthString = layoutString.substring(0, index);
        return StringUtils.stringIntegerValue(widthString);
    }

    public void fetchDataForURL(final URL url, final RunnableWith<byte[]> completion) {
        // A cache hit runs completion before this method returns; a miss runs it from the download
        // callback, with null when the download fails.
        byte[] data = this.cache.dataForURL(url);

        if (data == null) {
            this.cache.downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean result) {
                    byte[] data = null;
                    if (result) {
                        data = cache.dataForURL(url);
                    }
                    completion.run(data);
                }
            });
        } else {
            completion.run(data);
        }
    }

    public void popDelegate(PromoSlotsManagerDelegate delegate) {
        int index;

        // Removes every occurrence, wherever it sits in the stack, so a delegate below the top can
        // leave without disturbing the active one.
        while((index = delegates.indexOf(delegate)) != -1) {
            delegates.remove(index);
        }
    }

    public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> predicate) {
        // Null means no promos have been loaded, as distinct from an empty list when none match.
        if (promos == null) return null;

        ArrayList<PromoSlot> result = new ArrayList<PromoSlot>();
        for (PromoSlot promo : promos) {
            if (predicate.test(promo)) {
                result.add(promo);
            }
        }

        return result;
    }

    public ArrayList<PromoSlot> promosWithPlacement(final String placement) {
        return promosWithBlock(new Predicate<PromoSlot>() {
            @Override
            public boolean test(PromoSlot promo) {
                // A null placement selects slots that have no placement.
                if (placement != null) {
                    return placement.equals(promo.placement());
                } else {
                    return promo.placement() == null;
                }
            }
        });
    }

    public void pushDelegate(PromoSlotsManagerDelegate delegate) {
        // Removing an existing entry first moves the delegate to the top without duplicating it.
        int index = delegates.indexOf(delegate);
        if (index != -1) {
            delegates.remove(index);
        }

        delegates.add(delegate);
    }

    public void removeAllPromos() {
        // Clears the cached JSON, every cached promo image, the in-memory list and the info file,
        // then notifies the top delegate.
        if (this.sourceURL != null) {
            this.cache.removeURL(this.sourceURL);
        }

        this.sourceURL = null;
        this.updatePromoDataToPromos(null);
        this.synchronize();
    }

    public boolean shouldShowFilteredPromoForDocument(PromoSlot promo, Document document) {
        // A slot without filter keys is never shown for a document.
        return promo != null && promo.filterKeys != null && PPGroupedDocumentFilter.documentMatchesFilterNames(document, promo.filterKeys);
    }

    public boolean shouldShowPromo(PromoSlot promo) {
        // Marketing slots whose link host is "subscribe" show only while a subscription can be
        // bought, other Marketing slots only to non-subscribers, Private slots only to
        // subscribers, and any other type always.
        if (promo.type() == PromoSlotTypes.Marketing) {
            String host = promo.link() != null ? promo.link().getHost() : null;
            if ("subscribe".equals(host)) {
                return PPPurchasesManager.sharedManager().canBuySubscription();
            } else {
                return !PPPurchasesManager.sharedManager().isSubscriber();
            }
        } else {
            if (promo.type() == PromoSlotTypes.Private) {
                return PPPurchasesManager.sharedManager().isSubscriber();
            } else {
                return true;
            }
        }
    }
}
