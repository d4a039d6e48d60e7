/*
 * Home screen with a toolbar and navigation drawer, a native ad container and a storage permission
 * request. It also shows a five-cell grid whose positions double as SelectFilesActivity tab
 * indexes. Clicks arrive through onClickView, onClickProfile and onNavItemClicked, which switch on
 * the clicked view's id to start the picker, WifiMainActivity, a folder, settings, sharing, rating
 * or the about dialog. onResume reloads the profile name and avatar from AppPreferences each time
 * the screen is shown. Back closes an open drawer before offering the exit dialog.
 */
package com.lanlera.shareapps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.moreapps.MoreAppsDialog;
import com.lanlera.shareapps.utils.AnalyticsHelper;
import com.lanlera.shareapps.utils.StorageHelper;
import com.lanlera.shareapps.wifi.WifiMainActivity;

import java.util.Arrays;

/**
 * Home screen: profile, send and receive buttons, a grid of the picker's tabs and a drawer.
 */
public class SplashActivity extends NativeAdActivity {
    // Same order as the tabs of SelectFilesActivity
    private static final int[] GRID_ICONS = {R.drawable.icon_app_default, R.drawable.icon_image,
            R.drawable.icon_audio, R.drawable.icon_video, R.drawable.icon_folder};
    private static final int[] GRID_TITLES = {R.string.tab_apps, R.string.tab_photos,
            R.string.tab_music, R.string.tab_videos, R.string.tab_files};

    GridView gridView;
    TextView tvDeviceName;
    ImageView profile_image;
    FrameLayout adContainer;

    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ButterKnife.bind(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState draws the toggle's icon to match the drawer's current open or closed state.
        toggle.syncState();

        gridView.setAdapter(new GridAdapter());
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position goes straight through as the tab: the fourth cell, position 3,
                // opens the videos tab.
                SelectFilesActivity.start(SplashActivity.this, position);
            }
        });

        AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.showMainEvent);
        attachAdContainer(adContainer);
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed here so a profile saved on its screen shows on return.
        AppPreferences preferences = AppPreferences.getInstance(appContext);
        tvDeviceName.setText(preferences.getProfileName());
        profile_image.setImageResource(EditProfileActivity.getAvatarRes(preferences.getProfileId()));
    }

    @Override
    public String getAdUnitId() {
        return getString(R.string.admob_native_unit_id);
    }

    /**
     * Receives clicks from the home buttons and dispatches on the view id; ids not listed are
     * ignored.
     */
    public void onClickView(View view) {
        switch (view.getId()) {
            case R.id.btn_send:
                AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.clickSendEvent);
                SelectFilesActivity.start(this, SelectFilesActivity.TAB_APPS);
                break;
            case R.id.btn_receive:
                AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.clickReceiveEvent);
                Intent intent = new Intent(this, WifiMainActivity.class);
                intent.putExtra("isReceiveFile", true);
                startActivity(intent);
                break;
            case R.id.btn_received:
                AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.clickReceivedEvent);
                StorageHelper.openDirectory(this, StorageHelper.EASY_SHARE_PATH);
                break;
            case R.id.btnFtp:
                // Opens the picker on the folders tab, index 4, instead of the apps tab that the
                // send button uses.
                SelectFilesActivity.start(this, SelectFilesActivity.TAB_FILES);
                break;
            default:
                break;
        }
    }

    public void onClickProfile(View view) {
        startActivity(new Intent(this, EditProfileActivity.class));
    }

    public void onNavItemClicked(View view) {
        // The drawer is closed first so it is not left open over whatever screen or dialog the
        // item starts.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (view.getId()) {
            case R.id.nav_received:
                AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.clickReceivedEvent);
                StorageHelper.openDirectory(this, StorageHelper.EASY_SHARE_PATH);
                break;
            case R.id.nav_backup:
                StorageHelper.openDirectory(this, StorageHelper.getBackupPath());
                break;
            case R.id.nav_share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is the market_url string formatted with this app's package name,
                // offered through a chooser titled text_recommend_title_tip.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.market_url, getPackageName()));
                startActivity(Intent.createChooser(shareIntent, getString(R.string.text_recommend_title_tip)));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.nav_rate:
                // startActivity throws ActivityNotFoundException when nothing handles market:
                // links. The exception is caught and printed, so the tap does nothing instead of
                // crashing.
                try {
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                    rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(rateIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_about:
                showAboutDialog();
                break;
            default:
                break;
        }
    }

    private void showAboutDialog() {
        String version = "";
        // If getPackageInfo throws, version keeps its initial value and the dialog still opens.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A null listener on the OK button makes the button only dismiss the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes Back, so the exit dialog appears only from the plain home
        // screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            // The exit dialog's OK finishes this activity.
            MoreAppsDialog.showMoreApps(this, true, Arrays.asList(getPackageName()));
        }
    }

    /**
     * Adapter for the home grid: one cell per GRID_TITLES entry, with icon and title taken from
     * the same position.
     */
    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return GRID_TITLES.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the title's string resource id; the click listener uses the position, not
            // this value.
            return GRID_TITLES[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view. Both icon and title are rebound on
            // every call so a reused cell shows the right entry.
            if (convertView == null) {
                convertView = LayoutInflater.from(SplashActivity.this).inflate(R.layout.home_grid_item, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(GRID_ICONS[position]);
            ((TextView) convertView.findViewById(R.id.name)).setText(GRID_TITLES[position]);
            return convertView;
        }
    }
}
