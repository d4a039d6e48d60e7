/*
 * Checks StorageHelper's static path lookups and its folder opening under Robolectric. The
 * category and MIME type come from a name's final extension, in any letter case, with fallbacks
 * when there is none. Opening a storage folder starts a downloads view, or shows an error toast
 * when nothing can handle it.
 */
package com.lanlera.shareapps.utils;

import android.app.Application;
import android.os.Environment;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.TestSupport;
import com.lanlera.shareapps.utils.StorageHelper.FileCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageHelperTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void fileCategoryFollowsTheSuffixInAnyCase() {
        // Only the last dot-suffix of the name counts and letter case is ignored, so ".APK",
        // ".Mp4" and ".JPEG" map like their lower-case forms.
        assertEquals(FileCategory.APP, StorageHelper.getFileCategory("/sdcard/Game.APK"));
        assertEquals(FileCategory.AUDIO, StorageHelper.getFileCategory("song.MP3"));
        assertEquals(FileCategory.AUDIO, StorageHelper.getFileCategory("memo.amr"));
        assertEquals(FileCategory.VIDEO, StorageHelper.getFileCategory("clip.3gp"));
        assertEquals(FileCategory.VIDEO, StorageHelper.getFileCategory("film.Mp4"));
        assertEquals(FileCategory.IMAGE, StorageHelper.getFileCategory("photo.JPEG"));
        assertEquals(FileCategory.IMAGE, StorageHelper.getFileCategory("shot.png"));
    }

    @Test
    public void fileCategoryOfUnlistedNamesIsFiles() {
        assertEquals(FileCategory.FILES, StorageHelper.getFileCategory("notes.txt"));
        assertEquals(FileCategory.FILES, StorageHelper.getFileCategory("README"));
        // A bare "mp3" has no dot, "song.mp3.zip" ends in the unlisted "zip", and "a.apk/list" has
        // its dot only in a folder name, so all three fall back to FILES.
        assertEquals(FileCategory.FILES, StorageHelper.getFileCategory("mp3"));
        assertEquals(FileCategory.FILES, StorageHelper.getFileCategory("song.mp3.zip"));
        assertEquals(FileCategory.FILES, StorageHelper.getFileCategory("/sdcard/a.apk/list"));
    }

    @Test
    public void mimeTypeComesFromTheExtensionAndApkIsZip() {
        assertEquals("image/jpeg", StorageHelper.getMimeType("/sdcard/DCIM/photo.JPG"));
        assertEquals("audio/mpeg", StorageHelper.getMimeType("song.mp3"));
        // An APK is reported as application/zip; it is the one suffix here pinned to a fixed type.
        assertEquals("application/zip", StorageHelper.getMimeType("/sdcard/Game.apk"));
    }

    @Test
    public void mimeTypeWithoutAKnownExtensionIsOctetStream() {
        assertEquals("application/octet-stream", StorageHelper.getMimeType("data.qqzz"));
        assertEquals("application/octet-stream", StorageHelper.getMimeType("README"));
        // A name that is only ".apk", an empty suffix after a trailing dot and a dot inside a
        // folder name all count as no extension.
        assertEquals("application/octet-stream", StorageHelper.getMimeType("/sdcard/.apk"));
        assertEquals("application/octet-stream", StorageHelper.getMimeType("name."));
        assertEquals("application/octet-stream", StorageHelper.getMimeType("/sdcard/pics.jpg/data"));
    }

    @Test
    public void openingAFolderFromTheAppShowsDownloadsOrTheError() {
        Application app = RuntimeEnvironment.getApplication();
        String folder = Environment.getExternalStorageDirectory().getPath();
        StorageHelper.openFile(app, folder);
        // The storage root is not opened as a file; the app starts the downloads view instead.
        assertEquals("android.intent.action.VIEW_DOWNLOADS", shadowOf(app).getNextStartedActivity().getAction());

        // A device with no app for that view shows the error instead.
        shadowOf(app).checkActivities(true);
        StorageHelper.openFile(app, folder);
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }
}
