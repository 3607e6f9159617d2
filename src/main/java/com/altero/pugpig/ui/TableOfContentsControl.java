/*
 * Lists the document's sections and pages. reloadRows walks every page once and builds two
 * parallel lists, holding the row type and page number of each row, which the adapter serves to
 * the list. rowView creates or reuses a row and restyles it on every bind from the template
 * labels, insets, border and selection settings. Setters that change which rows exist rebuild the
 * lists. Style setters take effect when rows are next bound.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.util.ArrayList;

/**
 * The table of contents: a row for each section where the section changes, and a row for each
 * page, as shown or hidden. The delegate adds to, measures and styles the rows; a tap on a row
 * selects its page and sends control event 2.
 */
public class TableOfContentsControl extends ListView implements Control {
    DocumentExtendedDataSource dataSource;
    /**
     * Only the article row of this page is highlighted.
     */
    int selectedPageNumber = -1;
    EdgeInsets articleEdgeInsets = new EdgeInsets(0, 0, 0, 0);
    EdgeInsets sectionEdgeInsets = new EdgeInsets(0, 0, 0, 0);
    /**
     * Templates: their font, gravity, line count, text colour and background are copied onto every
     * row title of their type.
     */
    final Label articleTitleLabel;
    final Label sectionTitleLabel;
    boolean showsSectionItems = true;
    boolean showsArticleItems = true;

