/*
 * Part of the small download library that stands in for PRDownloader (not served by the
 * registries): only the members this app calls.
 */
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
