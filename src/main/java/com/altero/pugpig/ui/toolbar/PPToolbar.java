/*
 * Builds a horizontal bar whose icon list is read once, from a comma separated tag, in the
 * constructor. Per-icon state is kept in sets and maps keyed by icon name: invalid, selected,
 * disabled, replacement drawables and texts. resetIcons rebuilds the icon bar from that state
 * after most changes, asking the provider for visibility, resources and whether an icon goes to
 * the overflow menu. Every tap, from a button or from the overflow menu, goes through iconClicked.
 * Construction order matters: the children are added before provider.init, and a subclass's
 * addContent runs before that subclass's own constructor body.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A bar with a navigation icon, a title (with an optional logo) and the icons named, comma
 * separated, by the view's tag in its layout. An icon shows where it is valid and its provider
 * (PPToolbarIcons) makes it visible; the provider's overflow icons go behind a menu button. A tap
 * goes to the delegate, and to the provider where the delegate leaves it.
 * Children: 0 the navigation icon, 1 the title, then what a subclass adds, then the icons.
 */
public class PPToolbar extends LinearLayout {
    /**
     * Always PPToolbarIcons; it receives this toolbar through init during construction.
     */
    private final PPToolbarIconsProvider provider = new PPToolbarIcons();
    private final ImageButton navigationButton;
    private final TextView titleView;
    private final LinearLayout iconBar;
    private final List<String> icons = new ArrayList<>();
    private final HashSet<String> invalid = new HashSet<>();
    private final HashSet<String> selected = new HashSet<>();
    private final HashSet<String> disabled = new HashSet<>();
    private final HashMap<String, Drawable> drawables = new HashMap<>();
    private final HashMap<String, String> texts = new HashMap<>();
    private PPToolbarDelegate delegate;
    private String navigationIcon;
    /**
     * Mirrors the view's background colour so backgroundColor() can return it without reading the
     * drawable.
     */
    private int backgroundColor;
    private int tintColor = Color.WHITE;

