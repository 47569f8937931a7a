/*
 * Drives the theme-making screen, FileexplorerActivity, end to end under Robolectric and checks
 * what it leaves behind. Setup places the apktool bundle and a theme APK on external storage and
 * points the preferences at them. Each test opens the screen, waits for the preparing dialog to
 * close, then picks an APK and runs either the single Make theme button or the step buttons. The
 * tests then check the signed APK with the host's aapt, the shown dialogs and texts, files under
 * hkthememanager, and the notification, vibrator and wake-lock shadows. The helpers share the
 * static controller `shown`, which next() replaces at every call, and ready() must run while the
 * preparing dialog is still the latest dialog.
 */
package com.dradelor.hkthememanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** HKMod makes a signed theme APK from a theme APK through the apktool bundle. */
@RunWith(RobolectricTestRunner.class)
public class HKModTest {

	/**
	 * ext is the shadowed external storage root; hk is the working folder under it where
	 * Sample_src, log.txt and the signed APKs are expected.
	 */
	File ext, hk;
	SharedPreferences prefs;

	/**
	 * Runs before each test, so every test starts with a fresh bundle copy, theme.apk and the two
	 * apktool preferences.
	 */
	@Before
	public void userSetup() throws Exception {
		// As the user sets it up: the bundle copied to the apktool location, Debian's framework as
		// the framework file, a theme APK on external storage.
		ext = Environment.getExternalStorageDirectory();
		hk = new File(ext, "hkthememanager");
		File bundle = new File(ext, "apktool");
		bundle.mkdirs();
		// Copies each top-level entry of target/apktool into ext/apktool, the folder that the
		// apktool_location preference names.
		for (File f : new File("target/apktool").listFiles()) Files.copy(f.toPath(), new File(bundle, f.getName()).toPath());
		Files.copy(new File(Device.apk("theme")).toPath(), new File(ext, "theme.apk").toPath());
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// commit writes synchronously, so the values are in place before any activity of the test
		// reads them.
		prefs.edit().putString("apktool_location", bundle.getPath())
				.putString("apktool_if_file", Device.FRAMEWORK).commit();
	}

