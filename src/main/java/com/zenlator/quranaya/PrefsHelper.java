/*
 * Thin wrapper over the default SharedPreferences: an absent int reads 0 and an absent boolean
 * reads false. Every write uses commit, so it finishes saving before returning and blocks the
 * calling thread. A list is stored as the text of a JSON array under one key and read back element
 * by element.
 */
package com.zenlator.quranaya;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's own values in the default shared preferences; a list is kept as a JSON array and reads
 * back empty when it was never stored.
 */
public class PrefsHelper {

    private final SharedPreferences preferences;

    public PrefsHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = readArray(key);
        for (int i = 0; i < array.length(); i++) {
            // The list keeps the stored order and length.
            list.add(array.optString(i));
        }
        return list;
    }

    public ArrayList<Integer> getIntList(String key) {
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray array = readArray(key);
        for (int i = 0; i < array.length(); i++) {
            // optInt gives 0 for an element that is not a number, so ["a",5] reads as [0,5].
            list.add(array.optInt(i));
        }
        return list;
    }

    public void putStringList(String key, ArrayList<String> list) {
        // new JSONArray(list) copies the elements in order; ["a","b"] is stored as the text
        // ["a","b"].
        preferences.edit().putString(key, new JSONArray(list).toString()).commit();
    }

    public void putIntList(String key, ArrayList<Integer> list) {
        preferences.edit().putString(key, new JSONArray(list).toString()).commit();
    }

    private JSONArray readArray(String key) {
        try {
            // The "[]" default makes a key that was never stored read as an empty list. Stored
            // text that does not parse also gives an empty list instead of throwing.
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
