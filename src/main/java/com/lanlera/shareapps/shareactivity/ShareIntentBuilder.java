/*
 * Wraps a share Intent as the "shareIntent" extra of an explicit Intent for
 * MyShareChooserActivity. setShareIntent has to come before build, or that extra is null.
 */
package com.lanlera.shareapps.shareactivity;

import android.content.Context;
import android.content.Intent;

/**
 * Makes the Intent that opens MyShareChooserActivity for a share intent.
 */
public class ShareIntentBuilder {
    private Context context;
    private Intent shareIntent;

    public ShareIntentBuilder(Context context) {
        this.context = context;
    }

    public ShareIntentBuilder setShareIntent(Intent shareIntent) {
        this.shareIntent = shareIntent;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, MyShareChooserActivity.class);
        intent.putExtra("shareIntent", shareIntent);
        return intent;
    }
}
