/*
 * Acts as the TableOfContentsControl's delegate, styling its rows and filling them in.
 * setupTableOfContents stores the icon style, sets insets, fonts and colours from the current
 * theme, and registers this object with the control. The control then calls back:
 * contentsDidAddControlsForItemType adds an icon view to each article or section row, and
 * contentsHeightForItemType measures row heights. contentsWillRenderItemType loads the row's icon
 * and applies the page's own toc_style colours. The stored icon style is the state these methods
 * share: it decides whether icon views exist, the minimum row height and which inset is widened.
 */
package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPTableOfContentsDelegate implements TableOfContentsDelegate {
    public class KGTableOfContentsTagsAdditions {
        /**
         * Tag that marks the icon image view, so contentsWillRenderItemType can find it again
         * inside a row.
         */
        public static final int PPPTableOfContentsIconTag = 9863;
        public static final int KGTableOfContentsSelectedLine = 6;
    }

    public enum IconStyle {
        None, Left, Right, Unspecified
    }

    /**
     * Stays None until setupTableOfContents sets it, so no icons are added or loaded before
     * styling.
     */
    private IconStyle currentIconStyle = IconStyle.None;
    /**
     * Captured once at construction and used as the minimum row height when icons are shown.
     */
    private final float currentTocIconSize;

    public PPTableOfContentsDelegate() {
        super();
        currentTocIconSize = PPTheme.currentTheme().tocIconSize();
    }

    /**
     * Only article and section rows get an icon. outerView must be a RelativeLayout because of the
     * cast. The icon is centred vertically, with margins on both sides, against the parent's left
     * or right edge.
     */
    @Override
    public void contentsDidAddControlsForItemType(TableOfContentsControl tableOfContents, TableOfContentsItemType tableOfContentsItemType, View outerView) {
        // Add an image view for the icon
        if (currentIconStyle != IconStyle.None &&
                (tableOfContentsItemType == TableOfContentsItemType.Article || tableOfContentsItemType == TableOfContentsItemType.Section)) {
            PPTheme theme = PPTheme.currentTheme();
            ImageView icon = new ImageView(outerView.getContext());
            icon.setScaleType(ImageView.ScaleType.FIT_START);
            icon.setTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
            RelativeLayout.LayoutParams iconConstraints = new RelativeLayout.LayoutParams((int)theme.tocIconSize(), (int)theme.tocIconSize());
            iconConstraints.setMargins((int)theme.tocIconMargin(), 0, (int)theme.tocIconMargin(), 0);
            iconConstraints.addRule(RelativeLayout.CENTER_VERTICAL);


            if (this.currentIconStyle == IconStyle.Left) {
                iconConstraints.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            else if (this.currentIconStyle == IconStyle.Right) {
                iconConstraints.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }

            ((RelativeLayout)outerView).addView(icon, iconConstraints);
        }
    }


    /**
     * Measures the title text against the control's width, or an unbounded width before the
     * control has been measured, minus that row type's insets. For example, width 300 with insets
     * 20 and 52 leaves 228. If the text measures 18 high and the icon size is 40, the row is 40
     * high. Other row types return 0.
     */
    @Override
    public float contentsHeightForItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, int pageNumber, float width) {
        if (itemType == TableOfContentsItemType.Article) {
            Size constrainToSize = new Size(
                    toc.getWidth() > 0 ? toc.getWidth() : Float.MAX_VALUE,
                    Float.MAX_VALUE);
            constrainToSize.width -= toc.articleEdgeInsets.left + toc.articleEdgeInsets.right;
            String label = toc.dataSource.titleForPageNumber(pageNumber);
            Label sizeLabel = toc.articleTitleLabel;
            Size size = StringUtils.stringSizeWithLabel(label, sizeLabel, constrainToSize);
            if (currentIconStyle != IconStyle.None && size.height < this.currentTocIconSize) {
                size.height = currentTocIconSize;
            }
            return size.height;
        }
        else if (itemType == TableOfContentsItemType.Section) {
            Size constrainToSize = new Size(
                    toc.getWidth() > 0 ? toc.getWidth() : Float.MAX_VALUE,
                    Float.MAX_VALUE);
            constrainToSize.width -= toc.sectionEdgeInsets.left + toc.sectionEdgeInsets.right;
            String label = toc.dataSource.sectionForPageNumber(pageNumber);
            Label sizeLabel = toc.sectionTitleLabel;
            Size size = StringUtils.stringSizeWithLabel(label, sizeLabel,constrainToSize);
            if (currentIconStyle != IconStyle.None && size.height < this.currentTocIconSize) {
                size.height = currentTocIconSize;
            }
            return size.height;
        }

        return 0;
    }

    @Override
    public void contentsWillRenderItemType(TableOfContentsControl toc, TableOfContentsItemType itemType, int pageNumber, View view) {
        if (itemType == TableOfContentsItemType.Article || itemType == TableOfContentsItemType.Section) {
            Label label = view.findViewWithTag(5);

            // Swap a plain colour background for a ripple in that colour
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable background = label.getBackground();
                if (background instanceof ColorDrawable) {
                    int backgroundColor = ((ColorDrawable)background).getColor();
                    label.setBackgroundResource(R.drawable.ripple);

                    PPTheme.setMaterialBackgroundColor(label, backgroundColor);
                }
            }

            if (this.currentIconStyle != IconStyle.None) {
                Bitmap iconBitmap = null;

                // When the control shows only sections, section rows get icons; otherwise only
                // non-section rows do.
                boolean shouldRenderIcon = (toc.showsSectionItems && ! toc.showsArticleItems);

                if (! shouldRenderIcon) {
                    shouldRenderIcon = (itemType != TableOfContentsItemType.Section);
                }

                if (shouldRenderIcon) {
                    URL iconLink = null;

                    // Grab the link
                    if (toc.dataSource() instanceof KGFilteredDataSource)
                    {
                        KGFilteredDataSource filteredDS = (KGFilteredDataSource) toc.dataSource();
                        iconLink = filteredDS.entryForPageNumber(pageNumber).urlFromQuery("atom:link[@rel='icon']/@href");
                    }

                    if (iconLink != null) {
                        // If nothing can be read or decoded, the bitmap stays null.
                        byte[] imageData = DataUtils.dataWithContentsOfURL(iconLink);
                        if (imageData != null) {
                            iconBitmap = BitmapUtils.decodeByteArray(imageData);
                        }
                    }
                }

                ImageView icon = view.findViewWithTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
                if (icon != null) {
                    // Setting a null bitmap clears any image the icon view already showed.
                    icon.setImageBitmap(iconBitmap);
                }
            }

            boolean selected = toc.selectedPageNumber == pageNumber;
            boolean isSection = itemType == TableOfContentsItemType.Section;

            // Per-page colours apply to every section row and to article rows that are not
            // selected; a selected article row is left as it is.
            if (!selected || isSection) {
                ArrayList properties = toc.dataSource().propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
                if (properties != null && properties.size() > 0) {
                    // Only the first toc_style property of the page is used.
                    Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString((String)properties.get(0));
                    String textColorText = null;
                    String backgroundColorText = null;

                    // This should be on sections
                    if (isSection) {
                        textColorText = (String) dict.objectForKey("sectioncolor");
                        backgroundColorText = (String) dict.objectForKey("sectionbackgroundcolor");
                    }

                    // Fall back to the non-section colours
                    if (textColorText == null) {
                        textColorText = (String) dict.objectForKey("color");
                    }

                    if (backgroundColorText == null) {
                        backgroundColorText = (String) dict.objectForKey("backgroundcolor");
                    }

                    // NO_COLOR marks "no colour", as in the theme lookups below. A value that
                    // parses to exactly NO_COLOR is therefore treated as unset.
                    int textColor = PPTheme.NO_COLOR;
                    if (textColorText != null) {
                        textColor = PPColorUtils.colorFromString(textColorText);
                    }

                    int backgroundColor = PPTheme.NO_COLOR;
                    if (backgroundColorText != null) {
                        backgroundColor = PPColorUtils.colorFromString(backgroundColorText);
                    }

                    if (textColor != PPTheme.NO_COLOR) {
                        label.setTextColor(textColor);
                    }

                    if (backgroundColor != PPTheme.NO_COLOR) {
                        // The background goes on both the row view and its label, so the label's
                        // own background does not cover the row colour.
                        PPTheme.setMaterialBackgroundColor(view, backgroundColor);
                        PPTheme.setMaterialBackgroundColor(label, backgroundColor);
                    }

                }
            }
        }
    }

    /**
     * Must run before the control lays out rows, since the callbacks depend on the style stored
     * here. The icon side's inset is widened by the icon size plus its margin: with gutter 10,
     * icon 32 and margin 8, style Left gives a left inset of 50 and a right inset of 10.
     */
    public void setupTableOfContents(TableOfContentsControl toc, IconStyle style){
        currentIconStyle = style;
        PPTheme theme = PPTheme.currentTheme();

        float iconSpacing =   theme.tocIconSize() + theme.tocIconMargin();

        float leftInset = theme.tocGutter();

        if (this.currentIconStyle == IconStyle.Left) {
            leftInset += iconSpacing;
        }

        float rightInset = theme.tocGutter();
        if (this.currentIconStyle == IconStyle.Right) {
            rightInset += iconSpacing;
        }

        // Sections get 15 above and 5 below, and articles 10 above and below, each scaled to
        // display density.
        toc.setSectionEdgeInsets(new EdgeInsets((int)theme.scaleToDisplayDensity(15), (int)leftInset, (int)theme.scaleToDisplayDensity(5), (int)rightInset));
        toc.setArticleEdgeInsets(new EdgeInsets((int)theme.scaleToDisplayDensity(10), (int)leftInset, (int)theme.scaleToDisplayDensity(10), (int)rightInset));

        toc.setHidesFirstArticleBorderInSection(true);
        toc.setHidesLastArticleBorderInSection(true);
        toc.setHidesUnsectionedItems(false);

        int articleBackgroundColor = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        int articleTextColor =  theme.colorForKey("TableOfContents.Article.TextColor");
        // The theme reports NO_COLOR when no text colour is set, so a readable colour is derived
        // from the background.
        if (articleTextColor == PPTheme.NO_COLOR) {
            articleTextColor = PPColorUtils.textColorForBackgroundColor(articleBackgroundColor);
        }

        toc.articleTitleLabel.setFont(theme.fontForKey("TableOfContents.Article.Font"));
        toc.articleTitleLabel.setTextColor(articleTextColor);
        toc.articleTitleLabel.setBackgroundColor(articleBackgroundColor);
        // Titles may wrap to any number of lines, which matches the unbounded height used in
        // contentsHeightForItemType.
        toc.articleTitleLabel.setMaxLines(Integer.MAX_VALUE);
        toc.articleTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        // The border colour is derived from the article background rather than read from the
        // theme.
        int articleBorderColor = PPColorUtils.highlightColorForColor(articleBackgroundColor);
        toc.setArticleBorderColor(articleBorderColor);

        EdgeInsets borderInsets = new EdgeInsets(0,0,0,0);
        toc.setArticleBorderDimensions(borderInsets);

        int sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        int sectionTextColor =  theme.colorForKey("TableOfContents.Section.TextColor");
        if (sectionTextColor == PPTheme.NO_COLOR) {
            sectionTextColor = PPColorUtils.textColorForBackgroundColor(sectionBackgroundColor);
        }

        toc.sectionTitleLabel.setFont(theme.fontForKey("TableOfContents.Section.Font"));
        toc.sectionTitleLabel.setTextColor(sectionTextColor);
        toc.sectionTitleLabel.setBackgroundColor(sectionBackgroundColor);
        toc.sectionTitleLabel.setMaxLines(Integer.MAX_VALUE);
        toc.sectionTitleLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);


        // Selection colours follow the same rule: with no text colour in the theme, one is derived
        // from the selection background.
        int selectedBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
        int selectedTextColor = theme.colorForKey("TableOfContents.SelectionTextColor");
        if (selectedTextColor == PPTheme.NO_COLOR) {
            selectedTextColor = PPColorUtils.textColorForBackgroundColor(selectedBackgroundColor);
        }

        toc.setSelectedBackgroundColor(selectedBackgroundColor);
        toc.setSelectedTextColor(selectedTextColor);
        // The control's own background matches the article rows, so space between rows blends in.
        toc.setBackgroundColor(articleBackgroundColor);

        // Registered after all styling, so every callback sees the insets, labels and icon style
        // set above.
        toc.setDelegate(this);

    }
}
