/*
 * Hosts the file picker: a ViewPager with five ShareFragment tabs (apps, photos, music, videos,
 * folders) bound to a TabLayout. start() opens it on the tab given as an int extra. TabsAdapter
 * records each live fragment by position. The page listener uses that record to give the options
 * menu only to the shown tab, and Back is offered to the shown tab before the activity handles it.
 * It also logs an analytics event and calls loadInterstitialAd.
 */
package com.lanlera.shareapps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.apps.AppFragment;
import com.lanlera.shareapps.device.DeviceFragment2;
import com.lanlera.shareapps.music.MusicFragment;
import com.lanlera.shareapps.photos.PicAlbumFragment;
import com.lanlera.shareapps.utils.AnalyticsHelper;
import com.lanlera.shareapps.videos.VideoAlbumFragment;

/**
 * File picker: one tab per kind of file. The tab to open comes in the int extra "tab".
 */
public class SelectFilesActivity extends InterstitialActivity {
    /**
     * Tab indexes follow TAB_TITLES and the getItem switch; TAB_FILES falls to the default branch,
     * DeviceFragment2.
     */
    public static final int TAB_APPS = 0;
    public static final int TAB_FILES = 4;

    private static final int[] TAB_TITLES = {R.string.tab_apps, R.string.tab_photos,
            R.string.tab_music, R.string.tab_videos, R.string.tab_files};

    private ViewPager viewPager;
    private TabsAdapter adapter;

    public static void start(Context context, int tab) {
        Intent intent = new Intent(context, SelectFilesActivity.class);
        intent.putExtra("tab", tab);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_files);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.viewPager);
        adapter = new TabsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        if (savedInstanceState == null) {
            // Only on first creation: after recreation the pager restores its own page, which the
            // extra would otherwise override. A missing extra opens TAB_APPS.
            viewPager.setCurrentItem(getIntent().getIntExtra("tab", TAB_APPS), false);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Only the current tab keeps its menu. DeviceFragment2 passes this on to its
                // folder fragments, which would otherwise take menu clicks from other tabs.
                for (int i = 0; i < adapter.fragments.length; i++) {
                    if (adapter.fragments[i] != null) {
                        adapter.fragments[i].setHasOptionsMenu(i == position);
                    }
                }
            }
        });

        AnalyticsHelper.getInstance(appContext).logEvent(AnalyticsHelper.showSelectFilesEvent);
        loadInterstitialAd();
    }

    @Override
    public void onBackPressed() {
        // The current tab may use Back to clear its selection or go up a folder first.
        ShareFragment fragment = adapter.fragments[viewPager.getCurrentItem()];
        // The slot is null while that page's fragment has not been instantiated yet, and Back then
        // goes straight to the activity.
        if (fragment == null || !fragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    private class TabsAdapter extends FragmentPagerAdapter {
        // Filled in instantiateItem, so fragments restored by the FragmentManager are kept too.
        private final ShareFragment[] fragments = new ShareFragment[TAB_TITLES.length];

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new AppFragment();
                case 1:
                    return new PicAlbumFragment();
                case 2:
                    return new MusicFragment();
                case 3:
                    return new VideoAlbumFragment();
                default:
                    return new DeviceFragment2();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ShareFragment fragment = (ShareFragment) super.instantiateItem(container, position);
            // Runs each time a page is attached, so after recreation the slot is overwritten with
            // the live fragment.
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from TAB_TITLES, so its order must match the getItem switch.
            return getString(TAB_TITLES[position]);
        }
    }
}
