/*
 * Drives the settings screen, Preferences, in both app styles, together with its sub-lists, the
 * apktool choosers and the file picker of the HKMod screen. Rows are clicked by key through the
 * PreferenceFragment's list, started intents are followed with next, and shown lists are compared
 * with top plus the fixed entries. A style change ends the app through System.exit, which the
 * SecurityManager installed in setUp turns into a SecurityException that exits checks.
 * Preferences.backcheck2 is static, so each test resets it first.
 */
package com.dradelor.hkthememanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

/** The settings screen in both styles, its sub-lists and the apktool choosers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.ActivityShadow.class })
public class SettingsTest {
	// The sub-list entries that end every top list, in order; top appends them.
	static final List<String> ENTRIES = asList("prefernces", "search_options", "settheme_options", "makeandfix",
			"apktool_settings", "about");
	// The app's default preferences, which the settings screen writes.
	SharedPreferences prefs;
	// The device's external storage root, under which the apktool defaults lie and the choosers
	// start.
	File storage;
	// Restored in tearDown so that later tests run with the JVM's own manager.
	SecurityManager before;

	@Before
	public void setUp() {
		// The back-key state is static, as it is in a fresh process.
		Preferences.backcheck2 = 1;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		storage = Environment.getExternalStorageDirectory();
		// System.exit, which ends the app after a style change, throws here instead of ending the run.
		before = System.getSecurityManager();
		// Allowing every permission keeps this manager out of the way except for exit.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// exits looks for this message.
				throw new SecurityException("exit");
			}
		});
	}

	@After
	public void tearDown() {
		// Without this, a later System.exit anywhere in the JVM would still throw.
		System.setSecurityManager(before);
	}

	@Test
	public void settingsAsTheUserRunsThem() throws Exception {
		// Gives the folder chooser a folder to pick.
		new File(storage, "tools").mkdir();
		Activity launcher = Robolectric.buildActivity(HKThemeManager.class).setup().get();
		shadowOf(launcher).clickMenuItem(R.id.settings);
		// The menu item starts Preferences; next builds it from that intent.
		ActivityController<Preferences> c = next(launcher, Preferences.class);
		Preferences settings = c.get();
		// Cover flow is the default style, and it adds the two effect toggles.
		assertEquals(top("coverflow_effect", "reflectionimages_effect"), shown(settings));
		assertEquals("Theme chooser (cover flow)", summary(settings, "styleapp"));

		click(settings, "apktool_settings");
		assertEquals(asList("apktool_location", "apktool_if_file"), shown(settings));
		assertEquals(storage + "/apktool", summary(settings, "apktool_location"));
		assertEquals("/system/framework/framework-res.apk", summary(settings, "apktool_if_file"));
		click(settings, "apktool_location");
		// Paused while the chooser is in front and resumed at 276, as the device would do.
		c.pause();
		ApktoolChooser folders = next(settings, ApktoolChooser.class).get();
		// A long press on a folder stores it under the key and closes the chooser.
		longTap(folders, "tools");
		assertTrue(folders.isFinishing());
		c.resume();
		// Once resumed, the summary shows the chosen folder.
		assertEquals(storage + "/tools", summary(settings, "apktool_location"));

		// Back rebuilds the top list in a new screen.
		settings.onBackPressed();
		// Back from a sub-list finishes this screen and starts a new Preferences on the top list.
		assertTrue(settings.isFinishing());
		Preferences again = next(settings, Preferences.class).get();
		assertEquals(top("coverflow_effect", "reflectionimages_effect"), shown(again));

		click(again, "styleapp");
		// Item 1 is the tab style; its top list swaps the effect toggles for swipe_tab.
		choose(1);
		assertEquals("tabmenu", prefs.getString("styleapp", null));
		assertEquals("Tabs", summary(again, "styleapp"));
		assertEquals(top("swipe_tab"), shown(again));
		// The new style needs a new process.
		exits(again);
		assertTrue(again.isFinishing());
	}

	@Test
	public void tabStyleGoesBackThroughMainActivity() throws Exception {
		// Set before launch, so the launcher starts MainActivity instead of the cover flow.
		prefs.edit().putString("styleapp", "tabmenu").commit();
		Host.embed();
		Activity launcher = Robolectric.buildActivity(HKThemeManager.class).setup().get();
		MainActivity main = next(launcher, MainActivity.class).get();
		// Tab 2 is Settings.
		main.getTabWidget().getChildTabViewAt(2).performClick();
		Preferences settings = (Preferences) main.getCurrentActivity();
		assertEquals(top("swipe_tab"), shown(settings));
		// MainActivity reports "0" while on a top list and "2" while in a sub-list.
		assertEquals("0", MainActivity.getbackcheck());

		click(settings, "makeandfix");
		assertEquals(asList("autoprocess", "wakelock", "notification", "sound", "vibration"), shown(settings));
		assertEquals("2", MainActivity.getbackcheck());
		settings.onBackPressed();
		Preferences again = (Preferences) main.getCurrentActivity();
		// Back in a sub-list replaces the tab's activity with a new one.
		assertNotSame(settings, again);
		assertEquals(2, main.getTabHost().getCurrentTab());
		assertEquals(top("swipe_tab"), shown(again));
		assertEquals("0", MainActivity.getbackcheck());

		// Back from the top list goes to the first tab.
		again.onBackPressed();
		assertEquals(0, main.getTabHost().getCurrentTab());

		// Back to the cover flow style: its options come back, and Back ends the app.
		main.getTabWidget().getChildTabViewAt(2).performClick();
		Preferences third = (Preferences) main.getCurrentActivity();
		click(third, "styleapp");
		// Item 0 is cover flow.
		choose(0);
		assertEquals(top("coverflow_effect", "reflectionimages_effect"), shown(third));
		exits(third);
	}

	@Test
	public void subListsAndBackKey() throws Exception {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		click(settings, "search_options");
		assertEquals(asList("all_search", "data_search", "system_search", "redirections_search"), shown(settings));
		// 2 marks a sub-list.
		assertEquals(2, Preferences.backcheck2);
		settings.onBackPressed();
		settings = next(settings, Preferences.class).get();
		click(settings, "settheme_options");
		assertEquals(asList("redirections", "rect_layout", "multi_theme"), shown(settings));
		settings.onBackPressed();
		settings = next(settings, Preferences.class).get();
		click(settings, "about");
		assertEquals(asList("createdby", "version", "website", "threadforsupport", "xposed", "apktoolproject",
				"teamtranslate", "translator_one", "translator_two", "translator_three"), shown(settings));
		settings.onBackPressed();
		settings = next(settings, Preferences.class).get();

		// On the top list Back only closes the screen.
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		// No new settings screen is started.
		assertNull(shadowOf(settings).getNextStartedActivity());

		// A style change is kept through a sub-list: Back then ends the app instead of going up.
		settings = Robolectric.buildActivity(Preferences.class).setup().get();
		click(settings, "styleapp");
		choose(1);
		click(settings, "apktool_settings");
		// The style change leaves 0 here, which makes Back end the app.
		assertEquals(0, Preferences.backcheck2);
		exits(settings);
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void openingSettingsKeepsWhatTheCodeReads() {
		// An empty location counts as unset and is replaced by the default when the screen opens.
		prefs.edit().putString("apktool_location", "").commit();
		Robolectric.buildActivity(Preferences.class).setup();
		assertEquals(storage + "/apktool", prefs.getString("apktool_location", null));
		assertEquals("/system/framework/framework-res.apk", prefs.getString("apktool_if_file", null));
		// The check boxes store the defaults that the other screens read when they are unset.
		for (String on : asList("data_search", "autoprocess", "vibration", "coverflow_effect", "reflectionimages_effect"))
			assertTrue(on, prefs.getBoolean(on, false));
		for (String off : asList("all_search", "system_search", "redirections_search", "redirections", "rect_layout",
				"multi_theme", "wakelock", "notification", "sound", "swipe_tab"))
			assertFalse(off, prefs.getBoolean(off, true));
	}

	@Test
	public void choosersTakeFilesOrFoldersByKey() throws Exception {
		new File(storage, "fw").mkdir();
		new File(storage, "fw/framework-res.apk").createNewFile();
		// The key decides what is picked: apktool_if_file takes a file on a tap.
		ApktoolChooser files = chooser("apktool_if_file");
		tap(files, "fw");
		// Inside a folder, ".." comes first, then the contents.
		assertEquals(asList("..", "framework-res.apk"), names(files));
		tap(files, "framework-res.apk");
		// The full path is stored under the key given to the chooser.
		assertEquals(storage + "/fw/framework-res.apk", prefs.getString("apktool_if_file", null));
		assertTrue(files.isFinishing());

		// For the folder a click on a file picks nothing; a long press on a folder does.
		ApktoolChooser folders = chooser("apktool_location");
		// A tap on a folder only opens it.
		tap(folders, "fw");
		// In folder mode, a tap on a file does nothing.
		tap(folders, "framework-res.apk");
		assertFalse(folders.isFinishing());
		// A long press on ".." picks the parent folder, which here is storage itself.
		longTap(folders, "..");
		assertEquals(storage.getPath(), prefs.getString("apktool_location", null));
		assertTrue(folders.isFinishing());
	}

	@Test
	public void hkmodTakesThePickedFile() throws Exception {
		new File(storage, "themes").mkdir();
		new File(storage, "themes/theme.apk").createNewFile();
		new File(storage, "a.txt").createNewFile();
		FileexplorerActivity hkmod = Robolectric.buildActivity(FileexplorerActivity.class).setup().get();
		// The browse button starts FileChooser for a result.
		hkmod.findViewById(R.id.browser).performClick();
		IntentForResult request = shadowOf(hkmod).getNextStartedActivityForResult();
		FileChooser browser = Robolectric.buildActivity(FileChooser.class, request.intent).setup().get();
		// Folders first, then files; the parent on top.
		assertEquals(asList("..", "themes", "a.txt"), names(browser));
		tap(browser, "themes");
		tap(browser, "theme.apk");
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		// The result is handed back by hand, since the two activities are built separately.
		shadowOf(hkmod).receiveResult(request.intent, shadowOf(browser).getResultCode(),
				shadowOf(browser).getResultIntent());
		// The picked file's full path lands in the text field.
		assertEquals(storage + "/themes/theme.apk", ((EditText) hkmod.findViewById(R.id.edittext)).getText().toString());
	}

	static List<String> top(String... options) {
		// Every top list starts with "style_app" and "styleapp", then the style's own options; for
		// example top("swipe_tab") gives style_app, styleapp, swipe_tab, prefernces and on through
		// about.
		List<String> keys = new ArrayList<String>(asList("style_app", "styleapp"));
		keys.addAll(asList(options));
		keys.addAll(ENTRIES);
		return keys;
	}

	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
		Intent i;
		// Started intents are consumed as they are read, and those for other classes are dropped;
		// the first one naming c is built and set up.
		while ((i = shadowOf(from).getNextStartedActivity()) != null) {
			if (i.getComponent().getClassName().equals(c.getName())) return Robolectric.buildActivity(c, i).setup();
		}
		// fail throws, so the null is never returned.
		fail(c.getSimpleName() + " not started");
		return null;
	}

	static ApktoolChooser chooser(String key) {
		// The "key" extra sets both where the choice is stored and whether a file or a folder is
		// picked.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ApktoolChooser.class).putExtra("key", key);
		return Robolectric.buildActivity(ApktoolChooser.class, i).setup().get();
	}

	static void exits(Activity a) {
		try {
			a.onBackPressed();
			// fail throws an AssertionError, not a SecurityException, so it passes through the
			// catch; only an exit caught by the SecurityManager reaches the assertion.
			fail("the app did not end");
		} catch (SecurityException e) {
			assertEquals("exit", e.getMessage());
		}
	}

	/** Picks a style in the list's dialog; the dialog stores it as it closes. */
	static void choose(int item) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		// The dialog's close is handled on the main looper, so the store happens only once it is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PreferenceFragment fragment(Activity a) {
		// Preferences puts its fragment in the activity's content view.
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	static String summary(Activity a, String key) {
		// String.valueOf turns a missing summary into "null" instead of throwing.
		return String.valueOf(fragment(a).findPreference(key).getSummary());
	}

	/** Keys of the rows the list shows, in order. */
	static List<String> shown(Activity a) {
		// Idled first so that a pending rebuild of the list has happened before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The root adapter lists categories as well as options, in screen order.
		ListAdapter ad = fragment(a).getPreferenceScreen().getRootAdapter();
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < ad.getCount(); i++) keys.add(((Preference) ad.getItem(i)).getKey());
		return keys;
	}

	/** Taps the row of key as the user does. */
	static void click(Activity a, String key) {
		// The index in shown is used as the list position; the assertion stops a click on -1.
		int i = shown(a).indexOf(key);
		assertTrue(key + " not shown", i >= 0);
		((ListView) fragment(a).getView().findViewById(android.R.id.list)).performItemClick(null, i, i);
		// Runs the click's follow-up work, such as opening a sub-list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> names(FileChooser f) {
		List<String> names = new ArrayList<String>();
		// One Option per row, named as the user sees it.
		for (int i = 0; i < f.getListAdapter().getCount(); i++) names.add(((FileChooser.Option) f.getListAdapter().getItem(i)).name);
		return names;
	}

	static void tap(FileChooser f, String name) {
		int i = names(f).indexOf(name);
		assertTrue(name + " not listed", i >= 0);
		// Unlike click, the looper is not idled here.
		f.getListView().performItemClick(null, i, i);
	}

	static void longTap(FileChooser f, String name) {
		int i = names(f).indexOf(name);
		ListView list = f.getListView();
		// The position goes straight to the list's long-click listener, with no view.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
	}
}
