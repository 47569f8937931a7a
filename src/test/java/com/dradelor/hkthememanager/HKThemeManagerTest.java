/*
 * Robolectric tests of the launcher screen, HKThemeManager, which searches the installed packages
 * for themes and shows them in a cover flow or a plain gallery. Test APKs are installed through
 * Device, and AsyncTask work runs inline, so one idle of the main looper after launch shows the
 * search result. The tests check the "position/count" label, the theme name, the cached list in
 * "listpackthemes", the preview images, and what each menu item starts or deletes. The preferences
 * data_search, system_search, redirections_search and all_search choose which packages count as
 * themes.
 */
package com.dradelor.hkthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HKThemeManagerTest {

	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The theme search runs at once, so each launch shows its result when the looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private HKThemeManager launch() {
		HKThemeManager activity = Robolectric.buildActivity(HKThemeManager.class).setup().get();
		// Idling delivers the results that the search posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(HKThemeManager activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void findsTheThemeAndApplyOpensIt() throws Exception {
		// The target package is installed too, because the Apply intent must list it among the
		// packages the theme redirects.
		Device.install(Device.apk("theme"));
		Device.install(Device.apk("target"));
		HKThemeManager activity = launch();

		// The label is the current position over the number of themes found, "1/1" for one theme.
		assertEquals("1/1", text(activity, R.id.adapter_position));
		assertEquals("Blue theme", text(activity, R.id.theme_name));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.coverflow).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.gallery).getVisibility());
		// The helpers are copied on the first start.
		for (String name : new String[] { "busybox", "apktool2.sh", "signapk.sh", "HKThemeManager_Restore_bootloop.zip" }) {
			// Each helper must exist under dataDir/hdbk and be non-empty after the first launch.
			assertTrue(name, new File(app.getApplicationInfo().dataDir + "/hdbk/" + name).length() > 0);
		}

		activity.findViewById(R.id.apply).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThemeChoose.class.getName(), started.getComponent().getClassName());
		assertEquals("test.theme", started.getStringExtra("packagename"));
		assertEquals("Blue theme", started.getStringExtra("appname"));
		assertEquals(Device.apk("theme"), started.getStringExtra("sourcedir"));
		// packnamelist is expected to contain the installed target package.
		assertTrue(started.getStringArrayListExtra("packnamelist").contains("test.target"));
	}

	@Test
	public void searchPreferencesChooseTheCandidates() throws Exception {
		// Installed with FLAG_SYSTEM, so the default data-only search must skip it.
		Device.install(Device.apk("theme"), true);
		Device.install(Device.apk("theme2"));
		Device.install(Device.apk("target"));
		// By default only data packages with xml/redirections count: the theme is a system package.
		HKThemeManager activity = launch();
		// An empty search gives "0/0" and the name "No theme".
		assertEquals("0/0", text(activity, R.id.adapter_position));
		assertEquals("No theme", text(activity, R.id.theme_name));

		prefs.edit().putBoolean("data_search", false).putBoolean("system_search", true).commit();
		// Refresh reruns the search with the changed preferences, now finding the system theme.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/1", text(activity, R.id.adapter_position));

		// An xml named after an installed package makes a theme of theme2 as well.
		prefs.edit().putBoolean("data_search", true).putBoolean("redirections_search", true).commit();
		activity = launch();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		// With data and redirections search both on, theme2 joins, giving "1/2".
		assertEquals("1/2", text(activity, R.id.adapter_position));

		// all_search keeps every candidate: the app itself, the target and both themes.
		prefs.edit().putBoolean("all_search", true).commit();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		// All four installed packages count, so the label reads "1/4".
		assertEquals("1/4", text(activity, R.id.adapter_position));
	}

	@Test
	public void themesAreCachedUntilRefresh() throws Exception {
		Device.install(Device.apk("theme"));
		launch();
		// The cache keeps the count under "size" and each package name under "theme0", "theme1"
		// and so on.
		SharedPreferences cache = app.getSharedPreferences("listpackthemes", Context.MODE_PRIVATE);
		assertEquals(1, cache.getInt("size", 0));
		assertEquals("test.theme", cache.getString("theme0", null));

		// A theme installed later shows only after a refresh.
		Device.install(Device.apk("theme2"));
		Device.install(Device.apk("target"));
		prefs.edit().putBoolean("redirections_search", true).commit();
		HKThemeManager activity = launch();
		// The relaunch reads the cache, so it still shows one theme although redirections_search
		// is now on.
		assertEquals("1/1", text(activity, R.id.adapter_position));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		// Only the refresh searches again and finds theme2.
		assertEquals("1/2", text(activity, R.id.adapter_position));
	}

	@Test
	public void aSearchChangeInTheSettingsCountsAtTheNextStart() throws Exception {
		Device.install(Device.apk("theme"));
		Device.install(Device.apk("theme2"));
		Device.install(Device.apk("target"));
		assertEquals("1/1", text(launch(), R.id.adapter_position));
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		SettingsTest.click(settings, "search_options");
		SettingsTest.click(settings, "redirections_search");
		// Unlike the direct preference edit in themesAreCachedUntilRefresh, changing the search
		// through the settings screen shows at the next launch without a refresh.
		assertEquals("1/2", text(launch(), R.id.adapter_position));
	}

	@Test
	public void previewIsTheThemesMirroredOrPlainElseNopreview() throws Exception {
		Device.install(Device.apk("theme"));
		Device.install(Device.apk("theme2"));
		Device.install(Device.apk("target"));
		prefs.edit().putBoolean("redirections_search", true).commit();
		HKThemeManager activity = launch();
		// The search order is not fixed, so the index of test.theme is looked up first.
		int theme = activity.ia.getItem(0).packageName.equals("test.theme") ? 0 : 1;

		// The mirrored preview is the image and half of it again below.
		ImageView mirrored = (ImageView) activity.ia.getView(theme, null, activity.cf);
		// The mirror adds half the image below it, so the 60 px preview becomes 60 * 3 / 2 = 90
		// px.
		assertEquals(60 * 3 / 2, ((BitmapDrawable) mirrored.getDrawable()).getBitmap().getHeight());
		ImageView none = (ImageView) activity.ia.getView(1 - theme, null, activity.cf);
		int nopreview = ((BitmapDrawable) app.getResources().getDrawable(R.drawable.nopreview)).getBitmap().getHeight();
		// A theme without a preview gets the nopreview image, mirrored the same way.
		assertEquals(nopreview * 3 / 2, ((BitmapDrawable) none.getDrawable()).getBitmap().getHeight());

		prefs.edit().putBoolean("reflectionimages_effect", false).commit();
		ImageView plain = (ImageView) activity.ia.getView(theme, null, activity.cf);
		// With reflection off, the preview keeps its own 60 px height.
		assertEquals(60, ((BitmapDrawable) plain.getDrawable()).getBitmap().getHeight());

		// A preview that is no bitmap shows as it is.
		Device.install(Device.apk("shape_theme"));
		prefs.edit().putBoolean("all_search", true).commit();
		activity = launch();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		shadowOf(Looper.getMainLooper()).idle();
		int shape = 0;
		while (!activity.ia.getItem(shape).packageName.equals("test.shape")) shape++;
		// A shape drawable is shown unchanged instead of being mirrored into a bitmap.
		assertTrue(((ImageView) activity.ia.getView(shape, null, activity.cf)).getDrawable() instanceof GradientDrawable);
	}

	@Test
	public void plainGalleryWhenCoverFlowIsOff() throws Exception {
		Device.install(Device.apk("theme"));
		prefs.edit().putBoolean("coverflow_effect", false).commit();
		HKThemeManager activity = launch();
		assertEquals(View.GONE, activity.findViewById(R.id.coverflow).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gallery).getVisibility());
		// With coverflow_effect off, the plain gallery is shown and holds the single theme.
		assertEquals(1, activity.mGallery.getAdapter().getCount());
		assertEquals("Blue theme", text(activity, R.id.theme_name));
	}

	@Test
	public void restoreDefaultUiDeletesTheThemeFilesAndOffersReboot() throws Exception {
		app.getSharedPreferences(SetthemeOption.SHARED_PREFERENCE_NAME_APPS, Context.MODE_PRIVATE).edit().putInt("size", 1).commit();
		// Writing a size makes each preference file exist on disk before Restore default UI runs.
		app.getSharedPreferences(SetthemeOption.SHARED_PREFERENCE_NAME_ANDROID, Context.MODE_PRIVATE).edit().putInt("size", 1).commit();
		String prefsDir = app.getApplicationInfo().dataDir + "/shared_prefs/";
		assertTrue(new File(prefsDir + "hkthememanager_prefs_apps.xml").exists());
		HKThemeManager activity = launch();

		shadowOf(activity).clickMenuItem(R.id.defaultui);
		assertFalse(new File(prefsDir + "hkthememanager_prefs_apps.xml").exists());
		assertFalse(new File(prefsDir + "hkthememanager_prefs_android.xml").exists());
		// The menu item deletes both preference files and confirms with the cleared toast.
		assertEquals(app.getString(R.string.cleared), ShadowToast.getTextOfLatestToast());

		// Advancing the main clock by 10 ms lets the reboot dialog, which shows after a delay,
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.reboot_mess2), shadowOf(dialog).getMessage());
		File log = new File(System.getenv("REBOOT_LOG"));
		// REBOOT_LOG names a host file that gains one line for each reboot; the count is taken
		// before the click.
		long before = log.exists() ? Files.readAllLines(log.toPath()).size() : 0;
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button triggers exactly one reboot, and the screen finishes.
		assertEquals(before + 1, Files.readAllLines(log.toPath()).size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensSettingsHkmodAndAbout() throws Exception {
		HKThemeManager activity = launch();
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(app.getString(R.string.about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(activity).clickMenuItem(R.id.settings);
		// Preferences opens on a fresh chooser, started first.
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Settings starts Preferences and a fresh launcher screen, then finishes this one.
		assertEquals(HKThemeManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		activity = launch();
		shadowOf(activity).clickMenuItem(R.id.hkmod);
		// The hkmod item starts the theme maker screen.
		assertEquals(FileexplorerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
