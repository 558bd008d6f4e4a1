/*
 * Holds one SharedPreferences file behind a lazily created instance and wraps single-value reads
 * and writes; a string list is stored as the text of one JSON array under a single key.
 */
package com.norbetro.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Singleton over the one SharedPreferences file of the app.
 */
public class PreferencesManager {

    private static PreferencesManager preferencesManager;
    private SharedPreferences pref;

    private PreferencesManager(Context context) {
        // Uses the application context, so the stored instance does not keep the first caller's
        // activity alive.
        pref = context.getApplicationContext().getSharedPreferences("memory_game", Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance(Context context) {
        if (preferencesManager == null) {
            preferencesManager = new PreferencesManager(context);
        }
        return preferencesManager;
    }

    public SharedPreferences getPref() {
        return pref;
    }

    public boolean isContain(String key) {
        return pref.contains(key);
    }

    public int getIntValue(String key, int defaultValue) {
        return pref.getInt(key, defaultValue);
    }

    public void setIntValue(String key, int value) {
        // apply writes to disk in the background, while later reads through this object see the
        // new value at once.
        pref.edit().putInt(key, value).apply();
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        return pref.getBoolean(key, defaultValue);
    }

    public void setBooleanValue(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    /**
     * The list is kept as a JSON array, so its order survives.
     */
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list; text that is not a JSON array
            // is logged and also gives an empty list.
            JSONArray array = new JSONArray(pref.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public void setStringList(String key, ArrayList<String> list) {
        pref.edit().putString(key, new JSONArray(list).toString()).apply();
    }
}
