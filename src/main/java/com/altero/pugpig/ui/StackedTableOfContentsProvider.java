package com.altero.pugpig.ui;

/**
 * The table of contents of toc_style "stacked", shown as the standard list of sections and articles.
 */
public class StackedTableOfContentsProvider extends PPStandardTableOfContentsProvider {
}
