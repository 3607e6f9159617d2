/*
 * Holds the saved pages as one list of Dictionary entries. The constructor reads that list back
 * from a single archive file. Each add or removal rewrites the whole file with the list and a
 * fresh updated date. indexForPageNumber finds an entry by its edition uuid and page URL together,
 * which lets addPageNumber skip a page that is already saved. dataSource shows the entries as
 * pages of their own: title, section and summary come from the stored entry, while links and
 * properties come from the entry's edition.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The pages the reader saved, kept in the app's files across restarts. Each entry holds the
 * edition's uuid and the page's URL, title, section and summary.
 */
public class Scrapbook {
    /**
     * File name under the app's files directory; the constructor reads back only a file with this
     * name.
     */
    private static final String FILE = "KGScrapbook";

    /**
     * Entries in the order they were saved; an index into this list is also a page number of
     * dataSource().
     */
    private ArrayList<Dictionary> entries = new ArrayList<>();
    /**
     * Time of the last save, read back from the archive; it stays null until something is read or
     * saved.
     */
    private Date updatedDate;

    public Scrapbook() {
        // Anything that isn't a Dictionary leaves the empty list and a null date.
        Object saved = PPKeyedUnarchiver.unarchiveObjectWithFile(path());
        if (saved instanceof Dictionary) {
            entries = (ArrayList<Dictionary>) ((Dictionary) saved).objectForKey("entries");
            updatedDate = (Date) ((Dictionary) saved).objectForKey("updated");
        }
    }

    private static String path() {
        return new File(Application.context().getFilesDir(), FILE).getPath();
    }

    private void save() {
        // The date is set before archiving, so the file and updatedDate() hold the same value.
        updatedDate = new Date();
        Dictionary saved = new Dictionary();
        saved.setObject(entries, "entries");
        saved.setObject(updatedDate, "updated");
        PPKeyedUnarchiver.archiveRootObject(saved, path());
    }

    /**
     * The entry of that page of the document, or -1.
     */
    public int indexForPageNumber(int pageNumber, Document document) {
        // With no data source, or no URL for that page, url is null and the loop never runs, so
        // the result is -1.
        URL url = document.dataSource() == null ? null : document.dataSource().urlForPageNumber(pageNumber);
        for (int i = 0; url != null && i < entries.size(); i++) {
            // Both the uuid and the URL string must match, so the same URL saved from two editions
            // makes two entries.
            if (document.uuid().equals(entries.get(i).objectForKey("uuid")) && url.toString().equals(entries.get(i).objectForKey("url"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Saves the page, unless it is saved already.
     */
    public void addPageNumber(int pageNumber, Document document) {
        // The page is already saved: nothing changes and the file isn't rewritten.
        if (indexForPageNumber(pageNumber, document) >= 0) {
            return;
        }
        DocumentDataSource pages = document.dataSource();
        Dictionary entry = new Dictionary();
        entry.setObject(document.uuid(), "uuid");
        entry.setObject(pages.urlForPageNumber(pageNumber).toString(), "url");
        // Only an extended data source gives title, section and summary; otherwise the entry holds
        // just uuid and url.
        if (pages instanceof DocumentExtendedDataSource) {
            DocumentExtendedDataSource extended = (DocumentExtendedDataSource) pages;
            entry.setObject(extended.titleForPageNumber(pageNumber), "title");
            entry.setObject(extended.sectionForPageNumber(pageNumber), "section");
            entry.setObject(extended.summaryForPageNumber(pageNumber), "summary");
        }
        entries.add(entry);
        save();
    }

    public void removePageAtIndex(int index) {
        // Later entries shift down one place, so an index held for a later entry now names the
        // entry after it.
        entries.remove(index);
        save();
    }

    public Date updatedDate() {
        return updatedDate;
    }

    /**
     * Null for an index the scrapbook does not have.
     */
    public Document documentForIndex(int index) {
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return DocumentManager.sharedManager().documentWithUuid((String) entries.get(index).objectForKey("uuid"));
    }

    /**
     * The saved pages, in the order they were saved.
     */
    public DocumentDataSource dataSource() {
        // Reads entries on every call, so it follows later adds and removals without being built
        // again.
        return new DocumentExtendedDataSource() {
            // Reads one stored string of the entry at that index.
            private String field(int index, String key) {
                return (String) entries.get(index).objectForKey(key);
            }

            @Override
            public URL urlForPageNumber(int pageNumber) {
                return URLUtils.URLWithString(field(pageNumber, "url"));
            }

            @Override
            public int numberOfPages() {
                return entries.size();
            }

            @Override
            public int pageNumberForURL(URL url) {
                // Compares the URL string alone, so when one URL was saved from two editions, the
                // first saved entry is found.
                for (int i = 0; url != null && i < entries.size(); i++) {
                    if (url.toString().equals(field(i, "url"))) {
                        return i;
                    }
                }
                return -1;
            }

            /**
             * The saved page's own edition's pages, with the page's number there; null where the
             * edition is not downloaded.
             */
            private DocumentExtendedDataSource editionPages(int pageNumber, int[] page) {
                // page[0] returns the page's number within its edition, since the method's own
                // result is the data source.
                Document document = documentForIndex(pageNumber);
                DocumentDataSource pages = document == null ? null : document.dataSource();
                // Looks up the saved page in its edition by URL; the result is -1 where the
                // edition has no data source or no page with that URL.
                page[0] = pages == null ? -1 : pages.pageNumberForURL(urlForPageNumber(pageNumber));
                return page[0] >= 0 && pages instanceof DocumentExtendedDataSource ? (DocumentExtendedDataSource) pages : null;
            }

            @Override
            public ArrayList<URL> linksForPageNumber(int pageNumber, String rel) {
                int[] page = new int[1];
                DocumentExtendedDataSource pages = editionPages(pageNumber, page);
                // Null when editionPages found nothing, so callers get null rather than an empty
                // list.
                return pages == null ? null : pages.linksForPageNumber(page[0], rel);
            }

            @Override
            public ArrayList<String> propertiesForPageNumber(int pageNumber, String scheme) {
                int[] page = new int[1];
                DocumentExtendedDataSource pages = editionPages(pageNumber, page);
                return pages == null ? null : pages.propertiesForPageNumber(page[0], scheme);
            }

            @Override
            public String titleForPageNumber(int pageNumber) {
                return field(pageNumber, "title");
            }

            @Override
            public String sectionForPageNumber(int pageNumber) {
                return field(pageNumber, "section");
            }

            @Override
            public String summaryForPageNumber(int pageNumber) {
                return field(pageNumber, "summary");
            }
        };
    }
}
