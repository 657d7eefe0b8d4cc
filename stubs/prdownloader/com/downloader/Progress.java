/*
 * Part of the small download library that stands in for PRDownloader (not served by the
 * registries): bytes received so far and the total size (-1 when the server does not say).
 */
package com.downloader;

public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
