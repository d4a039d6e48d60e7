/*
 * Shows the device's images in two tabs and lets the user pick several of them to share.
 * Camera-folder shots are grouped under pinned per-day headers, and all other images sit in a flat
 * grid. When the view is created, the grids get layout managers and adapters over empty lists. A
 * background thread then scans the media store, replaces the lists and posts back to rebuild the
 * adapters and tab titles. Each item's selected flag is the state shared by taps, select-all,
 * cancel and share. The loadDrawable override decodes thumbnails on demand.
 */
package com.lanlera.shareapps.photos;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.AppPreferences;
import com.lanlera.shareapps.ImageLoaderFragment;
import com.lanlera.shareapps.PermissionActivity;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.DateTimeUtils;
import com.lanlera.shareapps.utils.MediaUtils;
import com.lanlera.shareapps.views.PinnedHeaderRecyclerView;
import com.lanlera.shareapps.views.SectionedAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host activity must be a PermissionActivity. context is captured in onCreate and used by the
 * scan, the thumbnail query and the headers, so none of these may run before onCreate.
 */
public class PicAlbumFragment extends ImageLoaderFragment {
    private Context context;
    private AppPreferences sortSettings;
    @BindView(R.id.recyclerView)
    protected PinnedHeaderRecyclerView recyclerView;

    private SectionedAdapter albumAdapter;
    private PicsAdapter photoAdapter;

    /**
     * scanPhotos replaces these lists whole instead of editing them. An adapter keeps the list it
     * was built with, so buildSections must run again after a scan before the grids show new data.
     */
    private List<PicAlbumFragment.PhotoItem> cameraItems = new ArrayList<PicAlbumFragment.PhotoItem>();
    private List<PicAlbumFragment.PhotoItem> photoItems = new ArrayList<PicAlbumFragment.PhotoItem>();

    /**
     * Maps a day key to the first camera item of that day, in cursor order (newest first).
     */
    private LinkedHashMap<String, PicAlbumFragment.PhotoItem> cameraGroups = new LinkedHashMap<String, PicAlbumFragment.PhotoItem>();


    /**
     * Finds the item for path and caches a found thumbnail path on it; a miss is queried again on
     * the next call. It decodes the thumbnail rotated by the full image's EXIF orientation, or the
     * full file when there is no thumbnail, at a requested 256 by 256. Any exception is printed
     * and gives null, including a path that matches no item. Null is also returned once destroyed
     * is set.
     */
    @Override
    public Drawable loadDrawable(String path) {
        Bitmap bitmap = null;
        try {
            PicAlbumFragment.PhotoItem item = findItemByPath(path);
            long imageId = item.mediaId;
            if (item.thumbnailPath == null) {
                item.thumbnailPath = getThumbnailPath(imageId);
            }
            if (item.thumbnailPath != null) {
                int orientation = MediaUtils.readExifRotation(path);
                bitmap = MediaUtils.decodeSampledBitmapWithRotation(item.thumbnailPath, 256, 256, orientation);
            } else {
                bitmap = MediaUtils.decodeSampledBitmap(path, 256, 256);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap != null && !destroyed) {
            return new BitmapDrawable(getResources(), bitmap);
        }
        return null;
    }

    /**
     * Returns the DATA path of the first thumbnail row whose IMAGE_ID equals imageId. It returns
     * null when there is no cursor, no row matches, or the file is gone, so loadDrawable falls
     * back to the full image.
     */
    private String getThumbnailPath(long imageId) {
        String[] projection = new String[]{MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.ImageColumns.DATA};
        // imageId is a long, so only a number is concatenated, e.g. image_id=42.
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID
                + "=" + imageId;
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                selection, null, null);
        if (cursor == null) {
            return null;
        }
        String path = null;
        if (cursor.moveToFirst()) {
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(dataColumnIndex);
            if (!new File(path).exists()) {
                path = null;
            }
        }
        cursor.close();
        return path;
    }

