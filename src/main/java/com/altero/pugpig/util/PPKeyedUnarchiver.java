/*
 * Reads and writes a single object graph to or from a file with Java serialization. A failed read
 * returns null without logging, and a failed write is logged and returns false.
 */
package com.altero.pugpig.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Objects kept in files by Java serialization.
 */
public class PPKeyedUnarchiver {
    public static Object unarchiveObjectWithFile(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            // Any failure returns null, whether the file is missing, a class is unknown or the
            // stream is corrupt.
            return null;
        }
    }

    public static boolean archiveRootObject(Object root, String path) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(root);
            return true;
        } catch (Exception e) {
            Log.log("PPKeyedUnarchiver: cannot write %s: %s", path, e);
            return false;
        }
    }
}
