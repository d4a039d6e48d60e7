/*
 * Shows a bottom-sheet grid of apps that can receive a share, plus a Wi-Fi option, and hands the
 * chosen app the share intent. Callers use start, which builds the launching intent and stashes
 * the file list in PermissionActivity.PendingShare. launchTarget later attaches that stash to the
 * chosen intent, while the Wi-Fi path moves it to WifiMainActivity instead. onCreate builds the
 * adapter and sets its priorities and history before onPostCreate attaches it to the list.
 */
package com.lanlera.shareapps.shareactivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.PermissionActivity;
import com.lanlera.shareapps.utils.AnalyticsHelper;
import com.lanlera.shareapps.wifi.WifiMainActivity;
import com.lanlera.shareapps.wifi.WifiMainFragment;

import java.util.ArrayList;
import java.util.List;

public class MyShareChooserActivity extends BaseShareActivity {

	private ShareAdapter adapter;
	private RecyclerView shareList;
	private boolean historyEnabled;
	/**
	 * Loaded lazily through getHistory and reused afterwards.
	 */
	private ShareHistory history;

	private ShareHistory getHistory() {
		if (history == null) {
			history = ShareHistory.getInstance(this);
		}
		return history;
	}

	/**
	 * Files are not put in the intent. They are stashed and attached when a target is picked. A
	 * null list clears any earlier stash.
	 */
	public static void start(Context context, Intent shareIntent, ArrayList<Uri> pendingFiles) {
		// The stash is set before startActivity, so it is in place by the time a target is picked.
		Intent intent = new ShareIntentBuilder(context).setShareIntent(shareIntent).build();
		PermissionActivity.PendingShare.setPending(pendingFiles);
		context.startActivity(intent);
	}

	private void setHistoryEnabled(boolean enabled) {
		this.historyEnabled = enabled;
		// Disabling passes null, so the adapter gets no history. This call needs the adapter to
		// exist already, which is why it runs at the end of onCreate.
		adapter.setHistory(enabled ? getHistory() : null);
	}

	private ShareAdapter createAdapter() {
		Intent intent = getIntent();
		// A "shareIntents" list wins over a single "shareIntent" extra when both are present.
		if (intent.hasExtra("shareIntents")) {
			ArrayList<Intent> intents = intent.getParcelableArrayListExtra("shareIntents");
			return new ShareAdapter(this, intents);
		} else {
			Intent target = intent.getParcelableExtra("shareIntent");
			return new ShareAdapter(this, target);
		}
	}

	private void launchTarget(Intent intent, ResolveInfo info) {
		// The pick is recorded and saved before launching, so it is kept even if the launch below
		// fails.
		if (historyEnabled) {
			ShareHistory history = getHistory();
			history.addPackage(info.activityInfo.packageName);
			history.save(this);
		}
		// shouldIntercept returns false here, so every pick is launched unless a subclass
		// overrides it; an intercepted pick just closes the chooser.
		if (!shouldIntercept(intent, info)) {
			try {
				// Files go out as EXTRA_STREAM only when a stash exists; otherwise the intent is
				// sent as built.
				if (PermissionActivity.PendingShare.hasPending()) {
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, PermissionActivity.PendingShare.takePending());
				}
				startActivity(intent);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}
		} else {
			finish();
		}
	}

	private void showVpnWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.share_by_wifi);
		builder.setMessage(R.string.turn_off_vpn);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	public void setPriorityPackages(List<String> packages) {
		adapter.setPriorityPackages(packages);
	}

	public boolean shouldIntercept(Intent intent, ResolveInfo info) {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bs_activity_bottom_sheet_share);
		shareList = findViewById(R.id.bs_list);
		shareList.setHasFixedSize(true);
		shareList.setLayoutManager(new GridLayoutManager(this, 4));
		adapter = createAdapter();
		adapter.setOnTargetSelectedListener(new ShareAdapter.OnTargetSelectedListener() {
			@Override
			public void onTargetSelected(Intent intent, ResolveInfo info) {
				launchTarget(intent, info);
			}
		});
		LinearLayout llWifi = findViewById(R.id.llWifi);
		llWifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsHelper.getInstance(getApplicationContext()).logEvent(AnalyticsHelper.clickWifiShareEvent);
				if (WifiMainFragment.isVpnUsed(getApplicationContext(), false)) {
					//is using vpn
					// Checked before the stash is taken, so the next choice still shares the files.
					showVpnWarning();
					return;
				}
				Intent target = getIntent().getParcelableExtra("shareIntent");
				// as in createAdapter, a "shareIntents" list takes precedence: its first intent is sent
				if (getIntent().hasExtra("shareIntents")) {
					target = getIntent().<Intent>getParcelableArrayListExtra("shareIntents").get(0);
				}
				ArrayList<Uri> uris = new ArrayList<>();
				// Only a single-file ACTION_SEND reads its stream from the intent;
				// ACTION_SEND_MULTIPLE takes the stash, and any other action leaves the list
				// empty.
				if (target.getAction().equals(Intent.ACTION_SEND)) {
					uris.add(target.getParcelableExtra(Intent.EXTRA_STREAM));
				} else if (target.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
					uris = PermissionActivity.PendingShare.takePending();
				}
				Intent intent = new Intent(MyShareChooserActivity.this, WifiMainActivity.class);
				intent.putExtra("type", target.getType());
				// The list is re-stashed rather than put in the intent, the same way the chooser
				// itself receives files.
				PermissionActivity.PendingShare.setPending(uris);
				startActivity(intent);
				finish();
			}
		});

		Intent intent = getIntent();
		if (intent.hasExtra("priority")) {
			ArrayList<String> priorities = intent.getStringArrayListExtra("priority");
			setPriorityPackages(priorities);
		}
		// History defaults to on when the caller sets no "history" extra.
		setHistoryEnabled(intent.getBooleanExtra("history", true));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The adapter is attached here, after onCreate has set its priorities and history.
		shareList.setAdapter(adapter);
	}
}
