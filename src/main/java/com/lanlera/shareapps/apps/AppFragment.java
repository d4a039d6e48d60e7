/*
 * Lists the device's installed apps in a searchable, sortable list and lets the user share, back
 * up, uninstall or open the details of each one. AppLoadTask fills the shared apps list one app at
 * a time, and PackageChangeReceiver adds or removes entries as packages change. The adapter holds
 * that same list and re-filters it by the search query on every notifyDataSetChanged. Selection
 * lives in each InstalledApp's selected flag, which the row checkboxes, the select-all menu item
 * and the share bar all read or write. ShareApkTask copies the chosen APK files into the backup
 * directory, then either shares them or reports a finished backup.
 */
package com.lanlera.shareapps.apps;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.filetransfer.copydata.cloneit.R;
import com.lanlera.shareapps.AppPreferences;
import com.lanlera.shareapps.ImageLoaderFragment;
import com.lanlera.shareapps.sort.SharedFile;
import com.lanlera.shareapps.utils.ApkUtils;
import com.lanlera.shareapps.utils.ApkUtils.InstalledApp;
import com.lanlera.shareapps.utils.PoolAsyncTask;
import com.lanlera.shareapps.utils.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppFragment extends ImageLoaderFragment implements SearchView.OnCloseListener,
		SearchView.OnQueryTextListener,
		OnItemClickListener {
	/**
	 * True from onCreate until onDestroy; task callbacks check it before touching the list or
	 * adapter, because they can finish after the fragment is gone.
	 */
	private boolean isCreated = false;
	private PackageManager packageManager;
	/**
	 * Master list, passed by reference to the adapter as allApps, so clear, add, remove and sort
	 * calls here show up after the adapter's next notifyDataSetChanged.
	 */
	private List<InstalledApp> apps = new ArrayList<InstalledApp>();
	private AppListAdapter adapter;

	private ListView listView;
	/**
	 * Current search text; null or empty means no filtering.
	 */
	private String query;
	private SearchView searchView;
	/**
	 * False while AppLoadTask runs; until it turns true, getView only shows icons that are already
	 * cached.
	 */
	private boolean loadFinished = false;
	@BindView(R.id.btnShare)
    protected Button btnShare;
	@BindView(R.id.btnCancel)
	protected Button btnCancel;
	@BindView(R.id.llShare)
	protected LinearLayout llShare;

	private Menu menu;
	private AppPreferences settings;

	private Context context;

	private PackageChangeReceiver receiver;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for ShareApkTask, which copies files and shows toasts with it.
		this.context = context;
		settings = AppPreferences.getInstance(this.context);

	}

	/**
	 * Clears every selection, hides the share bar and resets the select-all item so its checked
	 * state matches; menu is null until the options menu has been created.
	 */
	@OnClick(R.id.btnCancel)
	public void onClickCancel(){
		setAllSelected(false);
		adapter.notifyDataSetChanged();
		llShare.setVisibility(View.GONE);
		if (menu != null) {
			if (menu.findItem(R.id.menu_select) != null) {
				menu.findItem(R.id.menu_select).setChecked(false);
				menu.findItem(R.id.menu_select).setIcon(R.drawable.ic_menu_unselected);
			}

		}
	}

	@OnClick(R.id.btnShare)
	public void onClickShare(){
		if (countSelected() < 1){
			return;
		}
		List<InstalledApp> tempApps = new ArrayList<InstalledApp>();

		for (int i = 0; i < apps.size(); i++) {
			if (apps.get(i).selected){
				tempApps.add(apps.get(i));
			}
		}
		// Wrapped in a one-element array because the task reads its list as params[0].
		new ShareApkTask(true).executeOnPool(new List[]{tempApps});
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Builds the per-app menu with the app's icon and name as its header; the item ids 1 to 5
	 * added here must match the switch in onContextItemSelected.
	 */
	private final OnCreateContextMenuListener contextMenuListener = new OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

			int position = info.position;
			// Stale positions can arrive after the list shrinks, for example after a package
			// removal.
			if (position < 0 || position >= adapter.getCount()) {
				return;
			}

			InstalledApp apk = (InstalledApp) listView.getItemAtPosition(position);

			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			View titleView = layoutInflater.inflate(R.layout.install_menu_title,
			    null, false);

			ImageView icon = titleView.findViewById(android.support.v4.R.id.icon);
			displayImage(apk.packageName, icon);
			TextView tv = titleView.findViewById(R.id.name);
			if (apk.name != null) {
				tv.setText(apk.name);
			}
			menu.setHeaderView(titleView);

			menu.add(Menu.NONE, 1, Menu.NONE, R.string.share_apk);
			menu.add(Menu.NONE, 5, Menu.NONE, R.string.share_link);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.backup);
			menu.add(Menu.NONE, 3, Menu.NONE, R.string.uninstall);
			menu.add(Menu.NONE, 4, Menu.NONE, R.string.details);
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
		if (position >= 0 && position < adapter.getCount()) {
			InstalledApp apk = (InstalledApp) listView.getItemAtPosition(position);

			List<InstalledApp> tempApps = new ArrayList<InstalledApp>();
			tempApps.add(apk);

			switch (item.getItemId()) {
			case 1:
				new ShareApkTask(true).executeOnPool(new List[]{tempApps});
				break;
			case 5:
				shareMarketLink(apk.packageName);
				break;
			case 2:
				new ShareApkTask(false).executeOnPool(new List[]{tempApps});
				break;
			case 3:
				Uri packageURI = Uri.parse("package:" + apk.packageName);
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
				    packageURI);
				startActivity(uninstallIntent);
				break;
			case 4:
				// If the standard app-details action cannot start, it falls back to the settings
				// InstalledAppDetails screen, passing the package under an extra whose name
				// depends on whether the SDK is below FROYO.
				try {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + apk.packageName));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					try {
						String className = "com.android.settings" + ".InstalledAppDetails";
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.android.settings", className));
						intent.putExtra(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? "com.android.settings.ApplicationPkgName" : "pkg", apk.packageName);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						startActivity(intent);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				break;
			default:
				break;
			}

		}
		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		isCreated = true;
		// Needed by loadDrawable and AppLoadTask, so it must be set before onCreateView starts
		// loading.
		packageManager = getActivity().getPackageManager();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes any items already in the menu so that only menu_main's items remain.
		menu.clear();
		inflater.inflate(R.menu.menu_main, menu);
		this.menu = menu;
		MenuItem item = menu.findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(item);
		if (searchView != null){
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_main, container, false);
		// Fills btnShare, btnCancel and llShare and wires their clicks; this must run before any
		// of them is used.
		ButterKnife.bind(this, view);
		listView = view.findViewById(R.id.installed_apps_listview);
		// The adapter gets the apps list itself, not a copy.
		adapter = new AppListAdapter(getActivity(), apps);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnCreateContextMenuListener(contextMenuListener);
		// The receiver is registered once per view and unregistered in onDestroyView.
		loadApps();
		registerPackageReceiver();
		return view;
	}

	private AppLoadTask loadTask;

	/**
	 * Starts a fresh load. cancel(false) lets the old background work run on, but once cancelled,
	 * its onProgressUpdate drops any further apps.
	 */
	public void loadApps() {
		// An earlier load still running would add its apps to the list cleared for this one.
		if (loadTask != null) {
			loadTask.cancel(false);
		}
		loadTask = new AppLoadTask();
		loadTask.executeOnPool(new Void[0]);
	}

	private void registerPackageReceiver() {
		receiver = new PackageChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry package: URIs, and an IntentFilter with no data scheme would
		// not match them.
		filter.addDataScheme("package");
		// Registered on the activity, so it stays alive until onDestroyView unregisters it.
		getActivity().registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isCreated = false;
		// Task callbacks that arrive later see isCreated as false and leave the adapter alone.
		adapter = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	    long id) {
		InstalledApp apk = (InstalledApp) parent.getItemAtPosition(position);
		// A tap opens the same context menu that a long press opens.
		view.showContextMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menu_select:
			// Flips the current state, so an unchecked item selects every app and a checked one
			// clears them all.
			boolean checked = !item.isChecked();
			setAllSelected(checked);
			item.setChecked(checked);
			item.setIcon(checked ? R.drawable.ic_menu_selected : R.drawable.ic_menu_unselected);
			updateShareButton();
			adapter.notifyDataSetChanged();
			break;
		case R.id.menu_sort:
			new AlertDialog.Builder(getActivity()).setTitle(R.string.menu_sort)
					.setSingleChoiceItems(R.array.sort_list, settings.getAppSortType(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedFile.sort(apps, which);
							adapter.notifyDataSetChanged();
							dialog.dismiss();
							settings.setAppSortType(which);
						}
					}).show();
			break;
		}

		return true;
	}

	/**
	 * Puts the package name into the market_url string resource and offers the text through a
	 * share chooser.
	 */
	private void shareMarketLink(String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.market_url, packageName));
		startActivity(Intent.createChooser(intent, getResources().getString(
				R.string.text_recommend_title_tip)));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Storing the query and refreshing is enough, because the adapter's notifyDataSetChanged
		// re-runs the filter.
		this.query = query;
		adapter.notifyDataSetChanged();
		return false;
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Row views looked up once per inflated row and kept as the row's tag.
	 */
	public class ViewHolder {
		ImageView icon;
		TextView title;
		TextView version;
		TextView size;
		CheckBox checkBox;
	}

	/**
	 * Refreshes neither the rows nor the share bar; callers do that afterwards.
	 */
	private void setAllSelected(boolean selected){
		if (selected){
			for (int i = 0; i < apps.size(); i++) {
				apps.get(i).selected = true;
			}
		}else {
			for (int i = 0; i < apps.size(); i++) {
				apps.get(i).selected = false;
			}
		}
	}


	/**
	 * Shows the bar with a count whenever anything is selected: three selected apps give the share
	 * label followed by "(3)".
	 */
	private void updateShareButton(){
		int count = countSelected();
		if (count > 0){
			llShare.setVisibility(View.VISIBLE);
			btnShare.setText(getString(R.string.share)+"("+count+")");
		}else {
			llShare.setVisibility(View.GONE);
			btnShare.setText(R.string.share);
		}
	}

	private int countSelected(){
		int count = 0;
		for (int i = 0; i < apps.size(); i++) {
			if (apps.get(i).selected){
				count++;
			}
		}
		return count;
	}

	@Override
	public Drawable loadDrawable(String packageName) {
		try {
			Drawable drawable = packageManager.getApplicationIcon(packageName);
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
				if (bitmapSize > 192 * 192 * 4) {
					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 192, 192, false);
					// getResources needs an attached fragment; when detached, the unscaled
					// drawable is returned instead.
					if (isAdded()) {
						return new BitmapDrawable(getResources(), newBitmap);
					}
				}
			}
			return drawable;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.OutOfMemoryError e) {
		}
		return null;
	}

	@Override
	public boolean handleBackPressed() {
		if (llShare != null && llShare.getVisibility() == View.VISIBLE){
			onClickCancel();
			return true;
		}
		return false;
	}

	/**
	 * visibleApps is either allApps itself or a filtered copy rebuilt on each refresh; all
	 * positions index visibleApps.
	 */
	public class AppListAdapter extends BaseAdapter {

		private List<InstalledApp> allApps;
		private List<InstalledApp> visibleApps;
		private LayoutInflater inflater;
		private Context context;

		public AppListAdapter(Context context, List<InstalledApp> apps) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
			allApps = apps;
			visibleApps = apps;
		}

		/**
		 * Matches app names as a case-insensitive substring: "cam" matches "Camera". An empty
		 * query returns the master list itself.
		 */
		private List<InstalledApp> filterApps() {
			if (TextUtils.isEmpty(query)) {
				return allApps;
			}
			List<InstalledApp> filterItems = new ArrayList<InstalledApp>();
			for (InstalledApp apk : allApps) {
				if (apk.name.toString().toUpperCase().contains(query.toUpperCase())) {
					filterItems.add(apk);
				}
			}
			return filterItems;
		}

		@Override
		public int getCount() {
			return visibleApps.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleApps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.app_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = convertView
				    .findViewById(R.id.app_icon);
				viewHolder.title = convertView
				    .findViewById(R.id.app_title);
				viewHolder.size = convertView.findViewById(R.id.app_size);
				viewHolder.version = convertView.findViewById(R.id.app_version);
				viewHolder.checkBox =  convertView.findViewById(R.id.checkBox);


				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			convertView.setId(position);
			String packageName = visibleApps.get(position).packageName;
			// Shows an icon from lruCache first, then from bitmapCache if the referenced bitmap
			// still exists and is not recycled; otherwise it asks for a load only after the app
			// list has finished loading.
			if (lruCache.get(packageName) != null) {
				Bitmap bitmap = lruCache.get(packageName);
				viewHolder.icon.setImageBitmap(bitmap);
			}else if (bitmapCache.containsKey(packageName) && bitmapCache.get(packageName).get() != null
					&& !bitmapCache.get(packageName).get().isRecycled()) {
                Bitmap bitmap = bitmapCache.get(packageName).get();
				viewHolder.icon.setImageBitmap(bitmap);
			} else if (loadFinished) {
				displayImage(visibleApps.get(position).packageName, viewHolder.icon);
			}

			if (visibleApps.get(position).name != null) {
				viewHolder.title.setText(visibleApps.get(position).name);
			}
			// System apps get the accent colour for their title, other apps the primary colour.
			if (visibleApps.get(position).isSystemApp) {
				viewHolder.title.setTextColor(getResources().getColor(R.color.colorAccent));
			}else {
				viewHolder.title.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
			if (visibleApps.get(position).versionName != null) {
				viewHolder.version.setText(visibleApps.get(position).versionName);
			}
			if (visibleApps.get(position).sizeText != null) {
				viewHolder.size.setText(visibleApps.get(position).sizeText);
			}
			// The position is stored as a tag so the listener can find the item in visibleApps; a
			// click flips its flag, refreshes the rows and updates the share bar.
			viewHolder.checkBox.setTag(position);
			viewHolder.checkBox.setChecked(visibleApps.get(position).selected);
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int position = (Integer) view.getTag();
					InstalledApp app = (InstalledApp) adapter.getItem(position);
					app.selected = !app.selected;
					adapter.notifyDataSetChanged();
					updateShareButton();
				}
			});
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			visibleApps = filterApps();
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Reads installed packages in the background and hands each kept app to the UI thread as
	 * progress, where it is appended to apps; at the end it sorts by the stored sort type.
	 */
	private class AppLoadTask extends PoolAsyncTask {

		private SimpleDateFormat dateFormat;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadFinished = false;
			// Clears the list on the UI thread before the background scan begins.
			apps.clear();
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		}

		/**
		 * Each kept package becomes an InstalledApp with its label, version, source APK path, APK
		 * file size and time. Any exception ends the scan, and apps already published stay in the
		 * list.
		 */
		protected Void loadInstalledApps(Void... params) {
			try {
				List<PackageInfo> pkgList = packageManager.getInstalledPackages(0);
				for (PackageInfo info : pkgList) {
					// Skip core system uids, and system apps unless they are shown and launchable
					if (info.applicationInfo.uid < Process.FIRST_APPLICATION_UID
							|| ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
							&& (!settings.isShowSystemApp() || packageManager.getLaunchIntentForPackage(info.packageName) == null))) {
						continue;
					}

					InstalledApp app = new InstalledApp();
					app.name = info.applicationInfo.loadLabel(packageManager).toString();
					app.packageName = info.packageName;
					app.versionName = info.versionName;
					app.versionCode = info.versionCode;
					String path = info.applicationInfo.publicSourceDir;
					app.sourcePath = path;
					if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
						app.isSystemApp = true;
					}
					app.size = new File(path).length();
					app.sizeText = ApkUtils.formatFileSize(app.size);
					// Falls back to the APK file's modification time; from GINGERBREAD on, the
					// first install time replaces it.
					app.lastModified = new File(path).lastModified();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
						app.lastModified = info.firstInstallTime;
					}
					app.modifiedText = dateFormat.format(new Date(app.lastModified));

					// Each app is published on its own, so the list fills while the scan runs.
					publishProgress(new InstalledApp[]{app});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}


		@Override
		protected void onPostExecute(Object result) {
			onLoadFinished((Void) result);
		}

		protected void onLoadFinished(Void result){
			super.onPostExecute(result);
			loadFinished = true;
			// Sorting and refreshing are skipped once the fragment is destroyed or the activity is
			// finishing.
			if (isCreated && !getActivity().isFinishing()) {
				SharedFile.sort(apps, settings.getAppSortType());
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInstalledApps((Void[]) params);
		}

		protected void addApp(InstalledApp... values) {
			if (isCreated) {
				InstalledApp apk = values[0];
				apps.add(apk);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			// Results from a cancelled load are dropped so that they don't mix with the newer
			// load.
			if (!isCancelled()) {
				addApp((InstalledApp[]) values);
			}
		}

	}

	/**
	 * Keeps apps in step with package broadcasts: an added package is looked up and inserted, then
	 * the list is re-sorted, and a removed package's first matching entry is deleted. A replaced
	 * package only triggers a refresh.
	 */
	public class PackageChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Uri data = intent.getData();
			// For a package: URI, the scheme-specific part is the package name.
			String packageName = data.getSchemeSpecificPart();
			if (TextUtils.isEmpty(packageName)){
				return;
			}
			if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
				InstalledApp installedApp = ApkUtils.getInstalledAppInfo(context, packageName);
				if (installedApp != null) {
					apps.add(installedApp);
					SharedFile.sort(apps, settings.getAppSortType());
				}
			}else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && apps != null){
				for (int i = 0; i < apps.size(); i++) {
					if (packageName.equals(apps.get(i).packageName)){
						apps.remove(i);
						break;
					}
				}

			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled, then copies each app's APK into the backup
	 * directory. Afterwards it shares the copies as application/zip when asZip is set, shows a
	 * backup toast when it is not, and shows an error toast if nothing was copied.
	 */
	private class ShareApkTask extends PoolAsyncTask {

		private ArrayList<Uri> sharedUris = new ArrayList<Uri>();
		private boolean asZip;
		private ProgressDialog progressDialog;

		public ShareApkTask(boolean asZip) {
			this.asZip = asZip;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected Boolean prepareApkFiles(List<InstalledApp>... params) {
			List<InstalledApp> apps = params[0];
			for (InstalledApp apk : apps) {
				String destDir = StorageHelper.getBackupPath();
				if (apk.versionName == null){
					apk.versionName = "";
				}
				// Slashes become spaces so the name can't point into subdirectories: name "A/B"
				// with version "1.0" gives "A B_1.0.apk".
				String destName = apk.name.replaceAll("/", " ") + "_" + apk.versionName.replaceAll("/", " ") + ".apk";
				File sourceFile = new File(apk.sourcePath);
				File destFile = new File(destDir, destName);
				try {
					// An existing file of the same length counts as the same APK, and the copy is
					// skipped.
					if (destFile.exists() && destFile.length() == sourceFile.length()) {
						sharedUris.add(Uri.fromFile(destFile));
					}else if (ApkUtils.copyUriToFile(context, Uri.fromFile(sourceFile), destFile)) {
						sharedUris.add(Uri.fromFile(destFile));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}

		protected void onSharingFinished(Boolean result){
			// The dialog is only dismissed while the fragment still exists.
			if (isCreated && progressDialog != null){
				progressDialog.dismiss();
			}
			if (sharedUris.size() > 0 ){
				if (asZip){
					shareFiles(sharedUris, "application/zip");
				}else {
					Toast.makeText(context, R.string.backup_completed, Toast.LENGTH_SHORT).show();
				}
			}else {
				Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return prepareApkFiles((List<InstalledApp>[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			onSharingFinished((Boolean) o);
		}
	}
}
