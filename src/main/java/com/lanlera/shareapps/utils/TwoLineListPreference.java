/*
 * Forwards all four constructors unchanged to ListPreference and changes only view binding. After
 * the superclass binds the row, onBindView finds the standard title view and turns off its
 * single-line mode.
 */
package com.lanlera.shareapps.utils;

import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * List preference whose title may wrap onto multiple lines.
 */
public class TwoLineListPreference extends ListPreference {

    public TwoLineListPreference(Context context) {
        super(context);
    }

    public TwoLineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TwoLineListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The four-argument ListPreference constructor exists only from Lollipop on, hence the API
     * marker.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TwoLineListPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Runs on every bind, after super so it overrides the layout's single-line setting. A row
     * without android.R.id.title is left as it is.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView titleView = view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
