package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Local copies of remote files under a root folder: a remote URL's decoded path, its host dropped,
 * names the file. Beside each file, "<file>.plist" holds the response headers (keys in lower
 * case), from which staleness and conditional requests are worked out.
 */
public class FileURLCache implements DocumentCache {
    private static final Set<FileURLCache> caches = Collections.newSetFromMap(new WeakHashMap<FileURLCache, Boolean>());

    private String rootPath;

    public Object initWithPath(String rootDir) {
        rootPath = rootDir;
        FileManager.createDirectoryAtPath(rootDir, true);
        synchronized (caches) {
            caches.add(this);
        }
        return this;
    }

    /**
     * A cache holding a file for the URL, or null.
     */
    static FileURLCache cacheHoldingURL(URL url) {
        synchronized (caches) {
            for (FileURLCache cache : caches) {
                if (FileManager.isFileAtPath(cache.pathForURL(url))) {
                    return cache;
                }
            }
        }
        return null;
    }

    private static String decodedPath(URL url) {
        try {
            String path = url.toURI().getPath();
            return path == null ? url.getPath() : path;
        } catch (URISyntaxException e) {
            return url.getPath();
        }
    }

    private String pathForURL(URL url) {
        return StringUtils.stringByAppendingPathComponent(rootPath, decodedPath(url));
    }

    /**
     * The path of the URL's copy. Its folder is made, so a copy or a link can be put there at once.
     */
    public String filePathForURL(URL url) {
        String path = pathForURL(url);
        FileManager.createDirectoryAtPath(StringUtils.stringByDeletingLastPathComponent(path), true);
        return path;
    }

    /**
     * The copy's file URL, its path canonical: a copy that links into the shared store gives the
     * shared file, the form in which the garbage collector lists the files it keeps.
     */
    @Override
    public URL cacheURLForURL(URL url) {
        String path = filePathForURL(url);
        try {
            path = new File(path).getCanonicalPath();
        } catch (IOException e) {
            Log.log("FileURLCache: no canonical path for %s: %s", path, e);
        }
        return URLUtils.URLWithString("file://" + path);
    }

    private String headersPath(URL url) {
        return StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
    }

    private Dictionary headersForURL(URL url) {
        return Dictionary.withContentsOfFile(headersPath(url));
    }

    public byte[] dataForURL(URL url) {
        return DataUtils.dataWithContentsOfFile(filePathForURL(url));
    }

    public boolean setData(byte[] data, URL url) {
        return DataUtils.writeToFile(data, filePathForURL(url));
    }

    /**
     * Moves the file at path into the cache as the URL's copy.
     */
    public boolean setDataFromFile(String path, URL url) {
        return FileManager.moveItemAtPath(path, filePathForURL(url));
    }

    public void setHeaderFields(Dictionary headers, URL url) {
        headers.writeToFile(headersPath(url));
    }

    public void removeURL(URL url) {
        FileManager.removeItemAtPath(filePathForURL(url));
        FileManager.removeItemAtPath(headersPath(url));
    }

    /**
     * Stale when there is no copy, or when the stored headers no longer make it fresh: a copy is
     * fresh for Cache-Control's max-age, else until Expires, counted from the response's Date
     * (else the time it was stored).
     */
    public boolean isURLStale(URL url) {
        Dictionary headers = headersForURL(url);
        if (!FileManager.isFileAtPath(filePathForURL(url)) || headers == null) {
            return true;
        }
        String cacheControl = (String) headers.objectForKey("cache-control");
        Date date = parseDate((String) headers.objectForKey("date"));
        long received = date != null ? date.getTime() : new File(headersPath(url)).lastModified();
        long freshUntil = received;
        if (cacheControl != null && cacheControl.contains("max-age=")) {
            String value = cacheControl.substring(cacheControl.indexOf("max-age=") + 8).split("[,;\\s]")[0];
            freshUntil = received + StringUtils.stringIntegerValue(value) * 1000L;
        } else {
            Date expires = parseDate((String) headers.objectForKey("expires"));
            if (expires != null) {
                freshUntil = expires.getTime();
            }
        }
        if (cacheControl != null && (cacheControl.contains("no-cache") || cacheControl.contains("no-store"))) {
            freshUntil = received;
        }
        return System.currentTimeMillis() >= freshUntil;
    }

    public Date lastModifiedDateForURL(URL url) {
        Dictionary headers = headersForURL(url);
        return headers == null ? null : parseDate((String) headers.objectForKey("last-modified"));
    }

    public void setLastModifiedDate(Date date, URL url) {
        Dictionary headers = headersForURL(url);
        if (headers == null) {
            headers = new Dictionary();
        }
        headers.setObject(httpDateFormat().format(date), "last-modified");
        setHeaderFields(headers, url);
    }

    /**
     * Fetches the URL on a background thread, asking only for a change where a copy with a
     * Last-Modified or ETag exists; a 304 keeps the copy and counts as success. The completion
     * gets the result on the main thread.
     */
    public void downloadURL(final URL url, final RunnableWith<Boolean> completion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean success = download(url);
                if (completion != null) {
                    Dispatch.mainQueue().post(new Runnable() {
                        @Override
                        public void run() {
                            completion.run(success);
                        }
                    });
                }
            }
        }, "FileURLCache download").start();
    }

    /**
     * Fetches the URL on this thread, as downloadURL does; true on success.
     */
    boolean download(URL url) {
        File temp = null;
        try {
            URLConnection connection = url.openConnection();
            Dictionary stored = headersForURL(url);
            if (stored != null && FileManager.isFileAtPath(filePathForURL(url))) {
                if (stored.objectForKey("last-modified") != null) {
                    connection.setRequestProperty("If-Modified-Since", (String) stored.objectForKey("last-modified"));
                }
                if (stored.objectForKey("etag") != null) {
                    connection.setRequestProperty("If-None-Match", (String) stored.objectForKey("etag"));
                }
            }
            if (connection instanceof HttpURLConnection) {
                int status = ((HttpURLConnection) connection).getResponseCode();
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Dictionary headers = responseHeaders(connection, stored);
                    setHeaderFields(headers, url);
                    return true;
                }
                if (status < 200 || status >= 300) {
                    Log.log("FileURLCache: %s answered %d", url, status);
                    return false;
                }
            }
            FileManager.createDirectoryAtPath(rootPath, true);
            temp = File.createTempFile(".download", null, new File(rootPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                DataUtils.copyStream(in, out);
            }
            if (!setDataFromFile(temp.getPath(), url)) {
                return false;
            }
            setHeaderFields(responseHeaders(connection, null), url);
            return true;
        } catch (IOException e) {
            Log.log("FileURLCache: download of %s failed: %s", url, e);
            return false;
        } finally {
            if (temp != null && temp.exists()) {
                temp.delete();
            }
        }
    }

    private static Dictionary responseHeaders(URLConnection connection, Dictionary base) {
        Dictionary headers = base != null ? base : new Dictionary();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() != null && !header.getValue().isEmpty()) {
                headers.setObject(header.getValue().get(0), header.getKey().toLowerCase(Locale.US));
            }
        }
        return headers;
    }

    /**
     * Unpacks the cached zip file into destDir.
     */
    public boolean unzipURL(URL url, String destDir) {
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(filePathForURL(url)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    DataUtils.copyStream(zip, out);
                }
            }
            return true;
        } catch (IOException e) {
            Log.log("FileURLCache: unzip of %s failed: %s", url, e);
            return false;
        }
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return httpDateFormat().parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
