/*
 * Holds the process-wide Application object. onCreate stores it in a static field and initializes
 * the ads and download libraries. It lazily builds one Volley request queue, which callers reach
 * through getInstance. getInstance returns null until onCreate has run.
 */
package com.norvotia.learnenglish;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.MobileAds;

public class App extends Application {

    public static final String TAG = App.class
            .getSimpleName();

    private RequestQueue requestQueue;
    private static App instance;

    public static synchronized App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        MobileAds.initialize(this);
        PRDownloader.initialize(getApplicationContext());

    }

    /**
     * Created on first use with the application context, so the queue is not tied to any activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // set the default tag if tag is empty
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }



}
