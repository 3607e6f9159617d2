package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * A table of contents for the reader; made by class name, so each needs a public constructor
 * without arguments.
 */
public interface PPAbstractTableOfContentsProvider {
    PPContentViewTableOfContentsInterface contentView();

    DocumentExtendedDataSource dataSource();

    /**
     * A DrawerLayout.LOCK_MODE_* value for the drawer that holds it.
     */
    int drawerLayoutLockMode();

    boolean editMode();

    boolean hasEditMode();

    PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    void setDataSource(DocumentExtendedDataSource dataSource);

    void setEditMode(boolean editMode);

    /**
     * Null until it can be built.
     */
    View tableOfContentsView();

    /**
     * In pixels; -1 for the full width.
     */
    float tableOfContentsWidth();

    void updateContentsSelectionForPageWithToken(PPUniquePageToken token);
}
