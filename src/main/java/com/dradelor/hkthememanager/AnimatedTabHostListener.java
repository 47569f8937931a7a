package com.dradelor.hkthememanager;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Slides the new tab's content in from the side its tab lies on: from the right for a tab after
 * the one shown before, from the left for a tab before it.
 */
public class AnimatedTabHostListener implements TabHost.OnTabChangeListener {
	private TabHost tabHost;
	private int previousTab;

	public AnimatedTabHostListener(TabHost tabHost) {
		this.tabHost = tabHost;
		previousTab = tabHost.getCurrentTab();
	}

	@Override
	public void onTabChanged(String tabId) {
		int currentTab = tabHost.getCurrentTab();
		float fromX = currentTab > previousTab ? 1.0f : -1.0f;
		TranslateAnimation slide = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		slide.setDuration(300);
		tabHost.getCurrentView().startAnimation(slide);
		previousTab = currentTab;
	}
}
