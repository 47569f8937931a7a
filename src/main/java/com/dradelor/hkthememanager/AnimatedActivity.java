package com.dradelor.hkthememanager;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

/**
 * An activity group that shows one child screen at a time in place of the one before. The ids of
 * the children are kept in the order they were started, so a child's finish brings back the one
 * before it, and the first child's finish leaves the group.
 */
@SuppressWarnings("deprecation")
public class AnimatedActivity extends ActivityGroup {
	private ArrayList<String> mIdList = new ArrayList<String>();

	/**
	 * Starts a child under the given id and slides its window in from the right. An id that is
	 * already shown closes that child and every one after it first, as FLAG_ACTIVITY_CLEAR_TOP does
	 * in a task, so one id never stands for two children.
	 */
	public void startChildActivity(String id, Intent intent) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.indexOf(id);
		while (index >= 0 && mIdList.size() > index)
			manager.destroyActivity(mIdList.remove(mIdList.size() - 1), true);
		Window window = manager.startActivity(id, intent);
		if (window != null) {
			mIdList.add(id);
			show(window, 1.0f);
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;
		while (index >= 0 && manager.getActivity(mIdList.get(index)) != child)
			index--;
		// The first child (or one the group does not know) takes the whole group with it.
		if (index < 1) {
			finish();
			return;
		}
		manager.destroyActivity(mIdList.remove(index), true);
		// Only the child on top is showing; the one before it comes back in its old state.
		if (index == mIdList.size()) {
			String lastId = mIdList.get(index - 1);
			show(manager.startActivity(lastId, manager.getActivity(lastId).getIntent()), -1.0f);
		}
	}

	// fromX is the start of the slide in widths of the group: 1 from the right, -1 from the left.
	private void show(Window window, float fromX) {
		View view = window.getDecorView();
		setContentView(view);
		TranslateAnimation slide = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		slide.setDuration(300);
		view.startAnimation(slide);
	}
}
