/*
 * Two kinds of table of contents entry, a section or an article.
 */
package com.altero.pugpig.ui;

public enum TableOfContentsItemType {
    Section, Article
}
