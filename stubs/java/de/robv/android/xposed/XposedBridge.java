/*
 * Stand-in for the Xposed framework's XposedBridge, here only its log: a line in the Android log
 * under the tag "Xposed", where the framework's log lines go.
 */
package de.robv.android.xposed;

import android.util.Log;

public final class XposedBridge {
	private XposedBridge() {
	}

	public static void log(String text) {
		Log.i("Xposed", text);
	}
}
