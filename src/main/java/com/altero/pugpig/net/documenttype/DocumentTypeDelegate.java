package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;

/**
 * Knows how to read the pages of one kind of document source.
 */
public interface DocumentTypeDelegate {
    DocumentDataSource dataSourceForDocument(Document document);
}
