/*
 * A small download library that stands in for PRDownloader (not served by the registries):
 * only the members this app calls. Each download runs on its own thread over HttpURLConnection
 * and reports start, progress, completion and errors on the main thread.
 */
package com.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PRDownloader {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    static final Map<Integer, Status> statuses = new ConcurrentHashMap<>();

    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static Status getStatus(int downloadId) {
        Status status = statuses.get(downloadId);
        return status == null ? Status.UNKNOWN : status;
    }

    static int newId() {
        return nextId.getAndIncrement();
    }
}
