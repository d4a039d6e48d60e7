/*
 * Base fragment that opens the share chooser for one or more uris and logs each share click.
 * shareFile and shareFiles set shareCompleted. When the fragment is started again, onStart reads
 * that flag and, inside an InterstitialActivity, shows the ad dialog if more than 30 s have passed
 * since the last interstitial. onStart and onResume then clear the flag.
 */
package com.lanlera.shareapps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;
import com.lanlera.shareapps.utils.AnalyticsHelper;

import java.util.ArrayList;

public class ShareFragment extends Fragment {
    protected boolean shareCompleted=false;

    protected void shareFile(Uri uri, String mimeType) {
        Bundle bundle=new Bundle();
        bundle.putString("type",mimeType);
        AnalyticsHelper.getInstance(getContext()).logEventWithBundle(AnalyticsHelper.clickShareEvent,bundle);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        if (getContext()!=null)
        MyShareChooserActivity.start(getContext(),intent,null);
        shareCompleted=true;
    }

    protected void shareFiles(ArrayList<Uri> uris, String mimeType) {
        Bundle bundle=new Bundle();
        bundle.putString("type",mimeType);
        // The click is logged before the list is checked, so a null or empty list is counted but
        // starts nothing and leaves shareCompleted unchanged.
        AnalyticsHelper.getInstance(getContext()).logEventWithBundle(AnalyticsHelper.clickShareEvent,bundle);
        if (uris!=null&&uris.size()!=0) {
            Intent intent;
            // Several uris use ACTION_SEND_MULTIPLE and pass the list to the chooser instead of
            // EXTRA_STREAM; a single uri goes in EXTRA_STREAM with a null list.
            if (uris.size() > 1)
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            else {
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            intent.setType(mimeType);
            if (getContext()!=null)
                MyShareChooserActivity.start(getContext(), intent, uris.size() > 1 ? uris : null);
            shareCompleted = true;
        }
    }

    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        shareCompleted=false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (shareCompleted) {
            // Example: with the last ad shown at time T, a return at T+45000 ms gives 45000 >
            // 30000, so the dialog is offered; at T+20000 it is not.
            if (getActivity() instanceof  InterstitialActivity &&System.currentTimeMillis()-AppPreferences.getInstance(getContext()).getLastInterstitialAdShowTime()>30000)
                ((InterstitialActivity) getActivity()).showAdDialog();
        }
        shareCompleted=false;
    }
}