    /**
     * Sets only the flags; the caller must refresh the adapters and the share bar itself.
     */
    private void setAllItemsChecked(boolean checked) {
        for (int i = 0; i < cameraItems.size(); i++) {
            cameraItems.get(i).selected = checked;
        }
        for (int i = 0; i < photoItems.size(); i++) {
            photoItems.get(i).selected = checked;
        }
    }

    /**
     * Linear search, camera list first, so every item's filePath must be non-null. Returns null if
     * nothing matches.
     */
    private PicAlbumFragment.PhotoItem findItemByPath(String path) {
        for (PicAlbumFragment.PhotoItem item : cameraItems) {
            if (item.filePath.equals(path)) {
                return item;
            }
        }
        for (PicAlbumFragment.PhotoItem item : photoItems) {
            if (item.filePath.equals(path)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The count covers both tabs. With 3 items picked, the bar is shown and the button reads the
     * share label plus "(3)". With none, the bar is hidden and the plain label is restored.
     */
    private void updateShareButton() {
        int count = countChecked();
        if (count > 0) {
            llShare.setVisibility(View.VISIBLE);
            btnShare.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            llShare.setVisibility(View.GONE);
            btnShare.setText(R.string.share);
        }
    }

    /**
     * Flips only the visible tab's list (0 camera, 1 photos) and refreshes only its adapter.
     * Selections on the other tab stay and are still counted by the share button.
     */
    private void setCurrentTabChecked(boolean checked) {
        if (selectedTab == 0) {
            for (int i = 0; i < cameraItems.size(); i++) {
                cameraItems.get(i).selected = checked;
            }
            albumAdapter.notifyDataSetChanged();

        } else {
            for (int i = 0; i < photoItems.size(); i++) {
                photoItems.get(i).selected = checked;
            }
            photoAdapter.notifyDataSetChanged();

        }
        updateShareButton();
    }

    private int countChecked() {
        int counter = 0;
        for (int i = 0; i < cameraItems.size(); i++) {
            if (cameraItems.get(i).selected) {
                counter++;
            }
        }
        for (int i = 0; i < photoItems.size(); i++) {
            if (photoItems.get(i).selected) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Splits spacing across columns so each column's left and right insets sum to the same amount;
     * only the first row also gets a top gap.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;

        public GridSpacingDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            // On the camera tab, adapter positions include header rows. The position is rebased to
            // an index within its section, with the -1 skipping the header, before the column is
            // taken. A position with no section gets no offsets.
            int position = parent.getChildAdapterPosition(view); // item position
            if (selectedTab == 0) {
                SectionedAdapter.Section section = albumAdapter.getSection(position);
                if (section == null) {
                    return;
                }
                int sectionPosition = position - section.getPosition() - 1;
                position = sectionPosition;
            }

            int column = position % spanCount; // item column

            // Integer division with spacing 10 and 3 columns gives: column 0 left 10 right 3,
            // column 1 left 7 right 6, column 2 left 4 right 10.
            outRect.left = spacing - column * spacing / spanCount;    // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            // Only indexes below spanCount get the top gap: the grid's first row, or a section's
            // first row on the camera tab.
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom

        }
    }

    /**
     * The 3 columns and spacing 10 here match the numbers hard-coded in createItemHolder's cell
     * size, so change them together.
     */
    private void setupRecyclerViews() {

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, 10));

        GridLayoutManager layoutManager2 = new GridLayoutManager(getActivity(), 3);
        recyclerView2.setLayoutManager(layoutManager2);
        recyclerView2.setHasFixedSize(true);
        recyclerView2.addItemDecoration(new GridSpacingDecoration(3, 10));

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pic_album_layout, container, false);
        // Fills every @BindView field, which onViewCreated and the click handlers depend on.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters. Layout managers are set first. buildSections then attaches adapters over
        // the current, at first empty, lists. The scan rebuilds them when it finishes. The camera
        // tab starts selected to match selectedTab 0.
        setupRecyclerViews();
        llCamera.setSelected(true);
        llPhoto.setSelected(false);
        buildSections();
        loadPhotosIfPermitted();

    }

