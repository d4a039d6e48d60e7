// Stand-in for the factory of the request queue that RequestManager names under shortened names no registry serves.
package com.android.a.a;

import android.content.Context;

import com.android.a.k;

public class h {
    public static k a(Context context) {
        return new k();
    }
}
