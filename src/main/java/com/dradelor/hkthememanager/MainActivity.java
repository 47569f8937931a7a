package com.dradelor.hkthememanager;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Host activity with three tabs. The static fields hold state shared with other activities through
 * the static getters and setters, so they belong to the class rather than to one instance.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements
		SimpleGestureFilter.SimpleGestureListener {
	private static TabHost tabHost;
	private int currentTab;
	SharedPreferences sharedPrefs;
	private static String backcheck;
	private static String stringData;
	private static String stringappname;
	private static String stringsourceDir;
	private static int stringtargetsdkversion;
	private static ArrayList<String> packsname_get;
	private SimpleGestureFilter detector;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		boolean hasMenu = ViewConfiguration.get(this).hasPermanentMenuKey();

		if (!hasMenu) {
			// Ask Android to display the legacy menu key when the device
			// has no permanent one
			try {
				// The flag is looked up by reflection, so a platform without it throws
				// NoSuchFieldException here instead of failing when the class loads.
				getWindow().addFlags(
						WindowManager.LayoutParams.class.getField(
								"FLAG_NEEDS_MENU_KEY").getInt(null));
			} catch (NoSuchFieldException e) {
				// The flag does not exist on this platform, so the menu key
				// can't be requested.
			} catch (IllegalAccessException e) {
				Log.w("Optionmenus",
						"Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()",
						e);
			}
		}
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		detector = new SimpleGestureFilter(this,this);
		setTabs();
	}

	private void setTabs() {
		tabHost = getTabHost();
		addTab(R.string.hktheme, R.drawable.hktheme_menu,
				HomeGroupActivity.class);
		addTab(R.string.hkmod, R.drawable.hkmod_menu, FileexplorerActivity.class);
		addTab(R.string.settings, R.drawable.settings_menu, Preferences.class);
		tabHost.setCurrentTab(0);
		AnimatedTabHostListener listener = new AnimatedTabHostListener(tabHost);
		tabHost.setOnTabChangedListener(listener); //add listener
	}

	// called when back button is pressed
	@Override
	public void onBackPressed() {
		// "0" means a top-level screen is showing, so back returns to the first tab. "2" is
		// published by the settings fragment while a sub-list is open.
		if (backcheck.equals("0")) {
			tabHost.setCurrentTab(0);
		} else if (backcheck.equals("2")) {
			// Leaves the settings tab and enters it again rather than staying on it.
			tabHost.setCurrentTab(0);
			tabHost.setCurrentTab(2);
		}
	}

	// Method to add a tab to the TabHost
	private void addTab(int labelId, int drawableId, Class<?> c) {
		Intent intent = new Intent(this, c);
		// The tag is built from the label resource id, so each label must be used for only one
		// tab.
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);

		// setting Title and Icon for the Tab
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.indicator, getTabWidget(), false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);
		spec.setIndicator(tabIndicator);

		// Applied to every tab's content intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		spec.setContent(intent);

		tabHost.addTab(spec);
	}

	public static TabHost getCurrentTabHost() {
		return tabHost;

	}

	public static String getstringData() {
		return stringData;

	}

	public static void setstringData(String strdata) {
		stringData = strdata;

	}

	public static String getstringappname() {
		return stringappname;

	}

	public static void setstringappname(String appname) {
		stringappname = appname;

	}

	public static String getstringsourceDir() {
		return stringsourceDir;

	}

	public static void setstringsourceDir(String sourceDir) {
		stringsourceDir = sourceDir;

	}

	public static int getstringtargetsdkversion() {
		return stringtargetsdkversion;

	}

	public static void setstringtargetsdkversion(int targetsdkversion) {
		stringtargetsdkversion = targetsdkversion;

	}

	public static ArrayList<String> getpacksname_get() {
		return packsname_get;

	}

	public static void setpacksname_get(ArrayList<String> packsname) {
		packsname_get = packsname;

	}
	
	// set for check current screen to click back button
	public static String setbackcheck(String back) {
		backcheck = back;
		// Returns its argument so callers can store and publish the value in one statement.
		return back;
	}
	
	// get for check current screen to click back button
	public static String getbackcheck() {
		return backcheck;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent me){
	    // TouchEvent dispatcher.
	    if (sharedPrefs.getBoolean("swipe_tab", false) == true)
            detector.onTouchEvent(me);
	    return super.dispatchTouchEvent(me);
	}
	
	
	@Override
    public void onSwipe(int direction) {
		currentTab = tabHost.getCurrentTab();
        switch (direction) {
 
        // A swipe to the left moves one tab forward and one to the right one tab back. The bounds
        // 0 and 2 match the three tabs added in setTabs and must change with them.
        case SimpleGestureFilter.SWIPE_LEFT : 
        	if(currentTab < 2) {
        		tabHost.setCurrentTab(currentTab + 1);
        	}
        	break;
        case SimpleGestureFilter.SWIPE_RIGHT :  
        	if(currentTab > 0) {
        		tabHost.setCurrentTab(currentTab - 1);
        	}
        	break;

        }
    }
	
	public void onDoubleTap() {
	}
}
