/*
 * Decodes image files into bitmaps that fit within given width and height bounds, then rotates
 * them. Both decoders first read only the image bounds, then pick an integer sample size, then
 * scale the decoded bitmap down to the exact fitted size. decodeSampledBitmap takes the angle from
 * EXIF through readExifRotation, while decodeSampledBitmapWithRotation takes it from the caller.
 * formatDuration turns milliseconds into clock-style text.
 */
package com.lanlera.shareapps.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class MediaUtils {
    /**
     *
     * @param path file path
     * @return rotation angle in degrees
     */
    public static int readExifRotation(String path){
        // Any orientation other than the three pure rotations, a missing tag or an IOException
        // leaves the angle at 0.
        int angle = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return angle;
    }

    /**
     * An angle of 0 or less returns the input untouched. Otherwise the input is recycled once the
     * rotated copy exists, so callers must use only the returned bitmap.
     */
    public static Bitmap rotateBitmap(int angle, Bitmap bitmap){
        if (angle > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(angle);
            Bitmap b = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (b != null) {
                bitmap.recycle();
                bitmap = b;
            }
        }
        return bitmap;
    }

    public static Bitmap decodeSampledBitmap(String path, int width, int height){
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, options);
        // A height of 0 means the image's own height, so only the width limits the result.
        if (height == 0){
            height = options.outHeight;
        }

        int dstWidth = width;
        int dstHeight = height;
        // An image that already fits both bounds is decoded at full size with no scaling.
        if (height >= options.outHeight && width >= options.outWidth){

            //get bitmap with original size
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, options);
        } else{
            // The smaller ratio keeps the aspect ratio while fitting both bounds. For 4000x3000
            // into 1000x1000, the ratios are 0.25 and 0.33, giving 1000x750. The sample ratios are
            // 4 and 3, so inSampleSize becomes 4.
            float ratioHeight = (float)height / (float)options.outHeight;
            float ratioWidth = (float)width / (float)options.outWidth;
            float ratio = ratioHeight > ratioWidth ? ratioWidth : ratioHeight;
            dstWidth = (int)((float)options.outWidth * ratio);
            dstHeight = (int)((float)options.outHeight * ratio);
            int widthSampleRatio = options.outWidth / width;
            int heightSampleRatio = options.outHeight / height;
            options.inSampleSize = widthSampleRatio > heightSampleRatio ? widthSampleRatio : heightSampleRatio;

            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, options);
            // Integer sampling can leave the bitmap larger than the target, so it is scaled the
            // rest of the way and the sampled copy is recycled.
            if (bm != null && (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight)) {
                Bitmap b = Bitmap.createScaledBitmap(bm, dstWidth, dstHeight, true);
                bm.recycle();
                bm = b;
            }
        }
        // Rotation happens after scaling, so a 90-degree image fitted to 1000x750 ends up
        // 750x1000; the bounds apply to the stored orientation.
        if (bm != null) {
            int angle = readExifRotation(path);
            bm = MediaUtils.rotateBitmap(angle, bm);
        }
        return bm;
    }

    /**
     * Same sizing steps as decodeSampledBitmap, but the caller supplies the angle and EXIF is not
     * read.
     */
    public static Bitmap decodeSampledBitmapWithRotation(String path ,int width,int height,int rotation){

        Bitmap bm = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        BitmapFactory.decodeFile(path, options);
        if(height == 0)
        {
            height = options.outHeight;
        }



        int dstWidth = width;
        int dstHeight = height;
        if( height >= options.outHeight && width >= options.outWidth)
        {

            //get bitmap with original size
            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, options);
        }
        else
        {
            float ratioHeight = (float)height / (float)options.outHeight;
            float ratioWidth = (float)width / (float)options.outWidth;
            float ratio = ratioHeight > ratioWidth?ratioWidth:ratioHeight;
            dstWidth =(int)((float)options.outWidth * ratio);
            dstHeight =(int)((float)options.outHeight * ratio);
            int widthSampleRatio = options.outWidth / width;
            int heightSampleRatio = options.outHeight / height;
            options.inSampleSize = widthSampleRatio > heightSampleRatio?widthSampleRatio:heightSampleRatio;

            options.inJustDecodeBounds = false;
            bm = BitmapFactory.decodeFile(path, options);
            if(bm!= null && (bm.getWidth() > dstWidth || bm.getHeight() > dstHeight))
            {
                Bitmap b = Bitmap.createScaledBitmap(bm, dstWidth, dstHeight, true);
                bm.recycle();
                bm = b;
            }
        }
        if (bm != null)
        {
            bm = MediaUtils.rotateBitmap(rotation, bm);
        }
        return bm;
    }

    /**
     * Whole seconds only, with minutes padded only when hours are shown. 3725000 ms is 1 h 2 min 5
     * s and gives "1:02:05"; 65000 ms gives "1:05".
     */
    public static String formatDuration(long duration){
        final int ONE_SECOND = 1000;
        long second = duration / ONE_SECOND;

        int hour = (int)(second / (3600));
        int minute = (int)((second % 3600) ) / 60;
        int sec = (int)second % 60;

        StringBuffer buffer = new StringBuffer();
        if (hour > 0){
            buffer.append(hour);
            buffer.append(":");
            if (minute < 10){
                buffer.append("0" + minute);
            } else {
                buffer.append(minute);
            }
            buffer.append(":");
            if (sec >= 10){
                buffer.append(sec);
            }else {
                buffer.append("0" + sec);
            }

        }else {
            buffer.append(minute);
            buffer.append(":");
            if (sec >= 10){
                buffer.append(sec);
            }else {
                buffer.append("0" + sec);
            }
        }
        return buffer.toString();
    }
}
