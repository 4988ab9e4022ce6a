/*
 * Plays one audio file ayah by ayah, using a list of millisecond boundaries, and can pause between
 * ayat and replay a block of them. play() prepares the player and seeks to the first boundary,
 * then either starts at once through startPlayback or posts fragmentRunnable after a delay. Each
 * run of fragmentRunnable calls onTick, which flips between two phases through the ready flag: one
 * ends a segment and schedules the gap, the other starts the next segment and schedules its end.
 * The position in the list and the block counters live here, while many flags are mirrored in the
 * AudioSettings singleton, so other callers see them. setControls, setTimestamps and setSurahId
 * must be called before play, and a completion listener handles reaching the end of the file.
 */
package com.zenlator.audio;

import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.util.Log;

import com.zenlator.audio.util.AppUtils;
import com.zenlator.audio.util.PrefsHelper;

import java.io.IOException;
import java.util.ArrayList;

public class AyahSequencer {
    /**
     * End of the current segment on the timestamp scale. advanceAyah takes it from the next
     * boundary, from the boundary after that, or from the player duration divided by speed for the
     * final segment.
     */
    private int endMs;
    private Handler handler;
    private String sourcePath;
    /**
     * Set to 1 by updateRange once few enough entries remain. While it is 1, a rewind in onTick
     * records the new index in lastIndex.
     */
    int firstRound;
    /**
     * The single repeating step. It does nothing, and posts nothing further, while subtitles are
     * enabled or the singleton is locked.
     */
    Runnable fragmentRunnable;
    public boolean hasRepeat;
    public boolean isLastAyah;
    private String surahId;
    AudioSettings audio;
    private PlaybackControls controls;
    private int startMs;
    /**
     * Position in timestamps of the next boundary to use. advanceAyah increments it, and onTick
     * moves it back by maxRepeat+1 or maxRepeat+2 when a block is replayed.
     */
    private int index = 0;
    /**
     * Segments still to play in the current block before onTick rewinds. It is refilled from
     * maxRepeat.
     */
    private int remainingRepeat;
    private ArrayList<Integer> timestamps;
    private ArrayList<Integer> altTimestamps;
    /**
     * 0 until onTick starts counting block plays, then 1. While it is 1 and maxRepeat is 0,
     * advanceAyah keeps the same boundaries, so the same segment is replayed.
     */
    private int rangeFlag = 0;
    /**
     * Block plays still left; it counts down in onTick and is refilled from baseAyat.
     */
    private int remainingAyat = 0;
    private int delayMs;
    private int pendingOffset = 0;

    private String firstCode = "001";
    private String secondCode;
    /**
     * Holds "null", "half" or "full", as written by computeDelay. play() reads it to replace a
     * half or full gap with one derived from the first segment's length.
     */
    private String delayMode;
    private int altStartMs;
    private int altEndMs;
    private int totalDuration;
    private String altSourcePath;
    private AssetFileDescriptor primaryFd;
    private AssetFileDescriptor secondaryFd;
    public boolean endReached;
    /**
     * Repeat count read from the controls; maxRepeat+1 consecutive segments form one block,
     * matching the modulo in checkRangeEnd and the rewind distance in onTick.
     */
    private int maxRepeat;
    /**
     * Player positions and durations are divided by this to convert them to the timestamp scale.
     * For example, 5000 ms at speed 1.25 becomes 4000.
     */
    private float speed;

