/*
 * Puts an ad's content into a dialog or into any given container. show() picks the basic layout
 * when both g() and h() return null, and the full layout otherwise. It wraps the result in an
 * AlertDialog with one close button, calls k() on the ad however the dialog goes away, and stores
 * the show time in AppPreferences. The static populate methods inflate a layout, fill it through
 * bindTexts and replace the container's children, so calling them again swaps the content instead
 * of stacking it.
 */
package com.lanlera.shareapps.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.google.android.gms.ads.formats.i;
import com.lanlera.shareapps.AppPreferences;

/**
 * A dialog that shows a native ad after a share. The static populate methods fill any container
 * with an ad and are also used for the native ad box.
 */
public class ShareDialog {
    private Activity activity;
    private i ad;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be called with a non-null ad before show(), which uses the ad without a null check.
     */
    public void setAd(i ad) {
        this.ad = ad;
    }

    /**
     * Shows the ad, records the show time and releases the ad when the dialog is dismissed.
     */
    public void show() {
        FrameLayout container = new FrameLayout(activity);
        if (ad.g() == null && ad.h() == null) {
            populateBasicAdView(container, ad);
        } else {
            populateFullAdView(container, ad);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(container)
                .setPositiveButton(R.string.ad_dialog_close, null)
                .create();
        // The dismiss listener fires for the close button, Back and outside taps alike, so k()
        // runs however the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ad.k();
            }
        });
        dialog.show();
        // Milliseconds since the epoch, written only after dialog.show() has been called.
        AppPreferences.getInstance(activity).setLastInterstitialAdShowTime(System.currentTimeMillis());
    }

    /**
     * Replaces the container's views with the ad's texts and its call-to-action button.
     */
    public static void populateBasicAdView(ViewGroup container, i ad) {
        // attachToRoot is false, so the view gets the container's layout params without being
        // added yet; removeAllViews and addView then install it.
        View adView = LayoutInflater.from(container.getContext()).inflate(R.layout.ad_basic, container, false);
        bindTexts(adView, ad);
        container.removeAllViews();
        container.addView(adView);
    }

    /**
     * Replaces the container's views with the ad's icon, image, texts and call-to-action button.
     */
    public static void populateFullAdView(ViewGroup container, i ad) {
        View adView = LayoutInflater.from(container.getContext()).inflate(R.layout.ad_full, container, false);
        bindTexts(adView, ad);
        ImageView icon = adView.findViewById(R.id.ad_icon);
        ImageView image = adView.findViewById(R.id.ad_image);
        icon.setImageDrawable(ad.h());
        // A null drawable hides its view with GONE, so the layout closes up around a missing icon
        // or image.
        icon.setVisibility(ad.h() != null ? View.VISIBLE : View.GONE);
        image.setImageDrawable(ad.g());
        image.setVisibility(ad.g() != null ? View.VISIBLE : View.GONE);
        container.removeAllViews();
        container.addView(adView);
    }

    private static void bindTexts(View adView, i ad) {
        ((TextView) adView.findViewById(R.id.ad_headline)).setText(ad.d());
        ((TextView) adView.findViewById(R.id.ad_body)).setText(ad.e());
        ((TextView) adView.findViewById(R.id.ad_call_to_action)).setText(ad.f());
    }
}