    public PPToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        backgroundColor = PPTheme.currentTheme().colorForKey("PrimaryColor", Color.DKGRAY);
        super.setBackgroundColor(backgroundColor);
        if (getTag() instanceof String && !((String) getTag()).isEmpty()) {
            // Spaces around commas are dropped, so a tag "a , b,c" gives a, b and c. The View
            // constructor has already read the tag from the layout attributes.
            icons.addAll(Arrays.asList(((String) getTag()).split("\\s*,\\s*")));
        }
        // Starts with a null tag. setNavigationIcon sets the real one later.
        navigationButton = iconButton(null);
        navigationButton.setVisibility(GONE);
        addView(navigationButton);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Runs before the subclass's own constructor body and field initialisers. Its views go
        // between the title and the icon bar.
        addContent(context);
        iconBar = new LinearLayout(context);
        addView(iconBar);
        // Called after all children exist, so the provider sees a complete toolbar.
        provider.init(this);
        setTintColor(tintColor);
        resetIcons();
    }

    /**
     * Where a subclass puts its own views, after the title.
     */
    protected void addContent(Context context) {
    }

    private ImageButton iconButton(final String icon) {
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundColor(Color.TRANSPARENT);
        // 48 scaled by the theme's display density, square.
        int size = Math.round(PPTheme.currentTheme().scaleToDisplayDensity(48));
        button.setLayoutParams(new LayoutParams(size, size));
        button.setTag(icon);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is read at tap time, so a later setNavigationIcon changes what the
                // navigation button reports.
                iconClicked((String) v.getTag());
            }
        });
        return button;
    }

    /**
     * An icon with its label under it.
     */
    private TextView labelledIcon(String icon, Drawable image) {
        TextView button = new TextView(getContext());
        int size = Math.round(PPTheme.currentTheme().scaleToDisplayDensity(28));
        // setCompoundDrawables uses the drawable's own bounds, so they are set here to 28 scaled
        // by the theme.
        image.setBounds(0, 0, size, size);
        button.setCompoundDrawables(null, image, null, null);
        button.setText(text(icon));
        button.setTextSize(9);
        button.setTextColor(tintColor);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        int pad = Math.round(PPTheme.currentTheme().scaleToDisplayDensity(4));
        button.setPadding(pad, 0, pad, 0);
        button.setTag(icon);
        button.setClickable(true);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iconClicked((String) v.getTag());
            }
        });
        return button;
    }

    private void iconClicked(String icon) {
        // The delegate comes first. The provider handles the tap only when there is no delegate or
        // the delegate returns false, and its result is not used.
        if ((delegate == null || !delegate.handleIconClick(icon))) {
            provider.handleClick(icon);
        }
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        this.delegate = delegate;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 0 removes the logo.
     */
    public void setLogo(int resId) {
        // The logo sits to the left of the title text at its intrinsic size.
        titleView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    public int backgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        // Keeps backgroundColor in step; the constructor sets the field itself and calls super
        // directly.
        super.setBackgroundColor(color);
    }

    public int tintColor() {
        return tintColor;
    }

    public void setTintColor(int color) {
        tintColor = color;
        titleView.setTextColor(color);
        // Only the labelled icons take the new colour. The overflow button keeps its tint until
        // the next resetIcons.
        for (int i = 0; i < iconBar.getChildCount(); i++) {
            if (iconBar.getChildAt(i) instanceof TextView) {
                ((TextView) iconBar.getChildAt(i)).setTextColor(color);
            }
        }
    }

    /**
     * The navigation icon with that tag, or none for null.
     */
    public void setNavigationIcon(String icon) {
        navigationIcon = icon;
        navigationButton.setTag(icon);
        // GONE frees the space for the title.
        navigationButton.setVisibility(icon == null ? GONE : VISIBLE);
        if (icon != null) {
            navigationButton.setImageResource(provider.iconResourceID(icon));
            navigationButton.setContentDescription(text(icon));
        }
    }

    public Object getNavigationIcon() {
        // Null when no navigation icon is set, even if the button still holds an image from an
        // earlier one.
        return navigationIcon == null ? null : navigationButton.getDrawable();
    }

    public void setIconValidity(String icon, boolean valid) {
        // Does not rebuild the icons, so the change shows only at the next resetIcons.
        if (valid) invalid.remove(icon); else invalid.add(icon);
    }

    public void setIconSelectedState(String icon, boolean isSelected) {
        if (isSelected) selected.add(icon); else selected.remove(icon);
        resetIcons();
    }

    public void setIconEnabledState(String icon, boolean enabled) {
        if (enabled) disabled.remove(icon); else disabled.add(icon);
        resetIcons();
    }

    public void setIconDrawable(String icon, Drawable drawable) {
        drawables.put(icon, drawable);
        resetIcons();
    }

    public void setIconText(String icon, String text) {
        texts.put(icon, text);
        resetIcons();
    }

    private String text(String icon) {
        if (texts.containsKey(icon)) {
            return texts.get(icon);
        }
        int id = provider.textResourceID(icon);
        // With no string resource the name itself is the label: an icon "x" whose text id is 0
        // reads "x".
        return id == 0 ? icon : PPStringUtils.get(id);
    }

    /**
     * The icons shown: named, valid and visible.
     */
    private List<String> shownIcons() {
        List<String> shown = new ArrayList<>();
        for (String icon : icons) {
            // The tag's order is kept.
            if (!invalid.contains(icon) && provider.iconVisible(icon)) {
                shown.add(icon);
            }
        }
        return shown;
    }

    /**
     * Builds the icons again from their validity, state, drawables and texts.
     */
    public void resetIcons() {
        // The whole bar is rebuilt each time, along with its click listeners.
        iconBar.removeAllViews();
        // Built afresh for each rebuild and captured by the menu button's listener, so the menu
        // matches the icons of this rebuild.
        final List<String> overflow = new ArrayList<>();
        for (String icon : shownIcons()) {
            if (provider.iconAction(icon) == MenuItem.SHOW_AS_ACTION_NEVER) {
                overflow.add(icon);
                continue;
            }
            int selectedId = provider.selectedIconResourceID(icon);
            // A drawable set for the icon wins. Otherwise the selected resource is used when the
            // icon is selected and has one, and the normal resource in every other case.
            Drawable image = drawables.containsKey(icon) ? drawables.get(icon)
                    : getResources().getDrawable(selected.contains(icon) && selectedId != 0 ? selectedId : provider.iconResourceID(icon), null);
            // mutate gives this button its own drawable state, so changes to it do not reach other
            // users of the same resource.
            TextView button = labelledIcon(icon, image.mutate());
            button.setSelected(selected.contains(icon));
            button.setEnabled(!disabled.contains(icon));
            // Disabled icons are dimmed to 40 percent and do not take taps.
            button.setAlpha(disabled.contains(icon) ? 0.4f : 1f);
            iconBar.addView(button);
        }
        if (!overflow.isEmpty()) {
            ImageButton more = iconButton(null);
            more.setImageResource(android.R.drawable.ic_menu_more);
            more.setImageTintList(ColorStateList.valueOf(tintColor));
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu menu = new PopupMenu(getContext(), v);
                    for (int i = 0; i < overflow.size(); i++) {
                        // Each item id is the icon's index in overflow, which the click handler
                        // uses to look the icon up. Disabled icons show greyed out.
                        menu.getMenu().add(Menu.NONE, i, i, text(overflow.get(i))).setEnabled(!disabled.contains(overflow.get(i)));
                    }
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            iconClicked(overflow.get(item.getItemId()));
                            return true;
                        }
                    });
                    menu.show();
                }
            });
            iconBar.addView(more);
        }
    }

    /**
     * Lets each icon take what it needs from the context; the icons are rebuilt where one did.
     */
    public void updateToolbarIconsWithContext(HashMap<String, Object> context) {
        boolean changed = false;
        for (String icon : icons) {
            // The |= operator asks every icon even after one has reported a change, where || would
            // skip the rest.
            changed |= provider.updateWithContext(icon, (Map) context);
        }
        if (changed) {
            resetIcons();
        }
    }
}