    public AyahSequencer() {
        this.delayed = false;
        this.continuous = false;
        this.ready = true;
        this.ayahPending = false;
        this.seeked = false;
        this.delayPending = false;
        this.reciterDone = false;
        this.useAltSource = false;
        this.hasSecondRange = false;
        this.hasPrimaryFd = false;
        this.isLastAyah = true;
        this.waitingLast = false;
        this.endReached = false;
        this.index = 0;
        this.rangeFlag = 0;
        this.remainingAyat = 0;
        this.delayMs = 3000;
        this.lastStart = 0;
        this.pendingOffset = 0;
        this.baseAyat = 0;
        this.firstCode = "001";
        this.secondCode = "009";
        this.delayMode = "null";
        this.lastIndex = 0;
        this.firstRound = 0;
        this.speed = 1.0F;
        this.fragmentRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (AudioSettings.getInstance().isEnableSubtitles() || AudioSettings.getInstance().locked) {
                        return;
                    }
                    // An IllegalStateException thrown by the player during the tick is swallowed,
                    // and no further step is posted from this run.
                    onTick();
                } catch (IllegalStateException e) {
                }

            }
        };
    }
    /**
     * Set by checkRangeEnd when the remaining entries divide evenly into blocks; updateRange
     * clears it once block plays run out after firstRound.
     */
    public boolean waitingLast;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setControls(PlaybackControls controls) {
        this.controls = controls;
    }

    /**
     * Block play count from controls.getDelay(); remainingAyat is refilled from it when a group
     * finishes or the control value changes.
     */
    private int baseAyat;

    public void setSurahId(String surahId) {
        this.surahId = surahId;
    }

    /**
     * Caches the singleton and adopts its soundStart descriptor when one exists. It then reads the
     * delay and counters, resets and prepares the player, and seeks to timestamps[index]. After
     * that it either starts playback or posts the first step after a delay. Exceptions during
     * setup are printed and setup stops there, but the completion listener is still registered.
     */
    public void play(String path, String ayahName, String altPath, String selectedTranslation) {
        audio = AudioSettings.getInstance();
        // A non-null soundStart makes this run and every resetPlayer call read from the asset
        // descriptor instead of the path.
        hasPrimaryFd = AudioSettings.getInstance().soundStart != null;
        if (hasPrimaryFd) {
            primaryFd = AudioSettings.getInstance().soundStart;
        }
        player = audio.playbackController;
        audio.setPlayer(this);
        AppUtils.computeRange(0);
        audio.setAutoPlay(false);
        try {
            sourcePath = path;
            ayahSourceName = ayahName;
            delayMs = computeDelay(controls.getCurrentRange());
            // Any positive gap makes onTick pause the player at the end of each segment.
            if (delayMs > 0) {
                this.delayed = true;
            } else {
                this.delayed = false;
            }
            baseAyat = controls.getDelay();
            maxRepeat = controls.getRepeatCount();
            // hasSecondRange is set only for a positive repeat count, while hasRepeat ends up true
            // either way.
            if (maxRepeat > 0) {
                hasRepeat = true;
                this.hasSecondRange = true;
            }
            hasRepeat = true;
            // With night mode set, the counters start from the control values; otherwise they
            // resume from values saved in the singleton through setPosition and setSurahNumber.
            if (AudioSettings.getInstance().isNightMode()) {
                remainingAyat = baseAyat;
                remainingRepeat = maxRepeat;
            } else {
                remainingAyat = AudioSettings.getInstance().getPosition();
                remainingRepeat = AudioSettings.getInstance().getSurahNumber();
            }
            this.delayPending = false;
            // advanceNext makes the first segment span two entries and makes rewinds go back one
            // entry further.
            if (AudioSettings.getInstance().isShowSurahName()) {
                advanceNext = true;
            }
            player.reset();
            // Runs after index, maxRepeat and remainingAyat are set, because its block test
            // depends on all three.
            checkRangeEnd();
            if (hasPrimaryFd) {
                player.setDataSource(this.primaryFd.getFileDescriptor(), this.primaryFd.getStartOffset(), this.primaryFd.getLength());
            } else {
                player.setDataSource(path);
            }
            player.prepare();
            seekToStart();
            controls.selectTranslation(selectedTranslation);
            // In word-by-word mode, the first tick plays from the alternate source instead of
            // pausing.
            if (AudioSettings.getInstance().isWordByWord()) {
                this.useAltSource = true;
                this.delayed = true;
            }
            // lastAyah 0 starts sound at once; any other value waits one gap before the first
            // tick.
            if (AudioSettings.getInstance().lastAyah == 0) {
                player.start();
                startPlayback();
                audio.setMode(PlaybackState.modeSecond);
            } else {
                handler = new Handler();
                delayMs = computeDelay(controls.getCurrentRange());
                // For example, with boundaries 0 and 4000, a "half" gap becomes 2000 and a "full"
                // gap becomes 4000; with the surah name shown, the third boundary is used instead
                // of the second.
                if (!delayMode.equals("null")) {
                    int duration;
                    if (AudioSettings.getInstance().isShowSurahName()) {
                        duration = timestamps.get(2) - timestamps.get(0);
                    } else {
                        duration = timestamps.get(1) - timestamps.get(0);
                    }
                    if (delayMode.equals("half")) {
                        delayMs = duration / 2;
                    } else if (delayMode.equals("full")) {
                        delayMs = duration;
                    }
                }
                handler.postDelayed(fragmentRunnable, delayMs);
                this.ready = false;
                this.ayahPending = false;
                this.useAltSource = false;
            }
            // When no boundaries are left beyond index, one repeat is counted off and the block's
            // first ayah is recorded as the repeat limit.
            if (index == timestamps.size()) {
                resetRepeat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs when the player reaches the end of the file. If endReached was set by advanceAyah,
        // it reports the next selected ayah and hands over to the app controller. Otherwise, when
        // the app advances and isLastAyah holds, it stops everything, saves any unfinished block,
        // and reports COMPLETED.
        player.setCompletionListener(new TempoMediaPlayer.TempoCompletionListener() {
            @Override
            public void onComplete(TempoMediaPlayer mp) {
                try {
                    if (endReached) {
                        int selectedId = PrefsHelper.getIntPref("SELECTEDAYATID", 0);
                        controls.setCurrentAyat(String.valueOf(selectedId + 1), endMs - startMs);
                        AppUtils.controller.onAutoPause();
                        AppUtils.controller.autoPlay();
                    } else {
                        boolean advanced = AppUtils.tryAdvance();
                        if ((isLastAyah && advanced) || endReached) {
                            mp.stop();
                            AudioSettings.getInstance().lastAyah = 1;
                            audio.setMode(PlaybackState.modeNone);
                            stopHandler();
                            AudioSettings.getInstance().playing = false;
                            resetRange();
                            controls.resetState();
                            if (!useAltSource) {
                                handler.removeCallbacks(fragmentRunnable);
                            }
                            // A block stopped partway has its remaining count saved, so the next
                            // play() without night mode resumes it.
                            if (remainingRepeat != maxRepeat && AudioSettings.getInstance().getPosition() > 0) {
                                AudioSettings.getInstance().setSurahNumber(remainingRepeat);
                                AudioSettings.getInstance().setAutoScroll(false);
                            }
                            // Setting night mode here makes the next play() take fresh counters
                            // from the controls.
                            if (AudioSettings.getInstance().debugMode) {
                                AudioSettings.getInstance().setNightMode(true);
                            }
                            AudioSettings.getInstance().setAutoPlay(true);
                            AudioSettings.getInstance().muted = false;
                            AudioSettings.getInstance().listener.onStatusChanged("COMPLETED");
                        }
                    }
                } catch (NullPointerException npe) {
                    // A null reference anywhere above ends the callback silently, leaving later
                    // steps undone.
                    return;
                }
            }
        });
    }

    /**
     * Consecutive entries bound one ayah and their differences are used as durations, so entries
     * are used in increasing order.
     */
    public void setTimestamps(ArrayList<Integer> timestamps) {
        this.timestamps = timestamps;
    }

    /**
     * onTick counts repeats and blocks only when this is true; otherwise it just plays forward
     * with the configured gaps.
     */
    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    /**
     * Entry position that updateRange moves forward to detect the final block; checkRangeEnd sets
     * its start value.
     */
    int lastIndex;

    /**
     * With ready true, a segment has just ended: the player may pause at endMs, the counters move
     * on, and the next step is posted after the gap. With ready false, the gap has ended: the
     * player restarts, advanceAyah moves the bounds, and the next step is posted after the
     * segment's remaining time. Control values are read again on every tick, so changes take
     * effect at the next step.
     */
    public void onTick() {
        try {
            delayMs = computeDelay(controls.getCurrentRange());
            if (delayMs != 0) {
                this.delayed = true;
            } else {
                this.delayed = false;
            }
            // A change in the repeat count refills the block counter; a count of 0 turns block
            // repeating off.
            if (maxRepeat != controls.getRepeatCount()) {
                if (controls.getRepeatCount() > 0) {
                    maxRepeat = controls.getRepeatCount();
                    remainingRepeat = maxRepeat;
                    hasRepeat = true;
                } else {
                    maxRepeat = controls.getRepeatCount();
                    remainingRepeat = 0;
                    hasRepeat = false;
                }
            }
            if (maxRepeat > 0) {
                this.hasSecondRange = true;
            }
            // Night mode is used once here to refill the block plays, then cleared.
            if (AudioSettings.getInstance().isNightMode()) {
                remainingAyat = baseAyat;
                AudioSettings.getInstance().setNightMode(false);
            }
            if (baseAyat != controls.getDelay()) {
                remainingAyat = controls.getDelay();
                baseAyat = controls.getDelay();
                AudioSettings.getInstance().setNightMode(false);
            }
            // At the start of a block, the block's first ayah (play index minus one) is saved as
            // the repeat limit; the deferred step later reports it.
            if (remainingRepeat == maxRepeat) {
                AudioSettings.getInstance().setRepeatLimit(AudioSettings.getInstance().getPlayIndex() - 1);
                Log.e("first_ayat", String.valueOf(AudioSettings.getInstance().getPlayIndex() - 1));
            }
            if (controls.isReady()) {
                AudioSettings.getInstance().setWordByWord(true);
                this.delayed = true;
            } else {
                AudioSettings.getInstance().setWordByWord(false);
                this.useAltSource = false;
            }
            // Playing the alternate source takes the place of the gap for this tick.
            if (useAltSource) {
                playAlternate();
                this.useAltSource = false;
            } else {
                if (ready) {
                    ready = false;
                    ayahPending = false;
                    if (delayed) {
                        Log.e("ayat no", String.valueOf(this.index));
                        try {
                            // Before the last entry, the source is reloaded and positioned at
                            // endMs so the next start continues from the following ayah; at the
                            // last entry the player is only paused.
                            if (index != timestamps.size()) {
                                player.pause();
                                resetPlayer();
                                player.seekTo(endMs);
                            } else {
                                player.pause();
                            }
                            audio.setMode(PlaybackState.modeFirst);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (continuous) {
                        if (remainingAyat > 0) {
                            updateRange();
                            rangeFlag = 1;
                            // When shouldSkip jumps to the end of the file, no further step is
                            // posted from this tick.
                            if (shouldSkip()) {
                                return;
                            }
                            try {
                                Log.e("start time end time", String.valueOf(this.startMs) + " " + String.valueOf(endMs));

                                if (this.seeked) {
                                    this.seeked = false;
                                }
                                this.lastStart = this.startMs;
                                if (hasRepeat) {
                                    // A count of 0 means the block is finished: one block play is
                                    // used up and playback rewinds to the block's start.
                                    if (remainingRepeat == 0) {
                                        // The last remaining ayah: the next run starts the
                                        // counters again from the control values.
                                        if (remainingAyat == 1) {
                                            AudioSettings.getInstance().setNightMode(true);
                                        }
                                        this.remainingAyat--;
                                        this.delayPending = true;
                                        AudioSettings.getInstance().setPosition(this.remainingAyat);
                                        resetPlayer();
                                        AudioSettings.getInstance().lastSurah = AudioSettings.getInstance().getPlayIndex();

                                        // An out-of-range boundary makes seekTo throw before index
                                        // is changed, so the position stays where it was.
                                        try {
                                            if (advanceNext) {
                                                if (remainingAyat == 0) {
                                                    advanceNext = false;
                                                }
                                                // For example, with index 7 and maxRepeat 2, this
                                                // seeks to timestamps[3] and sets index to 3;
                                                // without advanceNext, the next branch goes to
                                                // timestamps[4] and index 4.
                                                player.seekTo(timestamps.get(this.index - maxRepeat - 2));
                                                this.index = this.index - maxRepeat - 2;
                                                if (hasSecondRange) {
                                                    AudioSettings.getInstance().setShowSurahName(true);
                                                } else {
                                                    this.index += 1;
                                                    AudioSettings.getInstance().setShowSurahName(false);
                                                }
                                            } else {
                                                player.seekTo(timestamps.get(this.index - maxRepeat - 1));
                                                this.index = this.index - maxRepeat - 1;
                                                if (firstRound == 1) {
                                                    lastIndex = this.index;
                                                }
                                            }
                                        } catch (IndexOutOfBoundsException e) {
                                        }
                                        if (hasSecondRange) {
                                            // The play index moves back by the same block size,
                                            // for example from 10 to 7 when maxRepeat is 2.
                                            int tempRepeat = AudioSettings.getInstance().getPlayIndex() - maxRepeat - 1;
                                            AudioSettings.getInstance().setPlayIndex(tempRepeat);
                                        }

                                        Log.e("ayat inc", String.valueOf(AudioSettings.getInstance().getPlayIndex()));
                                        remainingRepeat = maxRepeat;
                                        AudioSettings.getInstance().setSurahNumber(maxRepeat);

                                    } else {
                                        // One segment of the block is used up; playback simply
                                        // moves on to the next boundary on the following start.
                                        this.remainingRepeat--;
                                        if (!AudioSettings.getInstance().playing) {
                                            AudioSettings.getInstance().setPosition(this.remainingAyat);
                                        }
                                    }

                                } else {
                                    // Without repeats, the same segment is replayed remainingAyat
                                    // times by seeking back to startMs, while advanceAyah leaves
                                    // the bounds unchanged.
                                    this.remainingAyat--;
                                    AudioSettings.getInstance().setPosition(this.remainingAyat);
                                    if (remainingAyat == 0) {
                                        AudioSettings.getInstance().setNightMode(true);
                                    }
                                    resetPlayer();
                                    player.seekTo(this.startMs);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // With no block plays left, the counters are refilled for the next
                            // group. With repeats on, this happens only when the current ayah
                            // matches the one saved at the last rewind, or when hasSecondRange is
                            // false.
                            if (hasRepeat) {
                                updateRange();
                                if (AudioSettings.getInstance().lastSurah == AudioSettings.getInstance().getPlayIndex() || !hasSecondRange) {
                                    rangeFlag = 0;
                                    remainingAyat = baseAyat;
                                    AudioSettings.getInstance().setPosition(remainingAyat);
                                    remainingRepeat = maxRepeat;
                                    advanceNext = false;
                                }
                            } else {
                                updateRange();
                                rangeFlag = 0;
                                remainingAyat = baseAyat;
                                advanceNext = false;
                                AudioSettings.getInstance().setPosition(remainingAyat);
                            }

                        }
                    }
                    // After a rewind with auto-scroll off, the deferred step is posted instead of
                    // fragmentRunnable. It re-enables auto-scroll and auto-play and reports the
                    // repeat limit, but it does not post another tick.
                    if (!AudioSettings.getInstance().isAutoScroll() && delayPending) {
                        Runnable deferredRunnable = new Runnable() {
                            @Override
                            public void run() {
                                AudioSettings.getInstance().setAutoScroll(true);
                                AudioSettings.getInstance().setAutoPlay(true);
                                controls.setCurrentAyat(String.valueOf(AudioSettings.getInstance().getRepeatLimit()), endMs - startMs);
                                AudioSettings.getInstance().playing = true;
                                AudioSettings.getInstance().lastAyah = 0;
                                AudioSettings.getInstance().listener.setAyah(AudioSettings.getInstance().getRepeatLimit(), ayahSourceName);
                                Log.e("repeat no", String.valueOf(AudioSettings.getInstance().getRepeatLimit()));
                            }
                        };
                        delayMs = computeDelay(controls.getCurrentRange());
                        handler.postDelayed(deferredRunnable, delayMs);
                    } else {
                        delayMs = computeDelay(controls.getCurrentRange());
                        handler.postDelayed(fragmentRunnable, delayMs);
                    }
                } else {
                    // Gap is over: the current ayah is reported before the next segment starts.
                    if (hasSecondRange) {
                        controls.setCurrentAyat(String.valueOf(AudioSettings.getInstance().getPlayIndex()), this.endMs - this.startMs);
                    }
                    this.ready = true;
                    pendingOffset = 0;
                    // The player resumes here only when repeat mode is off and playMode is 1.
                    if (!AudioSettings.getInstance().isRepeatMode() && AudioSettings.getInstance().playMode == 1) {
                        player.start();
                        audio.setMode(PlaybackState.modeSecond);
                    }
                    if (AudioSettings.getInstance().isWordByWord()) {
                        this.useAltSource = true;
                    }
                    this.seeked = false;
                    this.ayahPending = true;
                    // The bounds must move before computeTiming, since the delay it returns is
                    // measured from the new startMs to the new endMs.
                    advanceAyah();
                    int timing = computeTiming();
                    // Posts the next tick as long as index is no greater than the number of
                    // boundaries.
                    if ((timestamps.size() + 1) > index) {
                        handler.postDelayed(fragmentRunnable, timing);
                    }
                }
            }
        } catch (NullPointerException e) {
            // A null reference ends the tick without posting another, which stops the step chain.
            return;
        }
    }

    public boolean advanceNext;
    /**
     * Whether the player is paused at the end of each segment; any nonzero gap or ready controls
     * set it.
     */
    public boolean delayed;
    public boolean continuous;
    /**
     * Phase toggle for onTick: true right after a segment has been started, false while a gap is
     * running.
     */
    public boolean ready;
    public boolean ayahPending;
    public boolean seeked;
    public boolean delayPending;
    public boolean reciterDone;
    /**
     * When true, the next tick plays from the alternate source; it is set in word-by-word mode and
     * cleared after one use.
     */
    public boolean useAltSource;
    public boolean hasSecondRange;
    public boolean hasPrimaryFd;

    /**
     * Clears the show-surah-name flag when the value equals either stored code; other values leave
     * it unchanged.
     */
    public void onAyahChanged(String newValue) {
        if (newValue.equals(this.firstCode) || newValue.equals(this.secondCode)) {
            AudioSettings.getInstance().setShowSurahName(false);
        }
    }

    public void setAltTimestamps(ArrayList<Integer> altTimestamps) {
        this.altTimestamps = altTimestamps;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    private int currentPlayIndex;
    private TempoMediaPlayer player;
    private String ayahSourceName;

    /**
     * Used right after the player starts: it moves to the first bounds, creates the handler that
     * later steps post to, and schedules the tick for the end of the segment.
     */
    public void startPlayback() {
        advanceAyah();

        this.lastStart = this.startMs;
        int timing = computeTiming();
        handler = new Handler();
        handler.postDelayed(fragmentRunnable, timing);
        ayahPending = true;
    }

    public void setAltSourcePath(String altSourcePath) {
        this.altSourcePath = altSourcePath;
    }

    // Remaining time of the current ayah, corrected for playback drift and speed.
    public int computeTiming() {
        // Drift is how far the player is past startMs. For example, at position 9000 with startMs
        // 8800 and endMs 12000 at speed 1, the drift is 200 and the result is 3000. Off normal
        // speed, 250+100/speed is added, which is +300 at speed 2. Drift beyond one second either
        // way is ignored, giving the full segment length.
        int timing = (int) (player.getCurrentPosition() / this.speed);
        int delay = timing - this.startMs;
        Log.e("delay_error", "" + delay);
        if (this.speed != 1f) {
            delay = 250 + (int) (100f / speed) + delay;
        }
        if (Math.abs(delay) > 1000) {
            delay = 0;
        }
        timing = endMs - startMs - delay;
        AudioSettings.getInstance().setAyahNumber(timing);
        return timing;
    }

    private int lastStart;

    /**
     * Moves startMs and endMs to the next segment, reports its length to the controls, advances
     * the singleton play index, then increments index. An out-of-range read marks endReached and
     * seeks to the end of the file, so the completion listener takes its endReached branch.
     */
    public void advanceAyah() {
        try {
            if (this.rangeFlag == 0 || this.maxRepeat != 0) {
                if (timestamps.size() > index + 1) {

                    // With the surah name shown, the segment spans two entries and index moves an
                    // extra step. For example, from index 3 the bounds become timestamps[3] to
                    // timestamps[5] and index ends at 5.
                    if (AudioSettings.getInstance().isShowSurahName()) {
                        if (useAltSource) {
                            altStartMs = altTimestamps.get(this.index);
                            altEndMs = altTimestamps.get(this.index + 2);
                        }
                        startMs = timestamps.get(this.index);
                        endMs = timestamps.get(this.index + 2);
                        index += 1;
                        AudioSettings.getInstance().setShowSurahName(false);
                    } else {
                        // advanceNext is dropped once no block plays remain or there is no second
                        // range.
                        if (remainingAyat == 0 || !this.hasSecondRange) {
                            advanceNext = false;
                        }
                        if (useAltSource) {
                            altStartMs = altTimestamps.get(this.index);
                            altEndMs = altTimestamps.get(this.index + 1);
                        }
                        startMs = timestamps.get(this.index);
                        endMs = timestamps.get(this.index + 1);
                    }
                    controls.selectReciter(String.valueOf(endMs - startMs));

                    currentPlayIndex = AudioSettings.getInstance().getPlayIndex();
                    controls.setCurrentAyat(String.valueOf(currentPlayIndex), endMs - startMs);
                    AudioSettings.getInstance().advance();
                    Log.e("ayat inc", String.valueOf(AudioSettings.getInstance().getPlayIndex()));


                } else {
                    // The last entry has no following boundary, so the segment runs to the file's
                    // end. For example, a 60000 ms file at speed 1.5 gives endMs 40000.
                    if (timestamps.size() == index + 1) {
                        if (useAltSource) {
                            if (hasSecondRange) {
                                altStartMs = altEndMs;
                            } else {
                                altStartMs = altTimestamps.get(this.index);
                            }
                            altEndMs = totalDuration;
                        }
                        // With a second range, the last segment starts where the previous one
                        // ended rather than at its own entry.
                        if (hasSecondRange) {
                            startMs = endMs;
                        } else {
                            startMs = timestamps.get(this.index);
                        }
                        endMs = (int) (player.getDuration() / speed);
                        currentPlayIndex = AudioSettings.getInstance().getPlayIndex();
                        controls.selectReciter(String.valueOf(endMs - startMs));

                        controls.setCurrentAyat(String.valueOf(currentPlayIndex), endMs - startMs);
                        AudioSettings.getInstance().advance();
                        Log.e("ayat inc", String.valueOf(AudioSettings.getInstance().getPlayIndex()));

                    } else if (this.rangeFlag == 0) {
                        // Past the last entry outside range counting, the pending steps are
                        // removed so no further tick fires.
                        handler.removeCallbacks(this.fragmentRunnable);
                    }
                }
            }
            // Reported again even when the guard skipped the update, in which case the old bounds
            // are sent.
            controls.setCurrentAyat(String.valueOf(currentPlayIndex), endMs - startMs);
            this.index++;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            altEndMs = totalDuration;
            endMs = (int) (player.getDuration() / speed);
            endReached = true;
            player.seekTo((int) (player.getDuration() / speed));
        }
    }

    /**
     * Clears the bounds; the next seekToStart reads timestamps[1].
     */
    public void resetRange() {
        startMs = 0;
        endMs = 0;
        index = 1;
        lastStart = 0;
        pendingOffset = 0;
    }

    /**
     * Drops every pending step and deferred runnable; it throws if no handler has been created
     * yet.
     */
    public void cancelCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Like cancelCallbacks, but it also clears the stored start and offset.
     */
    public void stopHandler() {
        handler.removeCallbacksAndMessages(null);
        lastStart = 0;
        pendingOffset = 0;
    }

    /**
     * Pending steps are removed first so that no tick can restart the player after the pause; a
     * null player or handler is only logged.
     */
    public void pause() {
        try {
            cancelCallbacks();
            if (player.isPlaying()) {
                player.pause();
            }
        } catch (NullPointerException npe) {
            Log.e("pause", "Null pointer call");
        }
    }

    /**
     * Throws IndexOutOfBoundsException when index is past the list; play() catches it.
     */
    public void seekToStart() {
        this.startMs = timestamps.get(this.index);
        player.seekTo(this.startMs);
    }

    /**
     * Same as cancelCallbacks, but does nothing when no handler exists.
     */
    public void clearCallbacks() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Stopping and resetting rewinds the source, so callers must seek after this. It reloads
     * whichever source play() chose, and an IOException is printed with the player left
     * unprepared.
     */
    public void resetPlayer() {
        player.stop();
        audio.setMode(PlaybackState.modeNone);
        player.reset();
        try {
            if (hasPrimaryFd) {
                player.setDataSource(this.primaryFd.getFileDescriptor(), this.primaryFd.getStartOffset(), this.primaryFd.getLength());
            } else {
                player.setDataSource(sourcePath);
            }
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the player to the soundClick descriptor, or else to altSourcePath, and plays from
     * altStartMs. The next tick is posted after the alternate segment's length, or after the rest
     * of the file at the last entry. totalDuration is set here and then used by advanceAyah for
     * the final alternate segment. The player stays on this source until resetPlayer loads the
     * main one again.
     */
    public void playAlternate() {
        player.stop();
        player.reset();
        try {
            if (AudioSettings.getInstance().soundClick != null) {
                secondaryFd = AudioSettings.getInstance().soundClick;
                player.setDataSource(this.secondaryFd.getFileDescriptor(), this.secondaryFd.getStartOffset(), this.secondaryFd.getLength());
            } else {
                player.setDataSource(altSourcePath);
            }
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.seekTo(this.altStartMs);
        player.start();
        totalDuration = (int) (player.getDuration() / speed);
        if (timestamps.size() == index) {
            handler.postDelayed(fragmentRunnable, totalDuration - altStartMs);
        } else {
            handler.postDelayed(fragmentRunnable, altEndMs - altStartMs);
        }
        controls.setRange(AudioSettings.getInstance().getPlayIndex() - 1, altEndMs - altStartMs);
    }

    /**
     * Counts off one repeat when repeats are on, saves the block plays, clears night mode, and
     * records the current ayah as the repeat limit.
     */
    private void resetRepeat() {
        if (this.maxRepeat > 0) {
            this.remainingRepeat--;
        }
        AudioSettings.getInstance().setPosition(remainingAyat);
        AudioSettings.getInstance().setNightMode(false);
        AudioSettings.getInstance().setRepeatLimit(AudioSettings.getInstance().getPlayIndex() - 1);
    }

    // Returns true when playback jumped to the end of the last ayah of the range.
    private boolean shouldSkip() {
        boolean isLast;
        // Range type comes from preferences with default 3; only type 2, when the current ayah
        // equals lastPage, triggers the jump.
        int rangeType = PrefsHelper.getIntPref("range_type_v2", 3);
        int currentIndex = AudioSettings.getInstance().getPlayIndex() - 1;
        int lastPage = AudioSettings.getInstance().lastPage;
        if (rangeType == 2 && currentIndex == lastPage) {
            player.seekTo((int) (player.getDuration() / speed));
            isLast = true;
        } else {
            // In debug mode, any surah other than firstCode sets advanceNext, so later rewinds go
            // back one entry further.
            if (AudioSettings.getInstance().debugMode && !surahId.equals(firstCode)) {
                advanceNext = true;
            }
            isLast = false;
        }
        return isLast;
    }

    private void checkRangeEnd() {
        // Checks whether the entries left divide evenly into blocks of maxRepeat+1 while block
        // plays remain. For example, with size 10, index 0 and maxRepeat 1, 10 % 2 is 0, so
        // waitingLast is set, lastIndex becomes 8 and isLastAyah false; with advanceNext the count
        // is 9 and the test fails.
        if (((advanceNext ? (this.timestamps.size() - this.index - 1) :
                (this.timestamps.size() - this.index)) %
                (this.maxRepeat + 1) == 0 && this.remainingAyat > 0) || surahId.equals("114")) {
            waitingLast = true;
            lastIndex = this.timestamps.size() - this.maxRepeat - 1;
            isLastAyah = false;
        }
    }

    /**
     * Only acts while waitingLast is set. Once the entries remaining after index drop to one block
     * or fewer, it marks firstRound and steps lastIndex. When block plays run out after that,
     * isLastAyah becomes true so the completion listener can finish.
     */
    private void updateRange() {
        if (this.waitingLast) {
            if (((this.timestamps.size() - this.index + 1) <= this.maxRepeat + 1)) {
                firstRound = 1;
                lastIndex++;
            }
            if (lastIndex == this.timestamps.size() || remainingAyat == 0) {
                if (firstRound == 1) {
                    if (remainingAyat == 0) {
                        isLastAyah = true;
                        waitingLast = false;
                    } else {
                        waitingLast = true;
                    }
                }
            } else {
                isLastAyah = false;
            }
        }
    }

    // Maps the selected delay option to a pause length in milliseconds.
    public int computeDelay(int value) {
        // Options 3 to 6 give fixed gaps of 1 to 4 seconds. Options 1 and 2 give half or all of
        // the current segment's remaining time from computeTiming. Any other value gives 0, which
        // turns the gap off.
        switch (value) {
            case 3:
                delayMode = "null";
                return 1000;
            case 1:
                Log.e("half_delay", String.valueOf(computeTiming() / 2));
                delayMode = "half";
                return computeTiming() / 2;
            case 2:
                Log.e("full_delay", String.valueOf(computeTiming()));
                delayMode = "full";
                return computeTiming();
            case 4:
                delayMode = "null";
                return 2000;
            case 5:
                delayMode = "null";
                return 3000;
            case 6:
                delayMode = "null";
                return 4000;
        }
        return 0;

    }

    /**
     * Takes index from the singleton's repeat count; it must run before play() for seekToStart to
     * begin there.
     */
    public void syncIndex() {
        this.index = AudioSettings.getInstance().getRepeatCount();
    }
}
