/*
 * Plays recitation audio ayah by ayah, for a main reciter and, in word-by-word mode, a second
 * reciter alongside it. setAyah works out the sura, ayah and repeat offset for a chosen ayah id
 * and calls playFile, first for the second reciter (playMode 1) and then for the main reciter
 * (playMode 0). playFile builds the padded file names and paths and calls startDownload, which
 * loads from an installed reciter package through AudioLoadTask, plays a file already on disk, or
 * downloads the XML and MP3 after resolveServer builds the URLs. playCurrent parses the marker
 * times, checks the audio length, starts an AyahSequencer and then reports "PLAYING" to
 * onStatusChanged, which prepares the next ayah or the next sura. State is shared through the
 * AudioSettings singleton and PlaybackState's static fields, and playMode must be set before each
 * playFile call because it picks the reciter, server and temp paths used.
 */
package com.zenlator.audio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.zenlator.audio.util.AppUtils;
import com.zenlator.audio.util.AudioConfig;
import com.zenlator.audio.util.PrefsHelper;
import com.zenlator.audio.util.StoragePaths;
import com.zenlator.quranaya.CacheStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Drives ayah audio playback: picks the audio server, downloads the MP3 and its
 * marker XML or loads them from an installed reciter package, parses the marker
 * times and starts playback, optionally together with a second reciter's audio.
 */
public class AyahPlayer {

    /**
     * Static, so it is shared by all instances; startDownload builds it once on the first download
     * and passes it with every later download.
     */
    private static String versionSuffix = "";

    /**
     * Created on the first download and also published as PlaybackState.activeDownloader.
     */
    AudioDownloader downloader;
    private String xmlUrl;
    private String reciterFolder;
    /**
     * Folder of the second reciter, used whenever playMode is 1; the constructor fills it from the
     * listener when the listener is already ready.
     */
    private String reciterFolderAlt;
    private String basePath;
    private String markerXmlName;
    private String paddedAyahNumber;
    private String xmlName;
    private String mp3Name;
    private String currentAyah;
    private String translationUri = "content://Translation.com.zenlator.QuranAudio.";
    /**
     * Content URI prefix for installed reciter packages; playFile and resolveServer switch it to
     * translationUri when only the translation is available.
     */
    private String currentUri = "content://Script.com.zenlator.QuranAudio.";
    /**
     * Always three digits once playFile has run, e.g. "2" becomes "002"; file names and the "115"
     * stop check rely on that form.
     */
    private String currentSura = "";
    /**
     * Copied from currentSura on each "PLAYING" status; playNext compares the two to choose
     * between the same sura and the next one.
     */
    private String lastSura = "";
    private String mp3DownloadUrl;
    private String mp3ServerUrl;
    private String mp3ServerUrlAlt;
    private String mp3RelPath;
    private String xmlRelPath;
    private String mp3FullPath;
    private String xmlFullPath;
    /**
     * Paths of the second reciter's files, set only by the playMode 1 call of playFile and read by
     * playCurrent in word-by-word mode.
     */
    private String tempMp3Path;
    private String tempXmlPath;
    /**
     * Full path of the MP3 most recently handed to the sequencer; startDownload and playCurrent
     * compare against it to avoid replaying the same file.
     */
    private String lastPlayedPath;

    /**
     * Set by computeAyahOffset; trimMarkers reads it only after calling computeAyahOffset.
     */
    private boolean lastAyahOfSura;
    /**
     * True while the next ayah is being prepared ahead of time; setAyah and the "COMPLETED" status
     * clear it, and while it is set playFile leaves currentAyah unchanged.
     */
    private boolean downloading = false;
    private boolean repeat = false;
    private boolean autoAdvance = true;
    private boolean fromIntent = false;
    /**
     * Set when the second reciter's audio is ready before the main one, so the main reciter's
     * arrival calls playCurrent instead of only marking the file as playing.
     */
    private boolean waitingForLoad = false;
    private boolean secondaryLoaded = false;
    private boolean primaryLoaded = false;
    private boolean ready = false;
    /**
     * Set by startDownload when a prefetched second-reciter file exists; playNext reads it right
     * after its playMode 1 playFile call.
     */
    private boolean skipNext = false;

    /**
     * Expected length in milliseconds of the audio at normal speed, set by parseTimes and
     * trimMarkers and checked by checkAudioLength.
     */
    private int lastDurationMs = 0;
    /**
     * Reciter packages already found installed; only positive lookups are stored here.
     */
    private ArrayList<String> loadedReciters = new ArrayList<>();

    /**
     * Stays 0 until the first onStatusChanged call; only while it is 0 does startDownload record
     * the ayah id in PlaybackState.savedAyahId.
     */
    int pendingStatus = 0;
    /**
     * 0 selects the main reciter, server and URI; 1 selects the second reciter.
     */
    int playMode = 0;
    int secondaryMode = 0;

