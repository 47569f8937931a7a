/*
 * Checks that the module, driven the way the Xposed framework drives it, applies themes from what
 * SetthemeOption saves. Each test first writes the saved preferences, either through
 * SetthemeOption's own save or directly as "h<n>" keys or JSON maps. It then calls initZygote, and
 * after that hands each package to handleInitPackageResources through load. The module's maps and
 * flag are static, as is XResources' system-wide replacement table, so setUp empties them all
 * before each test; otherwise one test's replacements would leak into the next.
 */
package com.dradelor.hkthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XResources;
import android.os.Looper;

import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The module, loaded as the Xposed framework loads it, themes packages from what
 * SetthemeOption saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {
	/**
	 * The application context, used to reach the package manager and the shared preferences the
	 * module reads.
	 */
	private Context app;
	/**
	 * A new instance for each test, though what it keeps between calls lives in the static fields
	 * that setUp clears.
	 */
	private Settings_hdbk module;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The APKs must be installed so that load can get each package's resources and the module
		// can open the theme APK at the path Device.apk gives.
		Device.install(Device.apk("theme"));
		Device.install(Device.apk("theme2"));
		Device.install(Device.apk("target"));
		// Each boot is a new process: the module's and the framework's state start empty.
		Settings_hdbk.checkhook = false;
		Settings_hdbk.selectedItems.clear();
		// These maps are private, so they are reached by reflection; left filled, a previous
		// test's items would still redirect this test's packages.
		ReflectionHelpers.<Map<?, ?>>getStaticField(Settings_hdbk.class, "mPackageRedirectionItems_apps").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(Settings_hdbk.class, "mPackageRedirectionItems_apps_full").clear();
		// Android resources replaced here hold in every package, so a replacement from an earlier
		// test would satisfy this test's system-wide assertions on its own.
		ReflectionHelpers.<Map<?, ?>>getStaticField(XResources.class, "systemWideReplacements").clear();
		module = new Settings_hdbk();
	}

	@Test
	public void themeSavedBySetthemeOptionIsAppliedAtBoot() throws Throwable {
		// Each entry is "package~name", where the name is the package with its dots turned into
		// underscores, for example "test.target~test_target".
		ArrayList<String> packs = new ArrayList<String>();
		packs.add("test.target~test_target");
		packs.add("android~android");
		// A package name with "_" in it too.
		packs.add("test.my_target~test_my_target");
		// Installed only in this test, so the other tests never see this package.
		Device.install(Device.apk("my_target"));
		// On a device the framework is a package too; SetthemeOption checks its items there.
		Device.install(Device.FRAMEWORK, true);
		// The extras carry the item list, the theme's package, the theme APK's path and
		// single-theme mode, which selects the "h<n>" layout that initZygote later reads.
		Intent intent = new Intent(app, SetthemeOption.class)
				.putStringArrayListExtra("packnamelist2", packs)
				.putExtra("stringData2", "test.theme")
				.putExtra("stringsourceDir2", Device.apk("theme"))
				.putExtra("multitheme", false);
		SetthemeOption screen = Robolectric.buildActivity(SetthemeOption.class, intent).setup().get();
		screen.findViewById(R.id.continue_set).performClick();
		// Saving runs in the background and ends with the reboot dialog in place of the progress.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		// Only runs once the save has finished, so it reads the preferences SetthemeOption wrote.
		module.initZygote(new IXposedHookZygoteInit.StartupParam());
		XResources target = load("test.target");
		assertEquals("Blue title", target.getString(id(target, "test.target", "string/title")));
		assertEquals(0xff0000ff, target.getColor(id(target, "test.target", "color/clock")));
		// holo_blue_light is an android resource, changed here only because of the
		// "android~android" entry.
		assertEquals(0xff2196f3, target.getColor(android.R.color.holo_blue_light));
		XResources underscore = load("test.my_target");
		assertEquals(0xff0000ff, underscore.getColor(id(underscore, "test.my_target", "color/clock")));
		// A package the theme doesn't name keeps its own values.
		XResources other = load("test.theme2");
		assertEquals("Plain title", other.getString(id(other, "test.theme2", "string/title")));
	}

	@Test
	public void multiThemeAppliesEachThemesItemsToItsPackages() throws Throwable {
		// Each package named under h<n> maps "theme~path" to that theme's items for it.
		Map<String, List<String>> forTarget = Map.of("test.theme2~" + Device.apk("theme2"), List.of("title~string~title"));
		Map<String, List<String>> forTheme2 = Map.of("test.theme~" + Device.apk("theme"), List.of("my_title~string~title"));
		// size is the number of "h<n>" keys, here h0 and h1.
		prefs(SetthemeOption.SHARED_PREFERENCE_NAME_APPS).putBoolean("multi_theme", true).putInt("size", 2)
				.putString("h0", "test.target").putString("test.target", json(forTarget))
				.putString("h1", "test.theme2").putString("test.theme2", json(forTheme2)).commit();

		module.initZygote(new IXposedHookZygoteInit.StartupParam());
		XResources target = load("test.target");
		assertEquals("Plain title", target.getString(id(target, "test.target", "string/title")));
		// No item names clock, so the target keeps its own color.
		assertEquals(0xff00ff00, target.getColor(id(target, "test.target", "color/clock")));
		XResources theme2 = load("test.theme2");
		assertEquals("Blue title", theme2.getString(id(theme2, "test.theme2", "string/title")));

		// Saved as multi theme but now flagged single: the single theme maps stay empty.
		prefs(SetthemeOption.SHARED_PREFERENCE_NAME_APPS).putBoolean("multi_theme", false).commit();
		// initZygote is not run again, so the different result comes from
		// handleInitPackageResources looking at the flag when the package loads.
		target = load("test.target");
		assertEquals("Target title", target.getString(id(target, "test.target", "string/title")));
	}

	@Test
	public void frameworkFileReplacesAndroidResourcesInEveryPackage() throws Throwable {
		// An android resource id is the same in every package, so one id checks the replacement
		// everywhere.
		int accent = android.R.color.holo_blue_light;
		// Single theme: items under h0.., with the theme's name and path.
		prefs(SetthemeOption.SHARED_PREFERENCE_NAME_ANDROID).putBoolean("multi_theme", false).putInt("size", 1)
				.putString("h0", "my_accent~color~holo_blue_light").putString("packname", "test.theme")
				.putString("sourcedir", Device.apk("theme")).commit();
		module.initZygote(new IXposedHookZygoteInit.StartupParam());
		// Neither package is "android", yet both see the theme's accent, so the replacement is
		// system-wide and made during initZygote.
		assertEquals(0xff2196f3, load("test.target").getColor(accent));
		assertEquals(0xff2196f3, load("test.theme2").getColor(accent));

		// Multi theme: one JSON map under "android", theme and path in each key.
		ReflectionHelpers.<Map<?, ?>>getStaticField(XResources.class, "systemWideReplacements").clear();
		Map<String, List<String>> themes = Map.of("test.theme~" + Device.apk("theme"), List.of("my_clock~color~holo_blue_light"));
		// clear() drops h0, size, packname and sourcedir, leaving only the JSON map to act on.
		prefs(SetthemeOption.SHARED_PREFERENCE_NAME_ANDROID).clear().putBoolean("multi_theme", true)
				.putString("android", json(themes)).commit();
		module.initZygote(new IXposedHookZygoteInit.StartupParam());
		// The value now comes from my_clock, not my_accent, which shows the multi-theme path was
		// taken.
		assertEquals(0xff0000ff, load("test.target").getColor(accent));
	}

	@Test
	public void itemWithAResourceMissingIsLoggedAndSkipped() throws Throwable {
		// Single theme: h0 names the package and its item count, the items are h0_0..h0_2.
		prefs(SetthemeOption.SHARED_PREFERENCE_NAME_APPS).putBoolean("multi_theme", false).putInt("size", 1)
				.putString("packname", "test.theme").putString("sourcedir", Device.apk("theme"))
				.putString("h0", "test.target_3").putString("h0_0", "my_clock~color~clock")
				.putString("h0_1", "gone~color~clock").putString("h0_2", "my_title~string~gone").commit();
		// h0 names a theme item that is absent; h1 names an android item that is absent.
		prefs(SetthemeOption.SHARED_PREFERENCE_NAME_ANDROID).putBoolean("multi_theme", false).putInt("size", 2)
				.putString("packname", "test.theme").putString("sourcedir", Device.apk("theme"))
				.putString("h0", "gone~color~holo_blue_light").putString("h1", "my_accent~color~gone").commit();

		module.initZygote(new IXposedHookZygoteInit.StartupParam());
		XResources target = load("test.target");
		// The one valid item still applies though both of its neighbours fail.
		assertEquals(0xff0000ff, target.getColor(id(target, "test.target", "color/clock")));
		assertEquals("Target title", target.getString(id(target, "test.target", "string/title")));
		List<String> log = new ArrayList<String>();
		// ShadowLog keeps what the code logged; the module logs under the tag "Xposed".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Xposed"))
			log.add(item.msg);
		// A missing theme resource logs "Not found: " with the theme's package:type/name, and a
		// missing target resource logs it with the target's.
		assertTrue(log.toString(), log.contains("Not found: test.theme:color/gone"));
		assertTrue(log.toString(), log.contains("Not found: test.target:string/gone"));
		assertTrue(log.toString(), log.contains("Error: android:color/gone"));
		// Neither android item applied, so the accent keeps the value it has with no replacement.
		assertEquals(0xff33b5e5, target.getColor(android.R.color.holo_blue_light));
	}

	/** The framework's part when a package's resources load. */
	private XResources load(String pkg) throws Throwable {
		// Stands in for the framework's own call when a package's resources are created.
		XC_InitPackageResources.InitPackageResourcesParam param = new XC_InitPackageResources.InitPackageResourcesParam();
		param.packageName = pkg;
		// "android" is not an installed application, so it gets the system resources; any other
		// package must be installed, or the package manager throws.
		param.res = new XResources(pkg.equals("android") ? android.content.res.Resources.getSystem()
				: app.getPackageManager().getResourcesForApplication(pkg));
		// The module makes its replacements in param.res, which is then returned for the lookups.
		module.handleInitPackageResources(param);
		return param.res;
	}

	private static int id(XResources res, String pkg, String name) {
		// The name carries package and type, as in "test.target:color/clock", so type and package
		// are passed as null; an unknown name gives 0.
		return res.getIdentifier(pkg + ":" + name, null, null);
	}

	private SharedPreferences.Editor prefs(String name) {
		// The same file and mode the app and the module use; each call gives a new editor whose
		// changes land only on commit.
		return app.getSharedPreferences(name, Context.MODE_WORLD_READABLE).edit();
	}

	private static String json(Object value) {
		// A Map of Lists becomes a JSON object of string arrays, the layout the module reads back.
		return new com.google.gson.Gson().toJson(value);
	}
}
