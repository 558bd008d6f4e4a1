/*
 * Single map of string settings, filled by SettingsParser on the first getInstance call, plus a
 * list of CMSAd objects.
 */
package com.norbetro.models;

import android.content.Context;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;
import com.norbetro.parsers.SettingsParser;

import java.util.ArrayList;
import java.util.HashMap;

public class Settings {

    private static Settings ourInstance;

    HashMap<String, String> settings = new HashMap<>();
    public ArrayList<CMSAd> mynativeAds = new ArrayList<>();

    /**
     * The Context is used only on the first call; a failed parse is only printed, and the instance
     * is returned anyway.
     */
    public static Settings getInstance(Context mContext) {
        if (ourInstance == null) {
            ourInstance = new Settings();
            SettingsParser sp = new SettingsParser(mContext);
            try {
                sp.loadSettings();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return ourInstance;
    }

    private Settings() {
    }

    /**
     * Replaces any earlier value for the key; returns true unless put throws.
     */
    public boolean putValue(String key, String value) {

        boolean succes = false;

        try {
            settings.put(key, value);
            succes = true;
        } catch (Exception e) {
            succes = false;
            e.printStackTrace();
        }

        return succes;

    }

    /**
     * Returns null for an unknown key.
     */
    public String getValue(String key) {
        return settings.get(key);
    }

}
