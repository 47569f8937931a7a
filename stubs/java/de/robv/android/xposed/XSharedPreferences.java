/*
 * Stand-in for the Xposed framework's XSharedPreferences: reads a package's preference file from
 * outside that package, straight from its XML file in the package's data folder (as the package
 * saved it, so it must be world readable). The data folder is the one the package manager of the
 * running system gives for the package. Only the getters this app's module uses.
 */
package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.pm.ApplicationInfo;

import com.android.internal.util.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class XSharedPreferences {
	private Map<String, ?> map = new HashMap<String, Object>();

	/** Reads the file once, here; a file not there (nothing saved yet) reads as empty. */
	public XSharedPreferences(String packageName, String prefFileName) {
		try {
			ApplicationInfo info = ActivityThread.currentApplication().getPackageManager().getApplicationInfo(packageName, 0);
			File file = new File(info.dataDir, "shared_prefs/" + prefFileName + ".xml");
			if (file.exists()) {
				InputStream in = new FileInputStream(file);
				try {
					map = XmlUtils.readMapXml(in);
				} finally {
					in.close();
				}
			}
		} catch (Exception e) {
			XposedBridge.log("Cannot read preferences " + packageName + "/" + prefFileName + ": " + e);
		}
	}

	public String getString(String key, String defValue) {
		Object v = map.get(key);
		return v != null ? (String) v : defValue;
	}

	public int getInt(String key, int defValue) {
		Object v = map.get(key);
		return v != null ? (Integer) v : defValue;
	}

	public boolean getBoolean(String key, boolean defValue) {
		Object v = map.get(key);
		return v != null ? (Boolean) v : defValue;
	}
}
