/*
 * Stand-in for the Xposed framework's XModuleResources: the resources of an APK loaded from its
 * path (here a theme APK that is not the package being themed), read with the ordinary getters,
 * and fwd() to hand one of them on to an XResources replacement.
 */
package android.content.res;

import android.util.DisplayMetrics;

public class XModuleResources extends Resources {
	private XModuleResources(AssetManager assets, DisplayMetrics metrics, Configuration config) {
		super(assets, metrics, config);
	}

	/** origRes, when given, lends its display metrics and configuration (else the system's). */
	public static XModuleResources createInstance(String path, XResources origRes) {
		Resources base = origRes != null ? origRes : Resources.getSystem();
		AssetManager assets = new AssetManager();
		assets.addAssetPath(path);
		return new XModuleResources(assets, base.getDisplayMetrics(), base.getConfiguration());
	}

	public XResForwarder fwd(int id) {
		return new XResForwarder(this, id);
	}
}
