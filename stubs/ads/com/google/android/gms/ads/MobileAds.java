/*
 * Stand-in for Google Mobile Ads (not served by the registries): only the members this app calls.
 * No ad is ever loaded; every load reports a failure.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing, unlike the real SDK initialization.
     */
    public static void initialize(Context context) {
    }
}
