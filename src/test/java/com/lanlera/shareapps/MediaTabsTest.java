/*
 * Feeds SelectFilesActivity's media tabs from a fake MediaStore and checks what they list, group,
 * sort and share. Each test writes real files to Robolectric's external storage and adds rows
 * pointing at them, plus rows whose files are missing or that do not qualify. It then opens the
 * activity on a tab index and waits for background loads. Finally it selects rows and reads the
 * share Intent from the chooser's extra. A gate on the provider lets one test hold a photo scan
 * until the activity is gone.
 */
package com.lanlera.shareapps;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.music.MusicFragment;
import com.lanlera.shareapps.photos.PicAlbumFragment;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;
import com.lanlera.shareapps.videos.VideoAlbumFragment;
import com.lanlera.shareapps.views.PinnedHeaderRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Photos, Music and Videos tabs of SelectFilesActivity, fed by MediaStore rows that a small
 * provider serves from an in-memory database (table named after the Uri, e.g. images_media).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {
    /**
     * The provider's database, which row fills directly.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers MediaProvider for the "media" authority, so queries on MediaStore Uris reach
        // it.
        db = Robolectric.setupContentProvider(MediaProvider.class, "media").db;
        // Each table is named the way the provider builds names from a Uri, e.g.
        // external/images/media reads images_media.
        db.execSQL("CREATE TABLE images_media (_id INTEGER PRIMARY KEY, _data TEXT, date_modified INTEGER)");
        db.execSQL("CREATE TABLE images_thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
        db.execSQL("CREATE TABLE audio_media (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, _data TEXT,"
                + " duration INTEGER, is_music INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE video_media (_id INTEGER PRIMARY KEY, _data TEXT, duration INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE video_thumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT)");
    }

    @Test
    public void photosTabGroupsCameraPhotosByDayAndSharesSelected() throws Exception {
        long now = System.currentTimeMillis();
        // old2 below is one minute earlier than old, on the same day.
        long old = new GregorianCalendar(2020, Calendar.MARCH, 15, 12, 0).getTimeInMillis();
        // Camera photos are those under the public DCIM/Camera folder.
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        File today = image(new File(dcim, "today.jpg"), now);
        File old2 = image(new File(dcim, "old2.png"), old - 60000);
        // Five rows: three camera photos, one photo outside the camera folder and one camera path
        // whose file is never written.
        for (File photo : new File[]{today, image(new File(dcim, "old1.jpg"), old), old2,
                image(external("Pictures/other.png"), now), new File(dcim, "gone.jpg")}) {
            // date_modified is in seconds; the missing file's lastModified is 0.
            row("images_media", "_data", photo.getPath(), "date_modified", photo.lastModified() / 1000);
        }

        SelectFilesActivity activity = open(1);
        View view = tab(activity, PicAlbumFragment.class);
        TextView camera = (TextView) view.findViewById(R.id.tvCamera);
        // The missing photo is not counted, and the one under Pictures counts under Photos
        // instead.
        await(() -> camera.getText().toString().equals("Camera (3)"));
        assertEquals("Photos (1)", ((TextView) view.findViewById(R.id.tvPhotos)).getText().toString());

        RecyclerView grid = (RecyclerView) view.findViewById(R.id.recyclerView);
        List<String> shown = new ArrayList<>();
        // Reads the rows on screen in order; header rows are the ones with a section_text view.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView header = (TextView) grid.getChildAt(i).findViewById(R.id.section_text);
            shown.add(header != null ? header.getText().toString() : "photo");
        }
        // Newer comes first within a day: old1 is a minute newer than old2, so the last row is
        // old2.
        assertEquals(Arrays.asList("Today (1)", "photo", "Mar 15, 2020 (2)", "photo", "photo"), shown);
        // A header row spans all three columns of the grid.
        assertTrue(grid.getChildAt(2).getWidth() > grid.getWidth() * 2 / 3);
        ImageView thumb = (ImageView) grid.getChildAt(1).findViewById(R.id.image);
        // Waits until the placeholder AsyncDrawable is replaced by the loaded image.
        await(() -> !(thumb.getDrawable() instanceof ImageLoaderFragment.AsyncDrawable));

        // Rows 1 and 4 are today and old2, the two Uris expected below.
        grid.getChildAt(1).performClick();
        grid.getChildAt(4).performClick();
        Intent share = share(activity, view, "Share(2)");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(Arrays.asList(Uri.fromFile(today), Uri.fromFile(old2)), PermissionActivity.PendingShare.takePending());

        // The header of the section at the top stays pinned, and follows the scroll.
        assertEquals("Today (1)", pinnedHeader(grid));
        int secondHeaderTop = grid.getChildAt(2).getTop();
        // Half the second header's top makes the grid short enough to scroll past that header.
        grid.getLayoutParams().height = secondHeaderTop / 2;
        grid.requestLayout();
        // Lets the layout pass at the new height run before scrolling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One pixel past the second header's old top puts a row of the older day at the top, so
        // that day's header becomes the pinned one.
        grid.scrollBy(0, secondHeaderTop + 1);
        assertEquals("Mar 15, 2020 (2)", pinnedHeader(grid));
    }

    @Test
    public void photoScanEndingAfterTheScreenClosesIsDropped() throws Exception {
        // Photo queries block on this latch, so the scan is still running when the activity is
        // destroyed.
        MediaProvider.gate = new CountDownLatch(1);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFilesActivity.class).putExtra("tab", 1);
            Robolectric.buildActivity(SelectFilesActivity.class, intent).setup().pause().stop().destroy();
        } finally {
            // Released in finally so the loader thread is never left waiting if setup throws.
            MediaProvider.gate.countDown();
        }
        long end = System.currentTimeMillis() + 5000;
        // Waits by wall clock until the finished scan posts work to the main looper, then runs it;
        // the test fails only if that work throws.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        idle();
    }

    private static String pinnedHeader(RecyclerView grid) throws Exception {
        // Drawing runs dispatchDraw, which binds the pinned header to the top section; the private
        // headerView is then read by reflection.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
        Field header = PinnedHeaderRecyclerView.class.getDeclaredField("headerView");
        header.setAccessible(true);
        return ((TextView) ((View) header.get(grid)).findViewById(R.id.section_text)).getText().toString();
    }

    @Test
    public void musicTabListsExistingMusicAndSharesSelected() throws Exception {
        // Two real songs, one row with is_music 0 and one whose file is missing; only the first
        // two are listed.
        File beta = file("Music/b.mp3", 20000, 0);
        File alpha = file("Music/a.mp3", 20000, 0);
        row("audio_media", "title", "Beta", "artist", "Y", "_data", beta.getPath(), "duration", 185000, "is_music", 1);
        row("audio_media", "title", "Alpha", "artist", "X", "_data", alpha.getPath(), "duration", 3725000, "is_music", 1);
        row("audio_media", "title", "Ring", "artist", "Z", "_data", file("Music/ring.mp3", 20000, 0).getPath(),
                "duration", 1000, "is_music", 0);
        row("audio_media", "title", "Gone", "artist", "Z", "_data", new File(alpha.getParent(), "gone.mp3").getPath(),
                "duration", 1000, "is_music", 1);

        SelectFilesActivity activity = open(2);
        View view = tab(activity, MusicFragment.class);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        assertTrue(list.getItemDecorationCount() == 1 && list.getItemDecorationAt(0) instanceof DividerItemDecoration);
        // Alpha comes first in title order, though it was added second.
        assertEquals(2, list.getChildCount());
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s, shown as 1:02:05; 185000 ms has no hour part and
        // shows as 3:05.
        assertEquals("Alpha X 1:02:05", texts(list.getChildAt(0), R.id.tvName, R.id.tvArtist, R.id.tvDuration));
        assertEquals("Beta Y 3:05", texts(list.getChildAt(1), R.id.tvName, R.id.tvArtist, R.id.tvDuration));

        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        Intent share = share(activity, view, "Share(2)");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("audio/*", share.getType());
        assertEquals(Arrays.asList(Uri.fromFile(alpha), Uri.fromFile(beta)), PermissionActivity.PendingShare.takePending());
    }

    @Test
    public void videosTabSortsByDateShowsThumbnailsAndShares() throws Exception {
        // 4 is date ascending: neither the name order nor the query's newest-first order.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setVideoSortType(4);
        long now = System.currentTimeMillis();
        String[] names = {"a_new.mp4", "b_old.mp4", "c_mid.mp4"};
        // a_new is now, b_old two days back and c_mid one day back, so date ascending gives b_old,
        // c_mid, a_new.
        long[] times = {now, now - 2 * 86400000L, now - 86400000L};
        for (int i = 0; i < names.length; i++) {
            File video = file("Movies/" + names[i], 20000, times[i]);
            row("video_media", "_id", i + 1, "_data", video.getPath(), "duration", 65000, "date_modified", times[i] / 1000);
            // Each thumbnail row points at its video through video_id, matching the _id set just
            // above.
            row("video_thumbnails", "video_id", i + 1, "_data", image(external("thumbs/" + i + ".png"), now).getPath());
        }
        // This row's file is never written, so the list shows only three.
        row("video_media", "_data", external("Movies/gone.mp4").getPath(),
                "duration", 1000, "date_modified", now / 1000);

        SelectFilesActivity activity = open(3);
        View view = tab(activity, VideoAlbumFragment.class);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.recyclerView);
        assertTrue(list.getItemDecorationCount() == 1 && list.getItemDecorationAt(0) instanceof DividerItemDecoration);
        assertEquals(3, list.getChildCount());
        // 65000 ms shows as 1:05.
        assertEquals("b_old.mp4 1:05", texts(list.getChildAt(0), R.id.tvName, R.id.tvDuration));
        assertEquals("c_mid.mp4 1:05", texts(list.getChildAt(1), R.id.tvName, R.id.tvDuration));
        assertEquals("a_new.mp4 1:05", texts(list.getChildAt(2), R.id.tvName, R.id.tvDuration));
        ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.image);
        await(() -> !(thumb.getDrawable() instanceof ImageLoaderFragment.AsyncDrawable));

        list.getChildAt(2).performClick();
        Intent share = share(activity, view, "Share(1)");
        // With one item selected the share is ACTION_SEND carrying EXTRA_STREAM, not
        // ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/*", share.getType());
        assertEquals(Uri.fromFile(external("Movies/a_new.mp4")),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Serves every "media" Uri from the table named by its two path segments after the volume.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * create(null) opens an in-memory database that lives as long as this provider instance.
         */
        public final SQLiteDatabase db = SQLiteDatabase.create(null);
        /** When set, photo queries wait for it, as a slow scan would. */
        static volatile CountDownLatch gate;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            try {
                // gate is read here on the loader thread; volatile makes the test thread's
                // assignment visible to it.
                if (gate != null && path.get(1).equals("images")) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // Segments 1 and 2 name the table, e.g. external/video/thumbnails gives
            // video_thumbnails. Projection, selection, arguments and order pass through unchanged.
            return db.query(path.get(1) + "_" + path.get(2), projection, selection, args, null, null, order);
        }

        /**
         * Type lookups and writes are stubs; the tests fill the database directly through db.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void row(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments come as name, value pairs. Values are stored as strings, and SQLite's INTEGER
        // column affinity turns numeric strings back into integers.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        db.insert(table, null, values);
    }

    private static File external(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /**
     * Writes the given number of zero bytes; a modified of 0 or less keeps the current time.
     */
    private static File file(String name, int bytes, long modified) throws IOException {
        File file = external(name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        if (modified > 0) {
            file.setLastModified(modified);
        }
        return file;
    }

    /** A real small PNG. */
    private static File image(File file, long modified) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A decodable 8 by 8 PNG, so image and thumbnail loads succeed.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Always set, unlike in file(), since photo grouping by day reads it.
        file.setLastModified(modified);
        return file;
    }

    private static SelectFilesActivity open(int tab) {
        // These tests use tab 1 for photos, 2 for music and 3 for videos.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectFilesActivity.class).putExtra("tab", tab);
        // setup takes the activity through create, start and resume; idle then runs what was
        // posted.
        SelectFilesActivity activity = Robolectric.buildActivity(SelectFilesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static View tab(SelectFilesActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                // The first fragment of the type wins; if none is found the test fails with the
                // class name.
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getName());
    }

    /** Clicks Share in the tab's share bar and returns the share intent the chooser was opened with. */
    private static Intent share(SelectFilesActivity activity, View tab, String label) {
        TextView button = (TextView) tab.findViewById(R.id.btnShare);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.llShare).getVisibility());
        assertEquals(label, button.getText().toString());
        button.performClick();
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), started.getComponent().getClassName());
        // The chooser carries the actual share Intent under "shareIntent", the key
        // ShareIntentBuilder uses.
        return started.getParcelableExtra("shareIntent");
    }

    private static String texts(View row, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return text.toString();
    }

    private static void idle() {
        // Advances the main looper's clock 50 ms, running everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Idles the main looper until done holds, for up to five seconds (background loads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The limit is wall-clock time because loads run on other threads; sleeping between idles
        // lets them progress.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