	@Test
	public void makeThemeFromThemeChoose() throws Exception {
		// With notification on, the run is expected to post exactly one notification, checked
		// below.
		prefs.edit().putBoolean("notification", true).commit();
		Device.install(new File(ext, "theme.apk").getPath());
		Device.install(Device.apk("target"));
		Activity chooser = Robolectric.buildActivity(HKThemeManager.class).setup().get();
		TextView name = chooser.findViewById(R.id.theme_name);
		// The launcher fills in the theme name only after its search finishes, so the test waits
		// for the label instead of reading it at once.
		Device.until(() -> name.getText().toString().equals("Blue theme"));
		chooser.findViewById(R.id.apply).performClick();
		Activity choose = next(chooser);
		choose.findViewById(R.id.make_redirections_file).performClick();
		// The cast fails the test if the redirections button starts any activity other than the
		// theme maker.
		FileexplorerActivity hkmod = (FileexplorerActivity) next(choose);
		ready();
		click(hkmod, R.id.maketheme);
		AlertDialog done = result();
		// The dialog message doubles as the assertion message, so a failed run prints its log.
		assertEquals(shadowOf(done).getMessage().toString(), "Success", shadowOf(done).getTitle());
		// The signed file is named after the theme's label plus "_sign.apk", so "Blue theme" gives
		// "Blue theme_sign.apk".
		File signed = new File(hk, "Blue theme_sign.apk");
		assertTrue(shadowOf(done).getMessage().toString().contains(signed.getPath()));
		// aapt runs on the host, so it must be on the PATH; its badging output must show the
		// package and label taken from the theme.
		String badging = aapt("dump", "badging", signed.getPath());
		assertTrue(badging, badging.contains("package: name='test.theme'") && badging.contains("label='Blue theme'"));
		assertTrue(aapt("dump", "resources", signed.getPath()).contains("color/my_clock"));
		String redirections = aapt("dump", "xmltree", signed.getPath(), "res/xml/redirections.xml");
		assertTrue(redirections, redirections.contains("package-redirections") && redirections.contains("\"test.target\""));
		// JarFile opened with verify true reports code signers only after an entry has been read
		// to its end, hence readAllBytes before getCodeSigners.
		try (JarFile jar = new JarFile(signed, true)) {
			JarEntry arsc = jar.getJarEntry("resources.arsc");
			jar.getInputStream(arsc).readAllBytes();
			assertNotNull("signed", arsc.getCodeSigners());
		}
		assertTrue(new File(hk, "Sample_src/apktool.yml").exists());
		assertFalse(new File(hk, "Sample_src.apk").exists());
		assertEquals(1, shadowOf(hkmod.getSystemService(NotificationManager.class)).size());

		// Yes installs the new theme, then offers to uninstall the old package.
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the work that the button click posted before the started intents are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Two activities are expected: one whose data names the old package, and a VIEW of the
		// signed file with the APK MIME type.
		assertEquals("package:test.theme", shadowOf(hkmod).getNextStartedActivity().getDataString());
		Intent install = shadowOf(hkmod).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(signed.getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(hkmod.isFinishing());
	}

	@Test
	public void aFileThatIsNoApkStopsThePipelineAndItsLogIsKept() throws Exception {
		Files.write(new File(ext, "broken.apk").toPath(), "not a zip".getBytes());
		FileexplorerActivity hkmod = open();
		ready();
		browse(hkmod, "broken.apk");
		click(hkmod, R.id.maketheme);
		AlertDialog failed = result();
		// The title names the package from the form plus ".apk", not the chosen file name.
		assertEquals("Could not decompile com.example.hktheme.apk", shadowOf(failed).getTitle());
		String log = shadowOf(failed).getMessage().toString();
		assertTrue(log, log.contains("Exception"));
		// Modify, recompile and sign never ran.
		assertFalse(new File(hk, "Sample_src/res").exists());
		assertFalse(new File(hk, "HK Theme_sign.apk").exists());
		// Vibrator pattern: wait 0 ms, buzz 200, pause 100, buzz 200, expected on a failed run.
		assertArrayEquals(new long[] { 0, 200, 100, 200 }, shadowOf(hkmod.getSystemService(Vibrator.class)).getPattern());

		// The positive button saves the shown log; log.txt must equal the message once surrounding
		// whitespace is trimmed.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(log.trim(), new String(Files.readAllBytes(new File(hk, "log.txt").toPath())).trim());
	}

	@Test
	public void stepModeMakesTheThemeOneStepAtATime() throws Exception {
		// autoprocess off swaps the Make theme button for the step buttons; wakelock makes the
		// screen hold a wake lock until it pauses.
		prefs.edit().putBoolean("autoprocess", false).putBoolean("wakelock", true).commit();
		Files.copy(new File(Device.apk("theme2")).toPath(), new File(ext, "theme2.apk").toPath());
		FileexplorerActivity hkmod = open();
		// Captured now because browse() calls next() for the file chooser, which overwrites
		// `shown`.
		ActivityController<?> screen = shown;
		assertTrue(shadowOf(hkmod.getSystemService(PowerManager.class)).getLatestWakeLock().isHeld());
		assertEquals(View.GONE, hkmod.findViewById(R.id.maketheme).getVisibility());
		ready();
		browse(hkmod, "theme2.apk");
		// The user names the new theme; this one has no drawable of its own, so it gets icon.png.
		((TextView) hkmod.findViewById(R.id.packname)).setText("test.mine");
		((TextView) hkmod.findViewById(R.id.hktheme)).setText("Mine");
		assertTrue(step(hkmod, R.id.decompiletheme).startsWith("Decompiled test.mine.apk"));
		assertEquals("Modified test.mine.apk", step(hkmod, R.id.automodify));
		assertTrue(step(hkmod, R.id.recompile).startsWith("Recompiled test.mine.apk"));
		File signed = new File(hk, "Mine_sign.apk");
		assertTrue(step(hkmod, R.id.sign).contains(signed.getPath()));
		// The install/uninstall button appears only once signing has succeeded.
		assertEquals(View.VISIBLE, hkmod.findViewById(R.id.un_install).getVisibility());
		String badging = aapt("dump", "badging", signed.getPath());
		assertTrue(badging, badging.contains("package: name='test.mine'") && badging.contains("icon='res/drawable/icon.png'"));
		assertTrue(aapt("dump", "resources", signed.getPath()).contains("xml/redirections"));
		screen.pause();
		assertFalse(shadowOf(hkmod.getSystemService(PowerManager.class)).getLatestWakeLock().isHeld());
	}

	@Test
	public void aBuildErrorAfterTheNoSourcesWarningFailsTheRecompile() throws Exception {
		// Step mode leaves a gap between modify and recompile in which the test can plant a bad
		// resource file.
		prefs.edit().putBoolean("autoprocess", false).commit();
		FileexplorerActivity hkmod = open();
		ready();
		browse(hkmod, "theme.apk");
		step(hkmod, R.id.decompiletheme);
		step(hkmod, R.id.automodify);
		// A color that aapt does not take: the build warns that there are no sources, then fails.
		Files.write(new File(hk, "Sample_src/res/values/broken.xml").toPath(),
				"<resources><color name=\"broken\">blue</color></resources>".getBytes());
		String shown = step(hkmod, R.id.recompile);
		// The result must be a failure that quotes the aapt error naming "broken", so the earlier
		// no-sources warning does not count as success.
		assertTrue(shown, shown.startsWith("Could not recompile com.example.hktheme.apk") && shown.contains("broken"));
	}

	@Test
	public void aFailedStepShowsItsLogAndPrintLogSavesIt() throws Exception {
		prefs.edit().putBoolean("autoprocess", false).commit();
		Files.write(new File(ext, "broken.apk").toPath(), "not a zip".getBytes());
		FileexplorerActivity hkmod = open();
		ready();
		browse(hkmod, "broken.apk");
		String shown = step(hkmod, R.id.decompiletheme);
		assertTrue(shown, shown.startsWith("Could not decompile com.example.hktheme.apk\n\nLog:\n") && shown.contains("Exception"));
		// A failed step keeps the next step's button hidden.
		assertEquals(View.GONE, hkmod.findViewById(R.id.automodify).getVisibility());
		assertEquals("Log saved to " + hk + "/log.txt", step(hkmod, R.id.printlog));
		String saved = new String(Files.readAllBytes(new File(hk, "log.txt").toPath()));
		// The shown text is the heading, "\n\nLog:\n" and the log, so it ends with what printlog
		// saved.
		assertTrue(shown.trim().endsWith(saved.trim()));
	}

	@Test
	public void withoutTheBundleAWarningOffersDownloadOrLater() throws Exception {
		// Without jvm.tar the bundle is incomplete, so a warning shows instead of the preparing
		// work, and Sample_src is never made.
		new File(ext, "apktool/jvm.tar").delete();
		FileexplorerActivity hkmod = open();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Warning", shadowOf(warning).getTitle());
		assertTrue(shadowOf(warning).getMessage().toString().contains(ext + "/apktool"));
		// The positive button returns to the launcher screen and finishes this one.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HKThemeManager.class.getName(), shadowOf(hkmod).getNextStartedActivity().getComponent().getClassName());
		assertTrue(hkmod.isFinishing());
		assertFalse(new File(hk, "Sample_src").exists());

		FileexplorerActivity again = open();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
	}

	/** Opens HKMod from the launcher's menu, as the user does. */
	static FileexplorerActivity open() throws Exception {
		Activity chooser = Robolectric.buildActivity(HKThemeManager.class).setup().get();
		// The hkmod menu item starts the theme maker, which next() then builds and starts.
		shadowOf(chooser).clickMenuItem(R.id.hkmod);
		return (FileexplorerActivity) next(chooser);
	}

	/** Browse: picks the file in FileChooser, which hands its path back. */
	static void browse(FileexplorerActivity hkmod, String name) throws Exception {
		click(hkmod, R.id.browser);
		// peek leaves the intent queued so next() can still take it; the request is kept for
		// receiveResult.
		Intent request = shadowOf(hkmod).peekNextStartedActivity();
		FileChooser chooser = (FileChooser) next(hkmod);
		ListView list = chooser.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Clicks each row whose name matches, which makes FileChooser set its result.
			if (((FileChooser.Option) list.getItemAtPosition(i)).name.equals(name)) list.performItemClick(null, i, i);
		}
		// Hands FileChooser's result back as the system would for startActivityForResult.
		shadowOf(hkmod).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// The form then shows the full path of the chosen file.
		assertEquals(new File(Environment.getExternalStorageDirectory(), name).getPath(),
				((TextView) hkmod.findViewById(R.id.edittext)).getText().toString());
	}

