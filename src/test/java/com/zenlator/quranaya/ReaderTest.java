/*
 * Drives the reader activity under Robolectric and checks what the user sees and what gets stored:
 * the opening aya, the translation toggle, page turns and the saved position, the ad page, a
 * reported purchase, the double back press and sharing. Each test gets its activity from
 * startReader, which sets a device id, builds the activity and idles the main looper, so queued
 * work has run before anything is asserted. Stored preferences last for the whole of one test, and
 * the reopen check relies on that.
 */
package com.zenlator.quranaya;

import static com.zenlator.quranaya.TestSupport.idle;
import static com.zenlator.quranaya.TestSupport.startReader;
import static com.zenlator.quranaya.TestSupport.swipeUp;
import static com.zenlator.quranaya.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.zenlator.billing.PaymentGateway;

import se.emilsjolander.flipview.FlipView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    @Test
    public void startsOnTheFirstAyaWithItsArabicText() {
        MainActivity activity = startReader();
        assertEquals("1-Sura Al-Fatihah Aya 1", text(activity, R.id.aya_header));
        // Only the opening word is matched, so the check holds whatever follows it in the body.
        assertTrue(text(activity, R.id.aya_body).startsWith("بِسۡمِ"));
        // In a fresh test no "translate" choice is stored yet, so the translation stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.translate_layout).getVisibility());
    }

    @Test
    public void translationButtonShowsTheTranslationAndIsRemembered() {
        MainActivity activity = startReader();
        activity.findViewById(R.id.translate_button).performClick();
        // Lets any work the click queued on the main looper run before the layout is read.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.translate_layout).getVisibility());
        assertEquals("In the name of Allah, the Entirely Merciful, the Especially Merciful", text(activity, R.id.translateBody));
        // The choice is kept under "translate", so the next start shows the translation again.
        assertTrue(new PrefsHelper(activity).getBoolean("translate"));
    }

    @Test
    public void swipingUpTurnsToTheNextAyaAndSavesThePage() {
        MainActivity activity = startReader();
        FlipView flipView = activity.findViewById(R.id.flip_view);
        swipeUp(flipView);
        // Page indices start at 0, so the second aya is index 1, which is also the value saved
        // under "savedPageNumber".
        assertEquals(1, flipView.getCurrentPage());
        assertEquals("1-Sura Al-Fatihah Aya 2", text(activity, R.id.aya_header));
        assertEquals(1, new PrefsHelper(activity).getInt("savedPageNumber"));

        // A second activity built in the same test reads the stored page and opens on index 1
        // rather than 0.
        MainActivity reopened = startReader();
        assertEquals(1, ((FlipView) reopened.findViewById(R.id.flip_view)).getCurrentPage());
        assertEquals("1-Sura Al-Fatihah Aya 2", text(reopened, R.id.aya_header));
    }

    @Test
    public void everyFifthPageIsAnAdThatFallsBackToItsPicture() {
        MainActivity activity = startReader();
        FlipView flipView = activity.findViewById(R.id.flip_view);
        // Jumps straight to index 4, the fifth page, which is the ad slot when nothing was bought.
        flipView.flipTo(4);
        idle();
        // No ad loads in tests, so the fallback picture ad_alt shows and the ad frame
        // fl_adplaceholder stays hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_alt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fl_adplaceholder).getVisibility());
        // The bottom toolbar is dimmed to 0.2 on the ad page, while the purchase test shows it at
        // full alpha 1 on an aya page.
        assertEquals(0.2f, activity.findViewById(R.id.toolbar_bottom).getAlpha(), 0.001f);
        activity.findViewById(R.id.translate_button).performClick();
        // On the ad page the translate button stores nothing, so "translate" stays false.
        assertFalse(new PrefsHelper(activity).getBoolean("translate"));

        activity.findViewById(R.id.ad_alt).performClick();
        // The click is checked through the intent that the shadow recorded, which carries a
        // market: link.
        assertEquals("market://details?id=com.zenlator.QuranMajeed", shadowOf(activity).getNextStartedActivity().getDataString());
        swipeUp(flipView);
        // Before the ad, aya n sits at index n−1 (aya 2 at index 1). After the ad, aya 5 sits at
        // index 5, one place later.
        assertEquals("1-Sura Al-Fatihah Aya 5", text(activity, R.id.aya_header));
    }

    @Test
    public void aPurchaseThatBillingReportsRemovesTheAds() {
        // The billing flag is set before the activity starts, so startup sees the purchase. The
        // finally clears the flag, so later tests see no purchase.
        PaymentGateway.setPurchased("remove_ads", true);
        try {
            MainActivity activity = startReader();
            assertTrue(MainActivity.purchased);
            // The purchase is also written to the default shared preferences as "purchase_key".
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("purchase_key", false));
            ((FlipView) activity.findViewById(R.id.flip_view)).flipTo(4);
            idle();
            // With ads removed, index 4 holds aya 5 instead of an ad, and the toolbar keeps full
            // alpha.
            assertEquals("1-Sura Al-Fatihah Aya 5", text(activity, R.id.aya_header));
            assertEquals(1f, activity.findViewById(R.id.toolbar_bottom).getAlpha(), 0.001f);
        } finally {
            PaymentGateway.setPurchased("remove_ads", false);
        }
    }

    @Test
    public void backAsksForASecondPressBeforeLeaving() {
        MainActivity activity = startReader();
        activity.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        // The first press only shows the toast and leaves the activity running.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsAPictureOfThePageWithItsReference() {
        MainActivity activity = startReader();
        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The send intent is wrapped in a chooser, so it is taken out of EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("1 - 1 Al-Fatihah\nShared from Quran Aya", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture goes out as a content URI from the app's file provider, so the receiving app
        // can open it through the content resolver.
        assertEquals("content://com.zenlator.quranaya.fileprovider/images/image.jpg", image.toString());
        assertEquals("image/jpeg", send.getType());
    }
}
