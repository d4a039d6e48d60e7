/*
 * Builds a selectable list of the device's external-storage videos and shares the chosen ones.
 * onViewCreated binds the views and sets up the adapter, then refreshList fills the shared videos
 * list through loadVideos, which queries MediaStore, filters the rows and sorts them. The adapter
 * reads that list directly by index. Selection lives in each item's selected flag. Row taps, the
 * select-all menu item and the cancel button all change it, so updateShareButton or
 * notifyDataSetChanged must follow to keep the share bar and the rows in step.
 */
package com.lanlera.shareapps.videos;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import android.support.v7.widget.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the device's external videos from MediaStore so the user can select and share them.
 * Thumbnails come through loadDrawable, keyed by each item's filePath.
 */
public class VideoAlbumFragment extends ImageLoaderFragment {

    /**
     * Shared by the adapter, the selection helpers and loadDrawable. refreshList clears and
     * refills it, and the sort calls reorder it in place, so adapter positions index into this
     * list.
     */
    protected ArrayList<VideoItem> videos = new ArrayList<>();
    @BindView(R.id.recyclerView)
    protected RecyclerView recyclerView;
    @BindView(R.id.btnShare)
    protected Button btnShare;
    @BindView(R.id.btnCancel)
    protected Button btnCancel;
    @BindView(R.id.llShare)
    protected LinearLayout llShare;
    @BindView(R.id.empty)
    protected TextView empty;
    /**
     * Taken from getContext in onCreate. It is used for content queries, the divider and the
     * FileProvider authority, so those must run after onCreate.
     */
    private Context context;
    private PicsAdapter adapter;
    /**
     * Saved in onCreateOptionsMenu and null until the menu exists, which is why onClickCancel
     * checks it.
     */
    private Menu optionsMenu;
    /**
     * Holds the saved video sort type. loadVideos and the sort dialog read it, and it is written
     * when the user picks an option.
     */
    private AppPreferences sortPrefs;

    public VideoAlbumFragment() {
    }


    /**
     * Queries MediaStore's thumbnail rows for one video and returns the first row's file path, but
     * only if that file still exists. It returns null when there is no cursor, no row, or no file
     * on disk.
     */
    private String getThumbnailPath(long videoId) {
        String path = null;
        String[] thumbColumns = {
                MediaStore.Video.Thumbnails._ID,
                MediaStore.Video.Thumbnails.VIDEO_ID,
                MediaStore.Video.Thumbnails.DATA};
        // The id is a long placed straight into the selection string, so no selection arguments
        // are needed.
        String thumbSelection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + videoId;
        Cursor thumbCursor = context.getContentResolver().query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                thumbColumns, thumbSelection, null, null);
        if (thumbCursor == null) {
            return null;
        }
        if (thumbCursor.moveToFirst()) {
            String thumbPath = thumbCursor.getString(thumbCursor
                    .getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            // For example, a thumbnail row whose file was deleted yields null, and loadDrawable
            // then extracts a frame from the video instead.
            if (new File(thumbPath).exists()) {
                path = thumbPath;
            }
        }
        thumbCursor.close();
        return path;
    }

    /**
     * Sets every item's selected flag to the given value. It touches no views, so callers must
     * refresh the adapter and the share bar themselves.
     */
    private void selectAll(boolean selected) {
        if (selected) {
            for (int i = 0; i < videos.size(); i++) {
                videos.get(i).selected = true;
            }
        } else {
            for (int i = 0; i < videos.size(); i++) {
                videos.get(i).selected = false;
            }
        }
    }

