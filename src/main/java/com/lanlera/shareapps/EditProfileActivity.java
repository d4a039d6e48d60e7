/*
 * Lets the user type a profile name and pick one of six avatars in a grid, then saves both to
 * AppPreferences. selectedId starts from the stored avatar index. Grid taps change it and redraw
 * the grid so the accent background follows the tap. Only Save writes the name and index and
 * closes the screen; leaving any other way keeps the stored values. getAvatarRes is also used by
 * the home screen to turn the stored index into a drawable.
 */
package com.lanlera.shareapps;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.filetransfer.copydata.cloneit.R;

/**
 * Edits the profile name and avatar that the home screen shows and peers see during a transfer.
 */
public class EditProfileActivity extends AppCompatActivity {
    /**
     * Position in this array is the stored profile id, so reordering it changes every saved user's
     * avatar.
     */
    private static final int[] AVATARS = {R.drawable.avatar_0, R.drawable.avatar_1, R.drawable.avatar_2,
            R.drawable.avatar_3, R.drawable.avatar_4, R.drawable.avatar_5};

    private EditText etName;
    private AvatarAdapter adapter;
    private int selectedId;

    /**
     * Any id outside the avatar list gets the first avatar.
     */
    public static int getAvatarRes(int id) {
        // With six entries, ids 0 to 5 map directly, while 6 or -1 gets AVATARS[0].
        if (id >= 0 && id < AVATARS.length) {
            return AVATARS[id];
        }
        return AVATARS[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        final AppPreferences preferences = AppPreferences.getInstance(getApplicationContext());
        selectedId = preferences.getProfileId();

        etName = findViewById(R.id.etName);
        etName.setText(preferences.getProfileName());

        GridView gridAvatar = findViewById(R.id.gridAvatar);
        adapter = new AvatarAdapter();
        gridAvatar.setAdapter(adapter);
        gridAvatar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedId = position;
                // Rebinds every visible cell so the old and new choices swap backgrounds in
                // getView.
                adapter.notifyDataSetChanged();
            }
        });

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                // An empty name falls back to the device model, the default name.
                preferences.setProfileName(TextUtils.isEmpty(name) ? Build.MODEL : name);
                // selectedId is a grid position, which is the same AVATARS index that getAvatarRes
                // reads later.
                preferences.setProfileId(selectedId);
                finish();
            }
        });
    }

    private class AvatarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return AVATARS.length;
        }

        @Override
        public Object getItem(int position) {
            return AVATARS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as it is; only its image and background are reset below.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                // 72 dp in pixels: at density 2.0 this is 144 px, with 16 px padding from size / 9
                // in integer division.
                int size = (int) (72 * getResources().getDisplayMetrics().density);
                int padding = size / 9;
                imageView = new ImageView(EditProfileActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setPadding(padding, padding, padding, padding);
            }
            imageView.setImageResource(AVATARS[position]);
            // The chosen avatar sits on an accent square.
            imageView.setBackgroundColor(position == selectedId
                    ? getResources().getColor(R.color.colorAccent) : Color.TRANSPARENT);
            return imageView;
        }
    }
}
