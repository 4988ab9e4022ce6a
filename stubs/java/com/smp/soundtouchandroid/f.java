// Stand-in for the time-stretching player library (not served by a registry): its playback
// events: a(String) an error, a(int, double, long) progress, a(int) the track ended.
package com.smp.soundtouchandroid;

public interface f {
    void a(String message);

    void a(int track, double percent, long position);

    void a(int track);
}
