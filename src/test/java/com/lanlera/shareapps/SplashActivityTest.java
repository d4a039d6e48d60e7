/*
 * Exercises the home screen that the launcher intent opens: its device name and avatar, every
 * button, grid cell and drawer item, the about dialog, and back-button handling. Each click is
 * checked through the next started intent, reduced by detail to a short string compared against a
 * table. The class also holds helpers that the other test classes reuse. They launch with storage
 * already granted, drain the main looper, poll for work on background threads, read dialog text
 * and install fake packages with a launcher activity. All of these assume the main looper is idled
 * after each action, since clicks and callbacks post their work to it.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.utils.StorageHelper;
import com.lanlera.shareapps.wifi.WifiMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /**
     * Resolves the real launcher intent so the test also proves the manifest points MAIN/LAUNCHER
     * at SplashActivity.
     */
    public static ActivityController<SplashActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Storage granted, as after the first start; the denied case is in PermissionActivityTest.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage before setup means no permission request is pending, so
        // started-activity queues hold only what clicks start.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task already queued on the main looper; tasks posted with a delay are not
        // reached.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work on the app's own threads. */
    static void waitFor(BooleanSupplier condition) {
        // A five-second limit fails the test with "timed out" instead of hanging; the 10 ms sleep
        // between polls gives background threads time to post their results.
        long deadline = System.currentTimeMillis() + 5000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
        // Each call consumes one entry from the started-activity queue and returns null if the
        // click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    public static AlertDialog latestDialog() {
        // The cast assumes the newest dialog is a support AlertDialog; a null result passes
        // through when no dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Installs a package with a launcher activity; flags may hold ApplicationInfo.FLAG_SYSTEM. */
    static void installLauncherApp(String pkg, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.uid = 10100;
        // A small file is written so sourceDir and publicSourceDir point at something that exists;
        // its content is just the package name's bytes.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(pkg.getBytes());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // The launcher activity is always named pkg + ".Main", which SettingsActivityTest relies
        // on when it removes that component to make a package with no launcher.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /**
     * The checks run in a fixed order: tab, then receive flag, then a wrapped intent, and
     * otherwise the data string, which may be null. For example, a chooser wrapping SEND
     * text/plain with a store link becomes "android.intent.action.SEND text/plain " followed by
     * that link.
     */
    private static String detail(Intent intent) {
        if (intent.hasExtra("tab")) {
            return "tab " + intent.getIntExtra("tab", -1);
        } else if (intent.hasExtra("isReceiveFile")) {
            return "receive " + intent.getBooleanExtra("isReceiveFile", false);
        } else if (intent.hasExtra(Intent.EXTRA_INTENT)) {
            Intent share = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return share.getAction() + " " + share.getType() + " " + share.getStringExtra(Intent.EXTRA_TEXT);
        }
        return intent.getDataString();
    }

    @Test
    public void homeButtonsGridAndDrawerOpenTheirScreens() {
        SplashActivity activity = launch().get();
        String pkg = activity.getPackageName();
        assertEquals(Build.MODEL, ((TextView) activity.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals(R.drawable.avatar_0, shadowOf(((ImageView) activity.findViewById(R.id.profile_image))
                .getDrawable()).getCreatedFromResId());

        String downloads = "android.intent.action.VIEW_DOWNLOADS";
        // Each row holds a view id, the expected class name or action, and the expected detail
        // string, with null where the intent has no data.
        Object[][] table = {
                {R.id.btn_send, SelectFilesActivity.class.getName(), "tab 0"},
                {R.id.btnFtp, SelectFilesActivity.class.getName(), "tab 4"},
                {R.id.btn_receive, WifiMainActivity.class.getName(), "receive true"},
                {R.id.nav_settings, SettingsActivity.class.getName(), null},
                {R.id.llProfile, EditProfileActivity.class.getName(), null},
                {R.id.btn_received, downloads, null},
                {R.id.nav_received, downloads, null},
                {R.id.nav_backup, downloads, null},
                {R.id.nav_rate, Intent.ACTION_VIEW, "market://details?id=" + pkg},
                {R.id.nav_share, Intent.ACTION_CHOOSER, "android.intent.action.SEND text/plain "
                        + activity.getString(R.string.market_url, pkg)},
        };
        for (Object[] row : table) {
            Intent intent = click(activity, (Integer) row[0]);
            // Explicit intents are matched by component class, implicit ones by action.
            assertEquals(row[1], intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
            assertEquals(row[2], detail(intent));
        }

        GridView grid = (GridView) activity.findViewById(R.id.grid);
        // The grid has five cells, and cell i opens the picker on tab i, so Apps matches the send
        // button's "tab 0".
        String[] titles = {"Apps", "Photos", "Music", "Videos", "Files"};
        assertEquals(titles.length, grid.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name);
            assertEquals(titles[i], name.getText().toString());
            grid.performItemClick(null, i, i);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SelectFilesActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("tab " + i, detail(intent));
        }

        click(activity, R.id.nav_about);
        AlertDialog about = latestDialog();
        assertEquals("EasyShare", text(about, R.id.alertTitle));
        assertEquals("Version 1.0", text(about, android.R.id.message));

        // Back closes an open drawer first, then asks to exit; OK ends the app.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, but the close triggered by back is animated, hence
        // the extra steps below.
        drawer.openDrawer(GravityCompat.START, false);
        about.dismiss();
        activity.onBackPressed();
        // The close slides on draw: let its time pass, then draw a frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drawing one frame into a 1x1 bitmap lets the drawer apply its slide so that isDrawerOpen
        // reports the finished close.
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The latest dialog is still the dismissed about dialog, which shows that this first back
        // press only closed the drawer.
        assertFalse(latestDialog().isShowing());
        activity.onBackPressed();
        idle();
        AlertDialog exit = latestDialog();
        assertTrue(exit.isShowing());
        // The exit dialog alone must not finish the activity; only its positive button does.
        assertFalse(activity.isFinishing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void receivedAndBackupOpenTheirFoldersInSamsungFileManager() {
        // With this manufacturer and its file-manager package installed, the received and backup
        // buttons open that manager at a start path instead of the downloads view.
        ShadowBuild.setManufacturer("Samsung");
        installLauncherApp("com.sec.android.app.myfiles", 0);
        SplashActivity activity = launch().get();
        int[] ids = {R.id.btn_received, R.id.nav_received, R.id.nav_backup};
        String[] paths = {StorageHelper.EASY_SHARE_PATH, StorageHelper.EASY_SHARE_PATH, StorageHelper.getBackupPath()};
        for (int i = 0; i < ids.length; i++) {
            Intent intent = click(activity, ids[i]);
            assertEquals("samsung.myfiles.intent.action.LAUNCH_MY_FILES", intent.getAction());
            assertEquals(paths[i], intent.getStringExtra("samsung.myfiles.intent.extra.START_PATH"));
        }
        // Nothing else is queued, so each click started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
