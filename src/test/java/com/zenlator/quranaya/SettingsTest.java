/*
 * Checks that the settings button opens the preferences screen, that the reciter and translation
 * lists hold the choices on offer, and that picking another script changes the font of a reader
 * that is still open. The reader and the preferences activity both run in one test, and idle runs
 * the queued main-looper work before the reader's font is checked. The preferences activity is
 * then recreated, as a device turn would do.
 */
package com.zenlator.quranaya;

import static com.zenlator.quranaya.TestSupport.idle;
import static com.zenlator.quranaya.TestSupport.startReader;
import static com.zenlator.quranaya.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.support.v7.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void settingsListTheChoicesAndANewScriptReachesTheReader() {
        MainActivity reader = startReader();
        reader.findViewById(R.id.setting_button).performClick();
        // Robolectric only records a started activity and does not launch it, so the click is
        // checked by its component class and the preferences activity is built separately.
        assertEquals(PreferenceActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

        ActivityController<PreferenceActivity> controller = Robolectric.buildActivity(PreferenceActivity.class).setup();
        PreferenceActivity activity = controller.get();
        // The settings fragment is placed in the activity's content view, android.R.id.content.
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference reciter = (ListPreference) settings.findPreference("reciter_key");
        assertArrayEquals(new CharSequence[]{"As-Sudays and Ash-Shuraym"}, reciter.getEntries());
        ListPreference translation = (ListPreference) settings.findPreference("translation_key");
        assertArrayEquals(new CharSequence[]{"English-Mahmood"}, translation.getEntryValues());

        ListPreference script = (ListPreference) settings.findPreference("quran_font_key");
        // Setting the value directly skips the list dialog but still stores the choice.
        script.setValue("PDMS_Saleem_QuranFont");
        idle();
        Typeface saleem = Typeface.createFromAsset(reader.getAssets(), "fonts/PDMS_Saleem_ACQuranFont_shipped.ttf");
        // assertSame needs the very Typeface object the reader holds, so this relies on
        // createFromAsset giving one instance for the same asset file.
        assertSame(saleem, ((TextView) reader.findViewById(R.id.aya_body)).getTypeface());
        assertTrue(text(reader, R.id.aya_body).startsWith("بِسۡمِ"));

        // Turning the device brings the settings back.
        assertTrue(controller.recreate().get().getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
    }
}
