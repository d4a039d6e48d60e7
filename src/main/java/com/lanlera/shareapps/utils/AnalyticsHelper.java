/*
 * Sends named events to a single FirebaseAnalytics instance and keeps the event names as public
 * static strings. getInstance creates the shared helper lazily on its first call. Every later call
 * returns that same helper, whatever Context it is given. logEvent sends an empty Bundle, and
 * logEventWithBundle passes the caller's parameters through unchanged.
 */
package com.lanlera.shareapps.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    public static String reqAdmobNativeAdEvent = "req_admob_native_ad";
    public static String loadAdmobNativeAdEvent = "load_admob_native_ad";
    public static String showAdmobNativeAdEvent = "show_admob_native_ad";
    public static String clickAdmobNativeAdEvent = "click_admob_native_ad";
    public static String clickRemoveAdsEvent = "click_remove_ads";

    public static String clickPayEvent = "click_pay";
    public static String clickSendEvent = "click_send";
    public static String clickReceiveEvent = "click_receive";
    public static String clickReceivedEvent = "click_received";
    public static String clickWifiShareEvent = "click_wifi_share";
    public static String wifiShareFinishedEvent = "wifi_share_finished";
    public static String wifiShareTimeoutEvent = "wifi_share_timeout";
    public static String clickShareEvent = "click_share";

    public static String showMainEvent = "show_main";
    public static String showSelectFilesEvent = "show_select_files";
    public static String selectFilesShownEvent = "show_select_files";

    /**
     * Null until the first getInstance call, which then assigns it once.
     */
    public static AnalyticsHelper sharedInstance;
    private FirebaseAnalytics analytics;
    private AnalyticsHelper(Context context){
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The class lock makes the null check and the construction one step, so concurrent first calls
     * still build a single helper.
     */
    public static synchronized AnalyticsHelper getInstance(Context context){
        if(sharedInstance == null){
            sharedInstance = new AnalyticsHelper(context);
        }
        return sharedInstance;
    }

    public void logEvent(String name){
        analytics.logEvent(name, new Bundle());
    }

    public void logEventWithBundle(String name, Bundle bundle){
        analytics.logEvent(name, bundle);
    }
}
