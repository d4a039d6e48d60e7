/*
 * Lists music from the device's media store in a RecyclerView, lets the user pick tracks by
 * tapping rows, and hands the chosen files to ShareFragment's shareFiles. loadAudioFiles fills
 * audioFiles, which PicsAdapter holds as its source list. A search query swaps in a filtered copy
 * as displayList, but both lists hold the same AudioFile objects, so a selection made in either
 * shows in both. Selection is kept in each AudioFile's selected flag and read from the full list
 * by countSelected, updateShareButton and onClickShare. The views are bound in onViewCreated, so
 * methods that touch them depend on that having run.
 */
package com.lanlera.shareapps.music;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.AppPreferences;
import com.lanlera.shareapps.ShareFragment;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.ApkUtils;
import com.lanlera.shareapps.utils.MediaUtils;
import android.support.v7.widget.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicFragment extends ShareFragment implements
        SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * The adapter shares this list by reference as its sourceList. loadAudioFiles clears and
     * refills it in place, so that reference stays valid.
     */
    protected ArrayList<AudioFile> audioFiles = new ArrayList<>();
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
     * Set in onCreate. It is used for the content resolver, the preferences and the FileProvider
     * URI.
     */
    private Context context;
    private AppPreferences preferences;
    private PicsAdapter adapter;
    private Menu optionsMenu;
    private SearchView searchView;
    /**
     * Null or empty means no filter. onQueryTextChange sets it.
     */
    private String searchQuery;

    /**
     * Marks every loaded file, including any that a search filter hides. It does not redraw rows
     * or the share bar; callers do that.
     */
    private void setAllSelected(boolean selected) {
        if (selected) {
            for (int i = 0; i < audioFiles.size(); i++)
                audioFiles.get(i).selected = true;
        } else {
            for (int i = 0; i < audioFiles.size(); i++)
                audioFiles.get(i).selected = false;
        }
    }

    /**
     * recyclerView is null until ButterKnife.bind runs in onViewCreated. This method also creates
     * adapter, which later methods use without a null check.
     */
    private void setupRecyclerView() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        adapter = new PicsAdapter(audioFiles);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reloads the media list first, so the empty text reflects a fresh query. notifyDataSetChanged
     * then redraws the rows from the refilled list.
     */
    private void updateEmptyView() {
        loadAudioFiles();
        empty.setVisibility(audioFiles.size() == 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Example: with three files selected, the bar is shown and the button reads the share label
     * followed by "(3)". With zero selected, the bar is hidden and the plain label comes back.
     */
    private void updateShareButton() {
        int count = countSelected();
        if (count > 0) {
            llShare.setVisibility(View.VISIBLE);
            btnShare.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            llShare.setVisibility(View.GONE);
            btnShare.setText(R.string.share);
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (llShare != null && llShare.getVisibility() == View.VISIBLE) {
            onClickCancel();
            return true;
        }
        return false;
    }

    /**
     * Counts across audioFiles, not the filtered list, so selected files hidden by a search still
     * count.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < audioFiles.size(); i++) {
            if (audioFiles.get(i).selected)
                count++;
        }
        return count;
    }

    class PicsAdapter extends RecyclerView.Adapter {

        private List<AudioFile> sourceList;

        /**
         * Either sourceList itself, when no query is set, or a new filtered list that holds the
         * same AudioFile objects.
         */
        private List<AudioFile> displayList;

        /**
         * Both fields start as the same list, so the first display shows audioFiles unfiltered.
         */
        public PicsAdapter(List<AudioFile> audioFiles) {
            this.sourceList = audioFiles;
            this.displayList = audioFiles;
        }

        /**
         * Matches the query as a case-insensitive substring of the title or the artist. Example:
         * the query "bea" keeps the title "Beach Walk" and the artist "Beatrix". Returning
         * sourceList for an empty query lets a later in-place sort show without filtering again.
         */
        private List<AudioFile> buildFilteredList() {
            if (TextUtils.isEmpty(searchQuery))
                return sourceList;
            List<AudioFile> filteredList = new ArrayList<>();
            for (AudioFile audio : sourceList) {
                if (audio.title.toString().toUpperCase().contains(searchQuery.toUpperCase()) || audio.artist.toString().toUpperCase().contains(searchQuery.toUpperCase()))
                    filteredList.add(audio);
            }
            return filteredList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.audio_list_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Rebuilds displayList from the current searchQuery and redraws all rows. Call it after
         * audioFiles is reordered or the query changes.
         */
        public void applyFilter() {
            this.displayList = buildFilteredList();
            super.notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // position indexes displayList, which can be shorter than audioFiles while a search is
            // active.
            AudioFile audioFile = displayList.get(position);

            viewHolder.tvDuration.setText(MediaUtils.formatDuration(audioFile.duration));
            viewHolder.tvName.setText(audioFile.title);
            viewHolder.tvArtist.setText(audioFile.artist);
            // The size is read from disk on each bind, not taken from the size that loadAudioFiles
            // stored.
            viewHolder.tvSize.setText(ApkUtils.formatFileSize(new File(audioFile.filePath).length()));

            viewHolder.checkBox.setTag(position);
            viewHolder.checkBox.setChecked(displayList.get(position).selected);

        }

        @Override
        public int getItemCount() {
            return displayList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.tvName)
            public TextView tvName;
            @BindView(R.id.tvDuration)
            public TextView tvDuration;
            @BindView(R.id.tvSize)
            public TextView tvSize;
            @BindView(R.id.tvArtist)
            public TextView tvArtist;
            @BindView(R.id.checkBox)
            public CheckBox checkBox;

            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns -1 (NO_POSITION) while the adapter is
                        // updating, so the bounds check ignores such clicks.
                        int position = getAdapterPosition();
                        if (position >= 0 && position < displayList.size()) {
                            AudioFile audioFile = displayList.get(position);

                            // Flips the flag on the shared AudioFile and sets the checkbox
                            // directly instead of rebinding the row.
                            audioFile.selected = !audioFile.selected;
                            checkBox.setChecked(audioFile.selected);
                            updateShareButton();
                        }


                    }

                });
                // A long press opens the track in another app instead of toggling it. Returning
                // true consumes the press, so the normal click does not also fire.
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int position = getAdapterPosition();
                        if (position >= 0 && position < displayList.size()) {
                            try {


                                AudioFile audioFile = displayList.get(position);
                                Uri uri = FileProvider.getUriForFile(context,
                                        context.getPackageName() + ".fileprovider",
                                        new File(audioFile.filePath));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(uri, "audio/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);


                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        return true;
                    }
                });

            }
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search, select and sort items
        // never appear.
        setHasOptionsMenu(true);

        context = getContext();
        preferences = AppPreferences.getInstance(context);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu so inflating menu_main does not add them twice.
        menu.clear();
        inflater.inflate(R.menu.menu_main, menu);
        // Kept so onClickCancel can reset the select-all item.
        optionsMenu = menu;

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.video_layout, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_select:
                // isChecked is the item's state before this tap. Example: an unchecked item
                // selects every file, becomes checked and shows ic_menu_selected; the next tap
                // deselects all and shows ic_menu_unselected again.
                boolean isChecked = item.isChecked();
                setAllSelected(!isChecked);
                item.setChecked(!isChecked);
                item.setIcon(isChecked ? R.drawable.ic_menu_unselected : R.drawable.ic_menu_selected);
                updateShareButton();
                adapter.notifyDataSetChanged();

                break;
            case R.id.menu_sort:
                // Sorts audioFiles in place, then filters again so a separate filtered displayList
                // takes the new order too.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.menu_sort)
                        .setSingleChoiceItems(R.array.sort_list, preferences.getMusicSortType(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index chosen in sort_list. It goes straight to
                                // SharedFile.sort as the sort type and is saved, so loadAudioFiles
                                // uses the same order next time.
                                SharedFile.sort(audioFiles, which);
                                adapter.applyFilter();
                                dialog.dismiss();
                                preferences.setMusicSortType(which);


                            }
                        }).show();


                break;

        }
        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Runs on each change to the text and filters the full list again on the main thread.
        this.searchQuery = newText;
        adapter.applyFilter();
        return false;
    }

    @OnClick(R.id.btnCancel)
    public void onClickCancel() {
        setAllSelected(false);
        adapter.notifyDataSetChanged();
        llShare.setVisibility(View.GONE);
        if (optionsMenu != null && optionsMenu.findItem(R.id.menu_select) != null) {
            optionsMenu.findItem(R.id.menu_select).setChecked(false);
            optionsMenu.findItem(R.id.menu_select).setIcon(R.drawable.ic_menu_unselected);
        }
    }

    @OnClick(R.id.btnShare)
    public void onClickShare() {
        int number = countSelected();
        if (number >= 1) {
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i = 0; i < audioFiles.size(); i++) {
                if (audioFiles.get(i).selected) {
                    uris.add(Uri.fromFile(new File(audioFiles.get(i).filePath)));
                }
            }
            shareFiles(uris, "audio/*");
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the selection whenever the fragment stops, so nothing is selected on return.
        onClickCancel();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here: the fields must be bound before setupRecyclerView reads
        // recyclerView, and adapter must exist before updateEmptyView calls notifyDataSetChanged.
        ButterKnife.bind(this, view);
        setupRecyclerView();
        updateEmptyView();
    }

    /**
     * Queries the media store for entries flagged as music, newest modified first. It keeps only
     * entries whose path does not contain this app's package name, whose file exists, and whose
     * size is over 10 * 1024 = 10240 bytes. Example: a 9000-byte clip is skipped. The final sort
     * by the saved preference replaces the query's date order.
     */
    protected void loadAudioFiles() {
        audioFiles.clear();
        String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
        String[] projection = {MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Images.Media.DATA,
                MediaStore.Audio.Media.DURATION};

        // query can return null. In that case the list stays empty and only the sort runs.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
                MediaStore.Audio.Media.DATE_MODIFIED + " desc");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                    String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));

                    if (filePath != null && !filePath.contains(context.getPackageName())) {
                        File file = new File(filePath);
                        if (file.exists() && file.length() > 10 * 1024) {
                            AudioFile audioFile = new AudioFile();
                            audioFile.mediaId = id;
                            audioFile.filePath = filePath;
                            audioFile.duration = duration;
                            audioFile.artist = artist;
                            audioFile.title = title;
                            audioFile.size = file.length();
                            audioFile.lastModified = file.lastModified();

                            // name is set to the title, so SharedFile's name comparators sort
                            // tracks by title.
                            audioFile.name = title;
                            audioFiles.add(audioFile);
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        AudioFile.sort(audioFiles, preferences.getMusicSortType());
    }

    /**
     * Adds media-store fields to SharedFile. filePath holds the track's path, while the inherited
     * path field is left unset here.
     */
    public class AudioFile extends SharedFile {
        public long mediaId;
        public String filePath;
        public long duration;
        public String title;
        public String artist;
    }


}
