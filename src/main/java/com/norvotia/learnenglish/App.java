package com.norvotia.learnenglish;

import android.app.Application;
import android.text.TextUtils;

import c.a.a.m;
import c.a.a.n;
import c.a.a.w.o;
import c.b.g;

public class App extends Application {

    public static final String TAG = App.class
            .getSimpleName();

    private n requestQueue;
    private static App instance;

    /**
     * Returns the instance stored in onCreate, so it is null until the application's onCreate has
     * run.
     */
    public static synchronized App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        com.google.android.gms.ads.MobileAds.initialize(this);
        g.d(getApplicationContext());

    }

    /**
     * Created on first use, then reused for every later request.
     */
    public n getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = o.a(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(m<T> request, String tag) {
        // set the default tag if tag is empty
        request.O(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().a(request);
    }



}
