package com.dradelor.hkthememanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XResources;
import android.content.res.XmlResourceParser;

import de.robv.android.xposed.IXposedHookInitPackageResources;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.callbacks.XC_InitPackageResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The module's start (not a test): does the Xposed framework's part at boot and no more. Installs
 * the APKs named in the system property "apks" (comma separated), copies the XML files of the
 * folder "prefs" into the app's shared_prefs (the files SetthemeOption saves), creates the class
 * that assets/xposed_init names, calls initZygote, then handleInitPackageResources for each
 * installed package and the framework with an XResources over its resources. For each resource
 * that an installed theme names for a package (in its xml named after the package), it prints the
 * value before and after, then the module's log. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {

	@Test
	public void start() throws Throwable {
		Context app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		for (String apk : System.getProperty("apks", "").split(",")) {
			if (!apk.trim().isEmpty()) Device.install(apk.trim());
		}
		File sharedPrefs = new File(app.getApplicationInfo().dataDir, "shared_prefs");
		sharedPrefs.mkdirs();
		File[] files = new File(System.getProperty("prefs", "")).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".xml"))
				Files.copy(files[i].toPath(), new File(sharedPrefs, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		BufferedReader init = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")));
		Object module = Class.forName(init.readLine().trim()).newInstance();
		init.close();
		((IXposedHookZygoteInit) module).initZygote(new IXposedHookZygoteInit.StartupParam());

		List<String> packages = new ArrayList<String>();
		packages.add("android");
		for (PackageInfo info : pm.getInstalledPackages(0))
			packages.add(info.packageName);
		for (String pkg : packages) {
			Resources before = pkg.equals("android") ? Resources.getSystem() : pm.getResourcesForApplication(pkg);
			XC_InitPackageResources.InitPackageResourcesParam param = new XC_InitPackageResources.InitPackageResourcesParam();
			param.packageName = pkg;
			param.res = new XResources(before);
			((IXposedHookInitPackageResources) module).handleInitPackageResources(param);
			for (String theme : packages) {
				if (theme.equals("android")) continue;
				Resources themeRes = pm.getResourcesForApplication(theme);
				int xml = themeRes.getIdentifier(pkg.replace('.', '_'), "xml", theme);
				if (xml == 0) continue;
				XmlResourceParser items = themeRes.getXml(xml);
				for (int e = items.next(); e != XmlPullParser.END_DOCUMENT; e = items.next()) {
					String name = e == XmlPullParser.START_TAG ? items.getAttributeValue(null, "name") : null;
					if (name == null) continue;
					int id = before.getIdentifier(pkg + ":" + name, null, null);
					System.out.println(pkg + ":" + name + " (" + theme + ")  "
							+ (id == 0 ? "missing" : value(before, id, name) + " -> " + value(param.res, id, name)));
				}
				items.close();
			}
		}
		// What the module logged, as the framework's log shows it
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("Xposed"))
			System.out.println("Xposed: " + line.msg);
	}

	private static String value(Resources res, int id, String name) {
		String type = name.split("/")[0];
		if (type.equals("string")) return "\"" + res.getString(id) + "\"";
		if (type.equals("color")) return String.format("#%08x", res.getColor(id, null));
		if (type.equals("dimen")) return String.valueOf(res.getDimension(id));
		if (type.equals("bool")) return String.valueOf(res.getBoolean(id));
		if (type.equals("integer")) return String.valueOf(res.getInteger(id));
		if (type.equals("drawable")) return String.valueOf(res.getDrawable(id, null));
		return "(" + type + ")";
	}
}
