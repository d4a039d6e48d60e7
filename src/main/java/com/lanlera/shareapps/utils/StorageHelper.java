/*
 * Locates storage for shared files and opens files or folders in other apps. Items go under an
 * EasyShare folder in the public Downloads directory, in one subfolder per FileCategory label, and
 * getFileCategory picks the category from the file extension. getStorageRoots finds the primary
 * and any secondary storage once, then caches both in static fields. openFile builds a view intent
 * with a MIME type taken from the extension, and hands folders to openInFileManager.
 */
package com.lanlera.shareapps.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.filetransfer.copydata.cloneit.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StorageHelper {

    public static boolean storageReady;
    public static String secondaryStoragePath;
    public static ArrayList<String> storageRoots;
    public final static String EASY_SHARE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "EasyShare";

    /**
     * Each label is also a subfolder name under EASY_SHARE_PATH, so IMAGE maps to
     * .../EasyShare/image.
     */
    public enum FileCategory {
        APP("app"), AUDIO("audio"), IMAGE("image"), VIDEO("video"), FILES("file"), BACKUP("backup");


        private String label;

        FileCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

    /**
     * The folder is created if absent before it is wrapped, but the result of mkdirs is ignored,
     * so a failed creation still returns a DocumentFile for the missing path.
     */
    public static DocumentFile getBackupDocument() {
        final File file = new File(StorageHelper.EASY_SHARE_PATH, FileCategory.BACKUP.getLabel());
        if (!file.exists()) {
            file.mkdirs();
        }
        return DocumentFile.fromFile(file);
    }

    /**
     * Matching is a case-insensitive test on the path's ending, checked in the order APK, audio,
     * video, image. For example, "Song.MP3" lowercases to "song.mp3" and gives AUDIO, while an
     * unlisted extension or none gives FILES.
     */
    public static FileCategory getFileCategory(String filePath) {

        if (filePath.toLowerCase().endsWith(".apk")) {
            return FileCategory.APP;
        }
        if (filePath.toLowerCase().endsWith(".mp3")
                || filePath.toLowerCase().endsWith(".aac")
                || filePath.toLowerCase().endsWith(".wav")
                || filePath.toLowerCase().endsWith(".ogg")
                || filePath.toLowerCase().endsWith(".wma")
                || filePath.toLowerCase().endsWith(".amr")) {
            return FileCategory.AUDIO;
        }
        if (filePath.toLowerCase().endsWith(".mp4")
                || filePath.toLowerCase().endsWith(".rmvb")
                || filePath.toLowerCase().endsWith(".3gp")
                || filePath.toLowerCase().endsWith(".mpg")
                || filePath.toLowerCase().endsWith(".wmv")
                || filePath.toLowerCase().endsWith(".flv")) {
            return FileCategory.VIDEO;
        }

        if (filePath.toLowerCase().endsWith(".png")
                || filePath.toLowerCase().endsWith(".jpg")
                || filePath.toLowerCase().endsWith(".bmp")
                || filePath.toLowerCase().endsWith(".jpeg")) {
            return FileCategory.IMAGE;
        }
        return FileCategory.FILES;
    }

    public static String getCategoryPath(FileCategory category) {
        final File file = new File(StorageHelper.EASY_SHARE_PATH, category.getLabel());
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    public static ArrayList<String> getStorageRoots(Context context) {

        // The list and secondaryStoragePath are computed once per process, so storage mounted or
        // removed later is not reflected in them.
        if (storageRoots != null) {
            return storageRoots;
        }
        storageRoots = new ArrayList<>();

        String primaryStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // /sdcard may be a link, so its canonical path replaces the API path and the prefix tests
        // below compare resolved paths. If resolving fails, the API path is kept.
        final File sdcard = new File("/sdcard");
        if (sdcard.exists() && sdcard.canRead()) {
            try {
                primaryStoragePath = sdcard.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                storageRoots.add(primaryStoragePath);

                // Returns one app-specific files dir per storage volume, and an entry is null for
                // a volume that is unavailable, hence the skip.
                File[] folders = context.getExternalFilesDirs(null);
                if (folders != null) {
                    for (File f : folders) {
                        if (f == null) {
                            continue;
                        }
                        String path = f.getAbsolutePath();
                        // A dir counts as primary if either its absolute or its canonical path
                        // starts with the primary root, which covers the case where only one of
                        // them passes through a link.
                        boolean isPrimary = path.startsWith(primaryStoragePath);
                        try {
                            if (f.getCanonicalPath().startsWith(primaryStoragePath)) {
                                isPrimary = true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!isPrimary) {
                            // app files dir is <root>/Android/data/<package>/files
                            String secondaryPath = f.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
                            // With several secondary volumes, each is added to the list, but
                            // secondaryStoragePath keeps only the last one.
                            secondaryStoragePath = secondaryPath;
                            storageRoots.add(secondaryStoragePath);
                        }
                    }
                }
            }
        } else {
            // Before KitKat, the candidate roots are the writable children of /mnt, or of /storage
            // if /mnt is missing. With neither, only the primary root is returned, and only when
            // it is mounted.
            File mnt = new File("/mnt");
            if (!mnt.exists()) {
                mnt = new File("/storage");
                if (!mnt.exists()) {
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        storageRoots.add(primaryStoragePath);
                    }
                    return storageRoots;
                }
            }

            File[] folders = mnt.listFiles();
            if (folders != null) {
                for (File f : folders) {
                    if (isWritable(f)) {
                        try {
                            String path = f.getCanonicalPath();
                            // Every writable child is added, primary included, but only
                            // non-primary ones update secondaryStoragePath.
                            storageRoots.add(path);
                            boolean isPrimary = f.getAbsolutePath().startsWith(primaryStoragePath);
                            try {
                                if (f.getCanonicalPath().startsWith(primaryStoragePath)) {
                                    isPrimary = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!isPrimary) {
                                secondaryStoragePath = path;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Keeps the result non-empty. For example, on KitKat and later with external storage
        // unmounted, the list holds just the primary path.
        if (storageRoots.size() == 0) {
            storageRoots.add(primaryStoragePath);
        }

        return storageRoots;
    }

    public static void openFile(Context context, String filePath) {
        File target = new File(filePath);
        if (target.isDirectory()) {
            openDirectory(context, filePath);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // This is the fallback when the extension is empty or unknown to MimeTypeMap, so the
        // intent always carries a non-null type.
        String type = "application/octet-stream";
        String extension = ApkUtils.getFileExtension(new File(filePath));
        if (!TextUtils.isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                type = "application/octet-stream";
            }
        }

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", target);
        } else {
            uri = Uri.fromFile(new File(filePath));
        }

        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the launched viewer read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When no app can view the type, the exception lands here and shows an error toast instead
        // of crashing.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }


    public static boolean isWritable(File file) {
        return file != null && file.exists() && file.canWrite();
    }


    /**
     * Gives the same folder as getBackupDocument, but as a string joined with File.separator, and
     * creates the folder before returning.
     */
    public static String getBackupPath() {
        String path = EASY_SHARE_PATH + File.separator + FileCategory.BACKUP.getLabel();
        final File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * Uses the same lookup as openFile, except that an APK reports application/zip instead of the
     * package-archive type. For example, "a.apk" gives application/zip, and an unmapped extension
     * gives application/octet-stream.
     */
    public static String getMimeType(String filePath) {
        String type = "application/octet-stream";
        String extension = ApkUtils.getFileExtension(new File(filePath));

        if (!TextUtils.isEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                type = "application/octet-stream";
            } else {
                if (type != null && type.equals("application/vnd.android.package-archive")) {
                    type = "application/zip";
                }
            }

        }
        return type;
    }

    public static void openDirectory(Context context, String path) {
        openInFileManager(context, path);
    }

    public static void openInFileManager(@NonNull final Context context, String location) {
        // When the manufacturer check passes and the package has a launch intent, that intent gets
        // the start path and is used. Otherwise the downloads view opens without the path.
        if (isSamsungDevice()) {
            Intent samsungIntent = context.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
            if (samsungIntent != null) {
                samsungIntent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
                samsungIntent.putExtra("samsung.myfiles.intent.extra.START_PATH", location);
                context.startActivity(samsungIntent);
                return;
            }
        }
        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // As in openFile: NEW_TASK for a non-Activity context, and the error toast when no app
        // shows the view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isSamsungDevice() {
        final String brand = Build.MANUFACTURER;
        // Compares the manufacturer string without regard to case, and a null manufacturer gives
        // false.
        return brand != null ? brand.toLowerCase().equals("samsung") : false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so catching
     * it produces the false result.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
            return false;
        }
    }
}
