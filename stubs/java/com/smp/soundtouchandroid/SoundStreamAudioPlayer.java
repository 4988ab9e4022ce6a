// Stand-in for the time-stretching player library (not served by a registry). The app uses it only
// below API 23, where this stand-in plays nothing: it reports position and duration 0 and stays
// paused.
package com.smp.soundtouchandroid;

import java.io.FileDescriptor;

public class SoundStreamAudioPlayer implements Runnable {
    private OnProgressChangedListener listener;
    private boolean paused = true;

    public SoundStreamAudioPlayer(int id, String path, float tempo, float pitch) {
    }

    public SoundStreamAudioPlayer(int id, FileDescriptor fd, long offset, long length, float tempo, float pitch) {
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return !paused;
    }

    /** Seeks, in microseconds. */
    public void seekTo(long position) {
    }

    /** Duration, in microseconds. */
    public long getDuration() {
        return 0;
    }

    /** Position, in microseconds. */
    public long getPlayedDuration() {
        return 0;
    }

    public boolean isPaused() {
        return paused;
    }

    public void start() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void stop() {
        paused = true;
    }

    @Override
    public void run() {
    }
}