    /**
     * Linear scan that returns the first item whose filePath matches, or null once the list has
     * been refreshed without it.
     */
    private VideoItem findVideo(String path) {
        for (VideoItem v : videos) {
            if (v.filePath.equals(path)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Must run after ButterKnife.bind, because recyclerView is a bound view. It must also run
     * before refreshList, which notifies the adapter created here.
     */
    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapter = new PicsAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds the list from MediaStore and shows the empty text when no row survives the filters
     * in loadVideos. Earlier selections are lost because fresh items are created.
     */
    private void refreshList() {
        videos.clear();
        loadVideos();
        empty.setVisibility(videos.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the share bar with the count in its label. For example, three selected items give the
     * share string followed by "(3)". With none selected, the bar is hidden and the plain label is
     * restored.
     */
    private void updateShareButton() {

        int count = getSelectedCount();
        if (count > 0) {
            llShare.setVisibility(View.VISIBLE);
            btnShare.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            llShare.setVisibility(View.GONE);
            btnShare.setText(R.string.share);
        }
    }

    /**
     * Scans the whole list on every call, and it runs after each row toggle.
     */
    private int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * path is a video's file path, not a content URI. A MediaStore thumbnail file is preferred,
     * scaled to the vault video dimensions. Otherwise a frame is extracted from the video itself.
     * Returns null if the item is no longer listed, no bitmap could be made, destroyed is set, or
     * anything throws.
     */
    @Override
    public Drawable loadDrawable(String path) {
        try {
            VideoItem v = findVideo(path);
            if (v == null) return null;

            Bitmap thumb = null;
            String thumbnailPath = getThumbnailPath(v.videoId);
            if (thumbnailPath != null) {
                // The thumbnail path is recorded on the item, but the bitmap below is still
                // decoded on each load.
                v.thumbnailPath = thumbnailPath;
                // Decodes the thumbnail file using the vault video width and height from the
                // dimension resources as the target size.
                thumb = MediaUtils.decodeSampledBitmap(thumbnailPath, getResources().getDimensionPixelOffset(R.dimen.vault_video_width),
                        getResources().getDimensionPixelOffset(R.dimen.vault_video_height));
            } else {
                // MINI_KIND asks the platform for a small frame taken from the video file itself.
                thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            }
            if (thumb != null) {
                if (!destroyed) {
                    return new BitmapDrawable(getResources(), thumb);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A visible share bar means a selection exists. Back then clears it and reports the press as
     * handled. Otherwise it returns false and leaves the press unhandled.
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
     * Appends to videos without clearing it first, so callers such as refreshList must clear the
     * list or items repeat. Rows arrive newest-modified first, but the final SharedFile.sort with
     * the saved sort type decides the order shown.
     */
    protected void loadVideos() {
        // Thumbnails._ID names the same "_id" column as Video.Media._ID, which is the name used to
        // read it below.
        String[] projection = {
                MediaStore.Video.Thumbnails._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION
        };
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long videoId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
                    // Skips rows that have no path and any file whose path contains this app's
                    // package name.
                    if (filePath != null&&!filePath.contains(context.getPackageName())) {
                        String ext = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length()).toLowerCase();
                        File file = new File(filePath);
                        // Lists only existing files longer than 10 * 1024 = 10240 bytes, so a file
                        // of exactly 10240 bytes is skipped. Size and modification time come from
                        // the file itself, not from MediaStore.
                        if (file.exists() && file.length() > 10 * 1024) {
                            VideoItem v = new VideoItem();
                            v.videoId = videoId;
                            v.size = file.length();
                            v.lastModified = file.lastModified();
                            v.name=file.getName();
                            v.filePath = filePath;
                            v.duration = duration;
                            videos.add(v);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        SharedFile.sort(videos, sortPrefs.getVideoSortType());
    }

    /**
     * Clears all selections, hides the share bar and resets the select-all menu item so its next
     * tap selects everything. It also runs from onStop and from back handling. optionsMenu is null
     * until the menu has been created.
     */
    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        selectAll(false);
        adapter.notifyDataSetChanged();
        llShare.setVisibility(View.GONE);
        if (optionsMenu != null && optionsMenu.findItem(R.id.menu_select) != null) {
            optionsMenu.findItem(R.id.menu_select).setChecked(false);
            optionsMenu.findItem(R.id.menu_select).setIcon(R.drawable.ic_menu_unselected);
        }
    }

    /**
     * Builds file URIs from each selected item's path and passes them to the inherited shareFiles
     * with the generic video MIME type. With nothing selected, nothing happens.
     */
    @OnClick(R.id.btnShare)
    public void onClickShare() {
        int count = getSelectedCount();
        if (count >= 1) {
            ArrayList<Uri> videoUris = new ArrayList<>();
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i).selected) {
                    videoUris.add(Uri.fromFile(new File(videos.get(i).filePath)));
                }
            }
            shareFiles(videoUris, "video/*");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on onCreateOptionsMenu so the select and sort items appear.
        setHasOptionsMenu(true);
        context = getContext();
        sortPrefs = AppPreferences.getInstance(context);
        // default_pic must be a bitmap resource, or this cast throws.
        setPlaceholder(((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the sort menu's items, even if the menu already held some.
        menu.clear();
        inflater.inflate(R.menu.menu_sort, menu);
        optionsMenu = menu;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of the super call is ignored. This method returns true for every id,
        // including ones it does not handle.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_select:
                // wasChecked is the state before toggling. If it was checked, everything is
                // deselected and the unselected icon is shown.
                boolean wasChecked = item.isChecked();
                selectAll(!wasChecked);
                item.setChecked(!wasChecked);
                item.setIcon(wasChecked ? R.drawable.ic_menu_unselected : R.drawable.ic_menu_selected);
                updateShareButton();
                adapter.notifyDataSetChanged();
                break;
            case R.id.menu_sort:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.menu_sort)
                        .setSingleChoiceItems(R.array.sort_list,sortPrefs.getVideoSortType(),new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedFile.sort(videos, which);
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                // The choice is saved after sorting, so the next loadVideos
                                // applies it as well.
                                sortPrefs.setVideoSortType(which);
                            }
                        })
                        .show();

                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen drops any selection and hides the share bar, so on return the list
        // shows nothing selected.
        onClickCancel();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must come before setupRecyclerView and refreshList, which use recyclerView,
        // empty and the adapter.
        ButterKnife.bind(this, view);
        setupRecyclerView();
        refreshList();
    }

    /**
     * filePath is the absolute file path and serves as the key for findVideo and the bitmap caches.
     * thumbnailPath is set only after loadDrawable finds a MediaStore thumbnail.
     */
    public class VideoItem extends SharedFile {
        public long videoId;
        public String thumbnailPath;
        public long duration;
        public String filePath;
    }

    /**
     * Reads the fragment's videos list directly by position and keeps no copy. Any change to
     * videos therefore needs a notify call before the next layout.
     */
    class PicsAdapter extends RecyclerView.Adapter<PicsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.video_list_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Fills the text from the item, then picks a thumbnail source: the memory cache first,
         * then a live weakly held bitmap, and otherwise the inherited loader.
         */
        public void bindItem(ViewHolder holder, int i) {
            VideoItem item = videos.get(i);

            holder.tvDuration.setText(MediaUtils.formatDuration(item.duration));
            holder.tvName.setText(new File(item.filePath).getName());
            // The size is read from the file on each bind, not taken from item.size.
            holder.tvSize.setText(ApkUtils.formatFileSize(new File(item.filePath).length()));

            // The cache key is filePath, the same string loadDrawable later receives.
            String path = item.filePath;
            // Memory cache first, then weakly held bitmaps, otherwise load asynchronously
            if (lruCache.get(path) != null) {
                Bitmap bitmap = lruCache.get(path);
                holder.imageView.setImageBitmap(bitmap);
            } else if (!(bitmapCache.containsKey(path) && bitmapCache.get(path).get() != null
                    && !bitmapCache.get(path).get().isRecycled())) {
                displayLoadingImage(path, holder.imageView);
            } else {
                Bitmap bitmap = bitmapCache.get(path).get();
                holder.imageView.setImageBitmap(bitmap);
            }
            holder.checkBox.setTag(i);
            // The checked state always comes from the item, so a recycled row never keeps the
            // previous item's check mark.
            holder.checkBox.setChecked(videos.get(i).selected);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindItem(holder, position);
        }


        /**
         * Its fields are filled by ButterKnife.bind in the constructor, through the matching
         * ViewHolder_ViewBinding.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(android.support.design.R.id.image)
            public ImageView imageView;
            @BindView(R.id.tvName)
            public TextView tvName;
            @BindView(R.id.tvDuration)
            public TextView tvDuration;
            @BindView(R.id.tvSize)
            public TextView tvSize;
            @BindView(R.id.checkBox)
            public CheckBox checkBox;

            public ViewHolder(View view) {
                super(view);
                ButterKnife.bind(this, view);
                // The whole row is the tap target for toggling selection, not just the checkbox.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the item and updates this checkbox directly instead of rebinding
                        // the row. A row tapped before the layout pass has no position yet.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        VideoItem item = videos.get(getAdapterPosition());
                        item.selected = !item.selected;
                        checkBox.setChecked(item.selected);
                        updateShareButton();
                    }
                });

                // A long press opens the video in a viewer through a FileProvider URI under this
                // app's ".fileprovider" authority, with read permission granted. Failures such as
                // no app able to open it, or a path outside the provider's roots, are printed and
                // ignored.
                view.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = FileProvider.getUriForFile(
                                    context,
                                    context.getPackageName() + ".fileprovider",
                                    new File(videos.get(getAdapterPosition()).filePath));
                            intent.setDataAndType(uri, "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning true consumes the long press, so it does not also count as a
                        // click.
                        return true;
                    }
                });
            }

        }

    }

}
