/*
 * Shows details of one installed theme package and hands its per-app theme files on to
 * SetthemeOption. onCreate reads the package and app lists from the launching intent. It then
 * looks up the theme's redirections XML, its preview drawable and one XML resource per target
 * package, and records which targets the theme covers. settheme then either parses the
 * redirections XML into packssource or reuses packsname_get, and starts SetthemeOption with that
 * list. Each entry in the list is a package name and an XML entry name joined by '~'. The styleapp
 * preference chooses throughout between standalone activities and child activities started through
 * an AnimatedActivity parent.
 */
package com.dradelor.hkthememanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeChoose extends Activity {
	/**
	 * Id of the theme's xml/redirections resource, or 0 when the theme has none; set in onCreate
	 * and read when applying.
	 */
	int sId;
	TextView appLabel, version, installed, lastModify, andVersion, features,
			permissions, packageName, path, mnotification;
	String stringData, stringappname, stringsourceDir;
	int stringtargetsdkversion;
	/**
	 * Filled by PackageRedirection with 'android:name~xml entry' pairs from the redirections file;
	 * sent instead of packsname_get when redirections are used.
	 */
	ArrayList<String> packssource = new ArrayList<String>();
	ArrayList<String> packsnamelist_activity = new ArrayList<String>();
	/**
	 * Target packages the theme has an XML for, as 'package~package_with_underscores', e.g.
	 * 'com.android.mms~com_android_mms'.
	 */
	ArrayList<String> packsname_get = new ArrayList<String>();
	ArrayList<String> theme_name = new ArrayList<String>();
	ArrayList<String> selectedItems_save = new ArrayList<String>();
	ArrayList<String> pack_dir_size_apps = new ArrayList<String>();
	ArrayList<String> pack_dir_size_android = new ArrayList<String>();
	private Button mTheme, mReboot, mmake_redirections_file;
	private ProgressDialog progressDialog_waite;
	SharedPreferences sharedPrefs;
	/**
	 * Resources of the theme package; null until onCreate resolves them, and PackageRedirection
	 * reads from it.
	 */
	Resources res = null;
	PackageManager packageManager;
	Handler hander;
	ImageView image_preview;
	/**
	 * Set for multi-theme launches; then theme_name, selectedItems_save and pack_dir_size_apps
	 * come from the intent, and applying starts without a tap.
	 */
	boolean check_multitheme = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settheme);
		hander = new Handler();
		packssource.clear();
		packsnamelist_activity.clear();
		packsname_get.clear();

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		Intent intent = this.getIntent();
		if (intent != null) {
			stringData = intent.getStringExtra("packagename");
			stringappname = intent.getStringExtra("appname");
			stringsourceDir = intent.getStringExtra("sourcedir");
			// Falls back to 16 when the caller sends no target SDK.
			stringtargetsdkversion = intent.getIntExtra("targetsdkversion", 16);
			// Replaces the empty list created at declaration; the lookup loop below walks this
			// list.
			packsnamelist_activity = intent
					.getStringArrayListExtra("packnamelist");
			check_multitheme = intent.getBooleanExtra("multitheme", false);
			if (check_multitheme) {
				theme_name = intent.getStringArrayListExtra("theme_name");
				selectedItems_save = intent
						.getStringArrayListExtra("selectedItems_save");
				pack_dir_size_apps = intent
						.getStringArrayListExtra("pack_dir_size_apps");
			}

		}
		packageManager = getPackageManager();
		findViewsById();

		mnotification = (TextView) findViewById(R.id.notification);
		mTheme = (Button) findViewById(R.id.settheme);
		mmake_redirections_file = (Button) findViewById(R.id.make_redirections_file);
		mReboot = (Button) findViewById(R.id.reboot);
		mReboot.setText("Reboot");
		mReboot.setOnClickListener(mButtonListener);
		mTheme.setOnClickListener(mButtonListener);
		mmake_redirections_file.setOnClickListener(mButtonListener);
		image_preview = (ImageView) findViewById(R.id.image_preview);
		// setValues needs both the views found above and the extras read earlier, so it runs after
		// them.
		setValues();

		try {
			res = packageManager.getResourcesForApplication(stringData);
			// Looked up by name in the theme package; 0 means no redirections file, which later
			// forces the plain packsname_get path.
			sId = res.getIdentifier("redirections", "xml", stringData);
			int dId = res.getIdentifier(stringData + ":drawable/preview", null,
					null);
			if (dId != 0)
				image_preview.setImageDrawable(res.getDrawable(dId));
			if (dId == 0) {
				image_preview.setVisibility(View.GONE);
			}
			// Walks the list from the end, so packsname_get ends up in reverse order. Each package
			// name, with its dots turned into underscores, is looked up as an XML resource of the
			// theme; e.g. com.android.mms becomes xml/com_android_mms.
			for (int p = packsnamelist_activity.size(); --p >= 0;) {
				int cId = res
						.getIdentifier(
								packsnamelist_activity.get(p)
										.replace(".", "_"), "xml", stringData);
				if (cId != 0 && packsnamelist_activity.get(p) != null
						&& packsnamelist_activity.get(p) != "") {
					packsname_get.add(packsnamelist_activity.get(p) + "~"
							+ packsnamelist_activity.get(p).replace(".", "_"));
				}
			}
			
			// With no covered package there is nothing to apply, so both action buttons are hidden
			// and the error text is shown.
			if (packsname_get == null || packsname_get.size() == 0) {
				mReboot.setVisibility(View.GONE);
				mTheme.setVisibility(View.GONE);
				mnotification.setText(getString(R.string.eerror_theme));
				return;
			}
			// Applying starts at once for multi-theme launches or when styleapp is cmthemechoose.
			// The two lookups use different defaults: with the preference unset, only a
			// multi-theme launch applies here, and the activity then finishes because the second
			// test treats the unset value as cmthemechoose.
			if (check_multitheme
					|| sharedPrefs.getString("styleapp", "tabmenu").equals(
							"cmthemechoose")) {
				settheme();
				if (sharedPrefs.getString("styleapp", "cmthemechoose").equals(
						"cmthemechoose"))
					finish();
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			// A theme that is no longer installed has nothing to apply either.
			mReboot.setVisibility(View.GONE);
			mTheme.setVisibility(View.GONE);
			mnotification.setText(getString(R.string.eerror_theme));
		}
	}

	private View.OnClickListener mButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// In cmthemechoose mode the file explorer is a separate activity fed by extras.
			// Otherwise the same values go through MainActivity's static setters, the host
			// switches to tab 1, and AllAppsActivity runs as a child under the name
			// FileexplorerActivity.
			case R.id.make_redirections_file:
				if (sharedPrefs.getString("styleapp", "cmthemechoose").equals(
						"cmthemechoose")) {
					Intent modtheme = new Intent(ThemeChoose.this,
							FileexplorerActivity.class);
					modtheme.putExtra("stringData", stringData);
					modtheme.putExtra("stringappname", stringappname);
					modtheme.putExtra("stringsourceDir", stringsourceDir);
					modtheme.putExtra("targetsdkversion", stringtargetsdkversion);
					if (packsname_get != null && packsname_get.size() > 0)
						modtheme.putStringArrayListExtra("packnamelist2",
								packsname_get);
					startActivity(modtheme);
				} else {
					AnimatedActivity pActivity = (AnimatedActivity) getParent();
					Intent modtheme = new Intent(ThemeChoose.this,
							AllAppsActivity.class);
					MainActivity.setstringData(stringData);
					MainActivity.setstringappname(stringappname);
					MainActivity.setstringsourceDir(stringsourceDir);
					MainActivity.setstringtargetsdkversion(stringtargetsdkversion);
					MainActivity.setpacksname_get(packsname_get);
					MainActivity.getCurrentTabHost().setCurrentTab(1);
					pActivity.startChildActivity("FileexplorerActivity",
							modtheme);
				}
				break;
			case R.id.settheme:
				// Removes the saved apps and android preference files through a root shell,
				// waiting for each, before applying again.
				new CMDProcessor().su.runWaitFor("rm \""
						+ getApplicationContext().getApplicationInfo().dataDir
						+ "/shared_prefs/hkthememanager_prefs_apps.xml\"");
				new CMDProcessor().su.runWaitFor("rm \""
						+ getApplicationContext().getApplicationInfo().dataDir
						+ "/shared_prefs/hkthememanager_prefs_android.xml\"");
				settheme();
				break;
			case R.id.reboot:
				// Reboots the device through the root shell.
				new CMDProcessor().su.runWaitFor("reboot");
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		// In tabmenu mode the first two menu items are hidden.
		if (sharedPrefs.getString("styleapp", "cmthemechoose").equals("tabmenu")) {
			menu.getItem(1).setVisible(false);
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.hktheme:
			Intent intent = new Intent(getApplicationContext(),
					HKThemeManager.class);
			startActivity(intent);
			finish();
			break;
		case R.id.settings:
			Intent preferences = new Intent(this, Preferences.class);
			startActivity(preferences);
			break;
		case R.id.about:
			AlertDialog.Builder noDataDialog;
			// In tab mode the dialog is built on the parent activity that hosts this one.
			if (sharedPrefs.getString("styleapp", "cmthemechoose").equals(
					"cmthemechoose"))
				noDataDialog = new AlertDialog.Builder(this);
			else
				noDataDialog = new AlertDialog.Builder(getParent());
			noDataDialog.setTitle(getString(R.string.about));
			noDataDialog.setMessage("HKTheme Manager" + "\n"
					+ getString(R.string.createdby) + "\n\n"
					+ getString(R.string.version2) + "\n"
					+ getString(R.string.vsion));
			noDataDialog.setCancelable(false);
			noDataDialog.setPositiveButton((getString(R.string.cancel)),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			noDataDialog.create().show();
			break;
		case R.id.exit:
			finish();
			// Ends the whole process after finishing, not just this screen.
			System.exit(0);
			break;
		}

		return true;
	}

	/**
	 * Find all views by id and assign them to their respective fields.
	 */
	private void findViewsById() {
		appLabel = (TextView) findViewById(R.id.applabel);
		packageName = (TextView) findViewById(R.id.package_name);
		version = (TextView) findViewById(R.id.version_name);
		features = (TextView) findViewById(R.id.req_feature);
		permissions = (TextView) findViewById(R.id.req_permission);
		andVersion = (TextView) findViewById(R.id.andversion);
		path = (TextView) findViewById(R.id.path);
		installed = (TextView) findViewById(R.id.insdate);
		lastModify = (TextView) findViewById(R.id.last_modify);
	}

	/**
	 * Fills the detail views from the intent extras; the version comes from PackageManager, and a
	 * package that cannot be found leaves that field unset.
	 */
	@SuppressWarnings("deprecation")
	private void setValues() {
		appLabel.setText(stringappname);
		packageName.setText(stringData);
		try {
			version.setText(packageManager.getPackageInfo(stringData, 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		andVersion.setText(Integer.toString(stringtargetsdkversion));

		path.setText(stringsourceDir);
	}

	/**
	 * Shows a progress dialog, then a worker thread posts the real work to the handler created in
	 * onCreate, so the intents are started on the main thread. The posted runnable picks the list
	 * to send: packssource from the redirections file when the redirections preference is on and
	 * sId is non-zero, else packsname_get. The dialog is dismissed right after posting, not after
	 * the runnable has run.
	 */
	private void settheme() {

		if (sharedPrefs.getString("styleapp", "cmthemechoose").equals(
				"cmthemechoose"))
			progressDialog_waite = new ProgressDialog(this);
		else
			progressDialog_waite = new ProgressDialog(getDialogContext());

		progressDialog_waite.setMessage(getString(R.string.loading_item_filter));
		progressDialog_waite.show();
		Thread th = new Thread(new Runnable() {
			public void run() {
				Runnable settheme = new Runnable() {
					public void run() {
						if (sharedPrefs.getBoolean("redirections", false)
								&& sId != 0) {
							if (sId != 0
									&& sharedPrefs.getBoolean("redirections",
											false)) {
								try {
									// Must run before the intent is built, since it fills
									// packssource, which the intent carries. On a read or parse
									// error the exception is printed and SetthemeOption is not
									// started.
									PackageRedirection(sId);
									if (sharedPrefs.getString("styleapp",
											"cmthemechoose").equals(
											"cmthemechoose")) {
										Intent intent = new Intent(
												getApplicationContext(),
												SetthemeOption.class);
										intent.putStringArrayListExtra(
												"packnamelist2", packssource);
										intent.putExtra("stringData2",
												stringData);
										intent.putExtra("stringsourceDir2",
												stringsourceDir);
										intent.putExtra("multitheme",
												check_multitheme);
										// The per-app size list is only sent for multi-theme
										// launches.
										if (check_multitheme)
											intent.putStringArrayListExtra(
													"pack_dir_size_apps",
													pack_dir_size_apps);
										if (intent != null)
											startActivity(intent);
									} else {
										// Tab mode starts SetthemeOption inside the
										// AnimatedActivity parent instead of as its own activity.
										AnimatedActivity pActivity = (AnimatedActivity) getParent();
										Intent intent = new Intent(
												ThemeChoose.this,
												SetthemeOption.class);
										intent.putStringArrayListExtra(
												"packnamelist2", packssource);
										intent.putExtra("stringData2",
												stringData);
										intent.putExtra("stringsourceDir2",
												stringsourceDir);
										intent.putExtra("multitheme",
												check_multitheme);
										if (check_multitheme)
											intent.putStringArrayListExtra(
													"pack_dir_size_apps",
													pack_dir_size_apps);
										if (intent != null)
											pActivity.startChildActivity(
													"SetthemeOption", intent);
									}

								} catch (IOException e) {
									e.printStackTrace();
								} catch (XmlPullParserException e) {
									e.printStackTrace();
								}
							}
						} else {
							// Redirections are off or the theme has no file for them, so the list
							// built in onCreate is sent as is.
							if (sharedPrefs.getString("styleapp",
									"cmthemechoose").equals("cmthemechoose")) {
								Intent intent = new Intent(
										getApplicationContext(),
										SetthemeOption.class);
								intent.putStringArrayListExtra("packnamelist2",
										packsname_get);
								intent.putExtra("stringData2", stringData);
								intent.putExtra("stringsourceDir2",
										stringsourceDir);
								intent.putExtra("multitheme", check_multitheme);
								if (check_multitheme)
									intent.putStringArrayListExtra(
											"pack_dir_size_apps",
											pack_dir_size_apps);
								if (intent != null)
									startActivity(intent);
							} else {
								AnimatedActivity pActivity = (AnimatedActivity) getParent();
								Intent intent = new Intent(ThemeChoose.this,
										SetthemeOption.class);
								intent.putStringArrayListExtra("packnamelist2",
										packsname_get);
								intent.putExtra("stringData2", stringData);
								intent.putExtra("stringsourceDir2",
										stringsourceDir);
								intent.putExtra("multitheme", check_multitheme);
								if (check_multitheme)
									intent.putStringArrayListExtra(
											"pack_dir_size_apps",
											pack_dir_size_apps);
								if (intent != null)
									pActivity.startChildActivity(
											"SetthemeOption", intent);
							}

						}

					}

				};
				hander.post(settheme);
				progressDialog_waite.dismiss();

			}

		});
		th.start();
	}

	/**
	 * Turns each start tag of the redirections XML that carries both android:name and
	 * android:resource into 'name~entry'. In compiled XML the resource reference reads as '@'
	 * followed by a decimal id. The '@' is stripped, the id is parsed, and the id's full name
	 * 'package:type/entry' is split on '/' to keep the entry. For example, name com.android.mms
	 * pointing at theme:xml/mms gives 'com.android.mms~mms'.
	 */
	private void PackageRedirection(int id_res) throws IOException,
			XmlPullParserException {
		// Each apply reads the file afresh, so the list holds each package once.
		packssource.clear();
		XmlResourceParser xrp = res.getXml(id_res);

		String pkname, pkresource;
		int eventType = xrp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				pkname = xrp.getAttributeValue(
						"http://schemas.android.com/apk/res/android", "name");
				pkresource = xrp
						.getAttributeValue(
								"http://schemas.android.com/apk/res/android",
								"resource");
				if (pkname != null && pkname != "" && pkresource != null
						&& pkresource != "") {
					int ResId = Integer
							.parseInt(pkresource.replace("@", ""), 10);
					String[] xml_replace = res.getResourceName(ResId)
							.split("/");
					packssource.add(pkname + "~" + xml_replace[1]);

				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// End tags are only logged.
				System.out.println("End tag " + xrp.getName());
			}
			// Advancing runs on every pass, including the empty START_DOCUMENT case, so the loop
			// reaches END_DOCUMENT.
			eventType = xrp.next();
		}
		xrp.close();
	}

	/**
	 * Returns the parent activity when this one runs as a child, and this activity otherwise.
	 */
	private Context getDialogContext() {
		Context context;
		if (getParent() != null)
			context = getParent();
		else
			context = this;
		return context;
	}
}
