/*
 * Stores values of several types under string keys through one editor made once per instance,
 * applying each write, and reads booleans and floats back, with false and 0 for keys that are
 * missing.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

/**
 * Settings kept in the application's shared preferences; every instance sees the same store.
 */
public class UserDefaults {
    private final SharedPreferences preferences = Application.preferences();
    private final SharedPreferences.Editor editor = preferences.edit();

    public void setObject(Object value, String key) {
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Number) {
            // Integer and Long were matched first, so only other Numbers such as a Double 2.5 or a
            // Short reach this branch, stored as a float.
            editor.putFloat(key, ((Number) value).floatValue());
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    public boolean synchronize() {
        return editor.commit();
    }

    public boolean boolForKey(String key) {
        return preferences.getBoolean(key, false);
    }

    public float floatForKey(String key) {
        return preferences.getFloat(key, 0f);
    }
}
