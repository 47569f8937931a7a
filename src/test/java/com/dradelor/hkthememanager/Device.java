package com.dradelor.hkthememanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device's part for tests and the start: installs APKs as its package manager would, so that
 * the PackageManager knows them, with their path, label, flags and real resources, and runs the
 * main looper while the app's workers run.
 */
public class Device {

	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/** The framework's own package "android", which every device holds as a system package. */
	public static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	/** Path of the test APK built from src/test/apks/NAME. */
	public static String apk(String name) {
		return new File("target/test-apks/" + name + ".apk").getAbsolutePath();
	}

	public static PackageInfo install(String apkPath) throws Exception {
		return install(apkPath, false);
	}

	/** Installs the APK at apkPath; system sets FLAG_SYSTEM as for a package of the system image. */
	public static PackageInfo install(String apkPath, boolean system) throws Exception {
		AssetManager assets = AssetManager.class.newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apkPath);
		Resources res = new Resources(assets, null, null);
		PackageInfo info = new PackageInfo();
		ApplicationInfo app = new ApplicationInfo();
		XmlResourceParser manifest = assets.openXmlResourceParser("AndroidManifest.xml");
		for (int e = manifest.next(); e != XmlPullParser.END_DOCUMENT; e = manifest.next()) {
			if (e != XmlPullParser.START_TAG) continue;
			if (manifest.getName().equals("manifest")) {
				info.packageName = manifest.getAttributeValue(null, "package");
			} else if (manifest.getName().equals("uses-sdk")) {
				app.targetSdkVersion = manifest.getAttributeIntValue(ANDROID, "targetSdkVersion", 0);
			} else if (manifest.getName().equals("application")) {
				int label = manifest.getAttributeResourceValue(ANDROID, "label", 0);
				app.nonLocalizedLabel = label != 0 ? res.getString(label) : manifest.getAttributeValue(ANDROID, "label");
			}
		}
		manifest.close();
		app.packageName = info.packageName;
		app.sourceDir = app.publicSourceDir = apkPath;
		app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		app.enabled = true;
		info.applicationInfo = app;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ShadowPackageManager.resources.put(info.packageName, res);
		return info;
	}

	/** Runs the main looper and its clock while the app's worker threads run, until done holds. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
