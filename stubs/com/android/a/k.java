// Stand-in for the request queue that RequestManager names under shortened names no registry serves:
// it keeps what it is given, in order.
package com.android.a;

import java.util.ArrayList;
import java.util.List;

public class k {
    private final List<Object> requests = new ArrayList<>();

    public synchronized Object a(Object request) {
        requests.add(request);
        return request;
    }
}
