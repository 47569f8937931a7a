/*
 * Each test sets default preferences with pref and installs test APKs. It then opens either the
 * chooser or ThemeChoose, which choose builds with the extras the chooser's Apply would pass. From
 * there, follow steps from screen to screen by building whatever activity the last one started,
 * and after Continue, dialog waits for the closing alert. saved reads a written preference file
 * straight from shared_prefs, to be compared with a map built by map. Background work is awaited
 * by handing conditions to Device.until, and all tests share the application's package manager,
 * preferences and data directory.
 */
package com.dradelor.hkthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.util.XmlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Applying a theme, from the chooser's Apply through ThemeChoose and SetthemeOption to the
 * two preference files that the module reads at boot.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyThemeTest {
	/**
	 * The application whose preferences, package manager and data directory every test and helper
	 * shares.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void applyFromChooserSavesTheThemeAndKillsThePackage() throws Exception {
		// The same style setting the apply helper sets before following ThemeChoose.
		pref("styleapp", "cmthemechoose");
		install("apply_target", "apply_theme");
		Activity chooser = Robolectric.buildActivity(HKThemeManager.class).setup().get();
		// The chooser fills theme_name only once a theme is loaded, so Apply is clicked after
		// that.
		Device.until(() -> text(chooser, R.id.theme_name).length() > 0);
		chooser.findViewById(R.id.apply).performClick();
		// ThemeChoose goes straight on to SetthemeOption and closes.
		Activity choose = follow(chooser);
		Activity option = follow(choose);
		assertTrue(choose.isFinishing());
		option.findViewById(R.id.continue_set).performClick();
		// saved is read only after dialog returns, which relies on the dialog appearing only once
		// saving ends.
		AlertDialog dialog = dialog();
		// Of the four items only clock resolves in both packages; the layout item waits for rect_layout.
		assertEquals(map("h0", "apply.target_1", "h0_0", "mine~color~clock", "packname", "apply.theme",
				"sourcedir", Device.apk("apply_theme"), "size", 1, "multi_theme", false), saved("apps"));
		// The framework package is not installed in this test.
		assertNull(saved("android"));
		// The restore zip is written at the root of external storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "HKThemeManager_Restore_bootloop.zip").exists());
		// Reboot now kills the themed package's process through the root shell.
		File exe = new File(Files.createTempDirectory("proc").toFile(), "apply.target");
		Files.copy(new File("/bin/sleep").toPath(), exe.toPath());
		exe.setExecutable(true);
		Process target = new ProcessBuilder(exe.getPath(), "60").start();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.until(() -> !target.isAlive());
		// After the kill the option screen closes as well.
		assertTrue(option.isFinishing());
	}

	@Test
	public void itemsComeFromTheRedirectionsFileWhenItIsOn() throws Exception {
		install("apply_target", "apply_theme");
		// With the framework installed, the null android file comes from the redirections setting
		// and not from the package being absent.
		Device.install(Device.FRAMEWORK, true);
		pref("redirections", true);
		apply("apply.theme");
		// redirections.xml names only apply.target, with xml/alt, so xml/apply_target and xml/android are not used.
		assertEquals(map("h0", "apply.target_1", "h0_0", "alt~color~face", "packname", "apply.theme",
				"sourcedir", Device.apk("apply_theme"), "size", 1, "multi_theme", false), saved("apps"));
		assertNull(saved("android"));
	}

	@Test
	public void layoutItemsWithRectLayoutAndFrameworkItemsInTheAndroidFile() throws Exception {
		install("apply_target", "apply_theme");
		Device.install(Device.FRAMEWORK, true);
		// With rect_layout on, the layout item row joins clock. The suffix of h0 counts the h0_N
		// entries: 2 here against 1 without it.
		pref("rect_layout", true);
		apply("apply.theme");
		assertEquals(map("h0", "apply.target_2", "h0_0", "mine~color~clock", "h0_1", "mine~layout~row",
				"packname", "apply.theme", "sourcedir", Device.apk("apply_theme"), "size", 1, "multi_theme", false),
				saved("apps"));
		// The framework file keys its items straight as h0 and h1, with size counting items. The
		// apps file instead keys packages as hN and their items as hN_M.
		assertEquals(map("h0", "mine~color~white", "h1", "mine~layout~simple_list_item_1", "packname", "apply.theme",
				"sourcedir", Device.apk("apply_theme"), "size", 2, "multi_theme", false), saved("android"));
	}

	@Test
	public void listStartsAllCheckedThenAsTheUserLeftIt() throws Exception {
		install("apply_target", "apply_theme");
		Device.install(Device.FRAMEWORK, true);
		pref("styleapp", "cmthemechoose");
		Activity option = follow(choose("apply.theme"));
		// rows collects into a TreeMap, so packages come out sorted by name and the expected
		// string has a fixed order.
		assertEquals("android=true apply.target=true ", checks(option));
		option.findViewById(R.id.uncheckall).performClick();
		assertEquals("android=false apply.target=false ", checks(option));
		// Unchecking all swaps the visible button to checkall, and checking all swaps it back.
		assertEquals(View.VISIBLE, option.findViewById(R.id.checkall).getVisibility());
		option.findViewById(R.id.checkall).performClick();
		assertEquals(View.VISIBLE, option.findViewById(R.id.uncheckall).getVisibility());
		// Clicking the android box leaves only apply.target checked before Continue.
		rows(option).get("android").performClick();
		option.findViewById(R.id.continue_set).performClick();
		// Later only closes.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.until(option::isFinishing);
		// Only the checked package is saved; the framework file is not written.
		assertEquals("apply.target_1", saved("apps").get("h0"));
		assertNull(saved("android"));
		// A second visit shows the choices saved by the last apply, not all checked.
		assertEquals("android=false apply.target=true ", checks(follow(choose("apply.theme"))));
	}

	@Test
	public void themeChooseShowsTheThemeWithNoStyleOrSaysItHasNothing() throws Exception {
		install("apply_target", "apply_theme", "apply_theme2");
		Activity choose = choose("apply.theme");
		// andversion shows the targetsdkversion extra that choose copies from the theme's
		// ApplicationInfo.
		assertEquals("Apply theme apply.theme 19 " + Device.apk("apply_theme"), text(choose, R.id.applabel) + " "
				+ text(choose, R.id.package_name) + " " + text(choose, R.id.andversion) + " " + text(choose, R.id.path));
		assertEquals(View.VISIBLE, choose.findViewById(R.id.image_preview).getVisibility());
		// No apply has begun.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Set theme deletes what an earlier apply saved before going on.
		File old = new File(app.getApplicationInfo().dataDir + "/shared_prefs/hkthememanager_prefs_apps.xml");
		old.getParentFile().mkdirs();
		// A stale file with a size entry, so its deletion can be seen.
		Files.write(old.toPath(), "<map><int name=\"size\" value=\"5\" /></map>".getBytes());
		choose.findViewById(R.id.settheme).performClick();
		assertTrue(follow(choose) instanceof SetthemeOption);
		assertFalse(old.exists());
		// Growth of the file named by the REBOOT_LOG environment variable is taken as proof that
		// Reboot ran.
		File log = new File(System.getenv("REBOOT_LOG"));
		long before = log.length();
		choose.findViewById(R.id.reboot).performClick();
		assertTrue(log.length() > before);
		choose.findViewById(R.id.make_redirections_file).performClick();
		// The redirections button hands FileexplorerActivity the theme and each target package
		// joined by ~ to its xml name.
		Intent mod = shadowOf(choose).getNextStartedActivity();
		assertEquals(FileexplorerActivity.class.getName(), mod.getComponent().getClassName());
		assertEquals("apply.theme", mod.getStringExtra("stringData"));
		assertEquals("[apply.target~apply_target]", mod.getStringArrayListExtra("packnamelist2").toString());
		// The second theme has items only for apply.other, which is not installed.
		Activity nothing = choose("apply.theme2");
		assertEquals(app.getString(R.string.eerror_theme), text(nothing, R.id.notification));
		// With nothing to apply, both settheme and reboot are hidden.
		assertEquals(View.GONE, nothing.findViewById(R.id.settheme).getVisibility());
		assertEquals(View.GONE, nothing.findViewById(R.id.reboot).getVisibility());
	}

	@Test
	public void multiThemeAddsASecondThemeForOtherPackages() throws Exception {
		pref("styleapp", "cmthemechoose");
		pref("multi_theme", true);
		// Finds the second theme, which has no redirections file.
		pref("redirections_search", true);
		install("apply_target", "apply_other", "apply_theme", "apply_theme2");
		Activity first = apply("apply.theme");
		// Item 0 of the first apply dialog is Add theme, and item 1 of the second is the full
		// update.
		shadowOf(dialog()).clickOnItem(0);
		// Add theme: back to the chooser, which takes the second theme on to ThemeChoose in multitheme mode.
		Activity chooser = follow(first);
		Gallery flow = (Gallery) chooser.findViewById(R.id.coverflow);
		// The coverflow's adapter is filled in the background. The loop then picks the second
		// theme by package name, not by its position.
		Device.until(() -> flow.getAdapter() != null && flow.getCount() == 2);
		for (int i = 0; i < 2; i++) {
			if (((ApplicationInfo) flow.getItemAtPosition(i)).packageName.equals("apply.theme2")) flow.setSelection(i);
		}
		Device.until(() -> text(chooser, R.id.theme_name).equals("Second theme"));
		chooser.findViewById(R.id.apply).performClick();
		// Two steps: the chooser starts ThemeChoose, which starts SetthemeOption.
		Activity option = follow(follow(chooser));
		option.findViewById(R.id.continue_set).performClick();
		ShadowAlertDialog second = shadowOf(dialog());
		// In multitheme mode packages are keyed by name, and each value is JSON mapping theme~apk
		// path to that package's item list. This lets two themes share one file.
		assertEquals(map("size", 2, "h0", "apply.target", "h1", "apply.other", "multi_theme", true,
				"apply.target", "{\"apply.theme~" + Device.apk("apply_theme") + "\":[\"mine~color~clock\"]}",
				"apply.other", "{\"apply.theme2~" + Device.apk("apply_theme2") + "\":[\"b~color~clock\"]}"), saved("apps"));
		// Full update reboots.
		File log = new File(System.getenv("REBOOT_LOG"));
		long before = log.length();
		second.clickOnItem(1);
		Device.until(() -> log.length() > before);
	}

	/** Installs the test APKs built from src/test/apks/NAME. */
	private static void install(String... names) throws Exception {
		for (String name : names) Device.install(Device.apk(name));
	}

	private void pref(String key, Object value) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(app).edit();
		(value instanceof Boolean ? edit.putBoolean(key, (Boolean) value) : edit.putString(key, (String) value)).commit();
	}

	/** Opens ThemeChoose for a theme as the chooser's Apply does, with every installed package. */
	private Activity choose(String theme) throws Exception {
		ArrayList<String> all = new ArrayList<String>();
		for (ApplicationInfo info : app.getPackageManager().getInstalledApplications(0)) all.add(info.packageName);
		ApplicationInfo info = app.getPackageManager().getApplicationInfo(theme, 0);
		Intent intent = new Intent(app, ThemeChoose.class).putExtra("packagename", theme)
				.putExtra("appname", info.loadLabel(app.getPackageManager()).toString())
				.putExtra("sourcedir", info.sourceDir).putExtra("targetsdkversion", info.targetSdkVersion)
				.putStringArrayListExtra("packnamelist", all);
		// setup runs create, start and resume, so the views are ready when this returns.
		return Robolectric.buildActivity(ThemeChoose.class, intent).setup().get();
	}

	/** Applies a theme to every package listed, in the chooser's style, and returns SetthemeOption. */
	private Activity apply(String theme) throws Exception {
		pref("styleapp", "cmthemechoose");
		Activity option = follow(choose(theme));
		option.findViewById(R.id.continue_set).performClick();
		dialog();
		return option;
	}

	/** The check box of each package in SetthemeOption's list. */
	private static Map<String, CheckBox> rows(Activity option) {
		// Idling the main looper lets the list lay out its rows. Only laid-out children are read,
		// so rows beyond the screen would be missed.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) option.findViewById(R.id.list_pack);
		Map<String, CheckBox> rows = new TreeMap<String, CheckBox>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.put(((TextView) list.getChildAt(i).findViewById(R.id.app_paackage)).getText().toString(),
					(CheckBox) list.getChildAt(i).findViewById(R.id.cbxSelect));
		}
		return rows;
	}

	private static String checks(Activity option) {
		String checks = "";
		// Each entry adds package=checked followed by a space, and the expected strings keep that
		// trailing space.
		for (Map.Entry<String, CheckBox> row : rows(option).entrySet()) checks += row.getKey() + "=" + row.getValue().isChecked() + " ";
		return checks;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}


	/** Starts the activity that from has started, as the system would. */
	private static Activity follow(Activity from) throws Exception {
		// Starts can come from background work, so this waits for an intent first.
		// getNextStartedActivity then removes it, so each call follows the next start.
		Device.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component, so the built activity is the one actually
		// started.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
	}

	/** The dialog that ends Continue, once the saving is done. */
	private static AlertDialog dialog() throws InterruptedException {
		// A ProgressDialog is itself an AlertDialog, so it is skipped to reach the dialog that
		// follows it.
		Device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** What the file hkthememanager_prefs_NAME holds, null when there is none. */
	private Map<String, ?> saved(String name) throws Exception {
		// The file is read from disk, so only what was committed is seen.
		File file = new File(app.getApplicationInfo().dataDir + "/shared_prefs/hkthememanager_prefs_" + name + ".xml");
		if (!file.exists()) return null;
		try (InputStream in = new FileInputStream(file)) {
			// readMapXml returns ints and booleans as Integer and Boolean, which is why the
			// expected maps hold 1 and false, not strings.
			return XmlUtils.readMapXml(in);
		}
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Keys and values are taken two at a time, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}
}
