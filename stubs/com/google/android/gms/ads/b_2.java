// Stand-in for the Google Mobile Ads SDK's ad loader: a load answers later on the main thread with a plain native ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.c;
import com.google.android.gms.ads.formats.i;

public final class b_2 {
    private final i.a nativeAdListener;
    private final a_2 adListener;

    private b_2(a builder) {
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /** Loads one ad: hands it to the native ad listener, then tells the ad listener it loaded. */
    public void a(c_2 request) {
        // Ignores the request and always reports success in this stub, whereas the real SDK loader
        // fetches an ad over the network and can report failure.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (nativeAdListener != null) {
                    nativeAdListener.a(new i());
                }
                if (adListener != null) {
                    adListener.a();
                }
            }
        });
    }

    public static final class a {
        private final Context context;
        private final String adUnitId;
        private i.a nativeAdListener;
        private a_2 adListener;
        private c options;

        public a(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public a a(i.a listener) {
            nativeAdListener = listener;
            return this;
        }

        public a a(a_2 listener) {
            adListener = listener;
            return this;
        }

        public a a(c options) {
            this.options = options;
            return this;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
