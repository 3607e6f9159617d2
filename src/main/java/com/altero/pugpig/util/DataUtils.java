package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DataUtils {
    private static final String ASSET_PREFIX = "/android_asset/";

    public static byte[] dataWithContentsOfFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return dataWithContentsOfStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Null on any failure.
     */
    public static byte[] dataWithContentsOfURL(URL url) {
        if (url == null) {
            return null;
        }
        try (InputStream in = openURL(url)) {
            return dataWithContentsOfStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the URL; file:///android_asset/ URLs are read from the assets.
     */
    static InputStream openURL(URL url) throws IOException {
        if ("file".equals(url.getProtocol()) && url.getPath().startsWith(ASSET_PREFIX)) {
            return Application.assets().open(url.getPath().substring(ASSET_PREFIX.length()));
        }
        return url.openStream();
    }

    public static byte[] dataWithContentsOfStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(in, out);
        return out.toByteArray();
    }

    /**
     * Writes what is left of in to out; neither is closed.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        // Copies 16 KB at a time until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    public static boolean writeToFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeToURL(byte[] data, URL fileURL) {
        // Only the URL's path is used. Its percent escapes are not decoded, and File drops
        // repeated slashes.
        return writeToFile(data, new File(fileURL.getPath()).getPath());
    }
}
