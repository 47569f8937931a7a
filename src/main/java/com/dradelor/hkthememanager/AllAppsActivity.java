/*
 * Lists the installed packages that hold theme resources and opens a chooser for the one picked.
 * onCreate remounts /data and /system writable through root, copies the bundled helper assets into
 * the app data directory when any is missing, fills empty preferences with defaults and starts
 * LoadApplications. That task fills packsname and allpacksname from the installed apps, then
 * checkForLaunchIntent either scans those packages and caches the hits in the "listpackthemes"
 * preferences, or rebuilds the list from that cache when its file exists. Refresh deletes the
 * cache file and reloads, and the defaults button deletes two preference files and then offers a
 * reboot. A row click starts ThemeChoose inside the parent AnimatedActivity.
 */
package com.dradelor.hkthememanager;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AllAppsActivity extends ListActivity {
	private PackageManager packageManager = null;
	private List<ApplicationInfo> applist = null;
	/**
	 * applist_count is the raw installed list, used only to fill the name lists; applist is the
	 * filtered list given to the adapter, so list positions in onListItemClick index into it.
	 */
	private List<ApplicationInfo> applist_count = null;
	private ApplicationAdapter listadaptor = null;
	/**
	 * Names that pass the data/system search filter; only these are candidates for the theme scan.
	 */
	ArrayList<String> packsname = new ArrayList<String>();
	/**
	 * Every installed package name, used to probe for per-package xml resources and passed on to
	 * ThemeChoose.
	 */
	ArrayList<String> allpacksname = new ArrayList<String>();
	ArrayList<String> theme_name = new ArrayList<String>();
	ArrayList<String> selectedItems_save = new ArrayList<String>();
	/**
	 * Filled from the launching intent only in multitheme mode, otherwise left empty; forwarded
	 * unchanged on a row click.
	 */
	ArrayList<String> pack_dir_size_apps = new ArrayList<String>();
	ArrayList<String> pack_dir_size_android = new ArrayList<String>();
	Gson hdbkGson = new Gson();
	boolean check_multitheme = false;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor sharedPrefs_editor;
	/**
	 * Request code whose result reloads the package list in onActivityResult.
	 */
	protected static final int RESULT_SETTINGS = 2014;
	private LinearLayout mDefault;
	private Button mRefresh;
	/**
	 * Created in onCreate, so posted work runs on the main thread; it carries the button update
	 * from the background scan and the delayed reboot prompt.
	 */
	Handler hander;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		new CMDProcessor().su.runWaitFor("mount -o remount rw /data/");
		new CMDProcessor().su.runWaitFor("mount -o remount rw /system/");
		hander  = new Handler();
		packsname.clear(); 
		allpacksname.clear();
		// The assets are copied only when at least one of these three helper files is absent; once
		// all three exist the copy is skipped.
		if (!(new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/busybox").exists()&&new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/apktool2.sh").exists()&&new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/signapk.sh").exists()))									
			dradelor();		
		new CMDProcessor().su.runWaitFor("chmod 755 /system/bin/busybox");
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs_editor = sharedPrefs.edit();
		// Defaults are written only when a value is absent or empty, so user settings survive; the
		// single commit below saves both.
		if (sharedPrefs.getString("apktool_location", null) == null || sharedPrefs.getString("apktool_location", null).equals(""))
			sharedPrefs_editor.putString("apktool_location", Environment.getExternalStorageDirectory().toString() + "/apktool");
		if (sharedPrefs.getString("apktool_if_file", null) == null || sharedPrefs.getString("apktool_if_file", null).equals(""))
			sharedPrefs_editor.putString("apktool_if_file", "/system/framework/framework-res.apk");
		sharedPrefs_editor.commit();
		packageManager = getPackageManager();		
		Intent extras = getIntent();
		if (extras != null) {
			// The extra defaults to false, and pack_dir_size_apps is replaced only when it is
			// true.
			check_multitheme = extras.getBooleanExtra("multitheme", false);
			if (check_multitheme)
				pack_dir_size_apps = extras.getStringArrayListExtra("pack_dir_size_apps");
		}
		mRefresh = (Button) findViewById(R.id.refresh);
		mRefresh.setOnClickListener(mButtonListener);
		mDefault = (LinearLayout) findViewById(R.id.system_defaults);
		mDefault.setOnClickListener(mButtonListener);
		new LoadApplications().execute();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);
		// In the "tabmenu" style the first two menu items are hidden; with no stored style the
		// value counts as "cmthemechoose".
		if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("tabmenu")){
			menu.getItem(1).setVisible(false);
			menu.getItem(0).setVisible(false);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.about:
			// The dialog is built on the parent activity, so this needs the activity to be hosted
			// inside one.
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(getString(R.string.about));
			builder.setMessage("HKTheme Manager" + "\n" + getString(R.string.createdby) + "\n\n"
							+ getString(R.string.version2) + "\n"+ getString(R.string.vsion));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			builder.create().show();
			break;
		case R.id.exit:
			finish();
			// finish alone would leave the process alive; System.exit ends it as well.
			System.exit(0);
			break;
		}

		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_SETTINGS:
			new LoadApplications().execute();
			break;
		}
	}
	/**
	 * Builds the theme package list off the UI thread. packsname and allpacksname are built anew
	 * here on each load, refresh included.
	 */
	private class LoadApplications extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress = new ProgressDialog(
				getDialogContext());

		@Override
		protected Void doInBackground(Void... params) {
			// Both lists are cleared first so that repeated loads (refresh, settings result) do
			// not add duplicates.
			packsname.clear();
			allpacksname.clear();
			applist_count = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for (ApplicationInfo info : applist_count) {
				allpacksname.add(info.packageName);
				if (info.packageName != null && info.packageName != ""){				
				boolean b = isSystemPackage(info);				
				// Both flags on keeps every package, data only keeps non-system packages, system
				// only keeps system packages, and both off keeps none; with the defaults only
				// non-system packages pass.
				if (sharedPrefs.getBoolean("data_search", true) && sharedPrefs.getBoolean("system_search", false))
					packsname.add(info.packageName);
				else if (sharedPrefs.getBoolean("data_search", true) && !b)
					packsname.add(info.packageName);
				else if (sharedPrefs.getBoolean("system_search", false) && b)
					packsname.add(info.packageName);
			}
			}			
			// Check pack in theme. 
			applist = checkForLaunchIntent(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));
			// The adapter is built on the worker thread but only attached in onPostExecute, which
			// runs on the UI thread.
			listadaptor = new ApplicationAdapter(AllAppsActivity.this,
					R.layout.snippet_list_row, applist);
			listadaptor.notifyDataSetChanged();
			return null;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onPostExecute(Void result) {
			setListAdapter(listadaptor);
			progress.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progress.setMessage(getString(R.string.searching));
			progress.show();
			super.onPreExecute();
		}
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ApplicationInfo app = applist.get(position);
		try {
			// If the parent is not an AnimatedActivity the cast throws and the general catch below
			// shows its message as a toast.
			AnimatedActivity pActivity = (AnimatedActivity) getParent();

			Intent intent = new Intent(this, ThemeChoose.class);
			intent.putExtra("packagename", app.packageName);
			intent.putExtra("appname", app.loadLabel(packageManager));
			intent.putExtra("sourcedir", app.sourceDir);
			intent.putExtra("targetsdkversion", app.targetSdkVersion);
			intent.putStringArrayListExtra("packnamelist", allpacksname);
			if (check_multitheme) {
				intent.putExtra("multitheme", check_multitheme);
				intent.putStringArrayListExtra("pack_dir_size_apps",pack_dir_size_apps);
			}
			if (intent != null)
				pActivity.startChildActivity("ThemeChoose", intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}
	/**
	 * Returns the theme packages among packsname: by scanning resources when the cache file is
	 * missing, otherwise by reading the cached names back.
	 */
	private List<ApplicationInfo> checkForLaunchIntent(
			List<ApplicationInfo> list) {
		ArrayList<ApplicationInfo> applist = new ArrayList<ApplicationInfo>();
		applist.clear();
		// The cache stores keys "theme0" to "theme{n-1}" with package names plus "size" holding n.
		SharedPreferences listpackthemes = getSharedPreferences("listpackthemes", Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor edit_listpackthemes = listpackthemes.edit();
		// Whether this backing file exists decides between scan and cache; the refresh button
		// deletes it to force a scan.
		File fi = new File(getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/listpackthemes.xml");
		int check_count = 0;
		if ( fi==null || !(fi.exists())){
			for (ApplicationInfo info : list) {
				if (packsname.contains(info.packageName)) {
					// all_search keeps every filtered package without checking its resources.
					if (sharedPrefs.getBoolean("all_search", false))
						applist.add(info);
					else if (sharedPrefs.getBoolean("redirections_search", false)) {
						try {
							check_count = 0;
							Resources res = packageManager.getResourcesForApplication(info.packageName);
							for (int b = allpacksname.size()-1;b>=0;b--)
							{
								int sId = res.getIdentifier(allpacksname.get(b).replace(".", "_"), "xml",info.packageName);
								if (sId != 0)
									check_count++;
							}							
							if (check_count > 0)
								applist.add(info);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
					else {
						try {	
							Resources res = packageManager.getResourcesForApplication(info.packageName);
							int sId = res.getIdentifier("redirections", "xml",info.packageName);
							if (sId != 0)
								applist.add(info);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Cache the found theme packages for later runs
			for (int p = applist.size()-1; p>=0; p--)
				edit_listpackthemes.putString("theme"+p,applist.get(p).packageName);
			edit_listpackthemes.putInt("size", applist.size());
			edit_listpackthemes.commit();
		} else if ( fi!=null && fi.exists()){
			// This runs on the background thread, so the button text change is posted to the
			// main-thread handler.
			Runnable Refresh  = new Runnable() {
				@Override
				public void run() {
					mRefresh.setText(getString(R.string.refresh));	
				}
			};
			hander.post(Refresh);
			// A missing "size" reads as 0 and yields an empty list.
			int size = listpackthemes.getInt("size", 0);
			for (int i = 0; i < size; i++) {
				String packname = listpackthemes.getString("theme" + i, null);
				try {
					ApplicationInfo info = packageManager.getApplicationInfo(packname, 0);
					applist.add(info);	
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		
		return applist;
	}
	private boolean isSystemPackage(ApplicationInfo AInfo) {
		return (AInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true : false;
	}
	/**
	 * Creates the hdbk directory in the app data directory and copies every asset under "hdbk"
	 * into it, then makes the contents executable through root.
	 */
	private void dradelor() {
		new CMDProcessor().su.runWaitFor("mount -o remount rw /data/");
		new CMDProcessor().su.runWaitFor("mount -o remount rw /system/");
		File hdbk = new File(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/");
		hdbk.mkdir();
		new CMDProcessor().su.runWaitFor("chmod 755 "+getApplicationContext().getApplicationInfo().dataDir + "/hdbk");
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			files = assetManager.list("hdbk");
		} catch (IOException e) {
			Log.e("tag", e.getMessage());
		}
		for (String filename : files) {
			System.out.println("File name => " + filename);
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open("hdbk/" + filename);
				out = new FileOutputStream(getApplicationContext().getApplicationInfo().dataDir + "/hdbk/" + filename);
				copyFile(in, out);
				// The chmod covers the whole directory after each file, so every file copied so
				// far ends up with mode 755.
				new CMDProcessor().su.runWaitFor("chmod 755 " + getApplicationContext().getApplicationInfo().dataDir + "/hdbk/*");
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch (Exception e) {
				Log.e("tag", e.getMessage());
			}

		}
	}
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1 KB chunks until read returns -1; closing the streams is left to the caller.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.refresh:
				// Without the cache file the next load runs a full resource scan instead of
				// reading cached names.
				new CMDProcessor().su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/listpackthemes.xml\"");
				new LoadApplications().execute();
				break;
			case R.id.system_defaults:
				new CMDProcessor().su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/hkthememanager_prefs_apps.xml\"");
				new CMDProcessor().su.runWaitFor("rm \"" + getApplicationContext().getApplicationInfo().dataDir + "/shared_prefs/hkthememanager_prefs_android.xml\"");
				Toast.makeText(getApplicationContext(), getString(R.string.cleared),Toast.LENGTH_LONG).show();
				// Posts the reboot prompt so the reset applies after a restart.
				alertDialog(1);
				break;
			}
		}
	};
	/**
	 * "Reboot now" runs reboot through root and finishes the activity; "later" only closes the
	 * dialog.
	 */
	Runnable reboot = new Runnable() {
		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
			builder.setTitle(getString(R.string.reboot_dialog));
			builder.setMessage(getString(R.string.reboot_mess2)).setCancelable(
					false).setNegativeButton(getString(R.string.reboot_now2),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new CMDProcessor().su.runWaitFor("reboot");
							finish();
						}
					});
			builder.setPositiveButton(getString(R.string.reboot_later2),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		}
	};
	private boolean alertDialog(int delay) {
		// The delay is in units of 10 ms, so alertDialog(1) shows the dialog after 10 ms; the
		// result is whether the post was queued.
		return hander.postDelayed(reboot,
				delay * 10);
	}
	private Context getDialogContext() {
		// Dialogs use the parent activity when this one is hosted in a parent, otherwise this
		// activity itself.
		return (getParent() != null) ? getParent() : AllAppsActivity.this;
	}
}
