// Stand-in for the Google Mobile Ads SDK's ad request: it keeps the test devices it is given.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class c_2 {
    private final List<String> testDevices;

    private c_2(a builder) {
        testDevices = builder.testDevices;
    }

    public static final class a {
        private final List<String> testDevices = new ArrayList<>();

        public a b(String testDevice) {
            testDevices.add(testDevice);
            return this;
        }

        public c_2 a() {
            return new c_2(this);
        }
    }
}
