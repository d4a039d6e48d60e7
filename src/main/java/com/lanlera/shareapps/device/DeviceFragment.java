/*
 * Runs a file browser over device storage in which the user opens folders, picks files and shares
 * them. loadDirectory turns the current folder, or the list of storage roots when there are
 * several, into SharedFile items that FilesAdapter shows. buildPathBar draws a breadcrumb bar
 * whose crumbs carry their full path as a tag, so crumb taps and back presses can navigate. Picked
 * file paths live in selectedPaths, which survives moving between folders and is re-applied to
 * each new listing; updateShareButton shows the share bar with the count, and onClickShare turns
 * the set into file Uris with a MIME type. FileComparator orders each listing by the sort mode
 * kept in AppPreferences.
 */
package com.lanlera.shareapps.device;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.AppPreferences;
import com.lanlera.shareapps.ImageLoaderFragment;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.ApkUtils;
import com.lanlera.shareapps.utils.MediaUtils;
import com.lanlera.shareapps.utils.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DeviceFragment extends ImageLoaderFragment {
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.btnCancel)
    protected Button btnCancel;
    @BindView(R.id.btnShare)
    protected Button btnShare;
    @BindView(R.id.llPath)
    protected LinearLayout llPath;
    @BindView(R.id.llShare)
    protected LinearLayout llShare;
    @BindView(R.id.horizontalScrollView)
    protected HorizontalScrollView horizontalScrollView;
    @BindView(R.id.empty)
    protected TextView empty;

    /**
     * Virtual top level used when several storage roots exist; onViewCreated replaces it with the
     * root's own path when there is only one. It is also the tag of the first breadcrumb.
     */
    private String rootPath = "/device";
    /**
     * The folder on screen; row clicks, crumb taps and back presses move it.
     */
    private String currentPath = rootPath;
    /**
     * Current listing, replaced as a whole by loadDirectory; the adapter reads it directly.
     */
    private List<SharedFile> items;
    private FilesAdapter adapter;
    /**
     * Null until onCreateOptionsMenu runs; loadDirectory and onClickCancel use it to reset the
     * select-all item.
     */
    private Menu menu;
    private Context context;
    /**
     * Holds only file paths, never folders, and outlives folder changes, so a file picked in one
     * folder stays picked after navigating away.
     */
    private Set<String> selectedPaths = new HashSet<>();

    /**
     * Placeholder bitmaps for images and APKs, passed to the cache lookup while real thumbnails
     * load; set in onCreate.
     */
    Bitmap imageIcon;
    Bitmap apkIcon;

    public DeviceFragment() {
    }

    /**
     * Picks an icon from the lower-cased extension, checking folders first and then each extension
     * group in turn, so "Report.PDF" gives icon_pdf and a name with no known extension gives
     * icon_unknown.
     */
    public static int getFileIconRes(File f) {
        int iconId;
        String name = f.getName();
        if (f.isDirectory()) {
            iconId = R.drawable.icon_folder;
        } else if (name.toLowerCase().endsWith(".pdf")) {
            iconId = R.drawable.icon_pdf;
        } else if (name.toLowerCase().endsWith(".txt")) {
            iconId = R.drawable.icon_txt;
        } else if (name.toLowerCase().endsWith(".xls") || name.toLowerCase().endsWith(".xlsx")) {
            iconId = R.drawable.icon_xls;
        } else if (name.toLowerCase().endsWith(".zip") || name.toLowerCase().endsWith(".rar") || name.toLowerCase().endsWith(".gz")) {
            iconId = R.drawable.icon_zip;
        } else if (name.toLowerCase().endsWith(".doc") || name.toLowerCase().endsWith(".docx") || name.toLowerCase().endsWith(".wps")) {
            iconId = R.drawable.icon_doc;
        } else if (name.toLowerCase().endsWith(".ppt") || name.toLowerCase().endsWith(".pptx")) {
            iconId = R.drawable.icon_ppt;
        } else if (name.toLowerCase().endsWith(".html") || name.toLowerCase().endsWith(".xml")) {
            iconId = R.drawable.icon_doc_default;
        } else if (name.toLowerCase().endsWith(".mp3") || name.toLowerCase().endsWith(".aac") || name.toLowerCase().endsWith(".wav")
                || name.toLowerCase().endsWith(".ogg") || name.toLowerCase().endsWith(".wma") || name.toLowerCase().endsWith(".amr")
                || name.toLowerCase().endsWith(".flac")) {
            iconId = R.drawable.icon_audio;
        } else if (name.toLowerCase().endsWith(".mp4") || name.toLowerCase().endsWith(".rmvb") || name.toLowerCase().endsWith(".3gp")
                || name.toLowerCase().endsWith(".mpg") || name.toLowerCase().endsWith(".wmv") || name.toLowerCase().endsWith(".flv")) {
            iconId = R.drawable.icon_video;
        } else if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".bmp")
                || name.toLowerCase().endsWith(".jpeg")) {
            iconId = R.drawable.icon_image;
        } else if (name.toLowerCase().endsWith(".apk")) {
            iconId = R.drawable.icon_app_default;
        } else {
            iconId = R.drawable.icon_unknown;
        }
        return iconId;
    }

    /**
     * APKs get their app icon; images first try the MediaStore thumbnail and then fall back to
     * decoding the file through MediaUtils.decodeSampledBitmap with 256 by 256; any other path
     * returns null.
     */
    public static Drawable getFileThumbnail(Context context, String path) {
        Drawable drawable = null;
        String lowerPath = path.toLowerCase();
        if (lowerPath.endsWith(".apk")) {
            return ApkUtils.loadApkIcon(context, path);
        }
        Bitmap bitmap = null;
        if (isImageFile(path)) {
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            String[] selections = {path};
            // Finds the MediaStore row whose DATA column equals the path, to get the image id the
            // thumbnail table is keyed on.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media.DATA + "=?", selections, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String thumbPath = queryThumbnailPath(context, id);
                    if (thumbPath != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // RGB_565 uses two bytes per pixel instead of four, halving the memory the
                        // thumbnail takes.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeFile(thumbPath, options);
                    }
                }
                cursor.close();
            }
            // Reached when the image is not indexed, has no thumbnail row, or its thumbnail file
            // is gone or failed to decode.
            if (bitmap == null) {
                bitmap = MediaUtils.decodeSampledBitmap(path, 256, 256);
            }

            if (bitmap != null) {
                drawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        }

        return drawable;
    }

    /**
     * Returns the thumbnail file for a MediaStore image id, or null when there is no cursor, no
     * row, or the listed file no longer exists on disk.
     */
    public static String queryThumbnailPath(Context context, long imageId) {
        String path = null;
        String[] projection = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            if (!new File(path).exists()) {
                path = null;
            }
        }
        cursor.close();
        return path;
    }

    /**
     * Handles a breadcrumb tap: highlights only that crumb, loads the folder stored in its tag and
     * scrolls the bar so the crumb sits in the middle.
     */
    private void selectPathItem(View v) {
        for (int i = 0, count = llPath.getChildCount(); i < count; i++) {
            llPath.getChildAt(i).findViewById(R.id.textFolder).setSelected(false);
        }

        v.findViewById(R.id.textFolder).setSelected(true);
        String path = (String) v.findViewById(R.id.textFolder).getTag();
        loadDirectory(path);
        currentPath = path;

        // Centers the crumb: left 400, width 100 and bar width 600 give 400 - 300 + 50 = 150,
        // which puts the crumb's center (450) at the bar's center (150 + 300).
        int x = v.getLeft() - horizontalScrollView.getWidth() / 2 + v.getWidth() / 2;
        horizontalScrollView.smoothScrollTo(x, 0);
    }

    /**
     * Flags every item in the current listing, but adds or removes only files in selectedPaths, so
     * folders get the flag without counting toward the share total. Picks in other folders are
     * left alone.
     */
    private void setAllSelected(boolean selected) {
        if (selected) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = true;
                File file = new File(items.get(i).path);
                if (file.isFile()) {
                    selectedPaths.add(items.get(i).path);
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = false;
                File file = new File(items.get(i).path);
                if (file.isFile()) {
                    selectedPaths.remove(items.get(i).path);
                }
            }
        }
    }

    /**
     * Reads the direction class of the first character of the locale's display name; a
     * right-to-left character there makes the locale count as RTL.
     */
    public static boolean isRtlLocale(Locale locale) {
        byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    private void onPathItemClicked(View v) {
        selectPathItem(v);
    }

    public static boolean isRtlLayout() {
        return isRtlLocale(Locale.getDefault());
    }

    public static boolean isImageFile(String path) {
        String lowerPath = path.toLowerCase();
        return lowerPath.endsWith(".png") || lowerPath.endsWith(".jpg") || lowerPath.endsWith(".bmp") || lowerPath.endsWith(".jpeg");
    }

    /**
     * Binds items to rows, reading the fragment's items list and selection flags directly, so
     * every change to items is followed by a notify call.
     */
    class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.file_list_item, parent, false);
            return new ViewHolder(v);

        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            File file = new File(items.get(position).path);
            holder.tvName.setText(file.getName());
            // Folders show neither size nor checkbox, so only files can be picked from a row.
            if (!file.isDirectory()) {
                holder.tvSize.setVisibility(View.VISIBLE);
                holder.tvSize.setText(ApkUtils.formatFileSize(file.length()));
            } else {
                holder.tvSize.setVisibility(View.GONE);
            }
            holder.checkBox.setVisibility(!file.isDirectory() ? View.VISIBLE : View.GONE);
            // APKs and images go through the cache lookup with a placeholder bitmap; everything
            // else gets the static icon for its type.
            if (file.getName().toLowerCase().endsWith(".apk")) {
                loadCachedIcon(file.getPath(), holder.icon, apkIcon);
            } else if (isImageFile(file.getName())) {
                loadCachedIcon(file.getPath(), holder.icon, imageIcon);
            } else {
                holder.icon.setImageResource(getFileIconRes(file));
            }
            holder.checkBox.setTag(position);
            // The checkbox mirrors the item's flag, which loadDirectory restores from
            // selectedPaths, so recycled rows show the right state.
            holder.checkBox.setChecked(items.get(position).selected);
        }

        /**
         * Looks first in lruCache, then in bitmapCache, using that entry only if its reference
         * still holds a bitmap that is not recycled; when both miss, it passes the placeholder to
         * displayImageWithBitmap.
         */
        private void loadCachedIcon(String path, ImageView icon, Bitmap defaultBitmap) {
            Bitmap bitmap;
            if (lruCache.get(path) != null) {
                bitmap = lruCache.get(path);
                icon.setImageBitmap(bitmap);
            } else {
                if (bitmapCache.containsKey(path)
                        && bitmapCache.get(path).get() != null
                        && !bitmapCache.get(path).get().isRecycled()) {
                    bitmap = bitmapCache.get(path).get();
                    icon.setImageBitmap(bitmap);
                } else {
                    displayImageWithBitmap(path, icon, defaultBitmap);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.tvName)
            public TextView tvName;
            @BindView(R.id.tvSize)
            public TextView tvSize;

            @BindView(android.support.v4.R.id.icon)
            public ImageView icon;
            @BindView(R.id.checkBox)
            public CheckBox checkBox;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition gives -1 while the row has no position, and items may
                        // have shrunk since the row was bound; this check skips both cases.
                        int position = getAdapterPosition();
                        if (position >= 0 && items.size() > position) {
                            String path = items.get(position).path;
                            File file = new File(path);
                            // Opening a folder from a row rebuilds the whole breadcrumb bar,
                            // whereas a crumb tap only moves the highlight.
                            if (file.isDirectory()) {
                                currentPath = path;
                                loadDirectory(currentPath);
                                buildPathBar(currentPath);
                            } else {
                                SharedFile sharedFile = items.get(position);
                                // Toggles the file, sets the checkbox directly without a rebind,
                                // and keeps selectedPaths in step so the share count stays right.
                                sharedFile.selected = !sharedFile.selected;
                                checkBox.setChecked(sharedFile.selected);
                                if (sharedFile.selected) {
                                    if (!selectedPaths.contains(path)) {
                                        selectedPaths.add(path);
                                    }
                                } else {
                                    if (selectedPaths.contains(path)) {
                                        selectedPaths.remove(path);
                                    }
                                }
                                updateShareButton();
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Must run before the first loadDirectory, which calls notifyDataSetChanged on adapter.
     */
    private void initRecyclerView() {
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lm);
        recyclerView.setHasFixedSize(true);
        adapter = new FilesAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds the breadcrumb bar: a root crumb labelled with the device string and tagged
     * rootPath, then one crumb per path segment below the storage root, each tagged with its
     * cumulative path.
     */
    private void buildPathBar(String currentPath) {
        llPath.removeAllViews();

        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.path_item, llPath, false);
        TextView textView = itemView.findViewById(R.id.textFolder);
        View imageView = itemView.findViewById(android.support.design.R.id.image);
        imageView.setVisibility(View.GONE);
        textView.setText(R.string.device);
        textView.setTag(rootPath);
        llPath.addView(itemView);
        itemView.setOnClickListener(v -> onPathItemClicked(v));

        if (!currentPath.equals(rootPath)) {
            // With the single root "/storage/emulated/0" and path
            // "/storage/emulated/0/DCIM/Camera", the split gives "", "storage", "emulated", "0",
            // "DCIM", "Camera". The empty piece is skipped, and fullPath grows through "/storage",
            // "/storage/emulated" and "/storage/emulated/0" without a match. Then
            // "/storage/emulated/0/DCIM" runs past rootPath, so DCIM and Camera become crumbs.
            String[] segments = currentPath.split(File.separator);
            String fullPath = "";
            boolean append = false;
            for (final String segment : segments) {
                if (segment.isEmpty()) {
                    continue;
                }
                LayoutInflater inflater = LayoutInflater.from(getContext());
                fullPath = fullPath + File.separator + segment;
                // Path segments are only shown from the storage root onwards
                if (!append && (
                        StorageHelper.getStorageRoots(context).size() > 1 ?
                                StorageHelper.getStorageRoots(context).contains(fullPath) : fullPath.startsWith(rootPath) && fullPath.length() > rootPath.length())) {
                    // Once set, append stays true, so every deeper segment becomes a crumb. With
                    // several roots the test is an exact match against a root, so that root's own
                    // segment is shown; with one root, fullPath has to go past rootPath, since the
                    // root crumb already stands for it.
                    append = true;
                }

                if (append) {
                    itemView = inflater.inflate(R.layout.path_item, llPath, false);
                    textView = itemView.findViewById(R.id.textFolder);
                    textView.setText(segment);
                    llPath.addView(itemView);
                    textView.setTag(fullPath);
                    itemView.setOnClickListener(v -> onPathItemClicked(v));
                }
            }
        }
        // textView now refers to the last crumb added, or to the root crumb at rootPath, so the
        // crumb for the current folder is highlighted.
        textView.setSelected(true);

        // Scrolls to the end of the bar, left for RTL and right otherwise, deferred by 100 ms
        // instead of run now, while the crumbs just added are not yet laid out.
        horizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRtlLayout()) {
                    horizontalScrollView.fullScroll(View.FOCUS_LEFT);
                } else {
                    horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            }
        }, 100);
    }

    /**
     * The button text becomes the share string followed by the count in parentheses, such as "(3)"
     * for three files; with no picks the bar is hidden and the plain string restored.
     */
    private void updateShareButton() {
        int selectedCount = selectedPaths.size();
        if (selectedCount > 0) {
            llShare.setVisibility(View.VISIBLE);
            btnShare.setText(getString(R.string.share) + "(" + selectedCount + ")");
        } else {
            llShare.setVisibility(View.GONE);
            btnShare.setText(R.string.share);
        }
    }

    /**
     * Replaces items with the listing for current and refreshes the adapter; the select-all item
     * is reset because the new listing starts out not all selected.
     */
    private void loadDirectory(String current) {
        if (menu != null && menu.findItem(R.id.menu_select) != null) {
            menu.findItem(R.id.menu_select).setChecked(false);
            menu.findItem(R.id.menu_select).setIcon(R.drawable.ic_menu_unselected);
        }
        // At the virtual root with several storage roots, the roots themselves become the items;
        // they are not sorted, not matched against selectedPaths, and the empty text is left as it
        // was.
        if (StorageHelper.getStorageRoots(context).size() > 1 && rootPath.equals(current)) {
            final ArrayList<String> storageRoots = StorageHelper.getStorageRoots(context);
            items = new ArrayList<>();
            for (String root : storageRoots) {
                File file = new File(root);
                SharedFile sharedFile = new SharedFile();
                sharedFile.name = file.getName();
                sharedFile.path = file.getPath();
                sharedFile.lastModified = file.lastModified();
                sharedFile.size = file.length();
                items.add(sharedFile);
            }
        } else {
            File file = new File(current);
            // A missing folder, or one listFiles cannot read, returns early, leaving items and the
            // list as they were.
            if (!file.exists()) {
                return;
            }
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            if (files.length > 0) {
                empty.setVisibility(View.GONE);
            } else {
                empty.setVisibility(View.VISIBLE);
            }
            items = new ArrayList<>();
            List<File> fs = Arrays.asList(files);
            for (int i = 0; i < files.length; i++) {
                File f = fs.get(i);
                // Names starting with a dot are hidden. A kept entry is flagged when its path is
                // already in selectedPaths, so picks from earlier visits show as checked.
                if (!f.getName().startsWith(".")) {
                    SharedFile sharedFile = new SharedFile();
                    sharedFile.name = f.getName();
                    sharedFile.path = f.getPath();
                    sharedFile.lastModified = f.lastModified();
                    sharedFile.size = f.length();
                    if (selectedPaths.contains(f.getPath())) {
                        sharedFile.selected = true;
                    }
                    items.add(sharedFile);
                }
            }

            // Uses the saved mode, so the order chosen in the sort dialog carries over to every
            // folder.
            Collections.sort(items, new DeviceFragment.FileComparator(AppPreferences.getInstance(context).getDeviceSortType()));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Implements the base class's loader hook through getFileThumbnail, so it returns null for
     * files that are neither APKs nor images.
     */
    @Override
    public Drawable loadDrawable(String path) {
        return getFileThumbnail(context, path);
    }

    /**
     * Orders SharedFile items by path, with folders always before files and then by mode. The
     * dialog's selected index is passed straight in as the mode, so the entries of
     * R.array.sort_list must keep the order of these constants 0 to 5.
     */
    public static class FileComparator implements Comparator {
        private static final int SORT_MODE_NAME_ASC = 0;
        private static final int SORT_MODE_NAME_DESC = 1;
        private static final int SORT_MODE_SIZE_ASC = 2;
        private static final int SORT_MODE_SIZE_DESC = 3;
        private static final int SORT_MODE_TIME_ASC = 4;
        private static final int SORT_MODE_TIME_DESC = 5;

        private int sortMode;

        public FileComparator(int mode) {
            sortMode = mode;
        }

        /**
         * Returns 1, -1 or 0 like Long.compare; for example (5, 3) gives 1 and (3, 5) gives -1.
         */
        public int compareLong(long x, long y) {
            if (x > y) {
                return 1;
            } else if (x < y) {
                return -1;
            } else {
                return 0;
            }
        }

        public int compareItems(SharedFile o1, SharedFile o2) {
            File f1 = new File(o1.path);
            File f2 = new File(o2.path);
            if (f1.isDirectory() && f2.isFile()) {
                return -1; // Show directories above files
            }
            if (f1.isFile() && f2.isDirectory()) {
                return 1; // Show files below directories
            }
            // Size modes don't apply to folders, so for those, and for any unknown mode, folders
            // fall back to name ascending.
            if (f1.isDirectory() && f2.isDirectory()) {
                if (sortMode == SORT_MODE_NAME_ASC) {
                    return f1.getName().compareToIgnoreCase(f2.getName());    // Sort folders by filename
                } else if (sortMode == SORT_MODE_NAME_DESC) {
                    return f2.getName().compareToIgnoreCase(f1.getName());    // Sort folders by filename desc
                } else if (sortMode == SORT_MODE_TIME_ASC) {
                    return compareLong(f1.lastModified(), f2.lastModified());    // Sort folders by modification time
                } else if (sortMode == SORT_MODE_TIME_DESC) {
                    return compareLong(f2.lastModified(), f1.lastModified());    // Sort folders by modification time desc

                } else {
                    return f1.getName().compareToIgnoreCase(f2.getName());    // Sort folders by filename
                }
            }
            // Reached for two files, and also when either path is neither a file nor a folder,
            // such as one deleted since listing, because the earlier checks then all fail.
            if (sortMode == SORT_MODE_NAME_ASC) {
                return f1.getName().compareToIgnoreCase(f2.getName());    // Sort files by filename
            } else if (sortMode == SORT_MODE_NAME_DESC) {
                return f2.getName().compareToIgnoreCase(f1.getName());    // Sort files by filename desc
            } else if (sortMode == SORT_MODE_TIME_ASC) {
                return compareLong(f1.lastModified(), f2.lastModified());    // Sort files by modification time
            } else if (sortMode == SORT_MODE_TIME_DESC) {
                return compareLong(f2.lastModified(), f1.lastModified());    // Sort files by modification time desc
            } else if (sortMode == SORT_MODE_SIZE_ASC) {
                return compareLong(f1.length(), f2.length());
            } else if (sortMode == SORT_MODE_SIZE_DESC) {
                return compareLong(f2.length(), f1.length());
            }
            // Unknown mode values fall back to name ascending.
            return f1.getName().compareToIgnoreCase(f2.getName());    // Sort files by filename
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Casts both arguments, so anything other than SharedFile throws ClassCastException.
            return compareItems((SharedFile) o1, (SharedFile) o2);
        }
    }

    // Goes one level up; returns false when at the root with nothing to cancel
    @Override
    public boolean handleBackPressed() {
        // At the root, a visible share bar means files are picked: back clears them and is
        // consumed.
        if (currentPath.equals(rootPath)) {
            if (llShare != null && llShare.getVisibility() == View.VISIBLE) {
                onClickCancel();
            } else {
                return false;
            }
        } else {
            File file = new File(currentPath);
            // A storage root steps up to the virtual root instead of its real parent; any other
            // folder goes to its parent.
            currentPath = StorageHelper.getStorageRoots(context).contains(currentPath) ? rootPath : file.getParentFile().getPath();
            loadDirectory(currentPath);
            // The bar is not rebuilt, so deeper crumbs stay on it and remain tappable; only the
            // highlight moves to the crumb tagged with the new path. If none matches, position
            // stays 0, the root crumb.
            int position = 0;
            for (int i = 0, count = llPath.getChildCount(); i < count; i++) {
                View v = llPath.getChildAt(i).findViewById(R.id.textFolder);
                String path = (String) v.getTag();
                if (path.equals(currentPath)) {
                    v.setSelected(true);
                    position = i;
                } else {
                    v.setSelected(false);
                }
            }
            View v = llPath.getChildAt(position);
            // Centers the highlighted crumb with the same arithmetic as selectPathItem.
            int x = v.getLeft() - horizontalScrollView.getWidth() / 2 + v.getWidth() / 2;
            horizontalScrollView.smoothScrollTo(x, 0);
        }
        return true;
    }


    /**
     * Drops every pick, including those in other folders, unflags the current items, hides the
     * share bar and resets the select-all item.
     */
    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        selectedPaths.clear();
        setAllSelected(false);
        adapter.notifyDataSetChanged();
        llShare.setVisibility(View.GONE);
        if (menu != null && menu.findItem(R.id.menu_select) != null) {
            menu.findItem(R.id.menu_select).setChecked(false);
            menu.findItem(R.id.menu_select).setIcon(R.drawable.ic_menu_unselected);
        }
    }


    /**
     * Does nothing when nothing is picked. Builds one file Uri per selected path; several files
     * are sent as application/octet-stream.
     */
    @OnClick(R.id.btnShare)
    public void onClickShare() {
        if (selectedPaths.size() > 0) {
            List<String> list = new ArrayList<>(selectedPaths);
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < selectedPaths.size(); i++) {
                File file = new File(list.get(i));
                uris.add(Uri.fromFile(file));
            }
            String mimeType = "application/octet-stream";
            // A single file takes its type from its extension, for example "photo.jpg" gives
            // "image/jpeg"; an unmapped extension or none keeps application/octet-stream.
            if (selectedPaths.size() == 1) {
                File file = new File(list.get(0));
                String ext = ApkUtils.getFileExtension(file);
                if (!TextUtils.isEmpty(ext)) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    } else if (mimeType.equals("application/vnd.android.package-archive")) {
                        // app is zip file
                        mimeType = "application/zip";
                    }
                }
            }
            shareFiles(uris, mimeType);
        }
    }

    /**
     * Caches the context and extracts the placeholder bitmaps; the casts need both icon drawables
     * to be bitmap resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();
        StorageHelper.getStorageRoots(context);

        imageIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_image)).getBitmap();
        apkIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_app_default)).getBitmap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears before inflating so the sort menu is not added twice, and keeps the menu so the
        // select-all item can be reset later.
        menu.clear();
        inflater.inflate(R.menu.menu_sort, menu);
        this.menu = menu;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_sort: {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sorts the current listing at once with the chosen index and saves it, so
                        // later folder loads use the same mode.
                        Collections.sort(items, new DeviceFragment.FileComparator(which));
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                        AppPreferences.getInstance(context).setDeviceSortType(which);
                    }
                };
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.menu_sort)
                        .setSingleChoiceItems(R.array.sort_list, AppPreferences.getInstance(context).getDeviceSortType(), listener)
                        .show();
                break;
            }
            case R.id.menu_select: {
                // An unchecked item selects every entry and shows the selected icon; a checked one
                // clears them and restores the unselected icon.
                boolean checked = item.isChecked();
                setAllSelected(!checked);
                item.setChecked(!checked);
                item.setIcon(checked ? R.drawable.ic_menu_unselected : R.drawable.ic_menu_selected);
                updateShareButton();
                adapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Stopping discards all picks, so the fragment comes back with none.
     */
    @Override
    public void onStop() {
        super.onStop();
        onClickCancel();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound and the adapter created before loadDirectory, which uses empty and
        // adapter.
        ButterKnife.bind(this, view);
        initRecyclerView();
        // Only with exactly one storage root does that root become both rootPath and currentPath;
        // with several, rootPath stays "/device" and the top level lists them.
        if (StorageHelper.getStorageRoots(context).size() == 1) {
            rootPath = StorageHelper.getStorageRoots(context).get(0);
            currentPath = rootPath;
        }
        // Loads and draws the top level once; later moves go through row clicks, crumb taps and
        // back presses.
        loadDirectory(rootPath);
        buildPathBar(rootPath);
    }
}
