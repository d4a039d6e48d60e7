// Stand-in for the Google Mobile Ads SDK's native ad: a plain ad with fixed texts and no images.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public class i {

    /** Headline. */
    public String d() {
        // Fixed here, whereas a real native ad returns the headline it was served with.
        return "Ad";
    }

    /** Body text. */
    public String e() {
        return "Ad";
    }

    /** Call-to-action text. */
    public String f() {
        return "Open";
    }

    /** Main image; the stand-in has none. */
    public Drawable g() {
        return null;
    }

    /** Icon; the stand-in has none. */
    public Drawable h() {
        return null;
    }

    /** Releases the ad; the stand-in holds nothing to release. */
    public void k() {
    }

    /** Hears a loaded native ad. */
    public interface a {
        void a(i ad);
    }
}
