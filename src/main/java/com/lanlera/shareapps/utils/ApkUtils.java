/*
 * Builds app descriptions from installed packages and from APK files in document trees. It also
 * copies content between URIs and files, formats sizes and opens the system installer.
 * parseApkFiles walks a tree with collectApkFiles, turns each DocumentFile into a path with
 * getFilePath, reads the archive through the PackageManager and hands an ApkFile to a callback.
 * searchApkFiles collects APKs under the backup document and filters them by name prefix.
 * InstalledApp, ApkFile and AppInfo are plain field holders layered on SharedFile.
 */
package com.lanlera.shareapps.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lanlera.shareapps.sort.SharedFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ApkUtils
{

    /**
     * Returns null when the package lookup throws, for example when the package is not installed.
     * If a later step throws, the partly filled object is still returned, because the exception is
     * only printed.
     */
    public static InstalledApp getInstalledAppInfo(Context con,String packageName)
    {
        InstalledApp appInfo = null;
        try
        {
            PackageManager packManager = con.getPackageManager();
            PackageInfo packageInfo = packManager.getPackageInfo(packageName,0);

            appInfo = new InstalledApp();
            appInfo.name = packageInfo.applicationInfo.loadLabel(packManager).toString();
            appInfo.packageName = packageInfo.packageName;
            appInfo.versionName = packageInfo.versionName;
            appInfo.versionCode = packageInfo.versionCode;
            appInfo.icon = packageInfo.applicationInfo.loadIcon(packManager);
            appInfo.sourcePath = packageInfo.applicationInfo.publicSourceDir;
            if((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0){
                //System application
                appInfo.isSystemApp = true;
            }


            // Size and fallback date come from the installed APK file at publicSourceDir.
            appInfo.size = new File(appInfo.sourcePath).length();
            appInfo.sizeText = formatFileSize(appInfo.size);
            long date = new File(appInfo.sourcePath).lastModified();
            // The file's lastModified is kept only below Gingerbread; from Gingerbread on, the
            // package's first install time replaces it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                date = packageInfo.firstInstallTime;
            }
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            appInfo.lastModified = date;
            appInfo.modifiedText = dt.format(new Date(date));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return appInfo;
    }

    /**
     * Thresholds use 1000 while divisors use 1024, so 1000 bytes gives 1000/1024 = 0.98, printed
     * as "1 KB". 5242880 bytes falls in the MB band and prints "5.0 MB". 1.5 x 1024^3 bytes prints
     * "1.50 GB". All constant products fit in an int.
     */
    public static String formatFileSize(long size)
    {
        final String B = " B";
        final String KB = " KB";
        final String MB = " MB";
        final String GB = " GB";

        String fileSize;
        if(size < 1000){
            fileSize = size + B;
        }else if(size >= 1000 && size < 1024000){
            fileSize = new DecimalFormat("#").format(size*1.0/1024) + KB;
        }else if(size >= 1024000 && size < 1024*1024*1000) {
            fileSize = new DecimalFormat("#.0").format((size*1.0/(1024*1024))) + MB;
        }else {
            fileSize = new DecimalFormat("0.00").format((size*1.0/(1024*1024*1024))) + GB;
        }
        return  fileSize;
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String getPathFromUri(Uri uri)
    {

        // A document id such as "primary:Download/a.apk" becomes the external storage directory
        // plus "/Download/a.apk". A bare "primary" gives the storage root, and any other volume
        // gives "".
        final String docId = DocumentsContract.getDocumentId(uri);
        final String[] split = docId.split(":");
        final String type = split[0];

        if ("primary".equalsIgnoreCase(type))
        {
            if (split.length > 1)
            {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            else
            {
                return Environment.getExternalStorageDirectory().getPath();
            }
        }
        else
        {
            return "";
        }

    }

    /**
     * Null gives "", and a file-scheme URI returns its own path. From Lollipop on, other URIs go
     * through the document-id mapping; before that the raw URI path is returned.
     */
    public static String getFilePath(DocumentFile file)
    {

        if(file == null)
            return "";
        if("file".equalsIgnoreCase(file.getUri().getScheme()))
            return file.getUri().getPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return getPathFromUri(file.getUri());
        }
        else
            return file.getUri().getPath();

    }

    /**
     * Takes the text after the last dot, lowercased, so "App.APK" gives "apk". A leading dot (as
     * in ".nomedia"), a trailing dot or no dot at all gives "".
     */
    public static String getFileExtension(File file)
    {
        if (file != null){
            String name = file.getName();
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex + 1 < name.length())
            {
                return name.substring(dotIndex+1).toLowerCase();
            }
        }
        return "";
    }

    public static void openApkInstaller(Context con, DocumentFile file){

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FileProvider.getUriForFile needs a provider with authority packageName + ".fileprovider"
        // whose paths cover this file, otherwise it throws. The read grant below lets the
        // installer open the content URI, and NEW_TASK allows starting it from a non-Activity
        // context.
        Uri uri = FileProvider.getUriForFile(
                con,
                con.getPackageName() + ".fileprovider",
                new File(getFilePath(file)));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        con.startActivity(intent);

    }

    /**
     * Parses every archive under dir one at a time on the calling thread. A file that cannot be
     * parsed is printed and skipped; for example, a null PackageInfo throws inside the per-file
     * try. Errors that are not Exceptions are rethrown.
     */
    public static void parseApkFiles(DocumentFile dir, Context context, ApkParseCallback callback){

        final PackageManager pm = context.getPackageManager();
        List<DocumentFile> list = new ArrayList<>();
        collectApkFiles(dir, list);

        try {
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            for(DocumentFile source : list){

                try {
                    String sourceDir = getFilePath(source);
                    final PackageInfo packageInfo = pm.getPackageArchiveInfo(sourceDir, 0);

                    ApkFile apk = new ApkFile();
                    apk.name = "";
                    apk.packageName = packageInfo.packageName;
                    apk.versionCode = packageInfo.versionCode;
                    apk.versionName = packageInfo.versionName;
                    apk.documentFile = source;

                    apk.lastModified = source.lastModified();
                    //formatter
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    apk.modifiedText = dt.format(new Date(apk.lastModified));
                    apk.size = source.length();
                    apk.sizeText = formatFileSize(apk.size);
                    // The callback gets the ApkFile before its label is loaded, so name is still
                    // "" at that moment and is filled in later on the same object.
                    if (callback != null){
                        callback.onApkParsed(apk);
                    }

                    // Pointing both source paths at the archive lets loadLabel resolve the label
                    // from the archive's own resources.
                    packageInfo.applicationInfo.sourceDir = sourceDir;
                    packageInfo.applicationInfo.publicSourceDir = sourceDir;
                    CharSequence name = packageInfo.applicationInfo.loadLabel(pm);
                    if(name != null) {
                        apk.name = name.toString();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }catch (Throwable r){
                    throw r;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Depth-first walk that appends every non-directory whose name ends in ".apk" in any letter
     * case. Directories that list as null or empty add nothing. parent itself must be non-null.
     */
    public static void collectApkFiles(DocumentFile parent, List<DocumentFile> apkFiles) {
        DocumentFile[] children = parent.listFiles();
        if (children == null || children.length == 0) {
            return;
        }
        for (DocumentFile child : children){
            if (child.isDirectory()){
                collectApkFiles(child, apkFiles);
            } else {
                String name = child.getName();
                if (!TextUtils.isEmpty(name) && name.toLowerCase().endsWith(".apk")){
                    apkFiles.add(child);
                }
            }
        }
    }


    /**
     * The source is opened outside the try, so failing to open it reaches the caller. Any failure
     * while opening the destination or copying is printed and returns false. An IOException from
     * the closes in finally is thrown. Data moves through a 100 KB buffer.
     */
    public static boolean copyUriToDocument(Context context, Uri srcUri, DocumentFile dstFile)  throws IOException {


        boolean result = false;
        InputStream is = null;
        OutputStream os = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        ContentResolver resolver = context.getContentResolver();
        // Failing to open the source is not caught here
        is = resolver.openInputStream(srcUri);
        try
        {
            bis = new BufferedInputStream(is);
            os = resolver.openOutputStream(dstFile.getUri());
            bos = new BufferedOutputStream(os);
            byte[] buf = new byte[100 * 1024];
            int bytesRead;
            while ((bytesRead = bis.read(buf)) != -1)
            {
                bos.write(buf, 0, bytesRead);
            }
            // Flushing before result is set means true is returned only once every buffered byte
            // has been handed to the destination stream.
            bos.flush();
            result = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bis!=null){
                bis.close();
            }
            if (bos!=null){
                bos.close();
            }
            if (os!=null){
                os.close();
            }
            if (is!=null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * Unlike copyUriToDocument, opening the source is inside the try, so a missing source returns
     * false instead of throwing. FileOutputStream creates or truncates dstFile.
     */
    public static boolean copyUriToFile(Context context, Uri srcUri, File dstFile)  throws IOException {


        boolean result = false;
        InputStream is = null;
        FileOutputStream os = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;

        ContentResolver resolver = context.getContentResolver();
        try
        {
            is = resolver.openInputStream(srcUri);
            bis = new BufferedInputStream(is);
            os = new FileOutputStream(dstFile);
            bos = new BufferedOutputStream(os);
            byte[] buf = new byte[100 * 1024];
            int bytesRead;
            while ((bytesRead = bis.read(buf)) != -1)
            {
                bos.write(buf, 0, bytesRead);
            }
            bos.flush();
            result = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bis!=null){
                bis.close();
            }
            if (bos!=null){
                bos.close();
            }
            if (os!=null){
                os.close();
            }
            if (is!=null) {
                is.close();
            }
        }
        return result;
    }

    /**
     * Returns null when the archive cannot be read, because a null PackageInfo throws into the
     * catch. The logo is tried only when there is no icon. An OutOfMemoryError is swallowed, and
     * whatever image was loaded by then is returned, possibly unscaled.
     */
    public static Drawable loadApkIcon(Context context, String sourceDir){

        Drawable image = null;
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageArchiveInfo(sourceDir, 0);

            packageInfo.applicationInfo.sourceDir = sourceDir;
            packageInfo.applicationInfo.publicSourceDir = sourceDir;
            image = packageInfo.applicationInfo.loadIcon(pm);
            if (image == null){
                image = packageInfo.applicationInfo.loadLogo(pm);
            }
            if (image != null && image instanceof BitmapDrawable){
                final Bitmap b = ((BitmapDrawable)image).getBitmap();
                // 96*96*16 = 147456 bytes, the size of a 192x192 bitmap at 4 bytes per pixel. A
                // 512x512 icon of that depth uses 1048576 bytes and is squeezed to 192x192 without
                // keeping its aspect ratio.
                if ((b.getRowBytes() * b.getHeight()) > (96*96*16)) {
                    Bitmap bitmapNew = Bitmap.createScaledBitmap(b, 192, 192, false);
                    image = new BitmapDrawable(context.getResources(), bitmapNew);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (OutOfMemoryError e) {

        }
        return image;
    }

    /**
     * Matches by case-sensitive file-name prefix and fills only documentFile and lastModified on
     * each result. A file with a null name throws inside the try and is skipped.
     */
    public static List<ApkFile> searchApkFiles(Context context, String appName){
        List<ApkFile> result = new ArrayList<>();
        List<DocumentFile> list = new ArrayList<>();
        collectApkFiles(StorageHelper.getBackupDocument(), list);
        for (DocumentFile source: list) {
            try {
                String name = source.getName();
                if (name.startsWith(appName)){
                    ApkFile apkFile = new ApkFile();
                    apkFile.documentFile = source;
                    apkFile.lastModified = source.lastModified();
                    result.add(apkFile);
                }
            } catch (Exception e){
                e.printStackTrace();
            } catch (Throwable r){
                throw r;
            }
        }
        SharedFile.sort(result, 4);
        return result;
    }

    /**
     * Filled by getInstalledAppInfo; isSystemApp is true when FLAG_SYSTEM is set.
     */
    public static class InstalledApp extends AppInfo{
        public List<Integer> indexes = new ArrayList<>();
        public String sourcePath;
        public boolean isSystemApp;
    }

    /**
     * parseApkFiles fills every field except icon; searchApkFiles fills only documentFile and
     * lastModified.
     */
    public static class ApkFile extends AppInfo{
        public DocumentFile documentFile;
    }

    /**
     * The name, size and lastModified fields assigned in this file are inherited from SharedFile.
     */
    public static class AppInfo extends SharedFile{
        public String packageName;
        public int versionCode;
        public String versionName;
        public Drawable icon;
        public String sizeText;
        public String modifiedText;

    }

    /**
     * Called synchronously on the thread running parseApkFiles, once per archive that parses,
     * before the label is set.
     */
    public interface ApkParseCallback{
        public void onApkParsed(ApkFile apkFile);
    }

}
