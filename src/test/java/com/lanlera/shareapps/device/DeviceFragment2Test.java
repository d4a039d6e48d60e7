/*
 * Exercises the Files tab of SelectFilesActivity over a small tree on emulated external storage:
 * Docs holding a.txt and Sub/c.txt. Helpers find the DeviceFragment2 among the activity's
 * fragments, read its breadcrumb bar and find rows in its child folder list, so the tests can
 * browse, go back, and check a folder to share it. Other tests call DeviceFragment2's sort
 * comparator and recursive walk directly, and one attaches the older DeviceFragment to count
 * storage roots.
 */
package com.lanlera.shareapps.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.PermissionActivity;
import com.lanlera.shareapps.SelectFilesActivity;
import com.lanlera.shareapps.TestSupport;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragment2Test {
    private File docs;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetProcess();
        // Every test starts from this tree, so the Files root shows a Docs folder.
        docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        write(new File(docs, "a.txt"), "aa");
        write(new File(docs, "Sub/c.txt"), "c");
    }

    private static File write(File file, String text) throws IOException {
        // Parent folders are made first, so a nested path such as Sub/c.txt is written in one
        // call; the file is returned so it can go straight into item.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws instead of returning null when no DeviceFragment2 is attached, so a missing tab fails
     * with a clear message.
     */
    private static DeviceFragment2 files(SelectFilesActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceFragment2) {
                return (DeviceFragment2) fragment;
            }
        }
        throw new AssertionError("no Files tab");
    }

    /**
     * One breadcrumb per child of llPath, root first, read from each child's textFolder label.
     */
    private static List<String> crumbs(DeviceFragment2 device) {
        ViewGroup path = (ViewGroup) device.getView().findViewById(R.id.llPath);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < path.getChildCount(); i++) {
            out.add(((TextView) path.getChildAt(i).findViewById(R.id.textFolder)).getText().toString());
        }
        return out;
    }

    /**
     * Searches the list in the folder_fragment child, which shows the current folder; only
     * laid-out rows are seen, and an absent name fails, so calling row alone asserts that a row is
     * shown.
     */
    private static View row(DeviceFragment2 device, String name) {
        View folder = device.getChildFragmentManager().findFragmentById(R.id.folder_fragment).getView();
        RecyclerView list = (RecyclerView) folder.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tvName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Opens on the Files tab and idles once so the first folder listing is bound.
     */
    private static SelectFilesActivity start() {
        SelectFilesActivity activity = Robolectric.buildActivity(SelectFilesActivity.class,
                new Intent().putExtra("tab", SelectFilesActivity.TAB_FILES)).setup().get();
        idle();
        return activity;
    }

    @Test
    public void browsesIntoFolderAndBackWithBreadcrumbs() {
        SelectFilesActivity activity = start();
        DeviceFragment2 device = files(activity);
        assertEquals(Arrays.asList("Device"), crumbs(device));

        // Each folder opened adds one breadcrumb.
        row(device, "Docs").performClick();
        idle();
        assertEquals(Arrays.asList("Device", "Docs"), crumbs(device));
        row(device, "Sub").performClick();
        idle();
        assertEquals(Arrays.asList("Device", "Docs", "Sub"), crumbs(device));
        row(device, "c.txt");

        // Back first climbs one folder, dropping the last crumb and listing the parent again; only
        // at the root does it finish the activity.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Device", "Docs"), crumbs(device));
        row(device, "a.txt");
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Device"), crumbs(device));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void checkingFolderSharesItsFiles() throws Exception {
        SelectFilesActivity activity = start();
        DeviceFragment2 device = files(activity);
        // Checking a folder counts the files beneath it at any depth, here a.txt and Sub/c.txt but
        // not Sub itself, so the button reads Share(2).
        row(device, "Docs").findViewById(R.id.checkBox).performClick();
        TextView share = (TextView) device.getView().findViewById(R.id.btnShare);
        // The count can arrive later, so the label is polled for up to five seconds, sleeping
        // before each idle.
        long end = System.currentTimeMillis() + 5000;
        while (!share.getText().toString().equals("Share(2)")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
        share.performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), chooser.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra("shareIntent")).getAction());
        // Compared as sets, since the order the folder is walked in is not fixed.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(new File(docs, "a.txt")), Uri.fromFile(new File(docs, "Sub/c.txt")))),
                new HashSet<>(PermissionActivity.PendingShare.takePending()));
    }

    @Test
    public void olderBrowserListsEveryRootOfTwo() throws Exception {
        // card sits beside the external storage directory, not inside it, so it forms a second
        // root.
        File card = new File(docs.getParentFile().getParentFile(), "card");
        card.mkdirs();
        // storageRoots is set to the two paths before the activity starts, so the fragments see
        // exactly these roots; resetProcess clears it for the next test.
        Field roots = StorageHelper.class.getDeclaredField("storageRoots");
        roots.setAccessible(true);
        roots.set(null, new ArrayList<>(Arrays.asList(docs.getParent(), card.getPath())));
        SelectFilesActivity activity = start();
        // The older fragment is added over the content view and committed at once, so its view
        // exists for the count below.
        DeviceFragment older = new DeviceFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, older).commitNow();
        RecyclerView list = (RecyclerView) older.getView().findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * Sorts a copy with DeviceFragment2.SortComparator and returns the bare names, leaving the
     * fixture list unchanged.
     */
    private static List<String> sorted(List<SharedFile> items, int sortType) {
        List<SharedFile> copy = new ArrayList<>(items);
        copy.sort(new DeviceFragment2.SortComparator(sortType));
        List<String> names = new ArrayList<>();
        for (SharedFile item : copy) {
            names.add(new File(item.path).getName());
        }
        return names;
    }

    /**
     * Only path is set on the SharedFile, so the comparator must take size, time and folder-ness
     * from the file on disk; the time is therefore set on the real file.
     */
    private static SharedFile item(File file, long modified) {
        file.setLastModified(modified);
        SharedFile item = new SharedFile();
        item.path = file.getPath();
        return item;
    }

    @Test
    public void sortComparatorPutsFoldersFirstInEveryOrder() throws IOException {
        File dir = new File(docs, "sort");
        new File(dir, "B").mkdirs();
        new File(dir, "a").mkdirs();
        // Files e.txt, c.txt and D.txt have sizes 3, 5 and 1 bytes and times 2, 3 and 1 million
        // ms; folders B and a have times 1 and 2 million.
        List<SharedFile> items = Arrays.asList(item(write(new File(dir, "e.txt"), "eee"), 2000000),
                item(new File(dir, "B"), 1000000), item(write(new File(dir, "c.txt"), "ccccc"), 3000000),
                item(new File(dir, "a"), 2000000), item(write(new File(dir, "D.txt"), "d"), 1000000));
        // Type 0 is name ascending ignoring case and type 1 descending, folders first in both: a
        // comes before B although 'B' is below 'a' by char code.
        assertEquals(Arrays.asList("a", "B", "c.txt", "D.txt", "e.txt"), sorted(items, 0));
        assertEquals(Arrays.asList("B", "a", "e.txt", "D.txt", "c.txt"), sorted(items, 1));
        // Folders have no size order and fall back to name order.
        assertEquals(Arrays.asList("a", "B", "D.txt", "e.txt", "c.txt"), sorted(items, 2));
        // Types 2 and 3 order files by size, 1, 3, 5 and the reverse, while the folders stay in
        // name order either way.
        assertEquals(Arrays.asList("a", "B", "c.txt", "e.txt", "D.txt"), sorted(items, 3));
        // Types 4 and 5 use modification time for folders too: B at 1 million before a at 2
        // million when oldest first, and the reverse when newest first.
        assertEquals(Arrays.asList("B", "a", "D.txt", "e.txt", "c.txt"), sorted(items, 4));
        assertEquals(Arrays.asList("a", "B", "c.txt", "e.txt", "D.txt"), sorted(items, 5));
        // An unknown type such as 9 falls back to name order.
        assertEquals(sorted(items, 0), sorted(items, 9));
        DeviceFragment2.SortComparator comparator = new DeviceFragment2.SortComparator(2);
        // compareLong returns exactly -1 or 1 even when the difference does not fit in an int;
        // 3000000000 minus 0 cast to int would be negative.
        assertEquals(-1, comparator.compareLong(0L, 3000000000L));
        assertEquals(1, comparator.compareLong(3000000000L, -1L));
    }

    @Test
    public void listFilesRecursiveWalksWholeTreeButSkipsHiddenFiles() throws IOException {
        // The hidden file is left out, but the hidden folder .cache is still walked and listed
        // together with its d.txt.
        write(new File(docs, ".hidden"), "h");
        write(new File(docs, ".cache/d.txt"), "d");
        List<String> paths = DeviceFragment2.listFilesRecursive(docs);
        // The root itself comes first; the rest is compared as a set because walk order is not
        // fixed, and the size check catches duplicates.
        assertEquals(docs.getPath(), paths.get(0));
        List<String> expected = Arrays.asList(docs.getPath(), new File(docs, "a.txt").getPath(),
                new File(docs, "Sub").getPath(), new File(docs, "Sub/c.txt").getPath(),
                new File(docs, ".cache").getPath(), new File(docs, ".cache/d.txt").getPath());
        assertEquals(expected.size(), paths.size());
        assertEquals(new HashSet<>(expected), new HashSet<>(paths));
        File file = new File(docs, "a.txt");
        // A plain file yields a list holding only its own path.
        assertEquals(Arrays.asList(file.getPath()), DeviceFragment2.listFilesRecursive(file));
    }
}
