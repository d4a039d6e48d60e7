/*
 * Wraps the default SharedPreferences in a process-wide singleton with typed getters and setters
 * for settings, per-tab sort types, the profile name and avatar index, and the last interstitial
 * show time. Every setter uses apply(), so the in-memory value changes at once and the disk write
 * happens in the background. Getters read from the same SharedPreferences object, so a value set
 * on one screen is seen by the next read anywhere in the process.
 */
package com.lanlera.shareapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * The app's settings, one instance per process, kept in the default SharedPreferences so the
 * settings screen and this class read and write the same values. Sort types are indexes into
 * sort_list.
 */
public class AppPreferences {
    private static final String KEY_SHOW_SYSTEM_APP = "show_system_app";
    // Written as a String by the settings screen's ListPreference.
    private static final String KEY_APP_SORT_TYPE = "app_sort_type";
    private static final String KEY_DEVICE_SORT_TYPE = "device_sort_type";
    private static final String KEY_MUSIC_SORT_TYPE = "music_sort_type";
    private static final String KEY_PICS_SORT_TYPE = "pics_sort_type";
    private static final String KEY_VIDEO_SORT_TYPE = "video_sort_type";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_PROFILE_ID = "profile_id";
    private static final String KEY_LAST_INTERSTITIAL_AD_SHOW_TIME = "last_interstitial_ad_show_time";

    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot each build an
     * instance.
     */
    private static AppPreferences instance;
    private SharedPreferences prefs;

    private AppPreferences(Context context) {
        // The application context is taken so the singleton does not keep the calling activity
        // alive.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public boolean isShowSystemApp() {
        return prefs.getBoolean(KEY_SHOW_SYSTEM_APP, false);
    }

    public int getAppSortType() {
        // Parsed from the stored String. A missing key gives "0", hence sort type 0, and a
        // non-numeric stored string throws NumberFormatException.
        return Integer.parseInt(prefs.getString(KEY_APP_SORT_TYPE, "0"));
    }

    public void setAppSortType(int sortType) {
        // Stored as a String, not an int like the other sort keys, so the ListPreference can read
        // the value back; getAppSortType must parse it.
        prefs.edit().putString(KEY_APP_SORT_TYPE, String.valueOf(sortType)).apply();
    }

    public int getDeviceSortType() {
        // This class writes the remaining sort keys only as ints. Reading one with getInt after
        // another type had been stored under that key would throw ClassCastException.
        return prefs.getInt(KEY_DEVICE_SORT_TYPE, 0);
    }

    public void setDeviceSortType(int sortType) {
        prefs.edit().putInt(KEY_DEVICE_SORT_TYPE, sortType).apply();
    }

    public int getMusicSortType() {
        return prefs.getInt(KEY_MUSIC_SORT_TYPE, 0);
    }

    public void setMusicSortType(int sortType) {
        prefs.edit().putInt(KEY_MUSIC_SORT_TYPE, sortType).apply();
    }

    public int getPicsSortType() {
        return prefs.getInt(KEY_PICS_SORT_TYPE, 0);
    }

    public void setPicsSortType(int sortType) {
        prefs.edit().putInt(KEY_PICS_SORT_TYPE, sortType).apply();
    }

    public int getVideoSortType() {
        return prefs.getInt(KEY_VIDEO_SORT_TYPE, 0);
    }

    public void setVideoSortType(int sortType) {
        prefs.edit().putInt(KEY_VIDEO_SORT_TYPE, sortType).apply();
    }

    /**
     * The name shown to peers during a transfer; the device model until one is set.
     */
    public String getProfileName() {
        return prefs.getString(KEY_PROFILE_NAME, Build.MODEL);
    }

    public void setProfileName(String name) {
        prefs.edit().putString(KEY_PROFILE_NAME, name).apply();
    }

    /**
     * The chosen avatar's index.
     */
    public int getProfileId() {
        return prefs.getInt(KEY_PROFILE_ID, 0);
    }

    public void setProfileId(int id) {
        prefs.edit().putInt(KEY_PROFILE_ID, id).apply();
    }

    public long getLastInterstitialAdShowTime() {
        // Stays 0 until ShareDialog.show first stores a System.currentTimeMillis() value.
        return prefs.getLong(KEY_LAST_INTERSTITIAL_AD_SHOW_TIME, 0);
    }

    public void setLastInterstitialAdShowTime(long time) {
        prefs.edit().putLong(KEY_LAST_INTERSTITIAL_AD_SHOW_TIME, time).apply();
    }
}
