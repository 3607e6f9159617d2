package com.altero.pugpig.panemanagement;

import com.altero.pugpig.datasource.DocumentDataSource;

import java.util.HashMap;

/**
 * Pages that span one or more panes, as measured per orientation; a page not measured takes one.
 */
public class VariablePanePartitioning extends SinglePanePartitioning {
    private final HashMap<String, Integer> panesPerPage = new HashMap<>();

    public VariablePanePartitioning(DocumentDataSource dataSource) {
        super(dataSource);
    }

    public void setNumberOfPanesForPageNumber(int pageNumber, int orientation, int panes) {
        panesPerPage.put(pageNumber + ":" + orientation, Math.max(1, panes));
    }

    private int panes(int pageNumber, int orientation) {
        Integer panes = panesPerPage.get(pageNumber + ":" + orientation);
        return panes == null ? 1 : panes;
    }

    @Override
    public int numberOfPanesInOrientation(int orientation) {
        return paneForPageNumber(dataSource.numberOfPages(), orientation);
    }

    @Override
    public int paneForPageNumber(int pageNumber, int orientation) {
        int pane = 0;
        for (int page = 0; page < pageNumber; page++) {
            pane += panes(page, orientation);
        }
        return pane;
    }

    @Override
    public int pageForPaneNumber(int pane, int orientation) {
        int page = 0;
        for (int first = 0; page < dataSource.numberOfPages(); page++) {
            first += panes(page, orientation);
            if (pane < first) {
                break;
            }
        }
        return page;
    }

    @Override
    public int offsetForPaneNumber(int pane, int orientation) {
        return pane - paneForPageNumber(pageForPaneNumber(pane, orientation), orientation);
    }
}
