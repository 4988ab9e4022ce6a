package com.zenlator.quranaya;

import android.os.Bundle;

public class PreferenceActivity extends android.support.v7.app.AppCompatActivity {

    // Loads the SettingsFragment as the content using the FragmentManager API.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipping on restore avoids adding a second SettingsFragment, since the fragment manager
        // re-creates the existing one itself.
        if (!isFinishing() && savedInstanceState == null) {
            SettingsFragment settings = new SettingsFragment();

            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, settings)
                    .commit();
        }

    }

    // Saves the fragment manager's state, which brings the SettingsFragment back on restore.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
