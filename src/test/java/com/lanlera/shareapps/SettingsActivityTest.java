/*
 * Checks that the settings screen's system-app switch and sort-order choice change what the Apps
 * tab of SelectFilesActivity lists. The helpers open the picker on tab 0 and find its AppFragment.
 * Because the list loads off the main thread, they wait until the fragment's loadFinished field is
 * true, then read package names from the list adapter. Only the test's com.example. packages are
 * kept, so any other packages on the device never affect the expected lists. The choices made in
 * SettingsActivity reach the second picker through AppPreferences, so the picker must be reopened
 * after settings change.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.apps.AppFragment;
import com.lanlera.shareapps.utils.ApkUtils.InstalledApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /** The Apps tab of a picker opened on it, once its list has loaded. */
    static AppFragment appsTab(SelectFilesActivity activity) {
        // If several AppFragments are attached the last one wins; if none is, fragment stays null
        // and the field read in waitFor fails.
        AppFragment apps = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppFragment) {
                apps = (AppFragment) fragment;
            }
        }
        final AppFragment fragment = apps;
        // waitFor polls for up to five seconds, running the main looper each round so the loaded
        // list is posted to the adapter.
        SplashActivityTest.waitFor(() -> ReflectionHelpers.<Boolean>getField(fragment, "loadFinished"));
        return fragment;
    }

    static ActivityController<SelectFilesActivity> openAppsTab() {
        // Tab index 0 is the Apps tab, matching the "tab 0" the home screen's send button passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFilesActivity.class).putExtra("tab", 0);
        return Robolectric.buildActivity(SelectFilesActivity.class, intent).setup();
    }

    /** The test's packages the Apps tab lists, in its order. */
    static List<String> appsShown(SelectFilesActivity activity) {
        ListView list = (ListView) appsTab(activity).getView().findViewById(R.id.installed_apps_listview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String pkg = ((InstalledApp) list.getAdapter().getItem(i)).packageName;
            // Filtering keeps the order the adapter gives, so the result also reflects the sort
            // order.
            if (pkg.startsWith("com.example.")) {
                shown.add(pkg);
            }
        }
        return shown;
    }

    @Test
    public void systemAppSwitchAndSortOrderChangeTheAppsList() {
        SplashActivityTest.installLauncherApp("com.example.user", 0);
        SplashActivityTest.installLauncherApp("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        SplashActivityTest.installLauncherApp("com.example.core", ApplicationInfo.FLAG_SYSTEM);
        // A system app without a launcher activity stays hidden.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(
                new ComponentName("com.example.core", "com.example.core.Main"));
        // With defaults, three packages are installed, core has lost its launcher activity and
        // system is a system app, so only user is listed.
        assertEquals(Arrays.asList("com.example.user"), appsShown(openAppsTab().get()));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // The test relies on position 0 toggling system apps on and position 1 opening the
        // sort-order dialog.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        SplashActivityTest.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing the second entry is expected to store sort type 1, asserted next.
        shadowOf(dialog).clickOnItem(1);
        SplashActivityTest.idle();
        assertEquals(1, AppPreferences.getInstance(settings).getAppSortType());
        // Finishing settings first means the next picker is built fresh and reads the saved
        // preferences.
        settings.finish();

        // Name from Z to A, system app now shown.
        assertEquals(Arrays.asList("com.example.user", "com.example.system"), appsShown(openAppsTab().get()));
    }
}
