/*
 * Keeps at most one loaded ad for the process. loadInterstitial starts one request unless an ad is
 * held or a request is running, and the result callback stores the ad. Callers read it with
 * getInterstitialAd and drop it with clearInterstitialAd, which lets the next load begin.
 */
package com.lanlera.shareapps.ads;

import android.content.Context;

import com.filetransfer.copydata.cloneit.R;
import com.google.android.gms.ads.formats.i;

/**
 * Loads the native ad that ShareDialog shows after a share, and holds it until it is taken. One
 * instance per process.
 */
public class AdHelper {
    private static AdHelper instance;
    private Context appContext;
    private i interstitialAd;
    /**
     * Set before a request starts and cleared in both methods of the second callback object, so
     * repeated calls do not start overlapping requests.
     */
    private boolean loading = false;

    private AdHelper(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized AdHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AdHelper(context);
        }
        return instance;
    }

    /**
     * Does nothing while an ad is held or a load is under way.
     */
    public void loadInterstitial() {
        if (interstitialAd != null || loading) {
            return;
        }
        loading = true;
        com.google.android.gms.ads.b_2 adLoader = new com.google.android.gms.ads.b_2.a(appContext,
                appContext.getString(R.string.admob_interstitial_unit_id))
                .a(new i.a() {
                    @Override
                    public void a(i ad) {
                        // Held until clearInterstitialAd; until then every loadInterstitial call
                        // returns early.
                        interstitialAd = ad;
                    }
                })
                .a(new com.google.android.gms.ads.a_2() {
                    @Override
                    public void a() {
                        loading = false;
                    }

                    @Override
                    public void a(int errorCode) {
                        loading = false;
                    }
                })
                .a();
        adLoader.a(new com.google.android.gms.ads.c_2.a().a());
    }

    /**
     * The loaded ad, or null.
     */
    public i getInterstitialAd() {
        return interstitialAd;
    }

    /**
     * Drops the held ad without releasing it; whoever took it releases it.
     */
    public void clearInterstitialAd() {
        interstitialAd = null;
    }
}
