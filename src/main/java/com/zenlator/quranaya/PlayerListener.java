package com.zenlator.quranaya;

/**
 * What the audio code asks of the reading screen: go on to the next ayah, stop at a pause, and
 * show a playback state.
 */
public interface PlayerListener {

    void autoPlay();

    void onAutoPause();

    void selectSource(String source);
}
