/*
 * Checks the exit dialog that Back opens on the home screen. Its rows list only suggested apps
 * whose packages are not installed, and a row opens a store link tagged with this app's package.
 * With nothing left to suggest, it becomes a plain question whose Cancel keeps the app open.
 * Packages are added to Robolectric's package manager between Back presses, so each rows call sees
 * everything installed so far.
 */
package com.lanlera.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlera.shareapps.SplashActivity;
import com.lanlera.shareapps.SplashActivityTest;
import com.lanlera.shareapps.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MoreAppsDialogTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    private static void install(String... packages) {
        for (String pkg : packages) {
            // The PackageInfo carries an ApplicationInfo with the same package name, as an
            // installed package would.
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Presses Back on the home screen and returns the exit dialog's row names. */
    private static List<String> rows(SplashActivity home) {
        home.onBackPressed();
        SplashActivityTest.idle();
        AlertDialog dialog = SplashActivityTest.latestDialog();
        ViewGroup container = (ViewGroup) dialog.findViewById(R.id.llContainer);
        List<String> names = new ArrayList<>();
        // A dialog without the container yields an empty list instead of failing, which the last
        // step relies on.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            names.add(((TextView) container.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void exitDialogOffersOnlyAppsNotInstalled() {
        SplashActivity home = SplashActivityTest.launch().get();
        assertEquals(Arrays.asList("App Lock", "Super Backup", "Screenshot", "Video Compressor",
                "QR Code Reader", "Call Recorder"), rows(home));
        AlertDialog dialog = SplashActivityTest.latestDialog();
        assertEquals("Do you want to exit?", SplashActivityTest.text(dialog, R.id.alertTitle));
        ViewGroup container = (ViewGroup) dialog.findViewById(R.id.llContainer);
        // Index 4 is the fifth row of the list just checked. The referrer in the data Uri is
        // URL-encoded, with %3D for = and %26 for &.
        container.getChildAt(4).performClick();
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.betteridea.barcode.qrcode&referrer=utm_source%3D"
                + home.getPackageName() + "%26utm_medium%3DExitDialog", market.getDataString());
        // Closed so it does not stay showing under the dialog the next Back opens.
        dialog.dismiss();

        // Either backup package swaps the backup row for the share app; either recorder hides its row.
        install("com.lanlera.easyapplocker", "com.lanlera.backup.smscontactspro", "com.cherinbo.callrecorder");
        assertEquals(Arrays.asList("Super Share", "Screenshot", "Video Compressor", "QR Code Reader"), rows(home));
        SplashActivityTest.latestDialog().dismiss();

        // With every app installed the dialog only asks, and Cancel keeps the app open.
        install("com.lanlera.share", "com.lanlera.screenshot", "com.lanlera.videocompress",
                "com.betteridea.barcode.qrcode");
        // Empty either because the container is absent or because it has no rows.
        assertEquals(Arrays.asList(), rows(home));
        dialog = SplashActivityTest.latestDialog();
        // The question now sits in the message view instead of the title.
        assertEquals("Do you want to exit?", SplashActivityTest.text(dialog, android.R.id.message));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SplashActivityTest.idle();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses: the activity is not finishing and nothing was started.
        assertFalse(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
