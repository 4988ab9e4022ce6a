/*
 * Holds the process-wide audio playback settings and live state in one lazily created instance.
 * getInstance builds it on first use, reading the saved speed and creating a TempoMediaPlayer at
 * that speed. Other classes read and write its public flags directly, as AudioDownloader does with
 * buffering, active and playMode. reset discards the instance so that the next getInstance builds
 * a fresh one, while reload keeps the instance and only rebuilds the player from the stored speed.
 */
package com.zenlator.audio;

import android.content.res.AssetFileDescriptor;

import com.zenlator.audio.util.AppUtils;
import com.zenlator.audio.util.PrefsHelper;

public class AudioSettings {
    public int surahNumber;
    public int ayahNumber;
    private boolean shuffleMode = false;
    private boolean continuousMode = true;
    private boolean repeatMode = false;
    private boolean paused = false;
    private boolean autoPlay = true;
    private boolean showTranslation = false;
    private boolean enableSubtitles = true;
    public AssetFileDescriptor soundEnd;
    public AssetFileDescriptor soundClick;
    public AssetFileDescriptor soundError;
    public AssetFileDescriptor soundStart;
    private boolean showSurahName = false;
    private boolean autoScroll = true;
    private boolean nightMode = true;
    private boolean wordByWord = false;
    public boolean playing = false;
    public boolean active = true;
    public boolean buffering = false;
    public boolean finished = false;
    public boolean seeking = false;
    public boolean muted = false;
    public boolean locked = false;
    public boolean debugMode = false;
    public String reciterName = "";
    /**
     * volatile so that the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AudioSettings instance;
    public TempoMediaPlayer playbackController;
    public AyahSequencer player;
    public AyahPlayer listener;
    private int repeatLimit;
    private int repeatCount;
    private int playIndex;
    /**
     * Read by AudioDownloader, which auto plays a finished download only when this is 1.
     */
    public int playMode = 0;
    private int currentIndex;
    public float speed;
    public int lastAyah = 0;
    public int lastSurah = 0;
    public int lastPage = 0;
    public int lastPosition = 0;
    private int position;

    private AudioSettings() {
        // Falls back to 1.0 when no SPEED preference is stored.
        speed = PrefsHelper.getFloatPref("SPEED", 1.0F);
        playbackController = new TempoMediaPlayer(speed);
    }

    public static AudioSettings getInstance() {
        if (instance == null) {
            synchronized (AudioSettings.class) {
                // This second null check inside the lock stops two threads that both saw null from
                // building two instances.
                if (instance == null) {
                    instance = new AudioSettings();
                }
            }
        }
        return instance;
    }

    public void setMode(int mode) {
        // 0 selects continuous, 1 repeat and 2 shuffle, each clearing the other two flags; any
        // other value leaves the flags unchanged.
        switch (mode) {
            case 0 -> {
                continuousMode = true;
                repeatMode = false;
                shuffleMode = false;
            }
            case 1 -> {
                continuousMode = false;
                repeatMode = true;
                shuffleMode = false;
            }
            case 2 -> {
                continuousMode = false;
                repeatMode = false;
                shuffleMode = true;
            }
        }
    }

    public void setPlayer(AyahSequencer player) {
        this.player = player;
    }

    public void setListener(AyahPlayer listener) {
        this.listener = listener;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }


    public void setPosition(int value) {
        this.position = value;
     }

    public void setEnableSubtitles(boolean enableSubtitles) {
        this.enableSubtitles = enableSubtitles;
    }

    public boolean isRepeatMode() {
        return repeatMode;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public void setShowSurahName(boolean showSurahName) {
        this.showSurahName = showSurahName;
    }

    public boolean isEnableSubtitles() {
        return enableSubtitles;
    }

    public void setRepeatLimit(int value) {
        repeatLimit = value;
    }

    public void setShowTranslation(boolean showTranslation) {
        this.showTranslation = showTranslation;
    }

    public boolean isShowSurahName() {
        return showSurahName;
    }

    public void refresh() {
        // Only pauses, and does nothing before setPlayer has been called.
        if (player != null)
            player.pause();
    }

    public void setSurahNumber(int surahNumber) {
        this.surahNumber = surahNumber;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public void setPlayIndex(int index) {
        this.playIndex = index;
    }

    public void setAutoScroll(boolean autoScroll) {
        this.autoScroll = autoScroll;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public void setRepeatCount(int value) {
        repeatCount = value;
    }

    public void setWordByWord(boolean b) {
        wordByWord = b;
    }

    public boolean isShowTranslation() {
        return showTranslation;
    }

    public int getPosition() {
        return position;
    }

    public void setAyahNumber(int ayahNumber) {
        this.ayahNumber = ayahNumber;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isAutoScroll() {
        return autoScroll;
    }

    public int getSurahNumber() {
        return surahNumber;
    }

    public int getRepeatLimit() {
        return repeatLimit;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public int getAyahNumber() {
        return ayahNumber;
    }

    public boolean isWordByWord() {
        // Translation-only mode overwrites the stored flag, so it stays false after that mode ends
        // until setWordByWord sets it again.
        if (AppUtils.hasTranslationOnly())
            wordByWord = false;
        return wordByWord;
    }


    /**
     * Moves both counters together, keeping their offset, so 3 and 7 become 4 and 8.
     */
    public void advance() {
        currentIndex++;
        playIndex++;
    }
    public void reset() {
        // Callers still holding the old instance keep using it, and only later getInstance calls
        // see a new one, built with preferences read again.
        instance = null;
    }
    public void reload() {
        // Speed is read from preferences again so that a changed SPEED takes effect; the previous
        // controller is replaced rather than reused.
        speed = PrefsHelper.getFloatPref("SPEED", 1.0F);
        playbackController = null;
        playbackController = new TempoMediaPlayer(speed);
    }
}
