// Stand-in for the download manager library (not served by a registry): what a download reports,
// always on the main thread.
package com.thin.downloadmanager;

public interface DownloadStatusListener {
    void onDownloadComplete(int id);

    void onDownloadFailed(int id, int errorCode, String errorMsg);

    void onProgress(int id, long totalBytes, long downloadedBytes, int progress);
}
