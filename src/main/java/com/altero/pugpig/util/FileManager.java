package com.altero.pugpig.util;

import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class FileManager {
    /**
     * A file in the caches' "shared" folder, which the app's FileProvider (res/xml/shared_files.xml)
     * lends to other apps.
     */
    public static File sharedFile(String name) {
        File folder = new File(Application.context().getCacheDir(), "shared");
        folder.mkdirs();
        return new File(folder, name);
    }

    /**
     * The URI another app may read a sharedFile through.
     */
    public static Uri sharedFileURI(File file) {
        return FileProvider.getUriForFile(Application.context(), Application.context().getPackageName() + ".files", file);
    }

    public static String cachesDirectoryPath() {
        File dir = Application.context().getCacheDir();
        try {
            return dir.getCanonicalPath();
        } catch (IOException e) {
            return dir.getAbsolutePath();
        }
    }

    public static boolean createDirectoryAtPath(String path, boolean withIntermediates) {
        File dir = new File(path);
        return dir.isDirectory() || (withIntermediates ? dir.mkdirs() : dir.mkdir());
    }

    /**
     * The names of the entries, empty for a path that is no directory.
     */
    public static ArrayList<String> contentsOfDirectoryAtPath(String path) {
        ArrayList<String> names = new ArrayList<>();
        String[] list = new File(path).list();
        if (list != null) {
            for (String name : list) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Removes a file, or a directory with all it holds.
     */
    public static boolean removeItemAtPath(String path) {
        return remove(new File(path));
    }

    private static boolean remove(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete();
    }

    public static boolean fileExistsAtPath(String path) {
        return new File(path).exists();
    }

    public static long fileSize(String path) {
        return new File(path).length();
    }

    /**
     * Renames, or copies and deletes where a rename is not possible; an existing target file is
     * replaced.
     */
    public static boolean moveItemAtPath(String from, String to) {
        File source = new File(from);
        File target = new File(to);
        if (target.isFile()) {
            target.delete();
        }
        if (source.renameTo(target)) {
            return true;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            DataUtils.copyStream(in, out);
        } catch (IOException e) {
            return false;
        }
        return source.delete();
    }

    public static boolean isFileAtPath(String path) {
        return new File(path).isFile();
    }

    public static boolean setModificationDateOfItemAtPath(String path, Date date) {
        return new File(path).setLastModified(date.getTime());
    }
}