	/**
	 * The controller of the last activity that next() built, kept so tests can drive its
	 * lifecycle, such as pause().
	 */
	static ActivityController<? extends Activity> shown;

	/** Starts the activity that `from` started last. */
	static Activity next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Built from the started intent itself, so its extras and data reach the new activity.
		shown = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i);
		return shown.setup().get();
	}

	/** Waits for the worker that prepares the framework and Sample_src. */
	static void ready() throws InterruptedException {
		// Takes whatever dialog is latest at call time, so it must run before any other dialog
		// shows.
		Dialog preparing = ShadowDialog.getLatestDialog();
		Device.until(() -> !preparing.isShowing());
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		// performClick fires even on hidden views, so visibility is asserted first to catch a
		// button the screen would not offer.
		assertEquals(View.VISIBLE, v.getVisibility());
		v.performClick();
	}

	/** Clicks a step's button and returns the result that it shows. */
	static String step(Activity a, int id) throws InterruptedException {
		TextView help = a.findViewById(R.id.help);
		String before = help.getText().toString();
		click(a, id);
		// Device.until tries 3600 times at 50 ms, about 180 s, so a step whose text equals the
		// previous text fails as a timeout.
		Device.until(() -> !help.getText().toString().equals(before));
		return help.getText().toString();
	}

	/** Waits for the dialog that ends the Make theme run. */
	static AlertDialog result() throws InterruptedException {
		// ProgressDialog extends AlertDialog, so it is excluded to skip past the progress shown
		// during the run.
		Device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}


	static String aapt(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "aapt";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// stderr is merged into stdout, so error text from aapt also reaches the assertions.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read fully before waitFor, so the process cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}
}
