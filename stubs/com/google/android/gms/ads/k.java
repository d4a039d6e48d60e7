// Stand-in for the Google Mobile Ads SDK's video options: it keeps the start-muted flag it is given.
package com.google.android.gms.ads;

public final class k {
    private final boolean startMuted;

    private k(a builder) {
        startMuted = builder.startMuted;
    }

    public static final class a {
        private boolean startMuted = true;

        public a a(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        public k a() {
            return new k(this);
        }
    }
}
