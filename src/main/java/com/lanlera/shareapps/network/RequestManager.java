package com.lanlera.shareapps.network;

import android.content.Context;

import com.android.a.a.h;
import com.android.a.k;

/**
 * Process-wide singleton that owns one request queue.
 */
public class RequestManager {
    private com.google.a.a analytics;
    private static Context appContext;
    private static RequestManager instance;
    private k requestQueue;

    private RequestManager(Context context) {
        // The queue is built from the application context, so it is not tied to the lifetime of
        // the caller's context.
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
        analytics = new com.google.a.a() {
        };
    }

    /**
     * synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context argument.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public  k getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = h.a(appContext
                    .getApplicationContext());
        }

        return requestQueue;
    }

    public void addToRequestQueue(Object request) {
        getRequestQueue().a(request);
    }

}
