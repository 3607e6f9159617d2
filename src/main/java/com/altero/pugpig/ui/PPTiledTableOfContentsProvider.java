package com.altero.pugpig.ui;

/**
 * The table of contents of toc_style "tiled", shown as the standard list of sections and articles.
 */
public class PPTiledTableOfContentsProvider extends PPStandardTableOfContentsProvider {
}
