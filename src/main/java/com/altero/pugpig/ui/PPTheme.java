/*
 * Wraps the theme dictionary, loaded once and lazily from Theme.plist, and turns its string,
 * boolean and number values into colours, typefaces, drawable ids and density-scaled sizes. Each
 * getter falls back to the caller's default when the key is missing or holds another type. Static
 * helpers read the screen and resources through the application context. The style methods chain
 * lookups: for example, a button's background comes from its own key, else PrimaryColor, else the
 * argument, and its text colour is made readable on whichever background resulted.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.ColorUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;

/**
 * Colours, fonts, images and metrics, read from the Theme.plist asset. Keys are dotted names such
 * as "Document.BackgroundColor"; a colour is "#RRGGBB" or "#AARRGGBB", a font "family,size" with
 * the size in dp, an image the name of a drawable resource.
 */
public class PPTheme {
    /**
     * What colorForKey answers for a key that holds no colour.
     */
    public static final int NO_COLOR = 0x010101;
    /**
     * Size in dp that fontForKey(key) uses when neither the key nor the caller gives one.
     */
    private static final float DEFAULT_FONT_SIZE = 16;

    /**
     * The shared instance, built lazily; currentTheme is synchronized so concurrent first calls
     * load the plist only once.
     */
    private static PPTheme currentTheme;

    private final Dictionary theme;

    private PPTheme(Dictionary theme) {
        this.theme = theme;
    }

    /**
     * The first call loads the plist, and every later call returns that same instance.
     */
    public static synchronized PPTheme currentTheme() {
        if (currentTheme == null) {
            currentTheme = new PPTheme(PPConfig.loadPlist("Theme.plist"));
        }
        return currentTheme;
    }

    private static Resources resources() {
        return Application.context().getResources();
    }

