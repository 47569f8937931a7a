/*
 * Checks the tab style: with styleapp set to tabmenu, the launcher starts MainActivity, whose tabs
 * host the theme list group, HKMod and Settings. launch waits until the group's list has its
 * adapter, and each test then steps through it. group, child and list reach through MainActivity's
 * LocalActivityManager to the current tab's ActivityGroup and the activity shown in it. back and
 * swipeTo send key and touch events to MainActivity's window as the device does, and waits are
 * made with Device.until. After each test, finishBackgroundWork holds on until the app's
 * AsyncTasks have run.
 */
package com.dradelor.hkthememanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tab style: the launcher with styleapp at tabmenu hands over to MainActivity, whose
 * first tab is the theme list group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Host.TabHostShadow.class, Host.TabSpecShadow.class, Host.TabActivityShadow.class,
		Host.ActivityGroupShadow.class, Host.ActivityShadow.class })
public class TabStyleTest {
	// The tab host activity, built from the intent the launcher starts.
	private MainActivity main;

	@Before
	public void launch() throws Exception {
		// The back-key state is static, as it is in a fresh process.
		Preferences.backcheck2 = 1;
		// Written before the launcher is built, so it picks the tab style.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("styleapp", "tabmenu").commit();
		// Only test.theme is a theme; theme2 is left out so the list starts with one row.
		Device.install(Device.apk("theme"));
		Device.install(Device.apk("target"));
		Host.embed();
		HKThemeManager launcher = Robolectric.buildActivity(HKThemeManager.class).setup().get();
		// The launcher starts MainActivity for a result; that intent is taken and built by hand.
		Intent tabs = shadowOf(launcher).getNextStartedActivityForResult().intent;
		main = Robolectric.buildActivity(MainActivity.class, tabs).setup().get();
		// The list's adapter is set only once the background scan is done.
		Device.until(() -> list().getAdapter() != null);
	}

