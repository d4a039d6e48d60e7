/*
 * Drives the installed-apps tab of SelectFilesActivity against a Robolectric package manager
 * seeded with four fake apps. It checks listing, search, saved sort order, system-app filtering,
 * multi-select sharing and the per-row backup and link menu. setUp installs the packages, start
 * builds the activity and waits through await until the list shows the expected titles, and row
 * and contextItem find shown rows and act on them. Results can arrive after the call that triggers
 * them returns, so checks poll the main looper instead of asserting straight after an action.
 */
package com.lanlera.shareapps.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.AppPreferences;
import com.lanlera.shareapps.PermissionActivity;
import com.lanlera.shareapps.SelectFilesActivity;
import com.lanlera.shareapps.TestSupport;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;
import com.lanlera.shareapps.utils.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The tall screen qualifier lets the ListView lay out every row as a child, which titles and row
 * need since they read only laid-out children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppFragmentTest {
    private Application app;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetProcess();
        app = RuntimeEnvironment.getApplication();
        // Package order differs from label order, so a sorted list proves the sort ran.
        install("com.example.c", "Alpha", 3000, 200L, false);
        // Comment sizes 3000, 1000 and 2000 and install times 200, 300 and 100 make size order,
        // largest first, Alpha, Gamma, Beta and newest-first order Beta, Alpha, Gamma, so each
        // sort gives its own list.
        install("com.example.a", "Beta", 1000, 300L, false);
        install("com.example.b", "Gamma", 2000, 100L, false);
        // Sysapp carries FLAG_SYSTEM, so it is listed only when the show_system_app preference is
        // on.
        install("com.example.sys", "Sysapp", 500, 400L, true);
    }

    /**
     * Writes a real zip as the APK and pads its archive comment with size characters, so the file
     * length, and with it the size the list sorts by, grows with size; then registers the package
     * and a launcher activity for it.
     */
    private void install(String pkg, String label, int size, long installed, boolean system) throws IOException {
        File apk = new File(app.getCacheDir(), pkg + ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[4]);
            // A zip comment holds at most 65535 bytes, so size must stay below that or setComment
            // throws.
            zip.setComment(new String(new char[size]).replace('\0', 'x'));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = 10100;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        // A MAIN/LAUNCHER activity narrowed to pkg marks each fake app as launchable.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    /**
     * Polls done for up to five seconds, idling the main looper before each check so posted
     * results run, and sleeping between passes so other threads get time to post; once the
     * deadline passes with done still false it fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Tab 0 opens the installed-apps list; returns only once the titles equal expected exactly and
     * in order, so callers can act on the rows at once.
     */
    private SelectFilesActivity start(String... expected) throws InterruptedException {
        SelectFilesActivity activity = Robolectric.buildActivity(SelectFilesActivity.class,
                new Intent(app, SelectFilesActivity.class).putExtra("tab", 0)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.installed_apps_listview);
        await(() -> titles(list).equals(Arrays.asList(expected)));
        return activity;
    }

    /** Shown titles; the app itself is listed too but left out, as its size and date vary by build. */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.app_title)).getText().toString());
        }
        out.remove("EasyShare");
        return out;
    }

    /**
     * Scans shown rows with no bound, so the title must be present; an absent one runs past the
     * last child, where getChildAt gives null and a NullPointerException ends the test.
     */
    private static View row(SelectFilesActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.installed_apps_listview);
        for (int i = 0; ; i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.app_title)).getText().toString().equals(title)) {
                return row;
            }
        }
    }

    @Test
    public void listsAppsSearchesAndSortsBySavedChoice() throws Exception {
        SelectFilesActivity activity = start("Alpha", "Beta", "Gamma");
        ListView list = (ListView) activity.findViewById(R.id.installed_apps_listview);

        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("mM", false);
        await(() -> titles(list).equals(Arrays.asList("Gamma")));
        ((SearchView) search.getActionView()).setQuery("", false);
        await(() -> titles(list).size() == 3);

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_sort, 0);
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Choice 3 is size, largest first: 3000, 2000, 1000 gives Alpha, Gamma, Beta, and the
        // index is saved as the sort type.
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        await(() -> titles(list).equals(Arrays.asList("Alpha", "Gamma", "Beta")));
        assertEquals(3, AppPreferences.getInstance(app).getAppSortType());

        // A new screen starts with the saved order: date, newest first.
        AppPreferences.getInstance(app).setAppSortType(5);
        // Sort type 5 orders by install time 300, 200, 100.
        start("Beta", "Alpha", "Gamma");
    }

    @Test
    public void showSystemAppsAddsLaunchableSystemApps() throws Exception {
        // With show_system_app set, the launchable Sysapp joins the list and sorts after Gamma by
        // name.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_system_app", true).commit();
        start("Alpha", "Beta", "Gamma", "Sysapp");
    }

    @Test
    public void shareTwoAppsOpensChooserWithApkCopies() throws Exception {
        SelectFilesActivity activity = start("Alpha", "Beta", "Gamma");
        // Checking two rows shows the share bar, with the count in the button label.
        row(activity, "Alpha").findViewById(R.id.checkBox).performClick();
        row(activity, "Gamma").findViewById(R.id.checkBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = activity.findViewById(R.id.llShare);
        Button share = (Button) bar.findViewById(R.id.btnShare);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Share(2)", share.getText().toString());

        share.performClick();
        // The chooser start can lag the click, so the started intent is polled for.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), chooser.getComponent().getClassName());
        Intent send = chooser.getParcelableExtra("shareIntent");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("application/zip", send.getType());
        // The file URIs travel through PermissionActivity.PendingShare, not in the intent, and
        // point at copies in the backup folder named label_version.apk.
        List<Uri> uris = PermissionActivity.PendingShare.takePending();
        File backup = new File(StorageHelper.getBackupPath());
        assertEquals(Arrays.asList(Uri.fromFile(new File(backup, "Alpha_1.0.apk")),
                Uri.fromFile(new File(backup, "Gamma_1.0.apk"))), uris);
        // Equal lengths show the copy holds the whole source APK, here com.example.c.apk for
        // Alpha.
        assertEquals(new File(app.getCacheDir(), "com.example.c.apk").length(),
                new File(backup, "Alpha_1.0.apk").length());
    }

    /**
     * A row click opens a platform AlertDialog, not the support one used for sorting, so the cast
     * differs; the entry whose text equals item is clicked, and the looper is idled so its action
     * runs.
     */
    private void contextItem(SelectFilesActivity activity, String title, String item) {
        ListView list = (ListView) activity.findViewById(R.id.installed_apps_listview);
        View row = row(activity, title);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowMenuBacksUpApkAndSharesStoreLink() throws Exception {
        SelectFilesActivity activity = start("Alpha", "Beta", "Gamma");
        // Back up writes Beta_1.0.apk to the backup path, and the toast is awaited as the sign the
        // copy has finished.
        contextItem(activity, "Beta", "Back up");
        File copy = new File(StorageHelper.getBackupPath(), "Beta_1.0.apk");
        await(() -> "Backup completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new File(app.getCacheDir(), "com.example.a.apk").length(), copy.length());

        // Share link builds the store URL from the package name com.example.a, not the label Beta,
        // and starts its chooser without any polling.
        contextItem(activity, "Beta", "Share link");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.a",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
