/*
 * Exercises the reader's bookmark, bookmark-list and go-to dialogs through MainActivity's buttons.
 * Each dialog is a support DialogFragment found by its tag. Bookmarks are read back through
 * PrefsHelper as two parallel lists: labels under "bookKey" and aya indexes under "bookNo". After
 * each click the test idles the main looper so fragment transactions and page turns finish before
 * it inspects views or storage.
 */
package com.zenlator.quranaya;

import static com.zenlator.quranaya.TestSupport.idle;
import static com.zenlator.quranaya.TestSupport.startReader;
import static com.zenlator.quranaya.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import se.emilsjolander.flipview.FlipView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarkTest {

    /**
     * Returns null when no fragment with that tag is shown; the cast expects the tag to belong to
     * a DialogFragment.
     */
    private static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void turnTo(MainActivity activity, int aya) {
        ((FlipView) activity.findViewById(R.id.flip_view)).flipTo(MainActivity.mapPageNumber(aya, false));
        // Idling lets the page turn settle, so the current aya is updated before the caller acts.
        idle();
    }

    @Test
    public void bookmarkDialogSavesTheAyaUnderItsLabel() {
        MainActivity activity = startReader();
        turnTo(activity, 10);
        activity.findViewById(R.id.bookmark_button).performClick();
        idle();
        View bookmark = dialog(activity, "bookmarkFragment").getView();
        EditText label = bookmark.findViewById(R.id.bookmark_text);
        // The default label comes from the current aya: index 10 gives sura 2, aya 4.
        assertEquals("2 Al-Baqarah, Aya 4", label.getText().toString());
        bookmark.findViewById(R.id.clear).performClick();
        assertEquals("", label.getText().toString());
        bookmark.findViewById(R.id.cancel).performClick();
        idle();
        PrefsHelper store = new PrefsHelper(activity);
        // Clear empties the field, and Cancel must save nothing, so "bookKey" stays empty.
        assertTrue(store.getStringList("bookKey").isEmpty());

        activity.findViewById(R.id.bookmark_button).performClick();
        idle();
        dialog(activity, "bookmarkFragment").getView().findViewById(R.id.ok).performClick();
        idle();
        // OK saves the label together with the aya index. Because the current aya now has a
        // bookmark, the button switches to the active drawable.
        assertEquals(Collections.singletonList("2 Al-Baqarah, Aya 4"), store.getStringList("bookKey"));
        assertEquals(Collections.singletonList(10), store.getIntList("bookNo"));
        ImageView button = activity.findViewById(R.id.bookmark_button);
        assertEquals(R.drawable.bookmark_active, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bookmarkListOpensABookmarkAndDeletesOne() {
        MainActivity activity = startReader();
        activity.findViewById(R.id.bookmarklist_button).performClick();
        idle();
        DialogFragment empty = dialog(activity, "bookmarkListFragment");
        // With no bookmarks, the list dialog shows the android.R.id.empty view.
        assertEquals(View.VISIBLE, empty.getView().findViewById(android.R.id.empty).getVisibility());
        empty.dismiss();
        idle();

        activity.saveBookmark("Al-Baqarah 4", 10);
        activity.saveBookmark("An-Nas 1", 6230);
        activity.saveBookmark("Al-Baqarah 4", 10);
        PrefsHelper store = new PrefsHelper(activity);
        // The third call repeats the first, yet the list still holds two indexes, with 6230 ahead
        // of 10.
        assertEquals(Arrays.asList(6230, 10), store.getIntList("bookNo"));

        activity.findViewById(R.id.bookmarklist_button).performClick();
        idle();
        DialogFragment bookmarks = dialog(activity, "bookmarkListFragment");
        ListView list = bookmarks.getView().findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // A long press is simulated with a down event on the first row, then the looper is
        // advanced past twice the long-press timeout, then an up event is sent.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, row.getTop() + 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row.getTop() + 5, 0));
        idle();
        // The long press leaves the list open and the reader where it was, on its first aya, and a
        // confirmation dialog appears.
        assertTrue(bookmarks.isAdded());
        assertEquals("1-Sura Al-Fatihah Aya 1", text(activity, R.id.aya_header));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletes the first row, the 6230 bookmark, which leaves only the Al-Baqarah
        // label.
        assertEquals(Collections.singletonList("Al-Baqarah 4"), store.getStringList("bookKey"));

        // A plain click on the remaining row turns the reader to index 10 and updates the header.
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("2-Sura Al-Baqarah Aya 4", text(activity, R.id.aya_header));
    }

    @Test
    public void goToDialogTurnsToTheChosenSuraAndAya() {
        MainActivity activity = startReader();
        activity.findViewById(R.id.gotoayah_button).performClick();
        idle();
        DialogFragment go = dialog(activity, "goFragment");
        NumberPicker sura = go.getView().findViewById(R.id.sura);
        NumberPicker aya = go.getView().findViewById(R.id.aya);
        // The sura picker lists 114 "number name" entries, and the aya picker starts at sura 1's
        // maximum of 7.
        assertEquals(114, sura.getDisplayedValues().length);
        assertEquals("114 An-Nas", sura.getDisplayedValues()[113]);
        assertEquals(7, aya.getMaxValue());
        // Setting the value in code does not fire the listener, so the test calls it by hand.
        // Picker value 1 is the second sura, and the aya maximum becomes 286.
        sura.setValue(1);
        shadowOf(sura).getOnValueChangeListener().onValueChange(sura, 0, 1);
        assertEquals(286, aya.getMaxValue());
        aya.setValue(255);
        // With aya value 255 chosen, Go turns the reader there, as the header confirms.
        go.getView().findViewById(R.id.go).performClick();
        idle();
        assertEquals("2-Sura Al-Baqarah Aya 255", text(activity, R.id.aya_header));
    }
}
