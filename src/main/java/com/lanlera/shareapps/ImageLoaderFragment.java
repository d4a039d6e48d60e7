/*
 * Loads images into ImageViews on background tasks and keeps finished bitmaps in a memory cache
 * sized from the heap. Each requested view gets an AsyncDrawable that shows a placeholder or a
 * given bitmap while weakly linking to its LoadImageTask. shouldLoadImage reads that link to skip
 * a repeat request for the same url or to cancel a task for another url. When a task finishes,
 * deliverDrawable sets the result only if the view still points to that same task, then stores the
 * bitmap in lruCache. Subclasses supply loadDrawable, and onCreate must have built lruCache before
 * any task delivers.
 */
package com.lanlera.shareapps;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.utils.Logger;
import com.lanlera.shareapps.utils.PoolAsyncTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class ImageLoaderFragment extends ShareFragment {
    protected Bitmap placeholder;
    /**
     * Within this class it is written only by lruCache's entryRemoved and is cleared in onDestroy.
     */
    protected HashMap<String,WeakReference<Bitmap>> bitmapCache=new HashMap<>();
    protected LruCache<String, Bitmap> lruCache=null;
    /**
     * True from onDestroy until the next onCreate; entryRemoved reads it.
     */
    protected boolean destroyed=false;

    /**
     * Called from the task's doInBackground with the url; the result is cached only when it is a
     * BitmapDrawable.
     */
    public abstract Drawable loadDrawable(String url);

    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly so the drawable shown in a view does not keep a finished or dropped task
         * alive; getTask then returns null.
         */
        private final WeakReference<LoadImageTask> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,LoadImageTask task) {
            super(res, bitmap);
            taskRef = new WeakReference<LoadImageTask>(
                    task);
        }

        public LoadImageTask getTask() {
            return taskRef.get();
        }
    }

    public void setPlaceholder(Bitmap placeholder) {
        this.placeholder=placeholder;
    }

    private static LoadImageTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getTask();
            }
        }
        return null;
    }

    /**
     * Example: if a view's task already loads url A, a call for A returns false; a call for B
     * cancels that task and returns true. A task whose key is still null (its background step has
     * not started) returns true without being cancelled, and a view without an AsyncDrawable also
     * returns true.
     */
    public static boolean shouldLoadImage(String url, ImageView view) {
        LoadImageTask task=getLoadTask(view);
        if (task!=null){
            String taskUrl=task.key;
            if (taskUrl == null) {
                return true;
            } else if (taskUrl.equals(url))
                return false;
            else
                task.cancel(true);
        }
        return true;
    }

    public void displayImage(String url,ImageView view){
        if (shouldLoadImage(url,view)) {
            LoadImageTask task=new LoadImageTask(view);
            view.setImageDrawable(new AsyncDrawable(getResources(),placeholder,task));
            // Only this method starts the task with executeOnPool; the two methods below call
            // execute.
            task.executeOnPool(new String[]{url});
        }

    }
    /**
     * Same flow as displayImage, but the given bitmap is shown in place of the placeholder while
     * loading.
     */
    public void displayImageWithBitmap(String url, ImageView view, Bitmap bitmap){
        if (shouldLoadImage(url,view)) {
            LoadImageTask task=new LoadImageTask(view);
            view.setImageDrawable(new AsyncDrawable(getResources(),bitmap,task));
            task.execute(new String[]{url});
        }

    }

    public void displayLoadingImage(String url,ImageView view){
        if (shouldLoadImage(url,view)) {
            LoadImageTask task=new LoadImageTask(view);
            view.setImageDrawable(new AsyncDrawable(getResources(),placeholder,task));
            task.execute(new String[]{url});
        }

    }

    class LoadImageTask extends PoolAsyncTask{
        /**
         * Set from the url when the background step starts; null before that, which
         * shouldLoadImage treats as not yet started.
         */
        private  String key;
        private final WeakReference<ImageView> imageViewRef;

        public LoadImageTask(ImageView imageView){
            imageViewRef=new WeakReference<>(imageView);
        }

        protected Drawable loadInBackground(String... urls) {
           key=urls[0];
            return loadDrawable(key);

        }


        protected void deliverDrawable(Drawable drawable) {
            // A cancelled task delivers nothing, even if loading finished.
            if (isCancelled()) {
                drawable = null;
            }

            if (imageViewRef != null&&drawable!=null) {
                ImageView imageView = imageViewRef.get();
                LoadImageTask loadImageTask=getLoadTask(imageView);
                // Change bitmap only if results loaded for current ImageView
                if (this == loadImageTask) {
                    if (imageView!=null) {
                        imageView.setImageDrawable(drawable);
                        // lruCache is built in onCreate, which must have run before a task
                        // delivers.
                        synchronized (lruCache) {
                            if (drawable instanceof BitmapDrawable) {
                                lruCache.put(key, ((BitmapDrawable) drawable).getBitmap());
                            }
                        }
                    }
                }
            }

        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return loadInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverDrawable((Drawable) o);
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed=false;
        placeholder= ((BitmapDrawable)getResources().getDrawable(R.drawable.app)).getBitmap();
        // The heap limit in KB, of which the cache gets one eighth. Example: a 256 MB limit gives
        // 262144 KB and a cacheSize of 32768 KB.
        int maxMemory= (int) (Runtime.getRuntime().maxMemory()/1024);
        final int cacheSize=maxMemory/8;
        Logger.logErrorWithTag("LruCache","cacheSize="+cacheSize);
        lruCache=new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key,value);
            }

            protected int bitmapSize(String key, Bitmap value) {
                // Sizes are in KB to match cacheSize; a 100x100 ARGB_8888 bitmap is 40000 bytes
                // and counts as 39.
                return value.getByteCount()/1024;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                Logger.logErrorWithTag("LruCache","entryRemoved key="+key+" oldVaue="+bitmapSize(key,oldValue));
                // Keep a weak reference to bitmaps pushed out of the memory cache
                if (!destroyed) {
                    bitmapCache.put(key,new WeakReference<Bitmap>(oldValue));
                }
            }
        };


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before evictAll so the entries removed there are not copied into bitmapCache.
        destroyed=true;
        bitmapCache.clear();
        lruCache.evictAll();
    }

}
