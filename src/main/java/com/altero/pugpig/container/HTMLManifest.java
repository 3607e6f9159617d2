/*
 * Reads a manifest once, in initWithContentsOfURL, and keeps the raw entries of its CACHE
 * sections. cacheURLs resolves them against the base URL at call time, so calling setBaseURL
 * between the two changes where they point.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * An HTML application-cache manifest ("CACHE MANIFEST"): its CACHE entries, resolved against the
 * base URL when asked for.
 */
public class HTMLManifest {
    private ArrayList<String> entries;
    private URL baseURL;

    /**
     * Leaves no entries where the file can't be read or is no manifest.
     */
    public Object initWithContentsOfURL(URL url) {
        baseURL = url;
        byte[] data = DataUtils.dataWithContentsOfURL(url);
        if (data == null) {
            return this;
        }
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\r\n|\r|\n");
        // The header may carry more text, as in "CACHE MANIFEST # rev"; any other first line
        // leaves entries null.
        if (lines.length == 0 || !lines[0].trim().startsWith("CACHE MANIFEST")) {
            return this;
        }
        entries = new ArrayList<>();
        String section = "CACHE:";
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A section header is a single word ending in a colon, such as NETWORK: or FALLBACK:.
            // Lines before any header belong to CACHE.
            if (line.endsWith(":") && !line.contains(" ")) {
                section = line;
            } else if (section.equals("CACHE:")) {
                // Only the first token is kept, so "img/a.png extra" adds img/a.png.
                entries.add(line.split("\\s+")[0]);
            }
        }
        return this;
    }

    public void setBaseURL(URL baseURL) {
        this.baseURL = baseURL;
    }

    public ArrayList<URL> cacheURLs() {
        // null means no manifest was read, while a manifest without CACHE entries gives an empty
        // list. Entries that do not resolve are dropped.
        if (entries == null) {
            return null;
        }
        ArrayList<URL> urls = new ArrayList<>();
        for (String entry : entries) {
            URL url = URLUtils.URLWithString(entry, baseURL);
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }
}
