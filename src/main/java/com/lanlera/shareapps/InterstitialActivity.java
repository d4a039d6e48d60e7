/*
 * Adds interstitial ad handling to PermissionActivity: loadInterstitialAd asks the shared AdHelper
 * to load an ad, and showAdDialog hands a loaded ad to a ShareDialog and shows it. Both return at
 * once while StorageHelper.storageReady is true.
 */
package com.lanlera.shareapps;

import android.os.Bundle;

import com.lanlera.shareapps.ads.AdHelper;
import com.lanlera.shareapps.ads.ShareDialog;
import com.lanlera.shareapps.utils.StorageHelper;

public class InterstitialActivity extends PermissionActivity {
    private AdHelper adHelper;


    public void loadInterstitialAd() {
        if (StorageHelper.storageReady) return;
        try {
            adHelper.loadInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showAdDialog() {
        if (StorageHelper.storageReady) return;
        ShareDialog shareDialog=new ShareDialog(this);
        if (adHelper.getInterstitialAd()!=null) {
            shareDialog.setAd(adHelper.getInterstitialAd());
            adHelper.clearInterstitialAd();
            shareDialog.show();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appContext is set in PermissionActivity.onCreate, so super.onCreate must run first.
        adHelper = AdHelper.getInstance(appContext);
    }
}