    /**
     * Written on the scan thread and read on the main thread, hence volatile.
     */
    private volatile boolean loading = false;
    /**
     * Bound to the looper of the thread that builds the fragment, so posted work runs there and
     * may touch views.
     */
    private Handler handler = new Handler();

    /**
     * Scans on a background thread and applies the result through handler. Without storage
     * permission nothing is scanned and the lists stay empty. loading is cleared only after the UI
     * update has run, or was skipped because the view is gone.
     */
    private void loadPhotosIfPermitted() {
        if (loading) {
            return;
        }
        // The cast throws if the host is not a PermissionActivity.
        if (((PermissionActivity) getActivity()).hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new Thread() {
                @Override
                public void run() {
                    loading = true;
                    scanPhotos();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // the screen may have closed while the scan ran
                            if (getView() != null) {
                                updateTitles();
                            }
                            loading = false;
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Rebuilds both adapters around the freshly scanned lists, then appends counts, e.g. the
     * camera title plus " (12)".
     */
    private void updateTitles() {
        buildSections();
        tvCamera.setText(getString(R.string.title_camera) + " (" + cameraItems.size() + ")");
        tvPhoto.setText(getString(R.string.photos) + " (" + photoItems.size() + ")");
    }

    /**
     * Turns cameraGroups into header sections. Each header starts at the running total of the
     * earlier groups' counts, so groups of 4 and 2 give offsets 0 and 4. Titles are the relative
     * date of the group's first item plus its count. New adapters are built on each call and wrap
     * the current list objects.
     */
    private void buildSections() {
        int offset = 0;
        List<SectionedAdapter.Section> sectionList = new ArrayList<SectionedAdapter.Section>();

        List<Map.Entry<String, PicAlbumFragment.PhotoItem>> list = new ArrayList<Map.Entry<String, PicAlbumFragment.PhotoItem>>(cameraGroups.entrySet());
        for (int index = 0; index < list.size(); index++) {
            String headerText = DateTimeUtils.formatRelativeDate(context, list.get(index).getValue().lastModified) + " (" + list.get(index).getValue().groupCount + ")";
            sectionList.add(new SectionedAdapter.Section(offset, headerText));
            offset += list.get(index).getValue().groupCount;
        }
        albumAdapter = new SectionedAdapter(getActivity(), R.layout.section,
                R.id.section_text, recyclerView, new PicsAdapter(cameraItems));
        SectionedAdapter.Section[] sections = new SectionedAdapter.Section[sectionList.size()];
        albumAdapter.setSections(sectionList.toArray(sections));
        recyclerView.setAdapter(albumAdapter);
        // A new header listener comes with each rebuild; it inflates and binds its own header
        // view.
        recyclerView.setOnHeaderUpdateListener(new GridListPinnedHeaderListener(context));

        photoAdapter = new PicsAdapter(photoItems);
        recyclerView2.setAdapter(photoAdapter);

    }

    /**
     * Runs on the scan thread. It reads the id and path of every external image row, newest
     * date_modified first. It keeps rows with one of six extensions whose file still exists, and
     * splits them by whether the path starts with DCIM/Camera. Results go into local collections
     * and are assigned to the fields only at the end.
     */
    private void scanPhotos() {
        List<PicAlbumFragment.PhotoItem> photosCamera = new ArrayList<PicAlbumFragment.PhotoItem>();
        List<PicAlbumFragment.PhotoItem> photosOther = new ArrayList<PicAlbumFragment.PhotoItem>();
        LinkedHashMap<String, PicAlbumFragment.PhotoItem> groups = new LinkedHashMap<String, PicAlbumFragment.PhotoItem>();
        String columns[] = new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA};
        String[] selectionArgs = {"image/jpeg"};
        File cameraPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        String cameraFolderPath = cameraPath.getPath();
        // No selection is passed, so every image row is read and the extension filter below does
        // the narrowing.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, "date_modified desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long imageId = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));

                    if (path != null) {
                        // The extension is the text after the last dot, lower-cased, so
                        // /a/IMG_1.JPG gives jpg. A path with no dot yields the whole path, which
                        // matches none.
                        int pos = path.lastIndexOf(".");
                        String ext = path.substring(pos + 1, path.length())
                                .toLowerCase();
                        if (ext.equals("jpg") || ext.equals("gif")
                                || ext.equals("png") || ext.equals("jpeg")
                                || ext.equals("bmp") || ext.equals("webp")) {
                            File file = new File(path);
                            if (!file.exists()) {
                                // In a do-while, continue goes to the moveToNext condition, so a
                                // missing file is skipped and the loop still advances.
                                continue;
                            }
                            String key = DateTimeUtils.formatDate(file.lastModified());
                            PicAlbumFragment.PhotoItem item = new PicAlbumFragment.PhotoItem();
                            item.mediaId = imageId;
                            item.size = file.length();
                            item.name = file.getName();
                            item.filePath = path;
                            item.parentDir = file.getParent();
                            item.lastModified = file.lastModified();
                            item.dateKey = key;

                            if (path.startsWith(cameraFolderPath)) {
                                photosCamera.add(item);
                                // The first item seen for a day carries the group count and later
                                // ones increment it. Since rows come newest first, that item is
                                // the day's newest.
                                if (!groups.containsKey(key)) {
                                    item.groupCount = 1;
                                    groups.put(key, item);
                                } else {
                                    groups.get(key).groupCount++;
                                }
                            } else {
                                photosOther.add(item);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Only other photos are sorted. Camera items keep cursor order because section offsets
        // assume each day's items are contiguous.
        SharedFile.sort(photosOther, sortSettings.getPicsSortType());
        // Reassigned off the main thread; adapters show the old lists until the posted rebuild
        // runs.
        this.cameraItems = photosCamera;
        this.photoItems = photosOther;
        this.cameraGroups = groups;
    }

    /**
     * 0 is the camera tab and 1 the photos tab; the decoration and select-all read it.
     */
    private int selectedTab = 0;

    @BindView(R.id.tvCamera)
    protected TextView tvCamera;
    @BindView(R.id.tvPhotos)
    protected TextView tvPhoto;
    @BindView(R.id.llCamera)
    protected LinearLayout llCamera;
    @BindView(R.id.llPhoto)
    protected LinearLayout llPhoto;
    @BindView(R.id.recyclerView2)
    protected RecyclerView recyclerView2;

    @BindView(R.id.llShare)
    protected LinearLayout llShare;
    @BindView(R.id.btnShare)
    protected Button btnShare;
    @BindView(R.id.btnCancel)
    protected Button btnCancel;


    /**
     * Gathers file URIs of the selected items, camera items first, and passes them to shareFiles
     * with a generic image type. Does nothing when no item is selected.
     */
    @OnClick(R.id.btnShare)
    public void onClickShare() {
        int count = countChecked();
        if (count >= 1) {
            ArrayList<Uri> files = new ArrayList<Uri>();
            for (int index = 0; index < cameraItems.size(); index++) {
                if (cameraItems.get(index).selected) {
                    files.add(Uri.fromFile(new File(cameraItems.get(index).filePath)));
                }
            }
            for (int index = 0; index < photoItems.size(); index++) {
                if (photoItems.get(index).selected) {
                    files.add(Uri.fromFile(new File(photoItems.get(index).filePath)));
                }
            }
            shareFiles(files, "image/*");
        }
    }

    /**
     * Back first clears an active selection and reports the press as consumed. It falls through
     * only while the share bar is hidden.
     */
    @Override
    public boolean handleBackPressed() {
        if (llShare != null && llShare.getVisibility() == View.VISIBLE) {
            onClickCancel();
            return true;
        }
        return false;
    }

    /**
     * Clears every selection on both tabs and refreshes whichever adapters exist. It then hides
     * the bar and unchecks the select-all item, so the next tap on it selects again.
     */
    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        setAllItemsChecked(false);
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }
        if (photoAdapter != null) {
            photoAdapter.notifyDataSetChanged();
        }
        llShare.setVisibility(View.GONE);
        if (menu != null && menu.findItem(R.id.menu_select) != null) {
            menu.findItem(R.id.menu_select).setChecked(false);
            menu.findItem(R.id.menu_select).setIcon(R.drawable.ic_menu_unselected);
        }
    }

    /**
     * Shows one grid and hides the other. Changing tabs resets the select-all item, which reflects
     * only the visible tab, but selected items keep their flags.
     */
    @OnClick({R.id.llCamera, R.id.llPhoto})
    protected void onClickView(View view) {
        int oldSelected = selectedTab;
        switch (view.getId()) {
            case R.id.llCamera:
                selectedTab = 0;
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView2.setVisibility(View.GONE);
                llCamera.setSelected(true);
                llPhoto.setSelected(false);
                break;
            case R.id.llPhoto:
                selectedTab = 1;
                recyclerView.setVisibility(View.GONE);
                recyclerView2.setVisibility(View.VISIBLE);
                llCamera.setSelected(false);
                llPhoto.setSelected(true);
                break;
            default:
                break;
        }
        if (oldSelected != selectedTab) {
            if (menu != null && menu.findItem(R.id.menu_select) != null) {
                menu.findItem(R.id.menu_select).setChecked(false);
                menu.findItem(R.id.menu_select).setIcon(R.drawable.ic_menu_unselected);
            }
        }
    }

    private Menu menu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the whole menu before inflating, so repeated calls do not duplicate items. The
        // menu is kept for the later resets.
        menu.clear();
        inflater.inflate(R.menu.menu_sort, menu);
        this.menu = menu;
    }

    /**
     * Returns true for every item, handled or not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_sort:
                // Preselects the saved sort type. A pick resorts photoItems in place, so its
                // adapter sees the change on refresh, and the choice is saved.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.menu_sort)
                        .setSingleChoiceItems(R.array.sort_list, sortSettings.getPicsSortType(),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedFile.sort(photoItems, which);
                                        photoAdapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                        sortSettings.setPicsSortType(which);
                                    }
                                }).show();
                break;

            case R.id.menu_select:
                // isChecked is the state before this tap: unchecked selects all on the visible tab
                // and shows the selected icon, while checked clears it.
                boolean selected = item.isChecked();
                setCurrentTabChecked(!selected);
                item.setChecked(!selected);
                item.setIcon(selected ? R.drawable.ic_menu_unselected : R.drawable.ic_menu_selected);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();
        sortSettings = AppPreferences.getInstance(context);
        // The cast requires the placeholder drawable to be a BitmapDrawable.
        setPlaceholder(((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Leaving the screen drops any selection through the cancel path.
     */
    @Override
    public void onStop() {
        super.onStop();
        onClickCancel();
    }

    /**
     * Wraps the given list without copying. Resorting in place shows after notifyDataSetChanged,
     * but a replaced field does not. On the camera tab it sits inside a SectionedAdapter that adds
     * header rows.
     */
    class PicsAdapter extends RecyclerView.Adapter {

        private List<PicAlbumFragment.PhotoItem> items;

        public PicsAdapter(List<PicAlbumFragment.PhotoItem> items) {
            this.items = items;
        }

        private List<PicAlbumFragment.PhotoItem> getItems() {
            return items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((PicsAdapter.ViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        public PicsAdapter.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = getActivity().getLayoutInflater().inflate(
                    R.layout.pic_folder_grid_item, parent, false);
            // Uses the fragment's measured width, so cells made before layout get size from a
            // width of 0. A width of 1080 gives round((1080-30-10)/3) = 347 px square cells.
            int size = getView().getMeasuredWidth();
            //Calculate item dimension with column=3, margin=10px
            int wh = Math.round((size - 3 * 10 - 10) / 3f);
            ViewGroup.LayoutParams params = itemView.getLayoutParams();
            params.width = wh;
            params.height = wh;
            itemView.setLayoutParams(params);
            return new ViewHolder(itemView);
        }

        public void bindItem(PicsAdapter.ViewHolder holder,
                             int position) {
            PicAlbumFragment.PhotoItem item = getItems().get(position);
            String path = item.filePath;
            holder.item = item;
            Bitmap bitmap;
            // A bitmap in lruCache is used directly. A missing, cleared or recycled bitmapCache
            // entry is handed to displayImage. Otherwise the bitmapCache bitmap is used.
            if (lruCache.get(path) != null) {
                bitmap = lruCache
                        .get(path);
                holder.imageView.setImageBitmap(bitmap);
            } else if (!bitmapCache.containsKey(path)
                    || bitmapCache.get(path).get() == null
                    || bitmapCache.get(path).get().isRecycled()) {
                displayImage(path, holder.imageView);
            } else {
                bitmap = bitmapCache
                        .get(path).get();
                holder.imageView.setImageBitmap(bitmap);
            }
            // Set in both branches because recycled holders keep their previous visibility.
            if (item.selected) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            @BindView(android.support.design.R.id.image)
            public ImageView imageView;
            @BindView(R.id.checkBox)
            public View checkBox;

            public PicAlbumFragment.PhotoItem item;

            /**
             * The listeners read the item field, which bindItem resets on every bind, so they act
             * on the item currently shown.
             */
            public ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Updates only this cell and the share bar; the select-all icon is left as
                        // it is.
                        item.selected = !item.selected;
                        if (item.selected) {
                            checkBox.setVisibility(View.VISIBLE);
                        } else {
                            checkBox.setVisibility(View.GONE);
                        }
                        updateShareButton();
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        File file = new File(item.filePath);
                        // Opens the image through a FileProvider content URI whose authority is
                        // the package name plus ".fileprovider", and grants read permission.
                        // Returning true keeps the long press from also toggling selection.
                        Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(imageUri, "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * filePath is the key for lookups and image caches. groupCount is set only on the first camera
     * item of each day.
     */
    public class PhotoItem extends SharedFile {
        public long mediaId;
        /**
         * Null until loadDrawable finds a thumbnail.
         */
        public String thumbnailPath;
        public String filePath;
        public String parentDir;
        /**
         * Meaningful only on the first item of each camera day.
         */
        public int groupCount;
        public String dateKey;
    }

    /**
     * createHeaderView must run before bindHeader because it binds tvTitle to the newly inflated
     * header. bindHeader writes to that bound view, not to headerView, and a null section keeps
     * the previous title.
     */
    class GridListPinnedHeaderListener implements PinnedHeaderRecyclerView.PinnedHeaderListener {
        @BindView(R.id.section_text)
        protected TextView tvTitle;
        private Context context;

        public GridListPinnedHeaderListener(Context context) {
            this.context = context;
        }

        @Override
        public View createHeaderView() {
            ViewGroup vg = (ViewGroup) LayoutInflater.from(context).inflate(
                    R.layout.section, recyclerView, false);
            ButterKnife.bind(this, vg);
            return vg;
        }

        @Override
        public void bindHeader(View headerView, SectionedAdapter.Section section) {
            if (section != null) {
                tvTitle.setText(section.getTitle());
            }
        }
    }
}
