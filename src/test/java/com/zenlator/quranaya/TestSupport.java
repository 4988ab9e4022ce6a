package com.zenlator.quranaya;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the reader as a device would (every device has an ANDROID_ID) and reads what it shows. */
public class TestSupport {

    public static MainActivity startReader() {
        // Robolectric gives no ANDROID_ID on its own, so it is put in before the activity is
        // built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "0123456789abcdef");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup runs create, start and resume, and idle then runs what they posted.
        idle();
        return activity;
    }

    public static void idle() {
        // This runs only tasks due now and never advances the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // It polls the wall clock every 20 ms and idle never moves the looper clock, so only
        // background threads can make the condition true.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    /** The next activity that was started, or null. */
    public static android.content.Intent nextStarted() {
        // Each call takes the intent off the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A swipe up on the page view, as a finger makes it. */
    public static void swipeUp(android.view.View pageView) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down at y=400 and up at y=100 a hundred ms later makes a 300-pixel upward drag with no
        // move events between.
        pageView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 100, 400, 0));
        pageView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
