package com.altero.pugpig.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParsingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void plistParsesToDictionariesListsAndStrings() throws Exception {
        File file = folder.newFile("Config.plist");
        Files.write(file.toPath(), ("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
                + "<key>OPDS Feeds</key><array><dict><key>URL</key><string>http://127.0.0.1/feed.xml</string></dict></array>"
                + "<key>PrimaryColor</key><string>#336699</string><key>Count</key><integer>3</integer>"
                + "<key>On</key><true/></dict></plist>").getBytes(StandardCharsets.UTF_8));
        Dictionary config = (Dictionary) PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + file.getPath()));
        ArrayList<Dictionary> feeds = (ArrayList<Dictionary>) config.objectForKey("OPDS Feeds");
        assertEquals("http://127.0.0.1/feed.xml", feeds.get(0).objectForKey("URL"));
        assertEquals("#336699", config.objectForKey("PrimaryColor"));
        assertEquals(3, config.objectForKey("Count"));
        assertEquals(Boolean.TRUE, config.objectForKey("On"));
    }

    @Test
    public void atomQueryUsesBoundNamespaces() {
        String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dcterms=\"http://purl.org/dc/terms/\">"
                + "<entry><title>One</title><dcterms:modified>2026-01-02</dcterms:modified></entry>"
                + "<entry><title>Two</title></entry></feed>";
        XMLDOMParser parser = new XMLDOMParser();
        parser.initWithData(atom.getBytes(StandardCharsets.UTF_8));
        Node[] titles = parser.nodesFromQuery("/atom:feed/atom:entry/atom:title");
        assertEquals(2, titles.length);
        assertEquals("Two", titles[1].getTextContent());
        assertEquals("2026-01-02", parser.nodesFromQuery("//dcterms:modified")[0].getTextContent());
        assertNull(new XMLDOMParser().initWithData(null).nodesFromQuery("//x"));
    }

    @Test
    public void dictionaryFileRoundTripsTypesAndJsonKeepsIntegers() throws Exception {
        String path = new File(folder.getRoot(), "config").getPath();
        Dictionary dict = new Dictionary();
        dict.setObject(7L, "activeBundleVersion");
        dict.setInteger(5, "count");
        dict.writeToFile(path);
        Dictionary read = Dictionary.withContentsOfFile(path);
        assertEquals(Long.valueOf(7), (Long) read.objectForKey("activeBundleVersion"));
        assertEquals(5, read.integerForKey("count"));
        assertNull(Dictionary.withContentsOfFile(folder.getRoot().getPath()));

        Dictionary json = PPJSONSerialization.deserializeDictionary("{\"promos\":{\"a\":{\"spacing\":4,\"images\":[{\"url\":\"x.png\"},{\"url\":\"y.png\"}]}}}");
        Dictionary promo = (Dictionary) ((Dictionary) json.objectForKey("promos")).objectForKey("a");
        assertEquals(Integer.valueOf(4), promo.objectForKey("spacing"));
        assertEquals("[x.png, y.png]", promo.objectForKey("images.url").toString());
        assertNull(PPJSONSerialization.deserializeDictionary("not json"));
    }
}
