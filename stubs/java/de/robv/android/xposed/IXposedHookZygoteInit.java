/*
 * Stand-in for the Xposed framework's IXposedHookZygoteInit: the hook a module implements to run
 * once when the zygote starts, before any package loads. Only what this app's module uses.
 */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
	void initZygote(StartupParam startupParam) throws Throwable;

	/** What the framework hands the module at zygote start; the module reads none of it. */
	public static class StartupParam {
	}
}
