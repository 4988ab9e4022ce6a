/*
 * Downloads ayah audio over HTTP and keeps the shared playback state in step with each transfer.
 * download queues one request, records its id and local path, and classifies the file as script or
 * translation by substrings of the URL, setting PlaybackState indices to match. The listener then
 * reports progress to the callback, deletes files whose length misses the reported total, renames
 * finished files, dequeues their paths and may start playback. Sizes and paths are kept per
 * request id as string keys.
 */
package com.zenlator.audio;

import android.content.Context;
import android.net.Uri;

import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;
import com.zenlator.audio.util.AppUtils;
import com.zenlator.quranaya.R;
import com.zenlator.quranaya.VisualQuran;

import java.io.File;
import java.util.HashMap;

public class AudioDownloader {
    private PlaybackListener callback;
    private AyahPlayer listener;
    /**
     * With a pool size of one, queued requests run one at a time in the order they were added.
     */
    private ThinDownloadManager executor;
    int startId;
    int scriptId;
    int translationId;
    private String baseUrl;
    private String localPath;
    private String scriptPath;
    private String translationPath;
    private boolean enabled = true;
    private int attempts = 0;
    /**
     * Total byte counts reported by onProgress, keyed by request id as a string, and read back by
     * removeStaleFile.
     */
    private HashMap<String, Long> sizesById;
    /**
     * Local destination path for each request id, filled right after a request is added; every
     * listener callback looks the file up here.
     */
    private HashMap<String, String> pathsById;
    private String tag;

    public AudioDownloader(AyahPlayer listener, PlaybackListener callback) {
        this.executor = new ThinDownloadManager(1);
        this.listener = listener;
        this.callback = callback;
        this.pathsById = new HashMap<>();
        this.sizesById = new HashMap<>();
    }

    /**
     * Deletes the file of this download if its length differs from the reported total size.
     * */
    private void removeStaleFile(int id) {
        // A download that never reported progress has no size and is left alone, and paths
        // containing "xml" are skipped. A total of 5000 bytes with 3000 on disk deletes the file,
        // while 5000 on disk keeps it.
        if (sizesById.containsKey(String.valueOf(id))) {
            long size = sizesById.get(String.valueOf(id));
            String path = pathsById.get(String.valueOf(id));
            if (path.contains("xml")) return;
            File f = new File(path);
            if (f.exists()) {
                if (size != f.length()) f.delete();
            }
        }
    }