    int ayahId;
    int ayahIndex;

    ArrayList<Integer> markerTimes = new ArrayList<>();

    /**
     * trimMarkers drops one surplus marker for these two suras even on their first ayah.
     */
    String defaultFirstSura = "001";
    String defaultLastSura = "009";
    private Context context;
    private PlaybackControls listener;
    private PlaybackListener notifier;

    public AyahPlayer(Context context, PlaybackControls listener, PlaybackListener notifier) {
        this.context = context;
        this.listener = listener;
        this.notifier = notifier;

        // A listener that is already ready switches on word-by-word mode and supplies the second
        // reciter.
        fromIntent = listener.isReady();

        if (fromIntent) {
            AudioSettings.getInstance().setWordByWord(true);
            reciterFolderAlt = listener.getReciter();
            secondaryMode = 1;
        }
    }

    /**
     * Acts only when the SD card preference is on and the file is not in internal storage; it then
     * moves basePath to the SD card data path, which is cached in AppUtils.lastTag, and creates
     * the reciter folder. If the SD card check fails, the preference is switched off and basePath
     * stays as it was.
     */
    private void ensureStorageDir(String relPath, String fallbackFolder) {
        if (PrefsHelper.getBoolPref("storage_sd_card", false)) {
            String internalPath = context.getFilesDir().toString();
            File internalFile = new File(internalPath + "/" + relPath);

            if (!internalFile.exists()) {
                if (AppUtils.lastTag.equals("")) {
                    if (AppUtils.checkSdCardStorage()) {
                        AppUtils.lastTag = StoragePaths.getQuranDataPath((Activity) listener);
                    } else {
                        PrefsHelper.putBoolPref("storage_sd_card", false);
                        return;
                    }
                }

                basePath = AppUtils.lastTag;
                File dir = new File(basePath + "/" + fallbackFolder);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            }
        }
    }

    /**
     * Drops the trailing marker when the file has more times than the ayah count, and records the
     * new last time, taken back to the file's own speed, as the expected duration for
     * checkAudioLength.
     */
    private void trimMarkers(String sura, ArrayList<Integer> times) {
        // Example: 7 ayahs and 9 marker times give extra 2, so one marker is dropped; 8 times give
        // extra 1, dropped for "001", "009", or any ayah other than the first.
        int extra = times.size() - computeAyahOffset(sura);
        float speed = AudioSettings.getInstance().speed;

        if (extra > 1) {
            times.remove(times.size() - 1);
            // parseTimes divided the times by speed, so multiplying restores the file's own time:
            // 20000 at speed 1.5 gives 30000 ms.
            lastDurationMs = (int) (times.get(times.size() - 1) * speed);
        } else if (extra == 1) {
            if (sura.equals(defaultFirstSura) || sura.equals(defaultLastSura)) {
                times.remove(times.size() - 1);
                lastDurationMs = (int) (times.get(times.size() - 1) * speed);
            } else {
                if (!lastAyahOfSura) {
                    times.remove(times.size() - 1);
                    lastDurationMs = (int) (times.get(times.size() - 1) * speed);
                }
            }
        }
    }

