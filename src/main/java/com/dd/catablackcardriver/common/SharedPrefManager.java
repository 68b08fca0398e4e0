/*
 * Wraps one private preferences file: objects are written as Gson JSON strings, ints and booleans
 * as plain values, and each write is queued with apply() instead of being committed synchronously.
 */
package com.dd.catablackcardriver.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The app's preferences file. Objects are stored as Gson JSON text.
 */
public class SharedPrefManager {
    private static final String PREFS_NAME = "driver_prefs";
    private final SharedPreferences mPrefs;

    public SharedPrefManager(Context context) {
        // Taking the application context means the manager keeps no reference to an activity,
        // whatever context is passed.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void saveObjectInSharedPref(Object object, String key) {
        mPrefs.edit().putString(key, new Gson().toJson(object)).apply();
    }

    /**
     * Returns null when nothing is stored under the key or the stored text does not parse.
     */
    public <T> T getObjectFromSharedPref(String key, Class<T> type) {
        // Keys read here must hold strings; SharedPreferences throws ClassCastException when the
        // key holds an int or boolean.
        String json = mPrefs.getString(key, null);
        if (json == null)
            return null;
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public void removeKey(String key) {
        mPrefs.edit().remove(key).apply();
    }

    public void setVal(int value, String key) {
        mPrefs.edit().putInt(key, value).apply();
    }

    public void setVal(boolean value, String key) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanByKey(String key) {
        // A missing key reads as false, so an unset flag cannot be told from a stored false.
        return mPrefs.getBoolean(key, false);
    }

    public int getIntegerByKey(String key) {
        // A missing key reads as 0, the same as a stored 0.
        return mPrefs.getInt(key, 0);
    }
}
