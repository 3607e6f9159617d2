package com.altero.pugpig.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map from String keys to values. Files hold it in Java serialization, so every value type
 * comes back as it was written.
 */
public class Dictionary implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public Dictionary() {
    }

    /**
     * Null when the file is missing, unreadable or holds no Dictionary.
     */
    public static Dictionary withContentsOfFile(String path) {
        Object object = PPKeyedUnarchiver.unarchiveObjectWithFile(path);
        return object instanceof Dictionary ? (Dictionary) object : null;
    }

    public boolean writeToFile(String path) {
        return PPKeyedUnarchiver.archiveRootObject(this, path);
    }

    /**
     * The value of a literal key; else a dotted key is read as a path, through nested
     * dictionaries and, for a list of dictionaries, into each element.
     */
    public Object objectForKey(String key) {
        if (map.containsKey(key)) {
            return map.get(key);
        }
        int dot = key.indexOf('.');
        if (dot < 0) {
            return null;
        }
        return valueAtPath(map.get(key.substring(0, dot)), key.substring(dot + 1));
    }

    private static Object valueAtPath(Object value, String path) {
        if (value instanceof Dictionary) {
            return ((Dictionary) value).objectForKey(path);
        }
        if (value instanceof ArrayList) {
            ArrayList<Object> values = new ArrayList<>();
            for (Object element : (ArrayList<?>) value) {
                values.add(valueAtPath(element, path));
            }
            return values;
        }
        return null;
    }

    public void setObject(Object value, String key) {
        map.put(key, value);
    }

    public int integerForKey(String key) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void setInteger(int value, String key) {
        map.put(key, value);
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    public ArrayList<String> allKeys() {
        return new ArrayList<>(map.keySet());
    }

    public Map<String, Object> map() {
        return map;
    }
}
