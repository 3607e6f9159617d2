/*
 * Connects a content view to a TableOfContentsControl in both directions. tableOfContentsView
 * creates the control on first call, gives it the data source and registers
 * contentsSelectionChanged for event 2. A pick in the list is then turned into a unique page token
 * that the content view navigates to. updateContentsSelectionForPageWithToken does the reverse,
 * mapping a token back to a page number and selecting it. styleToc reads the document's toc_style
 * category and has the delegate style the control. initWithContentView must run first, because it
 * creates the delegate that styleToc uses.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

public class PPStandardTableOfContentsProvider implements PPAbstractTableOfContentsProvider {
    private PPContentViewTableOfContentsInterface _contentView;
    private DocumentExtendedDataSource _dataSource;
    private TableOfContentsControl _tableOfContents;
    /**
     * Created in initWithContentView; styleToc hands the control to it for styling.
     */
    private PPTableOfContentsDelegate _tableOfContentsDelegate;

    private void setTableOfContents(TableOfContentsControl value) {
        _tableOfContents = value;
    }

    private TableOfContentsControl tableOfContents() {
        return _tableOfContents;
    }

    @Override
    public PPContentViewTableOfContentsInterface contentView() {
        return this._contentView;
    }

    /**
     * Called by name through the action string registered in tableOfContentsView, so renaming it
     * breaks that registration. Turns the selected page number into a page token with the current
     * data source.
     */
    void contentsSelectionChanged()
    {
        int pageNumber = tableOfContents().selectedPageNumber();
        PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, this.dataSource());
        this.contentView().selectPageWithToken(token);
    }

    @Override
    public DocumentExtendedDataSource dataSource() {
        return this._dataSource;
    }

    @Override
    public int drawerLayoutLockMode() {return 0;}

    @Override
    public boolean editMode()
    {
        return false;
    }

    @Override
    public boolean hasEditMode()
    {
        return false;
    }

    @Override
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
        // Returns this so creation and initialisation can be chained.
        this._contentView = contentView;
        this._tableOfContentsDelegate = new PPTableOfContentsDelegate();
        return this;
    }

    @Override
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this._dataSource = dataSource;
        if (this.tableOfContents() != null) {
            // The selection is cleared before the new source is set, so a page number from the old
            // document is not carried over to the new one.
            this.tableOfContents().setSelectedPageNumber(-1);
            this.tableOfContents().setDataSource(dataSource);
        }
    }

    @Override
    public void setEditMode(boolean editMode) {

    }

    /**
     * Does nothing until the control exists, so it must be called after tableOfContentsView. For
     * example, iconplacement "Left" lowercases to "left" and gives Left, and type "sections" hides
     * article rows. A missing category, or a placement that is absent or unknown, ends up as None.
     */
    public void styleToc(Document document) {
        PPTableOfContentsDelegate.IconStyle iconStyle = PPTableOfContentsDelegate.IconStyle.Unspecified;
        boolean sectionsOnly = false;
        if (document != null && this._tableOfContents != null) {
            // The category value is a property string that is parsed into a dictionary just below.
            String metaString = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if (metaString != null) {
                Dictionary style = PPStringUtils.dictionaryFromPugpigPropertyString(metaString);
                if (style != null) {
                    String iconPlacement = (String)style.objectForKey("iconplacement");
                    if (iconPlacement != null) {
                        switch(iconPlacement.toLowerCase(Locale.getDefault()))
                        {
                            case "right": iconStyle = PPTableOfContentsDelegate.IconStyle.Right; break;
                            case "left": iconStyle = PPTableOfContentsDelegate.IconStyle.Left; break;
                            case "none": iconStyle = PPTableOfContentsDelegate.IconStyle.None; break;
                            default: break;
                        }
                    }
                    String type = (String)style.objectForKey("type");
                    if (type != null && type.equals("sections")) {
                        sectionsOnly = true;
                    }
                }
            }
            // Unspecified is only an intermediate value here; the delegate always receives a
            // concrete style.
            if (iconStyle == PPTableOfContentsDelegate.IconStyle.Unspecified) {
                iconStyle = PPTableOfContentsDelegate.IconStyle.None;
            }
            this._tableOfContentsDelegate.setupTableOfContents(this._tableOfContents, iconStyle);
            // Section rows are always shown; the toc type only decides whether article rows are
            // shown too.
            this._tableOfContents.setShowsSectionItems(true);
            this._tableOfContents.setShowsArticleItems(!sectionsOnly);
        }
    }

    @Override
    public View tableOfContentsView() {
        if (this.tableOfContents() == null) {
            // The control is built once and reused on later calls, keeping its registration and
            // data source.
            this.setTableOfContents((new TableOfContentsControl(Application.context())));
            this.tableOfContents().setDataSource(this.dataSource());
            this.tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", 2);
            float scaled = PPTheme.currentTheme().scaleToDisplayDensity(0);
            this.tableOfContents().setPadding(0, (int)scaled, 0, 0);
        }
        return this.tableOfContents();
    }

    @Override
    public float tableOfContentsWidth()
    {
        // Width comes from the tableofcontents_max_width dimension resource through the helper.
        return TableOfContentsHelper.getTableOfContentsWidth(R.dimen.tableofcontents_max_width);
    }

    @Override
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token) {
        int newToc = -1;
        if (token != null) {
            newToc = PPUniquePageToken.pageNumberForUniquePageToken(token,this.dataSource());
        }
        // -1 means no page. A null or unresolvable token keeps the current selection, and so does a
        // control not built yet.
        if (newToc > -1 && this.tableOfContents() != null) {
            this.tableOfContents().setSelectedPageNumber(newToc);
        }
    }
}
