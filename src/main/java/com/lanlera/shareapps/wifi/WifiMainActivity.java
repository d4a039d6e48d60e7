/*
 * Hosts a single WifiMainFragment for either sending or receiving, chosen by the isReceiveFile
 * intent extra. On first creation it builds the fragment's arguments (mode, type and, when
 * sending, the pending file Uris) and adds it to R.id.fragment. On recreation it looks up the
 * restored fragment and only rebuilds the title. Back and Up presses go to the fragment first, and
 * a send with no file list finishes the activity before the rest of the setup runs.
 */
package com.lanlera.shareapps.wifi;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.PermissionActivity;
import com.lanlera.shareapps.utils.AnalyticsHelper;

import java.util.ArrayList;

public class WifiMainActivity extends PermissionActivity {

    /**
     * Set in both branches of onCreate before any early finish(), and onBackPressed and the Up
     * handler rely on that assignment.
     */
    private WifiMainFragment fragment;

    protected ArrayList<Uri> takePendingFiles() {
        return PermissionActivity.PendingShare.takePending();
    }

    @Override
    public void onBackPressed() {
        // While handleBackPressed() is true the back press is consumed and the activity stays open.
        if (!fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AnalyticsHelper.getInstance(getApplicationContext()).logEvent(AnalyticsHelper.selectFilesShownEvent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            fragment = new WifiMainFragment();

            // A missing extra reads as false, so the default mode is sending.
            Boolean isReceiveFile = getIntent().getBooleanExtra("isReceiveFile", false);
            String type = getIntent().getStringExtra("type");
            Bundle bundle = new Bundle();
            bundle.putBoolean("isReceiveFile", isReceiveFile);
            bundle.putString("type", type);

            if (!isReceiveFile) {
                ArrayList<Uri> filePaths = takePendingFiles();
                // A null list ends the activity before the fragment is committed, so the
                // TransferSession and permission steps below are skipped. An empty list is not
                // null and goes on with a count of 0 in the title.
                if (filePaths == null) {
                    finish();
                    return;
                }
                bundle.putParcelableArrayList("filePaths", filePaths);
                setTitle(getString(R.string.send_files_title, filePaths.size()));
            } else {
                setTitle(R.string.receive);
            }
            fragment.setArguments(bundle);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment, fragment);
            fragmentTransaction.commit();
        } else {
            // The fragment manager re-attaches the fragment added under R.id.fragment, so no
            // second instance is added here.
            fragment = (WifiMainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
            Boolean isReceiveFile = getIntent().getBooleanExtra("isReceiveFile", false);
            if (isReceiveFile) {
                setTitle(R.string.receive);
            } else {
                // The list is used here only for the file count in the title. The stash was taken
                // on first creation; the restored fragment's arguments still hold it.
                ArrayList<Uri> filePaths = fragment.getArguments().getParcelableArrayList("filePaths");
                if (filePaths == null) {
                    finish();
                    return;
                }
                setTitle(getString(R.string.send_files_title, filePaths.size()));
            }
        }

        // Reached on first creation and on recreation alike, unless a null file list finished the
        // activity above.
        TransferSession.setCurrent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up mirrors back: the fragment may consume it, otherwise finish() closes the
                // activity. True is returned either way, so the item counts as handled.
                if (!fragment.handleBackPressed()) {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
