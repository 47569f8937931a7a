package com.dradelor.hkthememanager;

import android.content.Intent;
import android.os.Bundle;

/**
 * The first tab of MainActivity: the theme list and the screens opened from it, in one group.
 */
public class HomeGroupActivity extends AnimatedActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen of this tab is a top-level screen for MainActivity's back handling. The tab
		// is created again each time it is selected, so this runs on every return to it.
		MainActivity.setbackcheck("0");
		// The same id as SetthemeOption's "add another theme", which brings the list back first.
		startChildActivity("AllAppsActivity", new Intent(this, AllAppsActivity.class));
	}
}
