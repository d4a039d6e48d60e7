/*
 * Builds and shows an exit confirmation dialog that can list promoted apps not yet on the device,
 * each row opening that app's store page. showMoreApps tests each candidate package with
 * isInstalled, the caller's excludes list and a minimum API level. It inflates one row into the
 * container for each candidate that passes, and records whether any row was added so it can choose
 * between the custom view and a plain message. Row clicks go to openMarket, which builds a store
 * URI whose referrer names the calling app, mapped to a short code for one target.
 */
package com.lanlera.moreapps;

import static com.lanlera.moreapps.AppUtils.isInstalled;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class MoreAppsDialog {

    /**
     * Shows an exit dialog. The OK button finishes the activity and Cancel only dismisses it. When
     * listOtherApps is true, excludes must be non-null because every entry consults it. Rows are added
     * in code order: app lock, backup or share, screenshot, video compress, QR reader, call
     * recorder.
     */
    public static boolean showMoreApps(final Activity activity, boolean listOtherApps, List<String> excludes) {
        // The application context is used only for the installed-package checks. The activity
        // inflates the rows and backs the builder, so the dialog and its rows take the activity's
        // theme.
        Context context = activity.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Every row that is added sets this to true. It stays false when listOtherApps is false,
        // which selects the plain-message path at the end.
        boolean hasMoreApps = false;
        if (listOtherApps) {
            // The container view is inflated before any check runs, and it is simply discarded
            // when no row ends up in it. With a null root, the item layouts' root layout params
            // are not applied to any parent.
            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_more_apps, null);
            LinearLayout ll = view.findViewById(R.id.llContainer);
            // Each block below uses the same pattern. It skips the row if the package is
            // installed, excluded or above the device's API level. Otherwise it inflates a row,
            // wires the click to openMarket with the same package, fills in name, description and
            // icon, and appends the row in this order.
            if (!isInstalled(context, "com.lanlera.easyapplocker")) {
                if (!excludes.contains("com.lanlera.easyapplocker")) {
                    View item = LayoutInflater.from(activity).inflate(R.layout.dialog_more_app_item, null);
                    // The package literal appears in both the check and the click handler, so
                    // renaming a target means changing both places.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarket(activity, "com.lanlera.easyapplocker");
                        }
                    });
                    ((TextView) item.findViewById(R.id.name)).setText(R.string.app_lock);
                    ((TextView) item.findViewById(R.id.desc)).setText(R.string.applock_desc);
                    ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.icon_app_lock);
                    ll.addView(item);
                    hasMoreApps = true;
                }
            }
            // Both backup packages are checked up front, and either one being installed suppresses
            // the backup row.
            boolean backupInstalled = isInstalled(context, "com.lanlera.backup.smscontacts");
            boolean backupProInstalled = isInstalled(context, "com.lanlera.backup.smscontactspro");
            // Offer the share app only when the backup app is not offered
            if (!backupInstalled && !backupProInstalled && !excludes.contains("com.lanlera.backup.smscontacts")) {
                View item = LayoutInflater.from(activity).inflate(R.layout.dialog_more_app_item, null);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMarket(activity, "com.lanlera.backup.smscontacts");
                    }
                });
                ((TextView) item.findViewById(R.id.name)).setText(R.string.super_backup);
                ((TextView) item.findViewById(R.id.desc)).setText(R.string.super_backup_desc);
                ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.icon_super_backup);
                ll.addView(item);
                hasMoreApps = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (!isInstalled(context, "com.lanlera.share") && !excludes.contains("com.lanlera.share")) {
                    View item = LayoutInflater.from(activity).inflate(R.layout.dialog_more_app_item, null);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarket(activity, "com.lanlera.share");
                        }
                    });
                    ((TextView) item.findViewById(R.id.name)).setText(R.string.super_share);
                    ((TextView) item.findViewById(R.id.desc)).setText(R.string.super_share_desc);
                    ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.icon_super_share);
                    ll.addView(item);
                    hasMoreApps = true;
                }
            }
            // The screenshot row needs API 21 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!isInstalled(context, "com.lanlera.screenshot") && !excludes.contains("com.lanlera.screenshot")) {
                    View item = LayoutInflater.from(activity).inflate(R.layout.dialog_more_app_item, null);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarket(activity, "com.lanlera.screenshot");
                        }
                    });
                    ((TextView) item.findViewById(R.id.name)).setText(R.string.screenshot);
                    ((TextView) item.findViewById(R.id.desc)).setText(R.string.screenshot_desc);
                    ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.icon_screenshot);
                    ll.addView(item);
                    hasMoreApps = true;
                }
            }
            // The video compress row needs API 19 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!isInstalled(context, "com.lanlera.videocompress") && !excludes.contains("com.lanlera.videocompress")) {
                    View item = LayoutInflater.from(activity).inflate(R.layout.dialog_more_app_item, null);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarket(activity, "com.lanlera.videocompress");
                        }
                    });
                    ((TextView) item.findViewById(R.id.name)).setText(R.string.video_compress);
                    ((TextView) item.findViewById(R.id.desc)).setText(R.string.video_compress_desc);
                    ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.icon_video_compress);
                    ll.addView(item);
                    hasMoreApps = true;
                }
            }
            // The QR reader row has the same API 19 gate, but in its own block. Its package is
            // also the only one for which openMarket rewrites the referrer source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (!isInstalled(context, "com.betteridea.barcode.qrcode") && !excludes.contains("com.betteridea.barcode.qrcode")) {
                    View item = LayoutInflater.from(activity).inflate(R.layout.dialog_more_app_item, null);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarket(activity, "com.betteridea.barcode.qrcode");
                        }
                    });
                    ((TextView) item.findViewById(R.id.name)).setText(R.string.qrcode_reader);
                    ((TextView) item.findViewById(R.id.desc)).setText(R.string.qrcode_reader_desc);
                    ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.icon_qrcode_reader);
                    ll.addView(item);
                    hasMoreApps = true;
                }
            }
            // The call recorder row needs API 21 or higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Either recorder package hides the row, but only com.lanlera.callrecorder is matched
                // against excludes.
                boolean recorderInstalled = isInstalled(context, "com.lanlera.callrecorder");
                boolean otherRecorderInstalled = isInstalled(context, "com.cherinbo.callrecorder");
                if (!recorderInstalled && !otherRecorderInstalled && !excludes.contains("com.lanlera.callrecorder")) {
                    View item = LayoutInflater.from(activity).inflate(R.layout.dialog_more_app_item, null);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openMarket(activity, "com.lanlera.callrecorder");
                        }
                    });
                    ((TextView) item.findViewById(R.id.name)).setText(R.string.call_recorder);
                    ((TextView) item.findViewById(R.id.desc)).setText(R.string.call_recorder_desc);
                    ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.icon_callrecorder);
                    ll.addView(item);
                    hasMoreApps = true;
                }
            }
            // The custom view is used only if at least one row was added. Otherwise the plain
            // message below is used, even when listOtherApps is true.
            if (hasMoreApps) {
                // The title and the custom view are set together here, while the no-rows path puts
                // the same string in as the message instead.
                builder.setTitle(R.string.exit);
                builder.setView(view);
            }
        }

        // This covers two cases: listOtherApps was false, or every candidate was filtered out.
        if (!hasMoreApps) {
            builder.setMessage(R.string.exit);
        }
        // A null listener means Cancel only dismisses the dialog, and the activity keeps running.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only this positive button finishes the activity. A back press or an outside tap
                // just dismisses the dialog.
                activity.finish();
            }
        });
        builder.create().show();
        // The method returns as soon as the dialog is shown, so true says nothing about which
        // button the user will press.
        return true;
    }

    private static void openMarket(Activity activity, String pkg) {
        try {
            String from = activity.getPackageName();
            // The referrer source is rewritten only for the QR reader target, where a known
            // calling package becomes a short code. For any other target, or an unknown caller,
            // the full package name is sent.
            if (pkg.equals("com.betteridea.barcode.qrcode")) {
                if (from.equals("com.lanlera.screenshot")) {
                    from = "app1";
                } else if (from.equals("com.lanlera.easyapplocker")) {
                    from = "app2";
                } else if (from.equals("com.lanlera.backup.smscontacts")) {
                    from = "app3";
                }
                // These separate ifs still map at most one value, because an already mapped "appN"
                // never equals a later package name.
                if (from.equals("com.lanlera.videocompress")) {
                    from = "app4";
                }
                if (from.equals("com.lanlera.share")) {
                    from = "app5";
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + pkg + "&referrer=utm_source%3D" + from + "%26utm_medium%3DExitDialog"));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
