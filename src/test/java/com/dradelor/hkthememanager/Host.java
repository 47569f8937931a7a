package com.dradelor.hkthememanager;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * The host's part for tabs and activity groups. Robolectric's own shadows of these start no tab
 * content; these let the framework's code run as on a device. Give them to @Config(shadows = ...)
 * and call embed() before the first embedded activity starts.
 */
public class Host {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ActivityShadow {
	}

	@Implements(Activity.class)
	public static class ActivityShadow extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}

		// Robolectric's finish only marks the activity; on a device an embedded activity's finish
		// goes to its group (finishFromChild), which decides what happens.
		@Implementation
		protected void finish() {
			if (getParent() != null) getParent().finishFromChild(real);
			else super.finish();
		}
	}

	/** Turns off the SDK sandbox that ActivityThread asks about and Robolectric lacks. */
	public static void embed() {
		Class<?> flags = com.android.sdksandbox.flags.FeatureFlags.class;
		ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS",
				Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (p, m, a) -> false));
	}
}
