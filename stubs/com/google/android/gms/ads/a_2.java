// Stand-in for the Google Mobile Ads SDK's ad listener: a() when an ad loaded, a(int) when loading failed.
package com.google.android.gms.ads;

public abstract class a_2 {
    public void a() {
    }

    public void a(int errorCode) {
    }
}
