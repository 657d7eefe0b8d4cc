/*
 * Part of the small download library that stands in for PRDownloader (not served by the
 * registries): why a download failed.
 */
package com.downloader;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
