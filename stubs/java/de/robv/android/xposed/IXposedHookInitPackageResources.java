/*
 * Stand-in for the Xposed framework's IXposedHookInitPackageResources: the hook a module implements
 * to be called each time a package's resources load. Only what this app's module uses.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;

public interface IXposedHookInitPackageResources {
	void handleInitPackageResources(XC_InitPackageResources.InitPackageResourcesParam resparam) throws Throwable;
}
