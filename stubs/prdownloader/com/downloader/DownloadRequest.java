/*
 * Part of the small download library that stands in for PRDownloader (not served by the
 * registries): one download. start() fetches the URL into dirPath/fileName on a new thread; the
 * listeners are called on the main thread.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener startListener;
    private OnProgressListener progressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startListener = listener;
        return this;
    }

    /** Downloads here are never paused. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        // Drops the listener, which real PRDownloader keeps and calls on pause.
        return this;
    }

    /** Downloads here are never cancelled. */
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        // Drops the listener; real PRDownloader calls it on cancel.
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        int id = PRDownloader.newId();
        PRDownloader.statuses.put(id, Status.RUNNING);
        new Thread(() -> {
            if (startListener != null) mainHandler.post(startListener::onStartOrResume);
            try {
                fetch();
                PRDownloader.statuses.put(id, Status.COMPLETED);
                mainHandler.post(listener::onDownloadComplete);
            } catch (IOException e) {
                PRDownloader.statuses.put(id, Status.FAILED);
                mainHandler.post(() -> listener.onError(new Error(e.toString())));
            }
        }, "PRDownloader-" + id).start();
        return id;
    }

    private void fetch() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status but 200 fails, and there is no resume of partial content, which real
            // PRDownloader does with range requests.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            long total = connection.getContentLengthLong();
            File dir = new File(dirPath);
            dir.mkdirs();
            File target = new File(dir, fileName);
            File partial = new File(dir, fileName + ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (progressListener != null) {
                        Progress progress = new Progress(done, total);
                        mainHandler.post(() -> progressListener.onProgress(progress));
                    }
                }
            }
            if (!partial.renameTo(target)) throw new IOException("Cannot write " + target);
        } finally {
            connection.disconnect();
        }
    }
}
