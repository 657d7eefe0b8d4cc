/*
 * Stand-in for Google Mobile Ads (not served by the registries): the error of a failed ad load.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    public static LoadAdError noFill() {
        return new LoadAdError(3, "No ad is available in this build.");
    }
}
