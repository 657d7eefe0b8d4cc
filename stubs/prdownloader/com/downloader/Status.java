/*
 * Part of the small download library that stands in for PRDownloader (not served by the
 * registries): the state of a download.
 */
package com.downloader;

public enum Status {
    RUNNING,
    COMPLETED,
    FAILED,
    UNKNOWN
}
