/*
 * Stand-in for the Xposed framework's XResources: a package's resources in which single resources
 * can be replaced, for that package (setReplacement) or for the framework in every package
 * (setSystemWideReplacement). A replacement is a value (a string) or an XResForwarder to another
 * APK's resource; the ordinary getters below then give it in place of the package's own.
 */
package android.content.res;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class XResources extends Resources {
	// Framework replacements by resource id, seen by every package
	private static final HashMap<Integer, Object> systemWideReplacements = new HashMap<Integer, Object>();
	private final HashMap<Integer, Object> replacements = new HashMap<Integer, Object>();

	/** Over a package's resources, as the framework gives them to the package when they load. */
	public XResources(Resources res) {
		super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
	}

	public void setReplacement(String pkg, String type, String name, Object replacement) {
		replacements.put(idOf(this, pkg, type, name), replacement);
	}

	public static void setSystemWideReplacement(String pkg, String type, String name, Object replacement) {
		systemWideReplacements.put(idOf(getSystem(), pkg, type, name), replacement);
	}

	// A resource the package doesn't have can't be replaced
	private static int idOf(Resources res, String pkg, String type, String name) {
		int id = res.getIdentifier(name, type, pkg);
		if (id == 0)
			throw new NotFoundException(pkg + ":" + type + "/" + name);
		return id;
	}

	private Object replacement(int id) {
		Object r = replacements.get(id);
		return r != null ? r : systemWideReplacements.get(id);
	}

	// The forwarder for id, or null when id is not replaced by one
	private XResForwarder fwd(int id) {
		Object r = replacement(id);
		return r instanceof XResForwarder ? (XResForwarder) r : null;
	}

	@Override
	public CharSequence getText(int id) throws NotFoundException {
		Object r = replacement(id);
		if (r instanceof CharSequence)
			return (CharSequence) r;
		XResForwarder f = fwd(id);
		return f != null ? f.res.getText(f.id) : super.getText(id);
	}

	@Override
	public int getColor(int id, Theme theme) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getColor(f.id, null) : super.getColor(id, theme);
	}

	@Override
	public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getColorStateList(f.id, null) : super.getColorStateList(id, theme);
	}

	@Override
	public Drawable getDrawableForDensity(int id, int density, Theme theme) {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getDrawableForDensity(f.id, density, null) : super.getDrawableForDensity(id, density, theme);
	}

	@Override
	public float getDimension(int id) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getDimension(f.id) : super.getDimension(id);
	}

	@Override
	public int getDimensionPixelSize(int id) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getDimensionPixelSize(f.id) : super.getDimensionPixelSize(id);
	}

	@Override
	public int getDimensionPixelOffset(int id) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getDimensionPixelOffset(f.id) : super.getDimensionPixelOffset(id);
	}

	@Override
	public boolean getBoolean(int id) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getBoolean(f.id) : super.getBoolean(id);
	}

	@Override
	public int getInteger(int id) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getInteger(f.id) : super.getInteger(id);
	}

	@Override
	public XmlResourceParser getLayout(int id) throws NotFoundException {
		XResForwarder f = fwd(id);
		return f != null ? f.res.getLayout(f.id) : super.getLayout(id);
	}
}
