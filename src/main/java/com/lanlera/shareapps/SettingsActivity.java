/*
 * Builds the settings screen from the preferences XML; the values it changes go to the default
 * SharedPreferences that AppPreferences reads.
 */
package com.lanlera.shareapps;

import android.os.Bundle;

import com.filetransfer.copydata.cloneit.R;

/**
 * Settings read through AppPreferences: system apps in the Apps tab and its sort order.
 */
public class SettingsActivity extends DelegatePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
