package com.zenlator.audio;

/** Pairs a string with the {@link AudioDownloader} it belongs to. */
class DownloadEntry {
    /**
     * Address of the download tracked by this entry.
     */
    String url;
    AudioDownloader task;
}
