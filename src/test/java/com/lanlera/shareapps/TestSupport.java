/*
 * Resets the app's static singletons by reflection so each Robolectric test begins from empty
 * state; the Robolectric tests here call resetProcess first in their setup.
 */
package com.lanlera.shareapps;

import com.lanlera.shareapps.ads.AdHelper;
import com.lanlera.shareapps.ads.ShareStore;
import com.lanlera.shareapps.network.RequestManager;
import com.lanlera.shareapps.shareactivity.ShareHistory;
import com.lanlera.shareapps.utils.AnalyticsHelper;
import com.lanlera.shareapps.utils.StorageHelper;

import java.lang.reflect.Field;

/**
 * Shared by the tests: Robolectric gives each test a new application, while the app keeps its
 * singletons in static fields. Clearing them lets each test start as a fresh process would.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void resetProcess() {
        clear(AppPreferences.class, "instance");
        clear(AdHelper.class, "instance");
        clear(ShareStore.class, "instance");
        clear(ShareHistory.class, "instance");
        clear(RequestManager.class, "instance");
        clear(AnalyticsHelper.class, "sharedInstance");
        clear(StorageHelper.class, "storageRoots");
        // Called only to take away any URIs an earlier test left pending; the returned list is
        // discarded.
        PermissionActivity.PendingShare.takePending();
    }

    private static void clear(Class<?> type, String name) {
        try {
            // A renamed or missing field raises AssertionError, so the test fails at once instead
            // of letting stale state leak into it.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The receiver is null because every field cleared here is static; each one is set
            // back to null.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
