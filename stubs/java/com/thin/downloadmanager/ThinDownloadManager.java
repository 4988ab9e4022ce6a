// Stand-in for the download manager library (not served by a registry): fetches each request over
// HTTP on worker threads, in the order queued, into its destination file. Error codes: 1001 the
// file could not be written, 1002 an HTTP status other than 200, 1004 a connection or data error.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    private final ExecutorService executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger ids = new AtomicInteger();

    public ThinDownloadManager(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    /** Queues the request and returns its id. */
    public int add(DownloadRequest request) {
        int id = ids.incrementAndGet();
        executor.execute(new Task(id, request));
        return id;
    }

    private class Task implements Runnable {
        final int id;
        final DownloadRequest request;

        Task(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                int status = connection.getResponseCode();
                // A redirect that HttpURLConnection does not follow on its own, such as one
                // between http and https, arrives here as a 3xx status and fails with 1002, while
                // the library follows redirects itself.
                if (status != HttpURLConnection.HTTP_OK) {
                    fail(1002, "HTTP status " + status);
                    return;
                }
                long total = connection.getContentLengthLong();
                OutputStream out;
                try {
                    File file = new File(request.destination.getPath());
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                } catch (IOException e) {
                    fail(1001, e.getMessage());
                    return;
                }
                try (InputStream in = connection.getInputStream(); OutputStream target = out) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int percent = -1;
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        target.write(buffer, 0, read);
                        done += read;
                        int now = total > 0 ? (int) (done * 100 / total) : 0;
                        if (now != percent) {
                            percent = now;
                            progress(total, done, now);
                        }
                    }
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        request.listener.onDownloadComplete(id);
                    }
                });
            } catch (IOException e) {
                fail(1004, String.valueOf(e.getMessage()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void progress(final long total, final long done, final int percent) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    request.listener.onProgress(id, total, done, percent);
                }
            });
        }

        private void fail(final int code, final String message) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    request.listener.onDownloadFailed(id, code, message);
                }
            });
        }
    }
}
