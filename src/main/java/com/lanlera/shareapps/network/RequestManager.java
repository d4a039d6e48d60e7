/*
 * Keeps one process-wide Volley request queue, built lazily from the application context so the
 * static fields hold no activity. getInstance is synchronized, so concurrent first calls create a
 * single instance. cancelPendingRequests drops queued requests that were added with the given tag.
 */
package com.lanlera.shareapps.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    private com.google.a.a analytics;
    private static Context appContext;
    private static RequestManager instance;
    private RequestQueue requestQueue;

    private RequestManager(Context context) {
        appContext = context.getApplicationContext();
        requestQueue = getRequestQueue();
        analytics = new com.google.a.a() {
        };
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    /**
     * Creates the queue on first use. Callers add requests to the returned queue and tag them for
     * cancelPendingRequests.
     */
    public  RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext
                    .getApplicationContext());
        }

        return requestQueue;
    }

    public void cancelPendingRequests(Object tag) {
        getRequestQueue().cancelAll(tag);
    }

}
