// Stand-in for the download manager library (not served by a registry): what a download reports,
// always on the main thread.
package com.downloader.core;

public interface DownloadListener {
    void onComplete(int id);

    void onFailed(int id, int errorCode, String errorMsg);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
