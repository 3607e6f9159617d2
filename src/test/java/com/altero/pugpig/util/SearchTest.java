package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.DocumentsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Test
    public void searchFindsAWordWithItsMatchRangeAndReportsEmptyResults() throws Exception {
        File feedFile = new File("stubs/feed/edition1/feed.xml");
        AtomFeedDataSource pages = new AtomFeedDataSource(new AtomFeed().initWithData(
                Files.readAllBytes(feedFile.toPath()), feedFile.toURI().toURL()));

        final Search search = (Search) new Search().initWithSearchTerm("HEDGES", pages);
        DocumentsTest.waitFor(search::isReady);
        SearchResult result = search.nextSearchResult();
        assertEquals(1, result.pageNumber());
        assertEquals("Autumn gardens", result.title());
        String snippet = result.snippet().toString();
        int start = result.snippetMatchRanges().get(0);
        assertEquals("hedges", snippet.substring(start, start + result.snippetMatchRanges().get(1)));
        assertNull(search.nextSearchResult());
        assertEquals("1 result for \u201CHEDGES\u201D", search.status());

        final Search nothing = (Search) new Search().initWithSearchTerm("zebra", pages);
        DocumentsTest.waitFor(nothing::isReady);
        assertNull(nothing.nextSearchResult());
        assertEquals("No results for \u201Czebra\u201D", nothing.status());
    }
}
