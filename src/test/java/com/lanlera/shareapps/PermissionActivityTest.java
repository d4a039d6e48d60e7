/*
 * Checks what the app does after the user denies a runtime permission. On the home screen, denied
 * storage brings up an error dialog whose positive button opens this app's details page in system
 * settings. On the receive screen, a location dialog appears only when the system will no longer
 * ask by itself. The answer helper takes the pending permission request that Robolectric recorded
 * as a started-for-result activity and feeds back a result as the system would. It then drains the
 * main looper, so the activity's callback and any dialog it builds run before the assertions.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.wifi.WifiMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /** Answers the activity's pending permission request as the system would. */
    private static void answer(Activity activity, String permission, int result) {
        // Each call takes one request from the queue, so it must follow exactly one pending
        // request; if there is none, the dereference throws and the test fails here.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(permission, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The result comes back as RESULT_OK with matching arrays of names and results, which the
        // activity reads as its permission callback.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        SplashActivityTest.idle();
    }

    @Test
    public void deniedStoragePermissionOffersTheAppSettings() {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Unlike SplashActivityTest.launch, storage is not granted first, so setup leaves a
        // storage request pending for answer to take.
        answer(home, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = SplashActivityTest.latestDialog();
        assertEquals(home.getString(R.string.error), SplashActivityTest.text(dialog, R.id.alertTitle));
        assertEquals(home.getString(R.string.permission_request), SplashActivityTest.text(dialog, android.R.id.message));
        // The positive button is expected to leave the app for settings, checked through the next
        // started intent rather than a dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SplashActivityTest.idle();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + home.getPackageName(), intent.getDataString());
    }

    @Test
    public void rationaleDialogOnlyAfterFinalDenialWithItsOwnLocationMessage() {
        Intent receive = new Intent(RuntimeEnvironment.getApplication(), WifiMainActivity.class)
                .putExtra("isReceiveFile", true);
        String location = Manifest.permission.ACCESS_COARSE_LOCATION;

        // Granted, or denied while the system still asks again itself: no dialog.
        Activity wifi = Robolectric.buildActivity(WifiMainActivity.class, receive).setup().get();
        // This is a snapshot, possibly null, so assertSame later proves the two answers below
        // showed no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        answer(wifi, location, PackageManager.PERMISSION_GRANTED);
        // With the rationale flag true, a denial still counts as one the system will ask about
        // again, so no dialog is expected.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(location, true);
        // Requesting again creates a fresh pending request for the next answer call to take.
        wifi.requestPermissions(new String[]{location}, 0);
        answer(wifi, location, PackageManager.PERMISSION_DENIED);
        assertSame(before, ShadowDialog.getLatestDialog());

        // A false flag plus a denial is the final "don't ask again" case, the only one that should
        // show the location message.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(location, false);
        wifi.requestPermissions(new String[]{location}, 0);
        answer(wifi, location, PackageManager.PERMISSION_DENIED);
        assertEquals(wifi.getString(R.string.location_permission_request),
                SplashActivityTest.text(SplashActivityTest.latestDialog(), android.R.id.message));
    }
}
