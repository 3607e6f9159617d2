package com.altero.pugpig.panemanagement;

import com.altero.pugpig.datasource.DocumentDataSource;

/**
 * The partitioning whose pages may span several panes: the reader shows every pane of it at once
 * (ContentViewController checks for it). Nothing in the app creates one yet.
 */
public class VariablePanePartitioning extends SinglePanePartitioning {
    public VariablePanePartitioning(DocumentDataSource dataSource) {
        super(dataSource);
    }
}
