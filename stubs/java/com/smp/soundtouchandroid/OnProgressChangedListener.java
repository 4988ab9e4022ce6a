// Stand-in for the time-stretching player library (not served by a registry): its playback
// events.
package com.smp.soundtouchandroid;

public interface OnProgressChangedListener {
    void onExceptionThrown(String message);

    void onProgressChanged(int track, double percent, long position);

    void onTrackEnd(int track);
}
