/*
 * Browses the device's storage as a stack of nested folder pages and collects the files the user
 * picks for sharing. The outer fragment owns the shared state: the set of selected paths, the root
 * and current path, and two placeholder bitmaps. Each FolderFragment page lists one directory,
 * marks its rows from that set, and writes back to it when rows are tapped or checked, after which
 * updateShareButton recounts. openFolder pushes a page on the child back stack, each page's
 * onResume rebuilds the breadcrumb bar, and the share button passes the selected files' URIs to
 * shareFiles.
 */
package com.lanlera.shareapps.device;

import android.app.ProgressDialog;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.CompoundButton;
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
import com.lanlera.shareapps.ShareFragment;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.ApkUtils;
import com.lanlera.shareapps.utils.MediaUtils;
import com.lanlera.shareapps.utils.PoolAsyncTask;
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
import java.util.Stack;

public class DeviceFragment2 extends ShareFragment {

    @BindView(R.id.llShare)
    protected LinearLayout llShare;
    @BindView(R.id.btnShare)
    protected Button btnShare;
    @BindView(R.id.btnCancel)
    protected Button btnCancel;

    @BindView(R.id.horizontalScrollView)
    protected HorizontalScrollView horizontalScrollView;

    @BindView(R.id.llPath)
    protected LinearLayout llPath;


    /**
     * Paths chosen across all pages; it can also hold folder paths added by LoadChildrenTask,
     * which is why counting and sharing check isFile.
     */
    public Set<String> selectedPaths = new HashSet<>();
    /**
     * Placeholders shown while image and APK thumbnails load, decoded once in onCreate.
     */
    public Bitmap imageBitmap;
    public Bitmap appIconBitmap;

    /**
     * Virtual top level used when more than one storage root exists; onViewCreated replaces it
     * with the root itself when there is exactly one.
     */
    public String rootPath = "/device";
    /**
     * Path of the page on screen, updated by page onResume, folder-row taps and breadcrumb taps.
     */
    public String currentPath = rootPath;
    private Context context;