    /**
     * Passes a failure message matching the error code to the callback.
     * */
    public void showError(int errorCode) {
        String msg = "";
        // The message goes out through onMarkerSelected. Codes outside the switch send nothing,
        // and any exception while reading resources is swallowed.
        try {
            Context context = VisualQuran.getAppContext();
            switch (errorCode) {
                case 1001:
                    msg = context.getApplicationContext().getResources().getString(R.string.download_failed_file);
                    callback.onMarkerSelected(msg);
                    break;
                case 1002:
                    msg = context.getApplicationContext().getResources().getString(R.string.download_failed_error);
                    callback.onMarkerSelected(msg);
                    break;
                case 1004:
                    msg = context.getApplicationContext().getResources().getString(R.string.download_failed_internet);
                    callback.onMarkerSelected(msg);
                    break;
                case 1005:
                    msg = context.getApplicationContext().getResources().getString(R.string.download_failed_error);
                    callback.onMarkerSelected(msg);
                    break;
                case 1006:
                    msg = context.getApplicationContext().getResources().getString(R.string.download_failed_no_file);
                    callback.onMarkerSelected(msg);
                    break;
                case 1007:
                    msg = context.getApplicationContext().getResources().getString(R.string.download_failed_error);
                    callback.onMarkerSelected(msg);
                    break;
                case 1008:
                    msg = context.getApplicationContext().getResources().getString(R.string.download_failed_cancel);
                    callback.onMarkerSelected(msg);
                    break;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Tag handed to TokenPool when a download fails, so it should be set before downloads start.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public void download(String baseUrl, String localPath, String fileAlt, final String currentFile, final String token) {
        if (localPath.contains("mp3")) {
            this.localPath = localPath.replace(".mp3", "a.mp3");
        } else {
            this.localPath = localPath;
        }
        this.localPath = localPath;
        this.baseUrl = baseUrl;
        // The token becomes the query string, so a base URL "x.mp3" with token "t" requests
        // "x.mp3?t".
        Uri uri = Uri.parse(baseUrl + "?" + token);
        Uri destinationUri = Uri.parse(this.localPath);
        DownloadRequest request = new DownloadRequest(uri)
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        // The size check runs before the rename, so a short file is deleted rather
                        // than moved into place, and finalizeFile then finds nothing to rename.
                        removeStaleFile(id);
                        finalizeFile(id);
                        String path = pathsById.get(String.valueOf(id));
                        PlaybackState.dequeue(path);
                        // Once a translation request is registered, playback is pointed at it:
                        // previousIndex becomes its id and currentIndex resets to 0.
                        if (!path.contains("xml")) {
                            if (pathsById.get(String.valueOf(translationId)) != null) {
                                PlaybackState.previousIndex = translationId;
                                PlaybackState.currentIndex = 0;
                                PlaybackState.currentFile = currentFile;
                            }
                        }
                        if (AudioSettings.getInstance().buffering) {
                            AudioSettings.getInstance().buffering = false;
                        }
                        // Playback starts only for the request that PlaybackState marks as
                        // previous, and the file markers are cleared only if no newer download has
                        // replaced them.
                        if (PlaybackState.previousIndex == id) {
                            callback.onPlay();
                            if (PlaybackState.currentFileAlt.equals(fileAlt)) {
                                PlaybackState.currentFileAlt = "";
                            }
                            if (PlaybackState.currentFile.equals(currentFile)) {
                                PlaybackState.currentFile = "";
                                if (id != PlaybackState.currentIndex) {
                                    AudioSettings.getInstance().active = true;
                                    PlaybackState.savedAyahId = -1;
                                }
                                // Auto play applies only in playMode 1 and only when this id
                                // differs from currentIndex; savedAyahId is reset before
                                // playCurrent is called.
                                if (AudioSettings.getInstance().isAutoPlay() && AudioSettings.getInstance().playMode == 1) {
                                    if (id != PlaybackState.currentIndex) {
                                        PlaybackState.savedAyahId = -1;
                                        listener.playCurrent();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMsg) {
                        showError(errorCode);
                        // Clearing the current file marker stops other requests' progress and
                        // completion handlers from matching it.
                        PlaybackState.savedAyahId = -1;
                        PlaybackState.currentFile = "";
                        TokenPool.getInstance().take(tag);
                        removeStaleFile(id);
                        PlaybackState.dequeue(pathsById.get(String.valueOf(id)));
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        sizesById.put(String.valueOf(id), totalBytes);
                        // Progress reaches the callback only for a tracked index, while the file
                        // is still current and while this instance is the active downloader, so a
                        // superseded downloader stays silent. The percentage goes to onError as a
                        // string and to onSeek as a number.
                        if (PlaybackState.previousIndex == id || PlaybackState.currentIndex == id) {
                            if (PlaybackState.currentFile.equals(currentFile)) {
                                if (PlaybackState.activeDownloader == AudioDownloader.this) {
                                    callback.onError("" + progress);
                                    callback.onSeek(progress);
                                }
                            }
                        }
                    }
                });
        // The id is mapped to its path right away because every listener callback looks the path
        // up by id.
        startId = executor.add(request);
        pathsById.put(String.valueOf(startId), this.localPath);
        if (this.baseUrl.contains(".mp3")) {
            // Script files, or any mp3 when only the translation is present, become the primary
            // track: previousIndex takes this id and the current file markers are set.
            if (this.baseUrl.contains("Script") || AppUtils.hasTranslationOnly()) {
                if (!AudioSettings.getInstance().buffering) {
                    AudioSettings.getInstance().active = false;
                }
                PlaybackState.previousIndex = startId;
                scriptId = startId;
                PlaybackState.currentFile = currentFile;
                PlaybackState.currentFileAlt = fileAlt;
                scriptPath = this.localPath;
                // An empty lastFile counts as a match, so the first download also calls
                // onDownloadStart.
                if (PlaybackState.lastFile.equals(currentFile) || PlaybackState.lastFile.equals("")) {
                    callback.onDownloadStart();
                }
            } else if (this.baseUrl.contains("Translation")) {
                PlaybackState.currentIndex = startId;
                translationId = startId;
                translationPath = this.localPath;
            }
        }
    }

    /**
     * Removes temporary "a" suffix from the downloaded file.
     * */
    public void finalizeFile(int id) {
        // An id that matches neither scriptId nor translationId leaves the path empty, and an
        // empty path does not exist, so nothing is renamed.
        String path = "";
        if (id == scriptId)
            path = scriptPath;
        else if (id == translationId)
            path = translationPath;
        if (!path.contains("xml")) {
            if (new File(path).exists()) {
                // Drops the "a" before ".mp3", so "12a.mp3" becomes "12.mp3".
                String destPath = path.replace("a.mp3", ".mp3");
                new File(path).renameTo(new File(destPath));
            }
        }
    }

}
