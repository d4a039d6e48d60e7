/*
 * Base activity that checks and requests one runtime permission at a time and reacts to the
 * answer. hasPermission and requestPermission store the permission in pendingPermission.
 * onRequestPermissionsResult compares the answer against it and then either calls
 * onPermissionGranted, which subclasses override, or offers a dialog that opens this app's
 * settings page. onCreate sets appContext and shareStore for subclasses, and onDestroy cancels
 * network requests tagged with the class name. PendingShare holds one process-wide list of uris.
 */
package com.lanlera.shareapps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.ads.ShareStore;
import com.lanlera.shareapps.network.RequestManager;

import java.util.ArrayList;

public class PermissionActivity extends AppCompatActivity {
    protected Context appContext;
    /**
     * Holds the last permission passed to hasPermission or requestPermission; a later call
     * overwrites it, so only the latest request is matched against the result.
     */
    private String pendingPermission;
    protected ShareStore shareStore;

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        // Coarse location gets its own message; every other permission uses the general one.
        builder.setMessage( pendingPermission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)?R.string.location_permission_request:R.string.permission_request);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openAppSettings();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    public void openAppSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The package: uri selects this app's own details page in system settings.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean hasPermission(String permission) {
        // Below Android 6.0, permissions are granted at install time, so both methods return true
        // without checking or asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        pendingPermission = permission;
        return PermissionChecker.checkSelfPermission(appContext,
                pendingPermission) == PermissionChecker.PERMISSION_GRANTED;
    }

    protected void onPermissionGranted(String permission) {

    }

    public boolean requestPermission(String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        pendingPermission = permission;
        boolean granted = PermissionChecker.checkSelfPermission(appContext,
                pendingPermission) == PermissionChecker.PERMISSION_GRANTED;
        if (!granted) {
            // Request code 0 is the only one onRequestPermissionsResult handles.
            requestPermissions(new String[]{pendingPermission}, 0);
        }
        // Returns false while the request is pending; the outcome arrives later in
        // onRequestPermissionsResult.
        return granted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        shareStore = ShareStore.getInstance(appContext);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy and cancels the requests tagged with this activity's class name.
        RequestManager.getInstance(appContext).cancelPendingRequests(getClass().getName());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        if (requestCode == 0 && permissions != null && permissions.length > 0) {
            // Only the first entry is read because one permission is requested at a time.
            if (pendingPermission.equals(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                onPermissionGranted(pendingPermission);
            } else {
                // shouldShowRequestPermissionRationale is false after a denial with "don't ask
                // again", so the settings dialog appears then; after a plain denial nothing is
                // shown.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, pendingPermission))
                    showPermissionRationale();
            }
        }
    }

    /**
     * An enum with one constant gives a single shared holder for the whole process.
     */
    public enum PendingShare {
        INSTANCE;
        private ArrayList<Uri> uris;
        public static void setPending(ArrayList<Uri> uris) {
            INSTANCE.uris = uris;
        }

        public static boolean hasPending() {
            return INSTANCE.uris != null;
        }

        /**
         * Returns the stored list and clears it, so a second call returns null and hasPending
         * becomes false.
         */
        public static ArrayList<Uri> takePending() {
            ArrayList<Uri> uris = INSTANCE.uris;
            INSTANCE.uris = null;
            return uris;
        }
    }
}
