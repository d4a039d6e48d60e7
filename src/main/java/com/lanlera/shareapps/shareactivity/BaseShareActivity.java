/*
 * Makes every subclass's window a full-width strip anchored to the bottom edge, as tall as its
 * content, once creation has finished.
 */
package com.lanlera.shareapps.shareactivity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * Base of the share chooser: its window sits at the bottom of the screen at full width, as a
 * bottom sheet.
 */
public class BaseShareActivity extends AppCompatActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set after the content view, which would reset the size of a floating window.
        getWindow().setGravity(Gravity.BOTTOM);
        // Width fills the screen and height follows the content, so a short list makes a short
        // sheet.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
