/*
 * Runs MyShareChooserActivity against share targets registered in Robolectric's package manager.
 * startChooser gets the chooser intent from MyShareChooserActivity.start, and each test then reads
 * the shown target list, clicks a target or the Wi-Fi entry, and checks the launched intent. It
 * also checks the share_history preferences and the URIs left in PermissionActivity.PendingShare.
 * One test calls resetProcess partway through to show the saved history outlives a fresh set of
 * singletons.
 */
package com.lanlera.shareapps.shareactivity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.PermissionActivity;
import com.lanlera.shareapps.TestSupport;
import com.lanlera.shareapps.wifi.WifiMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyShareChooserActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void listsTargetsByPriorityAndHistoryAndLaunchesWithFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // Three targets accept SEND_MULTIPLE; Viewer handles only VIEW and must not be listed.
        addTarget(pm, "com.mail", "Mail", Intent.ACTION_SEND_MULTIPLE);
        addTarget(pm, "com.notes", "Notes", Intent.ACTION_SEND_MULTIPLE);
        addTarget(pm, "com.chat", "Chat", Intent.ACTION_SEND_MULTIPLE);
        addTarget(pm, "com.viewer", "Viewer", Intent.ACTION_VIEW);
        File dir = Environment.getExternalStorageDirectory();
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(
                Uri.fromFile(new File(dir, "a.jpg")), Uri.fromFile(new File(dir, "b.txt"))));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*");

        Intent chooserIntent = startChooser(share, uris);
        // The priority extra names packages to put first, so Notes leads; Mail and Chat follow in
        // an order the test does not fix, hence it reads the last label and derives the package
        // from it.
        chooserIntent.putStringArrayListExtra("priority", new ArrayList<>(Arrays.asList("com.notes")));
        MyShareChooserActivity chooser = Robolectric.buildActivity(MyShareChooserActivity.class, chooserIntent).setup().get();
        RecyclerView list = shownList(chooser);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Notes", label(list, 0));
        String last = label(list, 2);
        // Clicking a target sends the original action and URIs to that package, finishes the
        // chooser and adds one use to that package's count in share_history.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent launched = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com." + last.toLowerCase(), launched.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, launched.getAction());
        assertEquals(uris, launched.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(chooser.isFinishing());
        assertEquals(1, context.getSharedPreferences("share_history", Context.MODE_PRIVATE)
                .getInt("com." + last.toLowerCase(), 0));

        // A new process reads the saved history: the used target comes first.
        TestSupport.resetProcess();
        // Without a priority extra the order comes from history alone, so the target used once
        // comes before the two never used.
        chooser = Robolectric.buildActivity(MyShareChooserActivity.class, startChooser(share, uris)).setup().get();
        assertEquals(last, label(shownList(chooser), 0));

        // The Wi-Fi entry starts WifiMainActivity with the share's MIME type and passes the URIs
        // through PendingShare instead of the intent.
        chooser.findViewById(R.id.llWifi).performClick();
        Intent wifi = shadowOf(chooser).getNextStartedActivity();
        assertEquals(WifiMainActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals("*/*", wifi.getStringExtra("type"));
        assertEquals(uris, PermissionActivity.PendingShare.takePending());
    }

    @Test
    public void singleFileShareAfterBackedOutShareSendsOnlyItsOwnFile() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        addTarget(pm, "com.mail", "Mail", Intent.ACTION_SEND);
        File dir = Environment.getExternalStorageDirectory();
        ArrayList<Uri> old = new ArrayList<>(Arrays.asList(
                Uri.fromFile(new File(dir, "a.jpg")), Uri.fromFile(new File(dir, "b.txt"))));
        // The first chooser is left with Back: no target picked.
        Robolectric.buildActivity(MyShareChooserActivity.class,
                startChooser(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"), old)).setup();

        Uri beach = Uri.fromFile(new File(dir, "beach.jpg"));
        Intent single = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, beach);
        // uris is null for a single-file share, whose one URI rides in EXTRA_STREAM; the launch
        // must carry beach alone, not the two URIs of the abandoned chooser.
        MyShareChooserActivity chooser = Robolectric.buildActivity(MyShareChooserActivity.class,
                startChooser(single, null)).setup().get();
        shownList(chooser).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent launched = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, launched.getAction());
        assertEquals(beach, launched.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void chooserGivenAListOfIntentsSendsByWifi() {
        Uri beach = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "beach.jpg"));
        Intent single = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, beach);
        // Here the chooser gets ready share intents under shareIntents instead of one intent plus
        // URIs; Wi-Fi still collects beach from the listed intent's EXTRA_STREAM.
        Intent chooserIntent = new Intent(RuntimeEnvironment.getApplication(), MyShareChooserActivity.class)
                .putParcelableArrayListExtra("shareIntents", new ArrayList<>(Arrays.asList(single)));
        MyShareChooserActivity chooser = Robolectric.buildActivity(MyShareChooserActivity.class, chooserIntent).setup().get();
        chooser.findViewById(R.id.llWifi).performClick();
        Intent wifi = shadowOf(chooser).getNextStartedActivity();
        assertEquals(WifiMainActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(Arrays.asList(beach), PermissionActivity.PendingShare.takePending());
    }

    /**
     * Registers an activity with a fixed label and a filter for action on any MIME type;
     * CATEGORY_DEFAULT is required for implicit intents to resolve to it.
     */
    private static void addTarget(ShadowPackageManager pm, String pkg, String label, String action) throws Exception {
        ComponentName name = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(name, filter);
    }

    /** Starts the chooser from a screen as ShareFragment does and returns the intent it sent. */
    private static Intent startChooser(Intent share, ArrayList<Uri> uris) {
        // A plain host activity lets the shadow record the started intent without running it, so
        // the caller can add extras before building the chooser.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyShareChooserActivity.start(host, share, uris);
        return shadowOf(host).getNextStartedActivity();
    }

    private static RecyclerView shownList(Activity chooser) {
        // Idling lets the target list fill and bind before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (RecyclerView) chooser.findViewById(R.id.bs_list);
    }

    /**
     * Reads the label at an adapter position; the holder is null for positions not laid out, so
     * only shown rows can be read.
     */
    private static String label(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.share_target_label)).getText().toString();
    }
}
