/*
 * Reads the saved ayah id from the "Pref" shared preferences through one lazily created shared
 * instance; the value is -1 when nothing has been saved.
 */
package com.zenlator.audio;

import android.content.Context;

/**
 * Reads the saved ayah id from the shared preferences.
 */
public class AyahPrefs {

    private static AyahPrefs instance = null;

    public static AyahPrefs getInstance() {
        // Checks twice, once inside the lock, so concurrent first calls create one instance.
        if (instance == null) {
            synchronized (AudioSettings.class) {
                if (instance == null) {
                    instance = new AyahPrefs();
                }
            }
        }

        return instance;
    }

    public int getSavedAyahId(Context context) {
        return context.getSharedPreferences("Pref", Context.MODE_PRIVATE).getInt("ayat_id", -1);
    }
}
