/*
 * Counts how often each package was picked as a share target. It loads every Integer entry of the
 * "share_history" preferences into memory once and writes the whole map back on save. getInstance
 * builds the single instance on first use. addPackage and getCount then work on memory only, so
 * counts survive a restart only if save runs after them. Every instance method locks the instance,
 * and the class lock guards creation.
 */
package com.lanlera.shareapps.shareactivity;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * How many times each package was chosen as a share target, kept in SharedPreferences across
 * runs. One instance per process.
 */
public class ShareHistory {
    private static final String PREFS_NAME = "share_history";

    private static ShareHistory instance;
    private final Map<String, Integer> counts = new HashMap<String, Integer>();

    private ShareHistory(Context context) {
        // Values of any other type are skipped, so a key stored under another type reads as 0.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                counts.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
    }

    /**
     * Only the first caller's Context is used; later calls return the same object whatever Context
     * they pass.
     */
    public static synchronized ShareHistory getInstance(Context context) {
        if (instance == null) {
            instance = new ShareHistory(context);
        }
        return instance;
    }

    public synchronized void addPackage(String packageName) {
        counts.put(packageName, getCount(packageName) + 1);
    }

    public synchronized int getCount(String packageName) {
        Integer count = counts.get(packageName);
        return count != null ? count : 0;
    }

    public synchronized void save(Context context) {
        SharedPreferences.Editor editor = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            editor.putInt(entry.getKey(), entry.getValue());
        }
        // apply writes in the background. Keys are only added or overwritten here, never removed.
        editor.apply();
    }
}