    public static boolean isTablet() {
        // Tablet means the smallest screen side is at least 600 dp whatever the orientation, so
        // rotating the device does not change the answer.
        return resources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static int dimenResourceValueInPixels(int dimenResId) {
        // getDimensionPixelSize converts the dimension to whole pixels, rounding, and keeps a
        // non-zero size at one pixel or more.
        return resources().getDimensionPixelSize(dimenResId);
    }

    /**
     * The colour, with a ripple of its highlight shade on touch.
     */
    public static void setMaterialBackgroundColor(View view, int color) {
        // The colour drawable is the ripple's content, and with a null mask the ripple is bounded
        // by that content.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(PPColorUtils.highlightColorForColor(color)),
                new ColorDrawable(color), null));
    }

    public static void setIconForegroundColor(ImageView view, int color) {
        // SRC_IN keeps the icon's shape and alpha but replaces the colour of every pixel.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void styleEditText(EditText editText, String keyPrefix, int typefaceStyle, float size, int backgroundColor) {
        // Creating from the current typeface keeps its family and changes only the bold or italic
        // style.
        editText.setTypeface(Typeface.create(editText.getTypeface(), typefaceStyle));
        // The size is taken as raw pixels, not dp or sp.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Here the prefix is joined to "BackgroundColor" with no dot, so callers must pass a
        // prefix that already ends in one.
        editText.setBackgroundColor(currentTheme().colorForKey(keyPrefix + "BackgroundColor", backgroundColor));
        // The fallback text colour is worked out from the passed background, not from a themed
        // background that may replace it.
        editText.setTextColor(currentTheme().colorForKey(keyPrefix + "TextColor", ColorUtils.textColorForBackgroundColor(backgroundColor)));
    }

    public float displayDensity() {
        return ViewUtils.screenDensity();
    }

    public float scaleToDisplayDensity(float value) {
        return value * displayDensity();
    }

    /**
     * Like scaleToDisplayDensity, half as large again on a tablet.
     */
    public float scaleToDisplaySize(float value) {
        // Example: 10 at density 2 gives 20 on a phone and 30 on a tablet.
        return scaleToDisplayDensity(value) * (isTablet() ? 1.5f : 1f);
    }

    public float toolbarHeight() {
        // The metrics below are fixed dp values converted to pixels for the current density; for
        // example, 48 dp at density 3 is 144 px.
        return scaleToDisplayDensity(48);
    }

    public float outerGutter() {
        return scaleToDisplayDensity(16);
    }

    public float upperGutter() {
        return scaleToDisplayDensity(12);
    }

    public float actionsViewSpacing() {
        return scaleToDisplayDensity(8);
    }

    public float documentButtonsSpace() {
        return scaleToDisplayDensity(48);
    }

    public float buttonWidth() {
        return scaleToDisplayDensity(104);
    }

    public float buttonHeight() {
        return scaleToDisplayDensity(36);
    }

    public float buttonSpacing() {
        return scaleToDisplayDensity(8);
    }

    public float tocIconSize() {
        return scaleToDisplayDensity(40);
    }

    public float tocIconMargin() {
        return scaleToDisplayDensity(8);
    }

    public float tocGutter() {
        return scaleToDisplayDensity(12);
    }

    private String stringForKey(String key) {
        Object value = theme.objectForKey(key);
        // Non-string values count as missing, so every getter built on this one falls back to its
        // default when an entry has the wrong type.
        return value instanceof String ? (String) value : null;
    }

    public int colorForKey(String key) {
        String value = stringForKey(key);
        // A missing key gives NO_COLOR; a present string is handed to the colour parser unchanged.
        return value == null ? NO_COLOR : PPColorUtils.colorFromString(value);
    }

    public int colorForKey(String key, int defaultColor) {
        int color = colorForKey(key);
        // Any result equal to NO_COLOR is replaced by the default, whether it came from a missing
        // key or from a stored colour of exactly that value.
        return color == NO_COLOR ? defaultColor : color;
    }

    public Font fontForKey(String key) {
        return fontForKey(key, DEFAULT_FONT_SIZE);
    }

    public Font fontForKey(String key, float defaultSize) {
        String value = stringForKey(key);
        String family = null;
        float size = defaultSize;
        if (value != null) {
            // For "serif, 18" the family is "serif" and the size 18. A value without a comma keeps
            // the default size, and a size that is not a number makes parseFloat throw
            // NumberFormatException.
            String[] parts = value.split(",");
            family = parts[0].trim();
            if (parts.length > 1) {
                size = Float.parseFloat(parts[1].trim());
            }
        }
        // An empty family, as from ",18", falls back to the default typeface. The size is always
        // converted from dp to pixels, so 16 at density 2 gives 32.
        return new Font(family == null || family.isEmpty() ? Typeface.DEFAULT : Typeface.create(family, Typeface.NORMAL),
                scaleToDisplayDensity(size));
    }

    public boolean booleanForKey(String key, boolean defaultValue) {
        Object value = theme.objectForKey(key);
        // Only a stored Boolean counts; the string "true" yields the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int intForKey(String key, int defaultValue) {
        Object value = theme.objectForKey(key);
        // Any Number is truncated to int, so 2.9 gives 2.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public int imageForKey(String key) {
        String name = stringForKey(key);
        // 0 means no image, which is also what getIdentifier returns for an unknown name.
        return name == null ? 0 : imageForResourceName(name);
    }

    public int imageForResourceName(String name) {
        // Looks the name up among the drawables of the app's own package.
        return resources().getIdentifier(name, "drawable", Application.context().getPackageName());
    }

    /**
     * A label with the prefix's ".Font" and ".TextColor" on that background.
     */
    public Label labelWithName(String keyPrefix, int defaultFontSize, int backgroundColor) {
        Label label = new Label(Application.context());
        // Unlike styleEditText, these keys are joined with a dot, so prefix "X" reads "X.Font" and
        // "X.TextColor".
        label.setFont(fontForKey(keyPrefix + ".Font", defaultFontSize));
        label.setTextColor(colorForKey(keyPrefix + ".TextColor", ColorUtils.textColorForBackgroundColor(backgroundColor)));
        label.setBackgroundColor(backgroundColor);
        return label;
    }

    /**
     * The platform's padding gives way to a small gap at the sides, so that the button's text has
     * the whole frame.
     */
    public Button buttonWithName(String keyPrefix, Rect frame, int backgroundColor) {
        Button button = new Button(Application.context());
        // The gap is 4 dp at the sides, rounded to whole pixels, with no padding at top or bottom.
        int gap = Math.round(scaleToDisplayDensity(4));
        button.setPadding(gap, 0, gap, 0);
        styleButtonWithName(button, keyPrefix, backgroundColor);
        ViewUtils.setViewFrame(button, frame);
        return button;
    }

    /**
     * The prefix's ".BackgroundColor" (else PrimaryColor), ".TextColor" (else readable on that),
     * ".Font" and ".AllCaps".
     */
    public void styleButtonWithName(Button button, String keyPrefix, int backgroundColor) {
        // The lookup is nested: the button's own key wins, then the theme's PrimaryColor, then the
        // argument.
        int color = colorForKey(keyPrefix + ".BackgroundColor", colorForKey("PrimaryColor", backgroundColor));
        setMaterialBackgroundColor(button, color);
        // The fallback text colour is readable on the background actually applied, not on the
        // argument.
        button.setTextColor(colorForKey(keyPrefix + ".TextColor", ColorUtils.textColorForBackgroundColor(color)));
        // The font size defaults to 16 dp when the key gives none.
        Font font = fontForKey(keyPrefix + ".Font");
        button.setTypeface(font.typeface);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        // Buttons are all caps unless the theme stores false.
        button.setAllCaps(booleanForKey(keyPrefix + ".AllCaps", true));
    }

    /**
     * The key holds "portrait" or "landscape" to lock the activity to it; anything else frees it.
     */
    public void setOrientation(Activity activity, String key) {
        String value = stringForKey(key);
        // The match is exact and case-sensitive. A missing key gives UNSPECIFIED, which leaves the
        // choice to the system.
        activity.setRequestedOrientation("portrait".equals(value) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : "landscape".equals(value) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public int settingsBackgroundColor() {
        return colorForKey("Settings.BackgroundColor", Color.WHITE);
    }

    public int settingsTextColor() {
        // Falls back to a colour readable on the settings background, which is itself themed or
        // white.
        return colorForKey("Settings.TextColor", ColorUtils.textColorForBackgroundColor(settingsBackgroundColor()));
    }

    public int settingsLinkTextColor() {
        // PrimaryColor is used for links before the final fallback to blue.
        return colorForKey("Settings.LinkTextColor", colorForKey("PrimaryColor", Color.BLUE));
    }

    /**
     * Menu rows in the prefix's ".TextColor" on ".BackgroundColor"; the selected row, shown beside
     * the detail on a tablet, in ".SelectedTextColor" on ".SelectedBackgroundColor".
     */
    public void styleSettingsMenuItems(TextView row, TextView selectedRow, boolean twoPane, String keyPrefix) {
        int background = colorForKey(keyPrefix + ".BackgroundColor", settingsBackgroundColor());
        row.setBackgroundColor(background);
        row.setTextColor(colorForKey(keyPrefix + ".TextColor", ColorUtils.textColorForBackgroundColor(background)));
        // The selected row is styled only in the two-pane layout and only when it exists;
        // otherwise it keeps whatever styling it had.
        if (selectedRow != null && twoPane) {
            // The default selected background is the highlight shade of the row background.
            int selected = colorForKey(keyPrefix + ".SelectedBackgroundColor", PPColorUtils.highlightColorForColor(background));
            selectedRow.setBackgroundColor(selected);
            selectedRow.setTextColor(colorForKey(keyPrefix + ".SelectedTextColor", ColorUtils.textColorForBackgroundColor(selected)));
        }
    }

    /**
     * Puts a style block for the prefix's background, text and link colours at the head of the
     * page.
     */
    public StringBuilder styleHtmlString(StringBuilder html, String keyPrefix) {
        int background = colorForKey(keyPrefix + ".BackgroundColor", settingsBackgroundColor());
        int text = colorForKey(keyPrefix + ".TextColor", ColorUtils.textColorForBackgroundColor(background));
        // Masking with 0xFFFFFF drops the alpha byte so each colour prints as six hex digits; for
        // example, 0xFF336699 becomes #336699.
        String style = String.format("<style>body{background-color:#%06X;color:#%06X;}a{color:#%06X;}</style>",
                background & 0xFFFFFF, text & 0xFFFFFF, settingsLinkTextColor() & 0xFFFFFF);
        int head = html.indexOf("</head>");
        // Without a closing head tag, the style goes at the very start of the page.
        return html.insert(head >= 0 ? head : 0, style);
    }

    public void styleSwitch(Switch view, String keyPrefix) {
        int color = colorForKey(keyPrefix + ".Switch.TintColor", colorForKey("PrimaryColor", Color.DKGRAY));
        // The checked state is listed first because the empty state set matches everything.
        // Unchecked, the thumb and track are light grey.
        ColorStateList states = new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{color, Color.LTGRAY});
        view.setThumbTintList(states);
        view.setTrackTintList(states);
        view.setTextColor(settingsTextColor());
    }

    public void styleTableOfContentsRefresh(Label label) {
        // This colour is used only to choose a readable default text colour; the label's own
        // background is not set here.
        int background = colorForKey("TableOfContents.BackgroundColor", Color.WHITE);
        label.setFont(fontForKey("TableOfContents.Refresh.Font", 14));
        label.setTextColor(colorForKey("TableOfContents.Refresh.TextColor", ColorUtils.textColorForBackgroundColor(background)));
    }

    /**
     * The prefix's ".SearchControl." background, result and highlight colours.
     */
    public void styleSearchControl(SearchControl search, String themePrefix) {
        // Keys are built as prefix + ".SearchControl." + name.
        String prefix = themePrefix + ".SearchControl.";
        int background = colorForKey(prefix + "BackgroundColor", Color.WHITE);
        search.setBackgroundColor(background);
        // Results default to the control's background, and the selected result to its highlight
        // shade.
        search.setResultBackgroundColor(colorForKey(prefix + "ResultBackgroundColor", background));
        search.setSelectedResultBackgroundColor(colorForKey(prefix + "SelectedResultBackgroundColor", PPColorUtils.highlightColorForColor(background)));
        search.setHighlightColor(colorForKey(prefix + "HighlightColor", 0x80FFEB3B));
        search.setActiveHighlightColor(colorForKey(prefix + "ActiveHighlightColor", 0xFFFF9800));
    }

    public void styleSoundPlayer(SoundPlayerControl player, String themePrefix) {
        player.setBackgroundColor(colorForKey(themePrefix + ".SoundPlayer.BackgroundColor", Color.WHITE));
    }

    public void styleFullscreenImageView(ImageViewController viewer) {
        viewer.setBackgroundColor(colorForKey("ImageViewer.BackgroundColor", Color.BLACK));
    }
}