	// The app's AsyncTasks run one after another on one executor, which outlives the test: the
	// next test starts once they are done.
	@After
	public void finishBackgroundWork() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// Queued behind every earlier task, so it runs only when they have all finished; the wait
		// gives up after 10 s.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(10, TimeUnit.SECONDS);
		// Delivers the finished tasks' results on the main thread before the next test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launcherShowsTabsAndTheListOpensThemeAndHKModInside() throws Exception {
		TabHost tabs = main.getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());
		String[] labels = { "HKTheme", "HKMod", "Settings" };
		int[] icons = { R.drawable.hktheme_menu, R.drawable.hkmod_menu, R.drawable.settings_menu };
		for (int i = 0; i < 3; i++) {
			View tab = tabs.getTabWidget().getChildTabViewAt(i);
			assertEquals(labels[i], ((TextView) tab.findViewById(R.id.title)).getText().toString());
			ImageView icon = tab.findViewById(R.id.icon);
			// Compares the resource each icon was made from, not the images.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertTrue(group() instanceof HomeGroupActivity);

		// The list row: icon, label and package of the installed theme.
		ListView list = list();
		// test.target is installed too, but only the theme is listed.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Blue theme", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
		assertEquals("test.theme", ((TextView) row.findViewById(R.id.app_paackage)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.app_icon)).getDrawable());

		// A tap opens ThemeChoose inside the group, in the group's window.
		shadowOf(list).performItemClick(0);
		Activity theme = child();
		assertTrue(theme instanceof ThemeChoose);
		assertSame(group(), theme.getParent());
		// The group shows the child's whole window as its content, which is how it stays inside
		// the first tab.
		assertSame(theme.getWindow().getDecorView(), content(group()));

		// Make redirections file selects the HKMod tab, which gets the theme's data.
		theme.findViewById(R.id.make_redirections_file).performClick();
		// The tab switch is waited for, not assumed to happen at once.
		Device.until(() -> tabs.getCurrentTab() == 1);
		Activity hkmod = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(hkmod instanceof FileexplorerActivity);
		// The package and label come from the theme that ThemeChoose was opened for.
		assertEquals("test.theme", ((TextView) hkmod.findViewById(R.id.packname)).getText().toString());
		assertEquals("Blue theme", ((TextView) hkmod.findViewById(R.id.hktheme)).getText().toString());
	}

	@Test
	public void backStepsBackThroughTheGroupAndLeavesItFromTheFirst() throws Exception {
		// Set before the taps, so the steps below run with redirections on.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("redirections", true).commit();
		shadowOf(list()).performItemClick(0);
		Activity theme = child();
		// settheme opens SetthemeOption inside the same group.
		theme.findViewById(R.id.settheme).performClick();
		Device.until(() -> child() instanceof SetthemeOption);
		assertSame(group(), child().getParent());
		back();
		// The screen before comes back as it was, not started again.
		assertSame(theme, child());
		assertSame(theme.getWindow().getDecorView(), content(group()));
		assertFalse(main.isFinishing());
		// Applied again, the redirections file names each package once.
		theme.findViewById(R.id.settheme).performClick();
		Device.until(() -> child() instanceof SetthemeOption);
		// Exactly one entry after the second run.
		assertEquals("[test.target~test_target]", child().getIntent().getStringArrayListExtra("packnamelist2").toString());
		back();

		// Back from ThemeChoose reaches the list, and the tabs stay open.
		back();
		assertTrue(child() instanceof AllAppsActivity);
		assertFalse(main.isFinishing());

		// Back on the first screen leaves the group, and with it the tabs.
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void addAnotherThemeBringsTheListBackAsTheGroupsFirstScreen() throws Exception {
		// With multi_theme on, applying offers a choice dialog once the save ends.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("multi_theme", true).commit();
		shadowOf(list()).performItemClick(0);
		child().findViewById(R.id.settheme).performClick();
		Device.until(() -> child() instanceof SetthemeOption);
		Activity apply = child();
		// checkall selects every item before continuing.
		apply.findViewById(R.id.checkall).performClick();
		apply.findViewById(R.id.continue_set).performClick();
		// Waits past the progress dialog for the dialog with a list, the choice dialog.
		Device.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
		// Item 0 adds another theme, which brings the group back to the list.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Device.until(() -> child() instanceof AllAppsActivity && list().getAdapter() != null);

		Activity again = child();
		// The new list is started in multi-theme mode.
		assertTrue(again.getIntent().getBooleanExtra("multitheme", false));
		// ThemeChoose and SetthemeOption are closed: Back leaves the group from the list.
		assertTrue(apply.isDestroyed());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void refreshRescansAndSystemDefaultsClearsTheThemeAndOffersReboot() throws Exception {
		// The list came from a scan and is cached; a new search preference only counts after a
		// refresh, which drops the cache.
		Device.install(Device.apk("theme2"));
		// Set with the list already cached, so only the refresh below counts it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("redirections_search", true).commit();
		child().findViewById(R.id.refresh).performClick();
		// Two rows once the rescan with redirections_search finds theme2.
		Device.until(() -> list().getAdapter().getCount() == 2);
		assertEquals(2, list().getAdapter().getCount());

		File prefs = new File(main.getApplicationInfo().dataDir, "shared_prefs");
		for (String name : new String[] { "hkthememanager_prefs_apps", "hkthememanager_prefs_android" })
			main.getSharedPreferences(name, 1).edit().putString("android", "x").commit();
		// system_defaults deletes both files outright, rather than just their keys.
		child().findViewById(R.id.system_defaults).performClick();
		assertFalse(new File(prefs, "hkthememanager_prefs_apps.xml").exists());
		assertFalse(new File(prefs, "hkthememanager_prefs_android.xml").exists());
		assertEquals(main.getString(R.string.cleared), ShadowToast.getTextOfLatestToast());
		// The main looper is run 10 ms on, after which the reboot dialog is showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertEquals(main.getString(R.string.reboot_dialog),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void swipesMoveOneTabWithinTheThreeOnlyWithTheSwipePreference() throws Exception {
		TabHost tabs = main.getTabHost();
		// From x 300 to 50 is 250 px leftward, the gesture that moves to the next tab.
		swipe(300, 50);
		assertEquals("swipe_tab is off by default", 0, tabs.getCurrentTab());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("swipe_tab", true).commit();
		swipe(300, 50);
		assertEquals(1, tabs.getCurrentTab());
		// Positive means the new tab's content starts to the right and slides in.
		assertTrue("the next tab comes in from the right", slideStart(tabs) > 0);
		swipe(300, 50);
		assertEquals(2, tabs.getCurrentTab());
		swipe(300, 50);
		// Tab 2 is the last, so a further leftward swipe keeps it.
		assertEquals(2, tabs.getCurrentTab());

		swipe(50, 300);
		assertEquals(1, tabs.getCurrentTab());
		assertTrue("the tab before comes in from the left", slideStart(tabs) < 0);
		swipe(50, 300);
		// Two more rightward swipes: the first reaches tab 0 and the second stays there.
		swipe(50, 300);
		assertEquals(0, tabs.getCurrentTab());

		// Too short, or more down than across: no swipe.
		swipe(300, 260);
		assertEquals(0, tabs.getCurrentTab());
		// 250 px across but 300 px down.
		swipeTo(300, 200, 50, 500);
		assertEquals(0, tabs.getCurrentTab());
	}

	@Test
	public void backFromSettingsSubListReturnsToSettingsAndFromATopScreenToTheFirstTab() throws Exception {
		TabHost tabs = main.getTabHost();
		// Tab 2 is Settings.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		openSearchOptions();
		// Back in a sub-list stays on Settings, which again shows its fragment.
		back();
		assertEquals(2, tabs.getCurrentTab());
		assertNotNull(((Preferences) main.getCurrentActivity()).getFragmentManager()
				.findFragmentById(android.R.id.content));
		// Back on the settings top list goes to the first tab.
		back();
		assertEquals(0, tabs.getCurrentTab());

		// The theme list's tab is a top screen too, after a settings sub-list was left open: Back
		// on its tab row keeps it.
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		openSearchOptions();
		View first = tabs.getTabWidget().getChildTabViewAt(0);
		// Focus is put on the first tab's view, so the Back key below arrives while the tab row
		// has focus.
		first.requestFocus();
		first.performClick();
		back();
		assertEquals(0, tabs.getCurrentTab());
	}

	private void openSearchOptions() throws Exception {
		Activity settings = main.getCurrentActivity();
		// The settings list is built after the tab opens, so it is waited for.
		Device.until(() -> settings.findViewById(android.R.id.list) != null);
		ListView prefs = settings.findViewById(android.R.id.list);
		// The row is found by key, since its position depends on the style's options.
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			Object item = prefs.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference
					&& "search_options".equals(((android.preference.Preference) item).getKey())) {
				shadowOf(prefs).performItemClick(i);
				// "2" confirms the sub-list opened.
				assertEquals("2", MainActivity.getbackcheck());
				return;
			}
		}
		// Reached only if no row has the key.
		throw new AssertionError("no search options");
	}

	private ActivityGroup group() {
		// MainActivity's manager holds each tab's activity under its tab tag.
		return (ActivityGroup) main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	private Activity child() {
		// Each group keeps its own manager, and its current activity is the screen shown in the
		// tab.
		return group().getLocalActivityManager().getCurrentActivity();
	}

	private ListView list() {
		// The cast fails unless the group shows the list, so callers that may be elsewhere check
		// child() instanceof AllAppsActivity first, as the waits do.
		return ((AllAppsActivity) child()).getListView();
	}

	private static View content(Activity activity) {
		// The content view's first child is what the activity set as its content.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The Back key as the device delivers it: to MainActivity's window.
	private void back() throws Exception {
		// Both down and up are sent, and the looper is idled so that any follow-up work, such as
		// finishing a screen, is done.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void swipe(float fromX, float toX) throws Exception {
		// A level swipe at y 300.
		swipeTo(fromX, 300, toX, 300);
	}

	// A finger across MainActivity's window in 100 ms.
	private void swipeTo(float x0, float y0, float x1, float y1) throws Exception {
		// Move events at 25, 50 and 75 ms, then the up at 100 ms, each a quarter further along.
		// For example swipe(300, 50) passes x 237.5, 175, 112.5 and 50.
		long t = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 4; i++) {
			main.dispatchTouchEvent(MotionEvent.obtain(t, t + 25 * i, i < 4 ? MotionEvent.ACTION_MOVE
					: MotionEvent.ACTION_UP, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
		}
	}

	// Where the slide of the tab content shown starts, in pixels across.
	private static float slideStart(TabHost tabs) {
		Animation slide = tabs.getCurrentView().getAnimation();
		// Sizes are set so that any relative translation resolves, and time 0 gives the first
		// frame, where the slide starts.
		slide.initialize(100, 100, 100, 100);
		slide.setStartTime(0);
		Transformation t = new Transformation();
		slide.getTransformation(0, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		// The x translation of that first frame, in pixels.
		return m[Matrix.MTRANS_X];
	}

}
