// Stand-in for the Google Mobile Ads SDK's native ad options: it keeps the video options it is given.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.k;

public final class c {
    private final k videoOptions;

    private c(a builder) {
        videoOptions = builder.videoOptions;
    }

    public static final class a {
        private k videoOptions;

        public a a(k videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        public c a() {
            return new c(this);
        }
    }
}
