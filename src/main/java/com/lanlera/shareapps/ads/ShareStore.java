/*
 * Process-wide handle on the private share_store SharedPreferences file; clearing every key in it
 * is the only operation here.
 */
package com.lanlera.shareapps.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Share state kept in its own SharedPreferences file, one instance per process. clear() wipes it
 * when a transfer is finished.
 */
public class ShareStore {
    private static final String PREFS_NAME = "share_store";

    private static ShareStore instance;
    private SharedPreferences prefs;

    private ShareStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ShareStore getInstance(Context context) {
        if (instance == null) {
            instance = new ShareStore(context);
        }
        return instance;
    }

    public void clear() {
        // apply() empties the in-memory map at once and writes the file in the background.
        prefs.edit().clear().apply();
    }
}
