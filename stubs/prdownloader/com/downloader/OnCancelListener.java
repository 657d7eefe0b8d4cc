/*
 * Part of the small download library that stands in for PRDownloader (not served by the
 * registries): only the members this app calls.
 */
package com.downloader;

public interface OnCancelListener {
    void onCancel();
}
