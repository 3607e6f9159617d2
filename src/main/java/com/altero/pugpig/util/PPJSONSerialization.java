/*
 * Turns JSON text into the app's own types by parsing it with org.json and converting it
 * recursively, so nested objects and arrays become nested Dictionary and ArrayList values.
 */
package com.altero.pugpig.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * JSON objects become Dictionary, arrays ArrayList; strings, numbers and booleans stay as parsed.
 */
public class PPJSONSerialization {
    /**
     * Null for anything that is not a JSON object.
     */
    public static Dictionary deserializeDictionary(String json) {
        try {
            // Any parse error, including top-level text that is not an object, gives null instead
            // of an exception.
            return (Dictionary) convert(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    private static Object convert(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Dictionary dict = new Dictionary();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Keys go in as org.json iterates them, and Dictionary's LinkedHashMap keeps that
                // order.
                dict.setObject(convert(object.get(key)), key);
            }
            return dict;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        // JSON null becomes a Java null, so its key is present in the Dictionary while
        // objectForKey returns null for it.
        return value == JSONObject.NULL ? null : value;
    }
}
