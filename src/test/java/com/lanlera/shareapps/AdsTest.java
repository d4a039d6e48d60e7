/*
 * Drives ads through real screens: the home screen's native ad container, the ad dialog shown on
 * returning from a share, and the timed ad reload after the home screen closes. shareAndReturn
 * walks the whole share path once, from a fresh Apps tab to the chooser and back. It dismisses any
 * ad dialog it finds and returns it. The first test calls it twice in a row to check the 30 s
 * limit; the second steps the main looper's virtual clock.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.apps.AppFragment;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;
import com.lanlera.shareapps.utils.ApkUtils.InstalledApp;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Shares the test app's APK from a new Apps tab, comes back, and returns the ad dialog shown, or null. */
    private static Dialog shareAndReturn() {
        ActivityController<SelectFilesActivity> controller = SettingsActivityTest.openAppsTab();
        SelectFilesActivity activity = controller.get();
        AppFragment apps = SettingsActivityTest.appsTab(activity);
        ListView list = (ListView) apps.getView().findViewById(R.id.installed_apps_listview);
        // The row is selected through the checkbox of a view built by getView, not one attached to
        // the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("com.example.user".equals(((InstalledApp) list.getAdapter().getItem(i)).packageName)) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.checkBox).performClick();
            }
        }
        apps.getView().findViewById(R.id.btnShare).performClick();
        // The chooser is started only after a wait, so the test polls for it before taking it.
        SplashActivityTest.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), chooser.getComponent().getClassName());
        // Pausing, stopping, starting and resuming stands in for coming back from the chooser.
        controller.pause().stop().start().resume();
        SplashActivityTest.idle();
        Dialog ad = null;
        // Only a showing dialog with an ad headline counts; if several match, the last one is
        // returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.ad_headline) != null) {
                assertEquals("Ad", text(dialog.getWindow().getDecorView(), R.id.ad_headline));
                dialog.dismiss();
                ad = dialog;
            }
        }
        // Destroyed so the next call builds a fresh activity.
        controller.pause().stop().destroy();
        return ad;
    }

    @Test
    public void homeShowsNativeAdAndShareShowsAdDialogOncePer30Seconds() {
        SplashActivity home = SplashActivityTest.launch().get();
        View adContainer = home.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, adContainer.getVisibility());
        assertEquals("Ad", text(adContainer, R.id.ad_headline));
        assertEquals("Open", text(adContainer, R.id.ad_call_to_action));

        // Installs the package that shareAndReturn looks for in the apps list.
        SplashActivityTest.installLauncherApp("com.example.user", 0);
        assertNotNull(shareAndReturn());
        // The show time is recorded: a second share within 30 s shows no ad.
        assertNull(shareAndReturn());
    }

    @Test
    public void adArrivingAfterTheHomeScreenClosesLoadsNoMore() {
        ActivityController<SplashActivity> controller = SplashActivityTest.launch();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Closes the screen just after the 60 s reload has asked for a new ad.
        new Handler(Looper.getMainLooper()).postAtTime(() -> controller.pause().stop().destroy(),
                main.getNextScheduledTaskTime().toMillis());
        // Advancing 60 s runs the reload and then the close posted for the same time. ZERO
        // afterwards means nothing is left queued, so the late ad scheduled no further reload.
        main.idleFor(Duration.ofSeconds(60));
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
    }
}
