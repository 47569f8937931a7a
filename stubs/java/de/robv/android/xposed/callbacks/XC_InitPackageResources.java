/*
 * Stand-in for the Xposed framework's XC_InitPackageResources, here only the holder of the
 * parameter handed to IXposedHookInitPackageResources: which package loads and its resources.
 */
package de.robv.android.xposed.callbacks;

import android.content.res.XResources;

public abstract class XC_InitPackageResources {
	public static class InitPackageResourcesParam {
		public String packageName;
		// The loading package's resources, in which the module sets its replacements
		public XResources res;
	}
}