    /**
     * Checks directories first, then the lower-cased name's suffix, falling back to the unknown
     * icon; for example "Song.MP3" maps to the audio icon and "a.pdf.txt" to the text icon, since
     * only the ending counts.
     */
    public static int getIconResource(File file) {
        String name = file.getName();
        int res = 0;
        if (file.isDirectory()) {
            res = R.drawable.icon_folder;
        } else if (name.toLowerCase().endsWith(".pdf")) {
            res = R.drawable.icon_pdf;
        } else if (name.toLowerCase().endsWith(".txt")) {
            res = R.drawable.icon_txt;
        } else if (name.toLowerCase().endsWith(".xls") || name.toLowerCase().endsWith(".xlsx")) {
            res = R.drawable.icon_xls;
        } else if (name.toLowerCase().endsWith(".zip") || name.toLowerCase().endsWith(".rar") || name.toLowerCase().endsWith(".gz")) {
            res = R.drawable.icon_zip;
        } else if (name.toLowerCase().endsWith(".doc") || name.toLowerCase().endsWith(".docx") || name.toLowerCase().endsWith(".wps")) {
            res = R.drawable.icon_doc;
        } else if (name.toLowerCase().endsWith(".ppt") || name.toLowerCase().endsWith(".pptx")) {
            res = R.drawable.icon_ppt;
        } else if (name.toLowerCase().endsWith(".html") || name.toLowerCase().endsWith(".xml")) {
            res = R.drawable.icon_doc_default;
        } else if (name.toLowerCase().endsWith(".mp3") || name.toLowerCase().endsWith(".aac")
                || name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".ogg")
                || name.toLowerCase().endsWith(".wma") || name.toLowerCase().endsWith(".amr")
                || name.toLowerCase().endsWith(".flac")
                ) {
            res = R.drawable.icon_audio;
        } else if (name.toLowerCase().endsWith(".mp4") || name.toLowerCase().endsWith(".rmvb")
                || name.toLowerCase().endsWith(".3gp") || name.toLowerCase().endsWith(".mpg")
                || name.toLowerCase().endsWith(".wmv") || name.toLowerCase().endsWith(".flv")) {
            res = R.drawable.icon_video;
        } else if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".bmp")
                || name.toLowerCase().endsWith(".jpeg")) {
            res = R.drawable.icon_image;
        } else if (name.toLowerCase().endsWith(".apk")) {
            res = R.drawable.icon_app_default;
        } else {
            res = R.drawable.icon_unknown;
        }
        return res;
    }

    /**
     * One page of the browser, showing the entries of a single directory, or the storage roots at
     * the virtual top level. It reads and writes the parent DeviceFragment2's selection set
     * directly.
     */
    public static class FolderFragment extends ImageLoaderFragment {
        /**
         * Set in onCreate when the parent is a DeviceFragment2; most methods here use it directly,
         * so the page must be hosted by one.
         */
        private DeviceFragment2 deviceFragment;
        private Context context;

        @BindView(R.id.recyclerView)
        protected RecyclerView recyclerView;

        @BindView(R.id.empty)
        protected TextView empty;

        /**
         * Directory shown by this page, read from the "curPath" argument.
         */
        private String path;
        /**
         * Rows of the page; loadFiles replaces the whole list, and the adapter reads it by
         * position.
         */
        private List<SharedFile> items = new ArrayList<>();
        private FilesAdapter adapter;

        /**
         * Applies a folder's new checked state to everything beneath it: the tree walk runs in
         * doInBackground while a non-cancelable progress dialog covers the page, and onPostExecute
         * dismisses it and updates the set.
         */
        private class LoadChildrenTask extends PoolAsyncTask<SharedFile, Integer, ArrayList<String>> {
            private ProgressDialog dialog;
            /**
             * Remembered in the background step so the post step can read the folder's selected
             * flag.
             */
            private SharedFile folder;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(getActivity());
                dialog.setMessage(getString(R.string.waiting));
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected ArrayList<String> doInBackground(SharedFile... folders) {
                return loadChildPaths(folders);
            }

            protected ArrayList<String> loadChildPaths(SharedFile... folders) {
                // Only the first argument is used.
                folder = folders[0];
                return listFilesRecursive(new File(folder.path));
            }

            @Override
            protected void onPostExecute(ArrayList<String> childPaths) {
                applySelection(childPaths);
            }

            /**
             * Adds each returned path to the set when the folder is now selected, or removes each
             * when it is not. The list from listFilesRecursive includes the folder itself and its
             * subfolders, so those paths enter the set too. The share count is refreshed
             * afterwards.
             */
            protected void applySelection(ArrayList<String> childPaths) {
                dialog.dismiss();

                if (childPaths.size() > 0) {
                    for (String path : childPaths) {
                        if (folder.selected) {
                            if (!deviceFragment.selectedPaths.contains(path)) {
                                deviceFragment.selectedPaths.add(path);
                            }
                        } else {
                            if (deviceFragment.selectedPaths.contains(path)) {
                                deviceFragment.selectedPaths.remove(path);
                            }
                        }
                    }
                }
                deviceFragment.updateShareButton();
            }
        }

        /**
         * Builds a thumbnail for the path through getFileThumbnail; the result is null for paths
         * that are neither APKs nor images, or when decoding fails.
         */
        @Override
        public Drawable loadDrawable(String path) {
            return getFileThumbnail(context, path);
        }


        /**
         * Selecting marks and adds only plain files, so folder rows stay unchecked; deselecting
         * clears the flag on every row but removes only file paths from the set. Neither direction
         * descends into folders.
         */
        private void setAllSelected(boolean select) {
            if (select) {
                for (int i = 0; i < items.size(); i++) {
                    if (new File(items.get(i).path).isFile()) {
                        items.get(i).selected = true;
                        deviceFragment.selectedPaths.add(items.get(i).path);
                    }
                }
            } else {
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).selected = false;
                    if (new File(items.get(i).path).isFile()) {
                        deviceFragment.selectedPaths.remove(items.get(i).path);
                    }
                }
            }
        }

        /**
         * Unchecks this page's rows and redraws them after the parent clears its set; adapter is
         * null until setupRecyclerView has run.
         */
        public void refreshSelection() {
            setAllSelected(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * At the virtual root with more than one storage root it lists the roots, unsorted and
         * without selection marks; otherwise it lists the directory's entries, marks those already
         * in the parent's set, and sorts them by the saved sort type. A missing or unlistable
         * directory returns early, leaving the previous rows and empty-label state unchanged.
         */
        private void loadFiles(String curPath) {
            List<File> listFiles;
            if (StorageHelper.getStorageRoots(context).size() > 1 && deviceFragment.rootPath.equals(curPath)) {
                // With several storages the top level lists the storage roots themselves
                ArrayList<String> roots = StorageHelper.getStorageRoots(context);
                items = new ArrayList<>();
                for (String path : roots) {
                    File file = new File(path);

                    SharedFile item = new SharedFile();
                    item.name = file.getName();
                    item.path = file.getPath();
                    item.lastModified = file.lastModified();
                    item.size = file.length();
                    items.add(item);
                }
            } else {
                File curPathFile = new File(curPath);
                if (!curPathFile.exists()) {
                    return;
                }
                // listFiles gives null for a non-directory or on an I/O error.
                File[] curPathFiles = curPathFile.listFiles();
                if (curPathFiles == null) {
                    return;
                }
                // The label follows the raw entry count, so a folder holding only dot-files hides
                // the label yet shows no rows.
                if (curPathFiles.length > 0) {
                    empty.setVisibility(View.GONE);
                } else {
                    empty.setVisibility(View.VISIBLE);
                }

                items = new ArrayList<>();
                listFiles = Arrays.asList(curPathFiles);
                for (int i = 0; i < curPathFiles.length; i++) {
                    File file = listFiles.get(i);
                    // Names beginning with a dot count as hidden and are skipped.
                    if (file.getName().startsWith(".")) {
                        continue;
                    }
                    SharedFile item = new SharedFile();
                    item.name = file.getName();
                    item.path = file.getPath();
                    item.lastModified = file.lastModified();
                    item.size = file.length();
                    // Marks come from the parent's set, so selections survive leaving and
                    // reopening a folder.
                    if (deviceFragment.selectedPaths.contains(file.getPath())) {
                        item.selected = true;
                    }
                    items.add(item);
                }
                Collections.sort(items, new SortComparator(AppPreferences.getInstance(context).getDeviceSortType()));
            }
            // Needs the adapter, so setupRecyclerView must run before the first load, as
            // onViewCreated does.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The context is cached here for loadFiles, thumbnails and preferences.
            context = getContext();
            setHasOptionsMenu(true);
            Fragment fragment = getParentFragment();
            if (fragment instanceof DeviceFragment2) {
                deviceFragment = (DeviceFragment2) fragment;
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.folder_list, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            ButterKnife.bind(this, view);
            setupRecyclerView();

            // The bundle set by openFolder must be present, as path is read from it.
            Bundle data = getArguments();
            path = data.getString("curPath");
            loadFiles(path);

        }

        private void setupRecyclerView() {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            adapter = new FilesAdapter();
            recyclerView.setAdapter(adapter);
        }

        /**
         * Runs whenever the page returns to the front, including after a back-stack pop, so the
         * parent's current path and breadcrumbs follow the visible page.
         */
        @Override
        public void onResume() {
            super.onResume();
            deviceFragment.currentPath = path;
            deviceFragment.updatePathBar(path);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                // The menu item's checked flag holds the current mode: the new mode is its
                // inverse, and the icon is chosen to show that new mode.
                case R.id.menu_select:
                    boolean isChecked = item.isChecked();
                    setAllSelected(!isChecked);
                    item.setChecked(!isChecked);
                    item.setIcon(isChecked ? R.drawable.ic_menu_unselected : R.drawable.ic_menu_selected);
                    deviceFragment.updateShareButton();
                    // Redraws so the boxes reflect the flags just changed.
                    adapter.notifyDataSetChanged();
                    break;
                // The dialog preselects the saved sort type; picking one re-sorts the rows,
                // redraws and stores the choice for later loads.
                case R.id.menu_sort:
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.menu_sort)
                            .setSingleChoiceItems(R.array.sort_list, AppPreferences.getInstance(context).getDeviceSortType(),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Collections.sort(items, new DeviceFragment.FileComparator(which));
                                            adapter.notifyDataSetChanged();
                                            dialog.dismiss();
                                            AppPreferences.getInstance(context).setDeviceSortType(which);
                                        }
                                    })
                            .show();
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        // An unchecked entry also unselects every selected ancestor folder
        private void deselectParentDirs(String path) {
            // For "/s/a/b/f" with "/s/a/b" and "/s" selected, "/s/a/b" is removed and the walk
            // stops at "/s/a", which is not in the set, leaving "/s" selected.
            String parentDir = new File(path).getParent();
            if (deviceFragment.selectedPaths.contains(parentDir)) {
                deviceFragment.selectedPaths.remove(parentDir);
                deselectParentDirs(parentDir);
            }
        }

        /**
         * Draws the page's rows and turns row taps and checkbox changes into updates of the
         * parent's selection set.
         */
        class FilesAdapter extends RecyclerView.Adapter<FilesAdapter.ViewHolder> {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getActivity().getLayoutInflater().inflate(
                        R.layout.file_list_item, parent, false);
                return new ViewHolder(view);
            }


            @Override
            public int getItemCount() {
                return items.size();
            }

            /**
             * Tries the base class's lruCache, then a bitmapCache reference whose bitmap is still
             * live and not recycled, before handing off to displayImageWithBitmap with the
             * placeholder.
             */
            private void loadThumbnail(String path, ImageView imageView, Bitmap defaultBitmap) {
                Bitmap bitmap;
                if (lruCache.get(path) != null) {
                    bitmap = lruCache.get(path);
                    imageView.setImageBitmap(bitmap);
                } else if (bitmapCache.containsKey(path) && bitmapCache.get(path).get() != null && !bitmapCache.get(path).get().isRecycled()) {
                    bitmap = bitmapCache.get(path).get();
                    imageView.setImageBitmap(bitmap);
                } else {
                    displayImageWithBitmap(path, imageView, defaultBitmap);
                }
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                File file = new File(items.get(position).path);
                holder.tvName.setText(file.getName());
                // Files show their formatted size and a checkbox.
                if (!file.isDirectory()) {
                    holder.tvSize.setVisibility(View.VISIBLE);
                    holder.tvSize.setText(ApkUtils.formatFileSize(file.length()));
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.tvSize.setVisibility(View.GONE);

                    // Storage roots hide the checkbox.
                    if (StorageHelper.getStorageRoots(context).contains(items.get(position).path)) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }

                // APK and image rows load a thumbnail behind their own placeholder; other rows use
                // the static type icon.
                if (file.getName().toLowerCase().endsWith(".apk")) {
                    loadThumbnail(file.getPath(), holder.icon, deviceFragment.appIconBitmap);
                } else if (!isImageFile(file.getName())) {
                    holder.icon.setImageResource(getIconResource(file));
                } else {
                    loadThumbnail(file.getPath(), holder.icon, deviceFragment.imageBitmap);
                }
                // setChecked can fire the change listener, but the box then equals the row's
                // selected flag, so onCheckChanged returns without touching the set.
                holder.checkBox.setTag(position);
                holder.checkBox.setChecked(items.get(position).selected);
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

                public ViewHolder(View view) {
                    super(view);
                    ButterKnife.bind(this, view);
                    // Tapping a folder row opens it as a new page; tapping a file row flips its
                    // selection, syncs the box and the set, and recounts.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            // Skips NO_POSITION (-1) and positions past the current list, which
                            // occur while rows are being rebound or removed.
                            if (position >= 0 && items.size() > position) {
                                String path = items.get(position).path;
                                if (new File(path).isDirectory()) {
                                    if (deviceFragment != null) {
                                        // The new page's onResume sets the same path again once it
                                        // is shown.
                                        deviceFragment.currentPath = path;
                                        deviceFragment.openFolder(path);
                                    }
                                } else {
                                    SharedFile item = items.get(position);
                                    item.selected = !item.selected;
                                    // The flag is flipped before the box is set, so the listener
                                    // finds them equal and returns instead of updating the set a
                                    // second time.
                                    checkBox.setChecked(item.selected);

                                    if (item.selected) {
                                        if (!deviceFragment.selectedPaths.contains(path)) {
                                            deviceFragment.selectedPaths.add(path);
                                        }
                                    } else {
                                        if (deviceFragment.selectedPaths.contains(path)) {
                                            deviceFragment.selectedPaths.remove(path);
                                        }
                                    }
                                    deviceFragment.updateShareButton();
                                }
                            }
                        }
                    });

                    checkBox.setOnCheckedChangeListener((checkboxView, isChecked) -> onCheckChanged(checkboxView, isChecked));
                }

                /**
                 * Handles a direct checkbox toggle. A folder row starts LoadChildrenTask to add or
                 * remove its whole subtree, the folder's own path arriving through that list; a
                 * file row updates only its own path. Unchecking also drops selected ancestor
                 * folders, and the count is refreshed at once, before any folder task finishes.
                 */
                private void onCheckChanged(CompoundButton checkboxView, boolean isChecked) {
                    int pos = getAdapterPosition();
                    if (pos >= 0 && items.size() > pos) {
                        SharedFile item = items.get(pos);

                        // Ignores changes that only mirror the stored flag, such as those caused
                        // by binding or a row tap.
                        if (item.selected == isChecked) {
                            return;
                        }
                        item.selected = isChecked;

                        String path = item.path;
                        if (new File(path).isDirectory()) {
                            // A new task runs per toggle, since a task instance can execute only
                            // once.
                            LoadChildrenTask task = new LoadChildrenTask();
                            task.executeOnPool(item);
                        } else {
                            if (item.selected) {
                                if (!deviceFragment.selectedPaths.contains(path)) {
                                    deviceFragment.selectedPaths.add(path);
                                }
                            } else {
                                if (deviceFragment.selectedPaths.contains(path)) {
                                    deviceFragment.selectedPaths.remove(path);
                                }
                            }
                        }
                        if (!item.selected) {
                            deselectParentDirs(path);
                        }
                        deviceFragment.updateShareButton();
                    }
                }
            }
        }
    }

    /**
     * Orders folders before files, then by sortType: 0 name A to Z, 1 name Z to A, 2 size
     * ascending, 3 size descending, 4 oldest first, 5 newest first, any other value by name.
     * Folders have no size order and fall back to name. Names compare ignoring case.
     */
    public static class SortComparator implements Comparator<SharedFile> {
        private int sortType;

        public SortComparator(int sortType) {
            this.sortType = sortType;
        }

        @Override
        public int compare(SharedFile o1, SharedFile o2) {
            return compareItems(o1, o2);
        }

        public int compareItems(SharedFile left, SharedFile right) {
            // Each comparison queries the file system through File, so order follows the current
            // disk state rather than the values stored in SharedFile.
            File a = new File(left.path);
            File b = new File(right.path);

            if (a.isDirectory() && b.isFile()) {
                return -1;
            } else if (a.isFile() && b.isDirectory()) {
                return 1;
            } else if (a.isDirectory() && b.isDirectory()) {
                if (sortType == 0) {
                    return a.getName().compareToIgnoreCase(b.getName());
                } else if (sortType == 1) {
                    return b.getName().compareToIgnoreCase(a.getName());
                } else if (sortType == 4) {
                    long x = a.lastModified();
                    long y = b.lastModified();
                    return compareLong(x, y);
                } else if (sortType == 5) {
                    long x = a.lastModified();
                    long y = b.lastModified();
                    return compareLong(y, x);
                } else {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            } else {
                if (sortType == 0) {
                    return a.getName().compareToIgnoreCase(b.getName());
                } else if (sortType == 1) {
                    return b.getName().compareToIgnoreCase(a.getName());
                } else if (sortType == 4) {
                    long x = a.lastModified();
                    long y = b.lastModified();
                    return compareLong(x, y);
                } else if (sortType == 5) {
                    long x = a.lastModified();
                    long y = b.lastModified();
                    return compareLong(y, x);
                } else if (sortType == 2) {
                    long x = a.length();
                    long y = b.length();
                    return compareLong(x, y);
                } else if (sortType == 3) {
                    long x = a.length();
                    long y = b.length();
                    return compareLong(y, x);
                } else {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            }
        }

        /**
         * Returns the sign of x minus y without subtracting, so large sizes or timestamps cannot
         * overflow; for 5 and 9 it returns -1.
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
    }

    /**
     * Suffix test on the lower-cased string; getFileThumbnail passes full paths, where only the
     * ending matters.
     */
    public static boolean isImageFile(String name) {
        return name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".bmp")
                || name.toLowerCase().endsWith(".jpeg");
    }

    /**
     * Judges direction by the first character of the locale's display name: right-to-left or
     * Arabic right-to-left directionality means RTL.
     */
    public static boolean isRtlLocale(Locale locale) {
        final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    public static boolean isRtl() {
        return isRtlLocale(Locale.getDefault());
    }

    /**
     * Rebuilds the breadcrumb row for path. The first crumb always stands for rootPath and hides
     * its separator image; later segments appear only once the growing path reaches a storage root
     * (several roots) or goes past rootPath (one root). Each crumb's tag holds its full path, and
     * tapping a crumb opens that path.
     */
    public void updatePathBar(String path) {
        llPath.removeAllViews();
        View item = LayoutInflater.from(getContext())
                .inflate(R.layout.path_item, llPath, false);
        TextView textFolder = item.findViewById(R.id.textFolder);
        View imageIndicator = item.findViewById(android.support.design.R.id.image);
        imageIndicator.setVisibility(View.GONE);
        textFolder.setText(R.string.device);
        textFolder.setTag(rootPath);
        llPath.addView(item);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView crumbText = v.findViewById(R.id.textFolder);
                String tag = (String) crumbText.getTag();
                // Tapping the crumb of the folder already shown does nothing, so no duplicate page
                // is pushed.
                if (!tag.equals(currentPath)) {
                    currentPath = tag;
                    openFolder(currentPath);
                }
            }
        };
        item.setOnClickListener(onClickListener);

        if (!path.equals(rootPath)) {
            // For rootPath "/sdcard" and path "/sdcard/DCIM/Camera", the growing path runs
            // "/sdcard", "/sdcard/DCIM", "/sdcard/DCIM/Camera"; the first is not longer than
            // rootPath, so the crumbs after the root are DCIM and Camera.
            String[] segments = path.split(File.separator);
            String lastPath = "";
            boolean startAdded = false;
            for (int i = 0; i < segments.length; i++) {
                String name = segments[i];
                // Splitting an absolute path yields an empty first segment.
                if (name.isEmpty()) {
                    continue;
                }
                lastPath += File.separator + name;
                // Segments are shown only from the storage root downwards
                if (!startAdded) {
                    if (StorageHelper.getStorageRoots(context).size() > 1) {
                        if (StorageHelper.getStorageRoots(context).contains(lastPath)) {
                            startAdded = true;
                        }
                    } else {
                        // The length test keeps rootPath itself from getting a second crumb.
                        if (lastPath.startsWith(rootPath) && lastPath.length() > rootPath.length()) {
                            startAdded = true;
                        }
                    }
                }
                if (startAdded) {
                    item = LayoutInflater.from(getContext())
                            .inflate(R.layout.path_item, llPath, false);
                    textFolder = item.findViewById(R.id.textFolder);
                    textFolder.setText(name);
                    llPath.addView(item);
                    textFolder.setTag(lastPath);
                    item.setOnClickListener(onClickListener);
                }
            }
        }

        // textFolder is the last crumb added, or the root crumb when path is rootPath.
        textFolder.setSelected(true);
        // The scroll is posted with a 100 ms delay, after the crumbs just added have had a chance
        // to lay out; right-to-left locales scroll to the left end instead of the right.
        horizontalScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.fullScroll(isRtl() ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
            }
        }, 100);
    }

    /**
     * Replaces the page in folder_fragment and adds the change to the child back stack, so each
     * opened folder, the first included, is one entry that back can pop.
     */
    public void openFolder(String path) {
        FolderFragment fragment = new FolderFragment();
        Bundle extra = new Bundle();
        extra.putString("curPath", path);
        fragment.setArguments(extra);
        getChildFragmentManager().beginTransaction().replace(R.id.folder_fragment, fragment).addToBackStack("FolderFragment").commit();
    }

    /**
     * Pops a page while more than one is stacked; the first page stays, and the back press then
     * goes to the base class.
     */
    @Override
    public boolean handleBackPressed() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
            return true;
        } else {
            return super.handleBackPressed();
        }
    }

    /**
     * Counts only paths that are regular files now, so folder paths from LoadChildrenTask and
     * files deleted since selection are left out.
     */
    private int countSelectedFiles() {
        int cnt = 0;
        for (String path : selectedPaths) {
            if (new File(path).isFile()) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * With 3 files the button shows the share label followed by "(3)"; with none the bar is hidden
     * and the plain label restored.
     */
    public void updateShareButton() {
        int count = countSelectedFiles();
        if (count > 0) {
            llShare.setVisibility(View.VISIBLE);
            btnShare.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            llShare.setVisibility(View.GONE);
            btnShare.setText(R.string.share);
        }
    }

    /**
     * Leaving the screen clears the whole selection and unchecks the rows.
     */
    @Override
    public void onStop() {
        super.onStop();
        onClickCancel();
    }

    /**
     * Clears the set, asks each FolderFragment returned by the child manager to uncheck its rows,
     * and hides the bar; pages loaded later take their marks from the emptied set.
     */
    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        selectedPaths.clear();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof FolderFragment) {
                ((FolderFragment) fragment).refreshSelection();
            }
        }
        llShare.setVisibility(View.GONE);
    }

    /**
     * Builds file URIs for the selected paths that are regular files and passes them to shareFiles
     * with one MIME type.
     */
    @OnClick(R.id.btnShare)
    public void onClickShare() {
        if (selectedPaths.size() > 0) {
            // The set is copied into a list so paths can be read by index.
            ArrayList<String> paths = new ArrayList<>(selectedPaths);
            ArrayList<Uri> uris = new ArrayList<Uri>();

            for (int i = 0; i < selectedPaths.size(); i++) {
                File file = new File(paths.get(i));
                if (file.isFile()) {
                    Uri uri = Uri.fromFile(file);
                    uris.add(uri);
                }
            }

            // The type stays generic unless exactly one path is selected; then it comes from that
            // path's extension, falls back to the generic type when unknown, and APKs are sent as
            // application/zip.
            String mime = "application/octet-stream";
            if (selectedPaths.size() == 1) {
                String extension = ApkUtils.getFileExtension(new File(paths.get(0)));
                if (!TextUtils.isEmpty(extension)) {
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mime == null) {
                        mime = "application/octet-stream";
                    } else if (mime.equals("application/vnd.android.package-archive")) {
                        mime = "application/zip";
                    }
                }
            }

            shareFiles(uris, mime);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();

        StorageHelper.getStorageRoots(context);
        // Both casts need getDrawable to return a BitmapDrawable for these icons.
        imageBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_image)).getBitmap();
        appIconBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_app_default)).getBitmap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops any items already in the menu before inflating the browser menu, whose select and
        // sort items FolderFragment handles.
        menu.clear();
        inflater.inflate(R.menu.menu_device, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

        // With one storage root that root becomes the top level in place of the virtual rootPath;
        // either way the first page opens at currentPath.
        if (StorageHelper.getStorageRoots(context).size() == 1) {
            rootPath = StorageHelper.getStorageRoots(context).get(0);
            currentPath = rootPath;
        }
        openFolder(currentPath);
    }

    /**
     * Also passes the flag to every child fragment; any exception while reaching the children is
     * caught and printed.
     */
    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        try {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    fragment.setHasOptionsMenu(hasMenu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the APK's icon for .apk paths. For images it looks the file up in MediaStore by its
     * DATA path and decodes the system thumbnail, then falls back to
     * MediaUtils.decodeSampledBitmap with 256 by 256. The result is null for other paths or when
     * every decode fails.
     */
    public static Drawable getFileThumbnail(Context context, String path) {
        Drawable drawable = null;
        if (path.toLowerCase().endsWith(".apk")) {
            // apk
            drawable = ApkUtils.loadApkIcon(context, path);
        } else if (isImageFile(path)) {
            // image
            String[] projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            // Look the image up in the MediaStore
            String selection = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = new String[]{path};
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs, null);

            Bitmap bitmap = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String thumbPath = getThumbnailPath(context, imageId);
                    if (thumbPath != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel, half of ARGB_8888, and has no alpha.
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeFile(thumbPath, options);
                    }
                }
                // Closed whether or not a row matched.
                cursor.close();
            }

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
     * Finds the MediaStore thumbnail row for imageId and returns its file path only while that
     * file still exists; null when there is no cursor, no row, or the file is gone.
     */
    public static String getThumbnailPath(Context context, long imageId) {
        String path = null;
        Cursor thumbCursor = null;
        String[] thumbColumns = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};
        thumbCursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns,
                MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId, null, null);

        if (thumbCursor == null) {
            return null;
        }

        if (thumbCursor.moveToFirst()) {
            String thumbPath = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            File file = new File(thumbPath);
            if (file.exists()) {
                path = thumbPath;
            }
        }
        thumbCursor.close();

        return path;
    }

    /**
     * Walks the tree under root depth-first with an explicit stack. The list holds root itself,
     * every directory reached (hidden ones too, since the dot rule filters only files), and every
     * non-hidden regular file. For "/r" with "/r/a.txt", hidden file "/r/.x" and folder "/r/d",
     * the result is "/r", "/r/a.txt", "/r/d".
     */
    public static ArrayList<String> listFilesRecursive(File root) {
        ArrayList<String> fileList = new ArrayList<>();
        Stack<File> stack = new Stack<>();
        stack.push(root);

        while (!stack.isEmpty()) {
            File child = stack.pop();
            fileList.add(child.getPath());

            // A popped entry that is not a listable directory adds only its own path.
            File[] files = child.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        if (!file.getName().startsWith(".")) {
                            fileList.add(file.getPath());
                        }
                    } else {
                        stack.push(file);
                    }
                }
            }
        }

        return fileList;
    }

}
