/*
 * Preference screen built from R.xml.preferences. The translation and reciter lists take their
 * labels and stored values from MainActivity.resourceLists. While the screen is resumed, it
 * listens for preference changes and passes a new translation or script value straight to
 * MainActivity's static setters, using the string-resource default when the value is absent.
 */
package com.zenlator.quranaya;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import java.util.ArrayList;

/**
 * Translation, Quran script and reciter choices; translations and reciters are the ones listed in
 * R.raw.resources. A new translation or script is applied to the reader at once.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        MainActivity.ResourceLists lists = MainActivity.resourceLists;
        setChoices("translation_key", lists.translationNames, lists.translationKeys);
        setChoices("reciter_key", lists.reciterNames, lists.reciterKeys);
    }

    /**
     * names and values must have the same length and order, since entry i labels entry value i.
     */
    private void setChoices(String key, ArrayList<String> names, ArrayList<String> values) {
        ListPreference preference = (ListPreference) findPreference(key);
        preference.setEntries(names.toArray(new CharSequence[0]));
        preference.setEntryValues(values.toArray(new CharSequence[0]));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means changes are handled only while the
        // screen is showing.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Other keys, such as reciter_key, are saved but not applied here.
        if (key.equals("translation_key")) {
            MainActivity.setTranslation(preferences.getString(key, getString(R.string.translation_default_value)));
        } else if (key.equals("quran_font_key")) {
            MainActivity.setScript(preferences.getString(key, getString(R.string.quran_font_default_value)));
        }
    }
}