    private final Control.EventManager events = new Control.EventManager(this);
    /**
     * Parallel to rowPages: index i of both lists describes row i.
     */
    private final ArrayList<TableOfContentsItemType> rowTypes = new ArrayList<>();
    private final ArrayList<Integer> rowPages = new ArrayList<>();
    private boolean hidesFirstArticleBorderInSection;
    private boolean hidesLastArticleBorderInSection;
    private boolean hidesUnsectionedItems;
    private int articleBorderColor = Color.TRANSPARENT;
    private EdgeInsets articleBorderDimensions = new EdgeInsets(0, 0, 0, 0);
    private int selectedBackgroundColor = Color.LTGRAY;
    private int selectedTextColor = Color.BLACK;
    private TableOfContentsDelegate delegate;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rowTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return rowPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // There is one view type per item type, so a recycled row is handed back only to a row
            // of its own type. The controls the delegate added for that type stay valid.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rowTypes.get(position).ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return rowView(position, (RelativeLayout) convertView);
        }
    };

    public TableOfContentsControl(Context context) {
        super(context);
        articleTitleLabel = new Label(context);
        sectionTitleLabel = new Label(context);
        setDivider(null);
        setAdapter(adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A section row carries the first page of its section, so tapping it selects that
                // page.
                setSelectedPageNumber(rowPages.get(position));
                sendActionsForControlEvents(2);
            }
        });
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        reloadRows();
    }

    public int selectedPageNumber() {
        return selectedPageNumber;
    }

    /**
     * -1 selects nothing.
     */
    public void setSelectedPageNumber(int pageNumber) {
        selectedPageNumber = pageNumber;
        // Rebinding the visible rows moves the highlight.
        adapter.notifyDataSetChanged();
    }

    private void reloadRows() {
        rowTypes.clear();
        rowPages.clear();
        // Holds the previous page's section. A section row is added only when the section changes,
        // so a section interrupted by other pages gets a second row.
        String section = null;
        // A null data source gives an empty list.
        for (int page = 0; dataSource != null && page < dataSource.numberOfPages(); page++) {
            String pageSection = dataSource.sectionForPageNumber(page);
            // Sections A, A, null, B give rows Section(0), Article 0, Article 1, Article 2,
            // Section(3), Article 3 while articles and unsectioned pages are shown.
            if (pageSection != null && !pageSection.equals(section) && showsSectionItems) {
                rowTypes.add(TableOfContentsItemType.Section);
                rowPages.add(page);
            }
            section = pageSection;
            // Hiding unsectioned items drops only the article rows of pages that have no section.
            if (showsArticleItems && !(hidesUnsectionedItems && pageSection == null)) {
                rowTypes.add(TableOfContentsItemType.Article);
                rowPages.add(page);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private RelativeLayout rowView(int position, RelativeLayout row) {
        TableOfContentsItemType type = rowTypes.get(position);
        int page = rowPages.get(position);
        Label title;
        // A new row gets its title and the delegate's extra controls once. A recycled row keeps
        // both and finds its title again by the tag set here.
        if (row == null) {
            row = new RelativeLayout(getContext());
            title = new Label(getContext());
            title.setTag(5);
            row.addView(title, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (delegate != null) {
                delegate.contentsDidAddControlsForItemType(this, type, row);
            }
        } else {
            title = row.findViewWithTag(5);
        }
        Label style = type == TableOfContentsItemType.Section ? sectionTitleLabel : articleTitleLabel;
        EdgeInsets insets = type == TableOfContentsItemType.Section ? sectionEdgeInsets : articleEdgeInsets;
        // Only article rows are highlighted; section rows always take their template's colours.
        boolean selected = type == TableOfContentsItemType.Article && page == selectedPageNumber;
        title.setFont(style.getFont());
        title.setGravity(style.getGravity());
        title.setMaxLines(style.getMaxLines());
        title.setEdgeInsets(insets);
        title.setText(type == TableOfContentsItemType.Section ? dataSource.sectionForPageNumber(page) : dataSource.titleForPageNumber(page));
        title.setTextColor(selected ? selectedTextColor : style.getCurrentTextColor());
        int background = selected ? selectedBackgroundColor : ViewUtils.getBackgroundColor(style);
        title.setBackgroundColor(background);
        // A border is the row's own colour showing round the title.
        boolean border = type == TableOfContentsItemType.Article && !borderHidden(position);
        // Rows without a border get no padding, so the title fills them.
        EdgeInsets d = border ? articleBorderDimensions : new EdgeInsets(0, 0, 0, 0);
        row.setBackgroundColor(border ? articleBorderColor : Color.TRANSPARENT);
        row.setPadding(Math.round(d.left), Math.round(d.top), Math.round(d.right), Math.round(d.bottom));
        // Without a delegate, the height is the title's expected height plus any border. With one,
        // it is the delegate's height plus the title insets and the border: 40, insets of 5 top
        // and bottom, and a border of 1 top and bottom give 52.
        float height = (delegate == null ? title.getExpectedHeight(1)
                : delegate.contentsHeightForItemType(this, type, page, getWidth()) + insets.top + insets.bottom) + d.top + d.bottom;
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(height)));
        if (delegate != null) {
            // This runs last, so the delegate's styling overrides everything applied above.
            delegate.contentsWillRenderItemType(this, type, page, row);
        }
        return row;
    }

    /**
     * The first and last articles of a section may go without their border.
     */
    private boolean borderHidden(int position) {
        // An article is first when it opens the list or follows a section row, and last when it
        // ends the list or comes before one. A lone article is both, so either flag hides its
        // border.
        boolean first = position == 0 || rowTypes.get(position - 1) == TableOfContentsItemType.Section;
        boolean last = position == rowTypes.size() - 1 || rowTypes.get(position + 1) == TableOfContentsItemType.Section;
        return (first && hidesFirstArticleBorderInSection) || (last && hidesLastArticleBorderInSection);
    }

    /**
     * Like the other style setters here, this does not refresh the list; rows pick it up when next
     * bound.
     */
    public void setArticleEdgeInsets(EdgeInsets insets) {
        articleEdgeInsets = insets;
    }

    public void setSectionEdgeInsets(EdgeInsets insets) {
        sectionEdgeInsets = insets;
    }

    public void setShowsSectionItems(boolean shows) {
        showsSectionItems = shows;
        // This changes which rows exist, so the row lists are rebuilt.
        reloadRows();
    }

    public void setShowsArticleItems(boolean shows) {
        showsArticleItems = shows;
        reloadRows();
    }

    public void setHidesFirstArticleBorderInSection(boolean hides) {
        hidesFirstArticleBorderInSection = hides;
    }

    public void setHidesLastArticleBorderInSection(boolean hides) {
        hidesLastArticleBorderInSection = hides;
    }

    /**
     * Leaves out the articles of pages that belong to no section.
     */
    public void setHidesUnsectionedItems(boolean hides) {
        hidesUnsectionedItems = hides;
        reloadRows();
    }

    public void setArticleBorderColor(int color) {
        articleBorderColor = color;
    }

    public void setArticleBorderDimensions(EdgeInsets dimensions) {
        articleBorderDimensions = dimensions;
    }

    public void setSelectedBackgroundColor(int color) {
        selectedBackgroundColor = color;
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
    }

    public void setDelegate(TableOfContentsDelegate delegate) {
        this.delegate = delegate;
        // Rebinding makes heights and styling come from the new delegate. Rows already created
        // keep any controls the previous delegate added.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        // Registration and dispatch go through the event manager, which sends with this control as
        // the sender.
        events.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        events.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        events.sendActionsForControlEvents(controlEvents, this);
    }
}
