// Stand-in for the time-stretching player library (not served by a registry). The app uses it only
// below API 23, where this stand-in plays nothing: it reports position and duration 0 and stays
// paused.
package com.smp.soundtouchandroid;

import java.io.FileDescriptor;

public class g implements Runnable {
    private f listener;
    private boolean paused = true;

    public g(int id, String path, float tempo, float pitch) {
    }

    public g(int id, FileDescriptor fd, long offset, long length, float tempo, float pitch) {
    }

    /** Sets the event listener. */
    public void a(f listener) {
        this.listener = listener;
    }

    /** Whether it is playing. */
    public boolean a() {
        return !paused;
    }

    /** Seeks, in microseconds. */
    public void a(long position) {
    }

    /** Duration, in microseconds. */
    public long f() {
        return 0;
    }

    /** Position, in microseconds. */
    public long g() {
        return 0;
    }

    /** Whether it is paused. */
    public boolean l() {
        return paused;
    }

    /** Plays. */
    public void m() {
        paused = false;
    }

    /** Pauses. */
    public void n() {
        paused = true;
    }

    /** Stops. */
    public void o() {
        paused = true;
    }

    @Override
    public void run() {
    }
}
