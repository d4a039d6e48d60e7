/*
 * Keeps a native ad in a container view and reloads it on a timer. attachAdContainer stores the
 * container and starts a load. The callback that receives the ad fills the container through
 * ShareDialog, and the other two callbacks call showAdView or hideAdView, which show or hide the
 * container and post refreshRunnable. That runnable calls attachAdContainer again with the same
 * container. onDestroy removes the queued runnable and releases the held ad. Subclasses supply the
 * ad unit id.
 */
package com.lanlera.shareapps;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.formats.c;
import com.google.android.gms.ads.formats.i;
import com.google.android.gms.ads.k;
import com.lanlera.shareapps.ads.ShareDialog;
import com.lanlera.shareapps.utils.AnalyticsHelper;
import com.lanlera.shareapps.utils.Logger;
import com.lanlera.shareapps.utils.StorageHelper;

public abstract class NativeAdActivity extends PermissionActivity {
    private ViewGroup adContainer;
    private i nativeAd;
    private int adRequested=0;
    /**
     * Built on the thread that creates the activity, which is the main thread, so refreshRunnable
     * runs there and may touch views.
     */
    private Handler handler = new Handler();
    // Set in onDestroy: a load that answers later posts no reload.
    private boolean destroyed;

    // Reloads the native ad into the same container
    Runnable refreshRunnable=new Runnable() {
        @Override
        public void run() {
            attachAdContainer(adContainer);
        }
    };

    private void loadAd() {
        adRequested=1;


        k videoOptions = new k.a()
                .a(false)
                .a();

        c nativeAdOptions = new c.a()
                .a(videoOptions)
                .a();

        com.google.android.gms.ads.b_2 adLoader = new com.google.android.gms.ads.b_2.a(appContext, getAdUnitId())
                .a(new i.a() {
                    @Override
                    public void a(i ad) {
                        // the ad it replaces is released first
                        if (nativeAd!=null)
                            nativeAd.k();
                        nativeAd=ad;
                        // The new ad is kept even when the activity is finishing or storageReady
                        // is set; only filling the container is skipped.
                        if (!isFinishing()&&!StorageHelper.storageReady) {
                            AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.showAdmobNativeAdEvent);
                            // The basic layout is used only when both g() and h() return null; if
                            // either is non-null the full layout is used.
                            if (nativeAd.g() == null && nativeAd.h() == null) {
                                ShareDialog.populateBasicAdView(adContainer, nativeAd);
                            } else
                                ShareDialog.populateFullAdView(adContainer, nativeAd);
                        }
                    }
                })
                .a(new com.google.android.gms.ads.a_2() {
                    @Override
                    public void a() {
                        Logger.logErrorWithTag("NativeAd","loadAdmobNativeAd onAdLoaded");
                        showAdView();
                        AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.loadAdmobNativeAdEvent);
                    }

                    @Override
                    public void a(int errorCode) {
                        Logger.logErrorWithTag("NativeAd","loadAdmobNativeAd onAdFailedToLoad");
                        hideAdView();
                    }
                })
                .a(nativeAdOptions)
                .a();
        // Logged once per request, just before the request is sent.
        AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.reqAdmobNativeAdEvent);

        adLoader.a(new com.google.android.gms.ads.c_2.a().b("051C3F4F4D03E69EECBC7C643429B0D3").a());
    }

    /**
     * Must be given a non-null container before any ad callback arrives, since showAdView and
     * hideAdView use it without a null check.
     */
    public void attachAdContainer(ViewGroup adContainer) {
        this.adContainer=adContainer;
        loadAd();
    }

    public abstract String getAdUnitId();

    /**
     * After a load the ad is reloaded in 60000 ms (60 s); after a failure it is retried in 10000
     * ms (10 s). Each load posts one more callback, so the chain runs until onDestroy removes it;
     * a load that answers after onDestroy posts none.
     */
    public void showAdView() {
        if (!StorageHelper.storageReady&&!destroyed)
            handler.postDelayed(refreshRunnable, 60000);
        adContainer.setVisibility(View.VISIBLE);
    }
    public void hideAdView() {
        if (!StorageHelper.storageReady&&!destroyed)
            handler.postDelayed(refreshRunnable, 10000);

        adContainer.setVisibility(View.GONE);
    }

    /**
     * Only the child views are removed; the held ad and any queued reload stay.
     */
    protected void clearAdViews() {
        if (adContainer!=null)
            adContainer.removeAllViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any reload already queued; without this, refreshRunnable would start a new load
        // after destroy.
        handler.removeCallbacks(refreshRunnable);
        destroyed=true;
        if (nativeAd!=null) {
            nativeAd.k();
            nativeAd=null;
        }
    }
}