    /**
     * Returns true when playback must stop. A null or "None" reciter returns true, and an
     * installed package returns false without probing. Otherwise the file is opened with a
     * MediaPlayer; if it is shorter than expectedDuration, or cannot be opened and so reads as 0,
     * it is deleted, "No File.." is reported and true is returned. Example: expected 30000 ms and
     * a 12000 ms file means deletion.
     */
    private boolean checkAudioLength(String path, int expectedDuration, String reciter) {
        if (reciter == null || reciter.equals("None")) {
            return true;
        }

        // Package names use underscores where reciter folders use hyphens.
        boolean installed = registerReciter(reciter.replace("-", "_"));

        if (!installed) {
            MediaPlayer probe = new MediaPlayer();
            int duration = 0;

            try {
                probe.setDataSource(path);
                probe.prepare();
                duration = probe.getDuration();
                probe.release();
            } catch (Exception e) {
                probe.release();
            }

            if (duration < expectedDuration) {
                File f = new File(path);
                if (f.exists()) {
                    f.delete();
                    notifier.onMarkerSelected("No File..");
                }
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * Answers from loadedReciters first and otherwise asks AppUtils whether
     * "com.zenlator.QuranAudio." plus the reciter is installed; a missing package is looked up
     * again on every call.
     */
    private boolean registerReciter(String reciter) {
        boolean alreadyKnown = false;
        for (int i = 0; i < loadedReciters.size(); i++) {
            if (loadedReciters.get(i).equals(reciter)) {
                alreadyKnown = true;
            }
        }

        boolean result = true;
        if (!alreadyKnown) {
            result = AppUtils.isPackageInstalled("com.zenlator.QuranAudio." + reciter, context);
            if (result) {
                loadedReciters.add(reciter);
            }
        }

        return result;
    }

    /**
     * Returns the ayah count of the sura as the difference of the ArrRoukh lookups at suraEndIndex
     * and the next index, with sura 114 fixed at 6. suraEndIndex equals startIndex exactly when
     * ArrQuran(ayahId, 2) is 1, which sets lastAyahOfSura. It reads the ayahId field, so setAyah
     * must have run first.
     */
    private int computeAyahOffset(String sura) {
        int startIndex = CacheStore.cache.ArrSuraRoukh(Integer.parseInt(sura) - 1) - 1;
        int suraEndIndex = CacheStore.cache.ArrQuran(ayahId, 2) + startIndex - 1;

        lastAyahOfSura = startIndex == suraEndIndex;

        int startPage = CacheStore.cache.ArrRoukh(suraEndIndex) - 1;
        int endPage = CacheStore.cache.ArrRoukh(suraEndIndex + 1) - 1;

        int ayahCount;
        if (Integer.parseInt(sura) == 114) {
            ayahCount = 6;
        } else {
            ayahCount = endPage - startPage;
        }

        return ayahCount;
    }

    private void syncSpeed() {
        float persistedSpeed = PrefsHelper.getFloatPref("SPEED", 1.0F);
        float currentSpeed = AudioSettings.getInstance().speed;

        // A speed persisted elsewhere replaces the one held in memory before marker times are
        // scaled.
        if (persistedSpeed != currentSpeed) {
            AudioSettings.getInstance().reload();
        }
    }

    /**
     * Callers must keep the returned object: a new player when the saved selected ayah differs
     * from PlaybackState.savedAyahId or the changed flag is set, otherwise this one.
     */
    public AyahPlayer reset(Context context, PlaybackControls listener, PlaybackListener notifier) {
        if (primaryLoaded && secondaryLoaded) {
            PlaybackState.currentFile = "";
        }

        int savedAyath = PrefsHelper.getIntPref("SELECTEDAYATID", 1);

        if (PlaybackState.savedAyahId != savedAyath || PlaybackState.changed) {
            // The shared player is stopped and released before the new instance is built; a
            // NullPointerException stops the teardown where it occurs, and a new player is still
            // returned.
            try {
                AudioSettings.getInstance().refresh();
                AudioSettings.getInstance().setMode(PlaybackState.modeFirst);
                AudioSettings.getInstance().player.resetRange();
                AudioSettings.getInstance().player.clearCallbacks();
                AudioSettings.getInstance().player.stopHandler();
                AudioSettings.getInstance().setEnableSubtitles(true);
                AudioSettings.getInstance().playbackController.stop();
                AudioSettings.getInstance().setMode(PlaybackState.modeNone);
                AudioSettings.getInstance().playbackController.release();
                AudioSettings.getInstance().reset();
            } catch (NullPointerException e) {
                Log.e("NullPointer", "In reset");
            }

            return new AyahPlayer(context, listener, notifier);
        }

        return this;
    }

    /**
     * Converts "H:M:S" strings into milliseconds scaled by the playback speed. Example:
     * "00:01:02.5" is 62500 ms and is stored as 50000 at speed 1.25. lastDurationMs keeps the
     * unscaled last value. A null or empty list yields the single value 10000000, also used as the
     * expected duration. An entry with fewer than three colon-separated parts throws.
     */
    public ArrayList<Integer> parseTimes(ArrayList<String> rawTimes) {
        ArrayList<Integer> times = new ArrayList<>();
        float speed = AudioSettings.getInstance().speed;

        if (rawTimes == null) {
            times.add(10000000);
            lastDurationMs = 10000000;
        } else if (rawTimes.size() == 0) {
            times.add(10000000);
            lastDurationMs = 10000000;
        } else {
            for (int i = 0; i < rawTimes.size(); i++) {
                String[] parts = rawTimes.get(i).split(":");
                float ms = Float.parseFloat(parts[0]) * 60.0F * 60.0F * 1000.0F
                        + Float.parseFloat(parts[1]) * 60.0F * 1000.0F
                        + Float.parseFloat(parts[2]) * 1000.0F;

                if (i == rawTimes.size() - 1) {
                    lastDurationMs = (int) ms;
                }

                times.add((int) (ms / speed));
            }
        }

        return times;
    }

    public void startDownload() {
        // A file already in the download queue is only marked current; the queued downloader is
        // made active by findQueued.
        if (PlaybackState.findQueued(mp3FullPath)) {
            PlaybackState.currentFile = mp3Name;
            return;
        }

        if (mp3FullPath.equals(lastPlayedPath)) {
            AudioSettings.getInstance().setShowTranslation(true);
        }

        // The reciter depends on playMode, so the caller must set playMode before playFile.
        String folder = playMode == 0 ? reciterFolder : reciterFolderAlt;
        String reciter = folder.replace("-", "_");
        boolean installed = registerReciter(reciter);

        if (installed) {
            // Loads from the installed package unless a prefetch is running without auto-play and
            // without translation display.
            if (AudioSettings.getInstance().isAutoPlay() || !downloading || AudioSettings.getInstance().isShowTranslation()) {
                new AudioLoadTask(mp3Name, reciter, playMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // After the second reciter's task is started, playMode goes back to the main
                // reciter.
                if (playMode == 1) {
                    playMode = 0;
                }
            }
        } else {
            File localFile = new File(mp3FullPath);

            if (localFile.exists()) {
                // While prefetching, an existing main file is only marked as playing, and an
                // existing second-reciter file sets skipNext for playNext.
                if (!AudioSettings.getInstance().isAutoPlay() && downloading && !AudioSettings.getInstance().isShowTranslation()) {
                    if (playMode == 0) {
                        AudioSettings.getInstance().muted = true;
                        if (!waitingForLoad && AudioSettings.getInstance().isWordByWord()) {
                            markPlaying();
                        }
                    } else {
                        skipNext = true;
                    }
                } else if (playMode == 0) {
                    AudioSettings.getInstance().muted = true;
                    if (AudioSettings.getInstance().isWordByWord()) {
                        if (waitingForLoad) {
                            playCurrent();
                        } else {
                            markPlaying();
                        }
                    } else {
                        playCurrent();
                    }
                } else {
                    // The second reciter's file is ready first, so waitingForLoad makes the main
                    // file's arrival start playback.
                    playMode = 0;
                    waitingForLoad = true;
                }

                // Once the main file is muted and was waited for, currentFile is cleared so the
                // same name does not match again.
                if (AudioSettings.getInstance().muted && waitingForLoad) {
                    PlaybackState.currentFile = "";
                    return;
                }
            } else if (AppUtils.isNetworkConnected()) {
                // resolveServer builds the URLs from mp3Name and xmlName, so playFile must have
                // set them first.
                resolveServer();
                playMode = 0;

                if (downloader == null) {
                    downloader = new AudioDownloader(this, notifier);
                    PlaybackState.activeDownloader = downloader;
                }

                if (versionSuffix.equals("")) {
                    // Example form: "_android_" plus the package name, then "_v" with the version
                    // name and "_" with the version code; a failed package lookup keeps only the
                    // first part.
                    versionSuffix = "_android_" + context.getPackageName();

                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionSuffix = versionSuffix + "_v" + pInfo.versionName + "_" + pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                // The XML and MP3 go through the same downloader, and the queue entry is keyed by
                // mp3FullPath so findQueued can spot it later.
                downloader.download(xmlUrl, xmlFullPath, xmlRelPath, xmlName, versionSuffix);
                downloader.download(mp3DownloadUrl, mp3FullPath, mp3RelPath, mp3Name, versionSuffix);
                downloader.setTag(PlaybackState.serverKey);
                PlaybackState.enqueue(downloader, mp3FullPath);

                if (pendingStatus == 0) {
                    PlaybackState.savedAyahId = ayahId;
                }
            } else {
                // Offline: savedAyahId goes back to -1, so setAyah's guard lets the next request
                // through for any id.
                notifier.onMarkerSelected("No Internet Connection");
                PlaybackState.savedAyahId = -1;
                PlaybackState.currentFile = "";
            }
        }
    }

    /**
     * Does nothing when the ayah equals PlaybackState.savedAyahId and the changed flag is off.
     */
    public void setAyah(int ayahId, String folder) {
        if (PlaybackState.savedAyahId != ayahId || PlaybackState.changed) {
            downloading = false;
            PlaybackState.changed = false;

            String internalPath = context.getFilesDir().toString();
            AudioSettings.getInstance().setPlayIndex(ayahId);
            this.ayahId = ayahId;

            PrefsHelper.putIntPref("temp_ayat_id", ayahId);

            int suraId = CacheStore.cache.ArrQuran(ayahId, 1);
            int startIndex = CacheStore.cache.ArrSuraRoukh(suraId - 1) - 1;
            int suraEndIndex = CacheStore.cache.ArrQuran(ayahId, 2) + startIndex - 1;
            int startPage = CacheStore.cache.ArrRoukh(suraEndIndex) - 1;
            int repeatCount;

            // startIndex equals suraEndIndex only on ayah 1. The repeat count is ayahId minus
            // startPage, with one added on ayah 1 of suras other than 1 when ayahId differs from
            // startPage; the surah name is shown only when ayah 1 also equals startPage.
            if (ayahId == startPage && startIndex == suraEndIndex) {
                repeatCount = ayahId - startPage;
                AudioSettings.getInstance().setShowSurahName(true);
            } else if (startIndex != suraEndIndex) {
                repeatCount = ayahId - startPage;
                AudioSettings.getInstance().setShowSurahName(false);
            } else {
                AudioSettings.getInstance().setShowSurahName(false);

                if (suraId == 1) {
                    repeatCount = ayahId - startPage;
                } else {
                    repeatCount = ayahId - startPage + 1;
                }
            }

            int sura = CacheStore.cache.ArrQuran(ayahId, 1);
            int aya = CacheStore.cache.ArrQuran(ayahId, 2);

            AudioSettings.getInstance().setRepeatCount(repeatCount);

            // The second reciter is handled first; the main call comes last, so mp3Name,
            // mp3FullPath and the other shared paths end up pointing at the main reciter's files.
            if (AudioSettings.getInstance().isWordByWord()) {
                playMode = 1;
                playFile(internalPath, mp3ServerUrlAlt, reciterFolderAlt, String.valueOf(sura), String.valueOf(aya), repeatCount);
            }

            playMode = 0;
            playFile(internalPath, mp3ServerUrl, folder, String.valueOf(sura), String.valueOf(aya), repeatCount);
        }
    }

    public void onStatusChanged(String status) {
        // currentAyah must be numeric; "05" yields "6" and is padded back to "06" below.
        String nextAyahStr = String.valueOf(Integer.parseInt(currentAyah) + 1);
        // From here on, startDownload no longer updates PlaybackState.savedAyahId.
        pendingStatus = 1;

        if (status.equals("DOWNLOADING")) {
            downloading = true;
            paddedAyahNumber = String.valueOf(nextAyahStr);

            // playFile is called only when the next ayah number has one digit, e.g. currentAyah
            // "05" gives "06".
            if (paddedAyahNumber.length() == 1) {
                paddedAyahNumber = "0" + String.valueOf(nextAyahStr);
                playFile(basePath, mp3ServerUrl, reciterFolder, currentSura, paddedAyahNumber, ayahIndex);
            }
        } else if (status.equals("PLAYING")) {
            downloading = true;

            if (nextAyahStr.length() == 1) {
                nextAyahStr = "0" + String.valueOf(nextAyahStr);
            }

            ayahIndex = 0;
            String expectedFile = currentSura + "-" + nextAyahStr + ".mp3";
            // isPastAyahEnd reads lastSura, so it must be assigned before the check.
            lastSura = currentSura;

            // True while the sura has ayahs after the current one: the next ayah is prepared
            // unless its file is already current; otherwise playback moves to the next sura.
            if (isPastAyahEnd()) {
                if (!PlaybackState.currentFile.equals(expectedFile)) {
                    if (AudioSettings.getInstance().isWordByWord()) {
                        playMode = 1;
                        playFile(basePath, mp3ServerUrlAlt, reciterFolderAlt, currentSura, nextAyahStr, ayahIndex);
                    }

                    AudioSettings.getInstance().buffering = true;
                    playMode = 0;
                    playFile(basePath, mp3ServerUrl, reciterFolder, currentSura, nextAyahStr, ayahIndex);
                }
            } else {
                playNext();
            }
        } else if (status.equals("COMPLETED")) {
            downloading = false;

            if (nextAyahStr.length() == 1) {
                nextAyahStr = "0" + String.valueOf(nextAyahStr);
            }

            AyahPrefs.getInstance().getSavedAyahId(context);

            // With ayahs left, playback restarts from the ayah id saved in the "Pref" preferences.
            if (isPastAyahEnd()) {
                setAyah(AyahPrefs.getInstance().getSavedAyahId(context), reciterFolder);
            } else {
                // After sura 114, playNext has led playFile to set currentSura to "115" without
                // starting a download, so the listener is told to stop.
                if (currentSura.equals("115")) {
                    listener.selectSource("Stop");
                }

                AudioSettings.getInstance().setShowSurahName(true);
                playNext();
            }
        }
    }

    /**
     * Sets up names and paths for one file and starts loading it. A null folder or "None" makes
     * the listener stop; a translation-only setup forces the main mode and the translation URI.
     */
    public void playFile(String basePath, String serverUrl, String folder, String sura, String aya, int repeatCount) {
        if (AppUtils.hasTranslationOnly()) {
            playMode = 0;
            currentUri = translationUri;
        }

        AudioSettings.getInstance().setListener(this);
        AudioSettings.getInstance().setEnableSubtitles(false);

        if (folder == null) {
            listener.selectSource("Stop");
            Log.i("null_reciter", "Null");
        } else {
            if (!folder.equals("None")) {
                if (!currentSura.equals(sura)) {
                    AudioSettings.getInstance().setCurrentIndex(repeatCount);
                }

                try {
                    File file = new File(basePath + "/" + folder);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    // Sura numbers are padded to three digits and ayah numbers to two: sura "36",
                    // ayah "5" gives "036-05.mp3"; three-digit ayah numbers stay as they are.
                    if (sura.length() == 2) {
                        currentSura = "0" + sura;
                    } else if (sura.length() == 1) {
                        currentSura = "00" + sura;
                    } else {
                        currentSura = sura;
                    }

                    if (aya.length() == 1) {
                        aya = "0" + aya;
                    }

                    if (!downloading) {
                        currentAyah = aya;
                    }

                    if (playMode == 0) {
                        reciterFolder = folder;
                    }

                    ayahIndex = repeatCount;
                    this.basePath = basePath;
                    mp3Name = currentSura + "-" + aya + ".mp3";
                    xmlName = currentSura + "-" + aya + ".xml";
                    String mp3Rel = folder + "/" + currentSura + "-" + aya + ".mp3";
                    String xmlRel = folder + "/" + currentSura + "-" + aya + ".xml";
                    markerXmlName = currentSura + "-" + aya + ".xml";

                    // This can replace this.basePath with the SD card path, so the full paths are
                    // built only after it.
                    ensureStorageDir(mp3Rel, folder);

                    mp3RelPath = mp3Rel;
                    mp3FullPath = this.basePath + "/" + mp3Rel;
                    xmlRelPath = xmlRel;
                    xmlFullPath = this.basePath + "/" + xmlRel;

                    if (playMode == 1) {
                        tempMp3Path = this.basePath + "/" + mp3Rel;
                        tempXmlPath = this.basePath + "/" + xmlRel;
                    }

                    if (PlaybackState.currentFile.equals(mp3Name)) {
                        AppUtils.controller.selectSource(AudioConfig.defaultSource);
                    }

                    // The download starts unless both the name and the relative path are already
                    // current; "115" is never loaded.
                    if ((!PlaybackState.currentFile.equals(mp3Name) || !PlaybackState.currentFileAlt.equals(mp3Rel))
                            && !sura.equals("115")) {
                        PrefsHelper.getIntPref("SELECTEDAYATID", 0);
                        startDownload();
                    }
                } catch (Exception e) {
                    // ignore
                }
            } else {
                listener.selectSource("Stop");
            }
        }
    }

    /**
     * Returns true when the ayah count from the lookups differs from expectedSize, which is
     * lowered by one on ayah 1 of suras other than 1 and 9. It uses the ayah id saved in
     * "temp_ayat_id". Example: 7 ayahs, 8 times, ayah 1 of sura 2 gives 7 and so false.
     * playCurrent sets advanceNext on true.
     */
    public boolean isSameAyah(String folder, String marker, int expectedSize, boolean secondaryLoaded) {
        int ayahIdx = PrefsHelper.getIntPref("temp_ayat_id", 0);
        int suraId = CacheStore.cache.ArrQuran(ayahIdx, 1);
        int startIndex = CacheStore.cache.ArrSuraRoukh(suraId - 1) - 1;
        int suraEndIndex = CacheStore.cache.ArrQuran(ayahIdx, 2) + startIndex - 1;
        int startPage = CacheStore.cache.ArrRoukh(suraEndIndex) - 1;
        int endPage = CacheStore.cache.ArrRoukh(suraEndIndex + 1) - 1;

        int ayahCount;
        if (suraId == 114) {
            ayahCount = 6;
        } else {
            ayahCount = endPage - startPage;
        }

        int selectedAyahCount = expectedSize;
        if (suraId != 1 && suraId != 9 && suraEndIndex == startIndex) {
            selectedAyahCount -= 1;
        }

        if (ayahCount != selectedAyahCount) {
            if (secondaryLoaded) {
                String label = folder + " PROVIDER";
            }

            return true;
        }

        return false;
    }

    public void playCurrent() {
        if (PlaybackState.findQueued(mp3FullPath)) {
            PlaybackState.currentFile = mp3Name;
            return;
        }

        // Returns without playing when the file was the last one played and auto-play is off, or
        // when the full path is already the current file.
        if (!AudioSettings.getInstance().isAutoPlay() && mp3FullPath.equals(lastPlayedPath)
                || PlaybackState.currentFile.equals(mp3FullPath)) {
            return;
        }

        syncSpeed();
        listener.selectSource("Pause");

        AyahSequencer player = new AyahSequencer();
        player.setControls(listener);

        MarkerParser parser = new MarkerParser(context);
        HashMap<String, ArrayList<String>> result = parser.parseMarkers(xmlFullPath, reciterFolder, markerXmlName, currentSura);

        // An empty parse result means no marker file, and playback auto-pauses.
        if (result.size() == 0) {
            AppUtils.controller.onAutoPause();
            return;
        }

        result.get("markers");
        markerTimes = parseTimes(result.get("time"));
        player.setTimestamps(markerTimes);
        // Trimming uses the lastDurationMs that parseTimes has just set, and may overwrite it.
        trimMarkers(currentSura, markerTimes);

        if (isSameAyah(reciterFolder, markerXmlName, markerTimes.size(), primaryLoaded)) {
            player.advanceNext = true;
        }

        player.setContinuous(autoAdvance);
        player.setDelayed(repeat);
        player.syncIndex();
        player.onAyahChanged(currentSura);
        player.setSurahId(currentSura);
        player.setSpeed(AudioSettings.getInstance().speed);

        if (checkAudioLength(mp3FullPath, lastDurationMs, reciterFolder)) {
            AppUtils.controller.onAutoPause();
            return;
        }

        // The second reciter's markers and MP3 come from the temp paths set by the playMode 1
        // playFile call.
        if (AudioSettings.getInstance().isWordByWord()) {
            parser.setUseAltSource(true);
            result = parser.parseMarkers(tempXmlPath, reciterFolderAlt, markerXmlName, currentSura);
            result.get("markers");
            markerTimes = parseTimes(result.get("time"));
            player.setAltTimestamps(markerTimes);
            player.setAltSourcePath(tempMp3Path);

            if (isSameAyah(reciterFolderAlt, markerXmlName, markerTimes.size(), secondaryLoaded)) {
                player.advanceNext = true;
            }

            if (checkAudioLength(tempMp3Path, lastDurationMs, reciterFolderAlt)) {
                AppUtils.controller.onAutoPause();
                return;
            }
        }

        player.play(mp3FullPath, reciterFolder, mp3RelPath, mp3Name);
        lastPlayedPath = mp3FullPath;
        PlaybackState.lastFile = lastPlayedPath;
        AudioSettings.getInstance().muted = false;
        waitingForLoad = false;
        // Reporting "PLAYING" makes onStatusChanged prepare the following ayah while this one
        // plays.
        onStatusChanged("PLAYING");
    }

    /**
     * Returns true while currentAyah is below the sura's ayah count, found as the gap between
     * consecutive ArrSuraRoukh entries; lastSura must be numeric, since an empty string throws.
     */
    public boolean isPastAyahEnd() {
        int startIndex = CacheStore.cache.ArrSuraRoukh(Integer.parseInt(lastSura) - 1);
        int currentStartIndex = CacheStore.cache.ArrSuraRoukh(Integer.parseInt(lastSura));
        int ayahCount = currentStartIndex - startIndex;

        return Integer.parseInt(currentAyah) < ayahCount;
    }

    /**
     * Moves to ayah 1 of the next sura when lastSura equals currentSura, e.g. "002" becomes sura 3
     * and file "003-01.mp3"; otherwise it stays in currentSura. "temp_ayat_id" is incremented as
     * well.
     */
    public void playNext() {
        AudioSettings.getInstance().setRepeatCount(0);
        // skipNext is cleared before the second reciter's playFile, so the check below sees only
        // what that call set.
        skipNext = false;

        PrefsHelper.putIntPref("temp_ayat_id", PrefsHelper.getIntPref("temp_ayat_id", 0) + 1);

        int nextSura = lastSura.equals(currentSura) ? Integer.parseInt(currentSura) + 1 : Integer.parseInt(currentSura);

        if (AudioSettings.getInstance().isWordByWord()) {
            playMode = 1;
            playFile(basePath, mp3ServerUrlAlt, reciterFolderAlt, String.valueOf(nextSura), String.valueOf(1), ayahIndex);
        } else {
            playMode = 0;
        }

        AudioSettings.getInstance().buffering = true;
        if (skipNext) {
            skipNext = false;
            playMode = 0;
        }

        playFile(basePath, mp3ServerUrl, reciterFolder, String.valueOf(nextSura), String.valueOf(1), ayahIndex);
    }

    /**
     * Picks the server from TokenPool by the key "q" plus PlaybackState.serverIndex, trying
     * following keys when it is missing and wrapping from 10 to 1; an empty pool uses "1".
     * Example: index 3 with "q3" missing and "q4" present gives key "q4" and, in main mode, index
     * 5 for the next call.
     */
    public void resolveServer() {
        int currentIndex = PlaybackState.serverIndex;

        String selectedServer;
        String key = "q" + String.valueOf(currentIndex);

        if (!TokenPool.getInstance().available.isEmpty()) {
            selectedServer = TokenPool.getInstance().available.get(key);

            // Falls back to the next server key, for at most ten lookups.
            int attempts = 0;
            while (selectedServer == null) {
                if (currentIndex == 10) {
                    currentIndex = 0;
                }

                key = "q" + String.valueOf(++currentIndex);
                selectedServer = TokenPool.getInstance().available.get(key);

                if (++attempts == 10) {
                    break;
                }
            }
        } else {
            selectedServer = "1";
        }

        String mainServer = "http://q" + selectedServer + AudioConfig.serverSuffix;
        String altServer = "http://q" + selectedServer + AudioConfig.serverSuffixAlt;
        PlaybackState.serverKey = key;
        mp3ServerUrl = mainServer;
        mp3ServerUrlAlt = altServer;
        Log.e("current_server", mp3ServerUrl);

        // Only main-mode calls advance the rotation, with 10 wrapping back to 1.
        if (playMode == 0) {
            if (currentIndex == 10) {
                PlaybackState.serverIndex = 1;
            } else {
                PlaybackState.serverIndex = currentIndex + 1;
            }

            if (AppUtils.hasTranslationOnly()) {
                mp3ServerUrl = mp3ServerUrlAlt;
                currentUri = translationUri;
            }

            // Spaces in the reciter folder are encoded as %20 for the URL.
            String encodedReciter = reciterFolder.replace(" ", "%20");
            mp3DownloadUrl = mp3ServerUrl + "/" + encodedReciter + "/" + mp3Name;
            xmlUrl = mp3ServerUrl + "/" + encodedReciter + "/" + xmlName;
        } else {
            String encodedReciter = reciterFolderAlt.replace(" ", "%20");
            mp3DownloadUrl = mp3ServerUrlAlt + "/" + encodedReciter + "/" + mp3Name;
            xmlUrl = mp3ServerUrlAlt + "/" + encodedReciter + "/" + xmlName;
        }
    }

    /**
     * Records the file as current and resets the queue position to 0 while keeping the old one in
     * previousIndex; the active flag is cleared unless buffering.
     */
    public void markPlaying() {
        if (!AudioSettings.getInstance().buffering) {
            AudioSettings.getInstance().active = false;
        }

        PlaybackState.previousIndex = PlaybackState.currentIndex;
        PlaybackState.currentIndex = 0;
        PlaybackState.currentFile = mp3Name;
    }

    /**
     * Opens the MP3 and XML of one ayah from an installed reciter package off the main thread,
     * then stores the descriptors in AudioSettings and applies the same play-or-wait rules as
     * startDownload.
     */
    private class AudioLoadTask extends AsyncTask<String, Integer, Integer> {

        AssetFileDescriptor primaryFile;
        AssetFileDescriptor secondaryFile;
        int mode;
        String fileName;
        String reciterName;

        public AudioLoadTask(String fileName, String reciterName, int mode) {
            this.mode = mode;
            this.fileName = fileName;
            this.reciterName = reciterName.replace("-", "_");
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Mode 1 reads from the translation provider and marks the second reciter as
                // loaded.
                if (mode == 1) {
                    Uri soundUri = Uri.parse(translationUri + reciterName + "/" + fileName);
                    ContentResolver contentResolver = context.getContentResolver();
                    primaryFile = contentResolver.openAssetFileDescriptor(soundUri, "r");

                    // Example: "002-05.mp3" becomes "002-05.xml".
                    Uri xmlUri = Uri.parse(translationUri + reciterName + "/" + fileName.replace("mp3", "xml"));
                    secondaryFile = contentResolver.openAssetFileDescriptor(xmlUri, "r");
                    secondaryLoaded = true;
                } else {
                    Uri soundUri = Uri.parse(currentUri + reciterName + "/" + fileName);
                    ContentResolver contentResolver = context.getContentResolver();
                    primaryFile = contentResolver.openAssetFileDescriptor(soundUri, "r");

                    Uri xmlUri = Uri.parse(currentUri + reciterName + "/" + fileName.replace("mp3", "xml"));
                    secondaryFile = contentResolver.openAssetFileDescriptor(xmlUri, "r");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                cancel(true);
                listener.selectSource("Stop");
                e.printStackTrace();
            }

            return mode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mode = result;
            AudioSettings.getInstance().finished = true;

            // Main-reciter descriptors go to soundStart and soundEnd, second-reciter ones to
            // soundClick and soundError.
            if (mode == 0) {
                AudioSettings.getInstance().soundStart = primaryFile;
                AudioSettings.getInstance().soundEnd = secondaryFile;
            } else {
                AudioSettings.getInstance().soundClick = primaryFile;
                AudioSettings.getInstance().soundError = secondaryFile;
            }

            if (!AudioSettings.getInstance().isAutoPlay() && downloading && !AudioSettings.getInstance().isShowTranslation()) {
                if (mode == 0) {
                    AudioSettings.getInstance().muted = true;

                    if (!waitingForLoad && AudioSettings.getInstance().isWordByWord()) {
                        markPlaying();
                    }
                }
            } else if (mode == 0) {
                AudioSettings.getInstance().muted = true;
                primaryLoaded = true;

                if (AudioSettings.getInstance().isWordByWord()) {
                    if (waitingForLoad) {
                        playCurrent();
                    } else if (!secondaryLoaded) {
                        markPlaying();
                    }
                } else {
                    playCurrent();
                }
            } else {
                // The second reciter is ready first; if the main one is already muted, that is,
                // loaded, playback starts now.
                mode = 0;
                waitingForLoad = true;

                if (AudioSettings.getInstance().muted) {
                    playCurrent();
                }
            }

            if (AudioSettings.getInstance().muted && secondaryLoaded) {
                PlaybackState.currentFile = "";
            }
        }
    }
}
