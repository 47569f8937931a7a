/*
 * Shows the app's settings: the activity hosts a PrefsFragment that loads preferences.xml, fills
 * in default apktool paths and builds a top-level screen of categories. Clicking a category clears
 * the screen and refills it with that category's preferences, recording in MainActivity's
 * backcheck and the static backcheck2 that a sub-screen is open. onBackPressed reads backcheck2
 * and the styleapp value to finish, reopen Preferences at the top level, end the process, or pass
 * the press to the parent activity. Preference changes refresh summaries, swap the style-specific
 * options, and for search keys delete the cached theme list.
 */
package com.dradelor.hkthememanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class Preferences extends Activity {
	static Context m_context;
	/**
	 * Navigation state shared by the activity and its fragment: 1 means the top-level screen, 2 a
	 * category sub-screen, 0 that the style was changed. Being static, it outlives any single
	 * Preferences instance within the process.
	 */
	static int backcheck2 = 1;
	static String backcheck;
	SharedPreferences sharedPrefs2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies before any view is created.
		setTitle(R.string.app_name);
		setTheme(R.style.Theme_Preferences);

		super.onCreate(savedInstanceState);

		sharedPrefs2 = PreferenceManager.getDefaultSharedPreferences(this);
		m_context = this;

		// Displays the Preferences. If the fragment already exists (e.g., after
		// a rotation), do not recreate it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PrefsFragment())
				.commit();
		}
	}
	
	@Override
	public void onBackPressed() {
		// With the default cmthemechoose style: at the top level (1) the activity just finishes;
		// in a sub-screen (2) it resets to 1 and starts a fresh Preferences, which rebuilds the
		// top-level screen; after a style change (0) it also ends the process with System.exit(0).
		if(sharedPrefs2.getString("styleapp", "cmthemechoose").equals("cmthemechoose")) {
			if (backcheck2 == 1) {
				finish();
			} else if (backcheck2 == 2) {
				backcheck2 = 1;
				Intent intent = new Intent(getApplicationContext(),
						Preferences.class);
				startActivity(intent);
				finish();
			} else if (backcheck2 == 0) {
				finish();
				System.exit(0);
			} 
		} else if (backcheck2 == 0)
			{
				finish();
				System.exit(0);
			} else {
				// For other styles the press goes to the embedding activity, whose handler reads
				// the backcheck value this fragment stored in MainActivity.
				getParent().onBackPressed();
			}
		
	}

	/**
	 * The fragment that handles Preferences.
	 */
	public static class PrefsFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {
		SharedPreferences sharedPrefs;
		/**
		 * Every preference is kept in a field because screen.removeAll() detaches them, after
		 * which findPreference can no longer reach them; the fields let each sub-screen re-add
		 * them.
		 */
		private PreferenceCategory style_app;
		private ListPreference styleapp;
		private CheckBoxPreference swipe_tab;
		private CheckBoxPreference coverflow_effect;
		private CheckBoxPreference reflectionimages_effect;
		private PreferenceCategory prefernces;
		private Preference search_options;
		private CheckBoxPreference all_search;
		private CheckBoxPreference data_search;
		private CheckBoxPreference system_search;
		private CheckBoxPreference redirections_search;
		private Preference settheme_options;
		private CheckBoxPreference redirections;
		private CheckBoxPreference rect_layout;
		private CheckBoxPreference multi_theme;
		private Preference makeandfix;
		private CheckBoxPreference autoprocess;
		private CheckBoxPreference wakelock;
		private CheckBoxPreference notification;
		private CheckBoxPreference sound;
		private CheckBoxPreference vibration;
		private Preference apktool_settings;
		private Preference about;
		private Preference createdby;
		private Preference version;
		private Preference website;
		private Preference threadforsupport;
		private Preference xposed;
		private Preference apktoolproject;
		private Preference apktool_if_file;
		private Preference apktool_location;
		private PreferenceCategory teamtranslate;
		private Preference jammasterclay;
		private Preference jose;
		private Preference kat_kau;
		private PreferenceScreen screen;
		SharedPreferences.Editor sharedPrefs_editor;

		@SuppressLint("NewApi")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getPreferenceManager().setSharedPreferencesMode(
					Context.MODE_PRIVATE);
			addPreferencesFromResource(R.xml.preferences);
			// "0" tells MainActivity's back handler that the top-level settings screen is showing.
			backcheck = MainActivity.setbackcheck("0"); // set backcheck value

			screen = this.getPreferenceScreen();
			sharedPrefs = getPreferenceScreen().getSharedPreferences();
			sharedPrefs_editor = sharedPrefs.edit();

			if (sharedPrefs.getString("apktool_location", null) == null || sharedPrefs.getString("apktool_location", null).equals("")) {
				sharedPrefs_editor.putString("apktool_location", Environment
						.getExternalStorageDirectory().toString() + "/apktool");
			}
			if (sharedPrefs.getString("apktool_if_file", null) == null || sharedPrefs.getString("apktool_if_file", null).equals("")) {
				sharedPrefs_editor.putString("apktool_if_file", "/system/framework/framework-res.apk");
			}
			sharedPrefs_editor.commit();

			style_app = (PreferenceCategory) findPreference("style_app");
			styleapp = (ListPreference) findPreference("styleapp");
			swipe_tab = (CheckBoxPreference) findPreference("swipe_tab");
			coverflow_effect = (CheckBoxPreference) findPreference("coverflow_effect");
			reflectionimages_effect = (CheckBoxPreference) findPreference("reflectionimages_effect");
			prefernces = (PreferenceCategory) findPreference("prefernces");
			search_options = findPreference("search_options");
			all_search = (CheckBoxPreference) findPreference("all_search");
			data_search = (CheckBoxPreference) findPreference("data_search");
			system_search = (CheckBoxPreference) findPreference("system_search");
			redirections_search = (CheckBoxPreference) findPreference("redirections_search");
			settheme_options = findPreference("settheme_options");
			redirections = (CheckBoxPreference) findPreference("redirections");
			rect_layout = (CheckBoxPreference) findPreference("rect_layout");
			multi_theme = (CheckBoxPreference) findPreference("multi_theme");
			makeandfix = findPreference("makeandfix");
			autoprocess = (CheckBoxPreference) findPreference("autoprocess");
			wakelock = (CheckBoxPreference) findPreference("wakelock");
			notification = (CheckBoxPreference) findPreference("notification");
			sound = (CheckBoxPreference) findPreference("sound");
			vibration = (CheckBoxPreference) findPreference("vibration");
			apktool_settings = findPreference("apktool_settings");
			apktool_location = findPreference("apktool_location");
			apktool_if_file = findPreference("apktool_if_file");
			about = findPreference("about");
			createdby = findPreference("createdby");
			version = findPreference("version");
			website = findPreference("website");
			threadforsupport = findPreference("threadforsupport");
			xposed = findPreference("xposed");
			apktoolproject = findPreference("apktoolproject");
			teamtranslate = (PreferenceCategory) findPreference("teamtranslate");
			jammasterclay = findPreference("translator_one");
			jose = findPreference("translator_two");
			kat_kau = findPreference("translator_three");

			// Get rid of the all private preferences and add them
			screen.removeAll();
			screen.addPreference(style_app);
			style_app.addPreference(styleapp);
			screen.addPreference(prefernces);
			screen.addPreference(search_options);
			screen.addPreference(settheme_options);
			screen.addPreference(makeandfix);
			screen.addPreference(apktool_settings);
			screen.addPreference(about);
			// cmthemechoose shows the coverflow and reflection options and hides swipe_tab;
			// tabmenu does the reverse, and MainActivity reads swipe_tab in dispatchTouchEvent.
			// Any other value leaves the category as it was loaded.
			if(sharedPrefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")) {
				style_app.addPreference(coverflow_effect);
				style_app.addPreference(reflectionimages_effect);
				style_app.removePreference(swipe_tab);
			}
			if(sharedPrefs.getString("styleapp", "cmthemechoose").equals("tabmenu")) {
				style_app.removePreference(coverflow_effect);
				style_app.removePreference(reflectionimages_effect);
				style_app.addPreference(swipe_tab);
			}
		}

		// Sets Summary of the style ListPreference as selected Item and of the
		// apktool preferences as their stored values.
		// Called by onSharedPreferenceChanged(), onResume() and
		// onPreferenceTreeClick()
		private void updatePreferences() {
			// getEntry gives the display text of the selected list value rather than the stored
			// value.
			styleapp.setSummary(styleapp.getEntry());
			// These fallbacks match the defaults written in onCreate, so the summaries agree with
			// what was stored.
			apktool_location.setSummary(sharedPrefs.getString("apktool_location", Environment
					.getExternalStorageDirectory().toString() + "/apktool"));
			apktool_if_file.setSummary(sharedPrefs.getString("apktool_if_file", "/system/framework/framework-res.apk"));
		}

		@Override
		public void onResume() {
			super.onResume();
			updatePreferences();
			// Registering here and unregistering in onPause keeps summary updates to when the
			// fragment is visible; the two calls must stay paired.
			sharedPrefs.registerOnSharedPreferenceChangeListener(this); // Register
																		// a
																		// sharedpreference
																		// listener
		}

		@Override
		public void onPause() {
			sharedPrefs.unregisterOnSharedPreferenceChangeListener(this); // Unregister
																			// the
																			// sharedpreference
																			// listener
			super.onPause();
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			updatePreferences(); // Update the Summary to reflect Selected Item.
			// The theme list cached by the chooser was found with the search preferences, so a
			// change to one of them drops the cache, as refresh does, and the next load scans.
			if (key.endsWith("_search"))
				new CMDProcessor().su.runWaitFor("rm \"" + getActivity().getApplicationInfo().dataDir + "/shared_prefs/listpackthemes.xml\"");

			// The broadcast is only sent if an action has been set on the intent
			Intent intent = new Intent();
			// The same add/remove swap as in onCreate, run live while the screen is open.
			if (key.equals("styleapp")) {
				if(prefs.getString("styleapp", "cmthemechoose").equals("cmthemechoose")) {
					style_app.addPreference(coverflow_effect);
					style_app.addPreference(reflectionimages_effect);
					style_app.removePreference(swipe_tab);
					// Setting 0 makes the next back press end the process, whatever screen is
					// showing.
					backcheck2 = 0;
				}
				if(prefs.getString("styleapp", "cmthemechoose").equals("tabmenu")) {
					style_app.removePreference(coverflow_effect);
					style_app.removePreference(reflectionimages_effect);
					style_app.addPreference(swipe_tab);
					backcheck2 = 0;
				}
			}
			if (intent.getAction() != null) {
				getActivity().sendBroadcast(intent);
			}
		}

		// Listener for each Preference in the PreferenceGroup
		@Override
		public boolean onPreferenceTreeClick(PreferenceScreen prefScreen,
				Preference pref) {

			// Only the two apktool entries create an intent; ApktoolChooser gets the "key" extra
			// naming which preference it is editing.
			Intent intent = null;
			boolean returnValue = true;
			updatePreferences();

			// Creates an intent if any of the Preferences are clicked.
			if (pref == apktool_location) {
				intent = new Intent(getActivity(), ApktoolChooser.class);
				intent.putExtra("key", "apktool_location");
			} else if (pref == apktool_if_file) {
				intent = new Intent(getActivity(), ApktoolChooser.class);
				intent.putExtra("key", "apktool_if_file");
			} else if (pref == search_options) {
				// Get rid of the all private preferences and add them
				screen.removeAll();
				screen.addPreference(all_search);
				screen.addPreference(data_search);
				screen.addPreference(system_search);
				screen.addPreference(redirections_search);
				// "2" marks a sub-screen for MainActivity's back handler, which then switches to
				// tab 0 and back to tab 2.
				backcheck = MainActivity.setbackcheck("2"); // set backcheck
															// value
				if (backcheck2 == 1) {
					backcheck2 = 2;
				}
			} else if (pref == settheme_options) {
				// Get rid of the all private preferences and add them
				screen.removeAll();
				screen.addPreference(redirections);
				screen.addPreference(rect_layout);
				screen.addPreference(multi_theme);
				backcheck = MainActivity.setbackcheck("2"); // set backcheck
															// value
				if (backcheck2 == 1) {
					backcheck2 = 2;
				}
			} else if (pref == makeandfix) {
				// Get rid of the all private preferences and add them
				screen.removeAll();
				screen.addPreference(autoprocess);
				screen.addPreference(wakelock);
				screen.addPreference(notification);
				screen.addPreference(sound);
				screen.addPreference(vibration);
				backcheck = MainActivity.setbackcheck("2"); // set backcheck
															// value
				if (backcheck2 == 1) {
					backcheck2 = 2;
				}
			} else if (pref == apktool_settings) {
				// Get rid of the all private preferences and add them
				screen.removeAll();
				screen.addPreference(apktool_location);
				screen.addPreference(apktool_if_file);
				backcheck = MainActivity.setbackcheck("2"); // set backcheck
															// value
				if (backcheck2 == 1) {
					backcheck2 = 2;
				}
			} else if (pref == about) {
				// Get rid of the all private preferences and add them
				screen.removeAll();
				screen.addPreference(createdby);
				screen.addPreference(version);
				screen.addPreference(website);
				screen.addPreference(threadforsupport);
				screen.addPreference(xposed);
				screen.addPreference(apktoolproject);
				screen.addPreference(teamtranslate);
				teamtranslate.addPreference(jammasterclay);
				teamtranslate.addPreference(jose);
				teamtranslate.addPreference(kat_kau);
				backcheck = MainActivity.setbackcheck("2"); // set backcheck
															// value
				if (backcheck2 == 1) {
					backcheck2 = 2;
				}
			}
			if (intent != null) {
				// Starts the activity, if the intent has been initialised in
				// the
				// preceding set of if statements
				try {
					// A missing activity is only logged; returnValue stays true, so the click
					// still counts as handled.
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// If the intent hasn't been initialised, calls default
				// implementation
				returnValue = super.onPreferenceTreeClick(prefScreen, pref);
			}
			return returnValue;
		}

	}
}
