package com.dradelor.hkthememanager;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Reads the touch events an activity hands it and tells its listener of horizontal swipes and
 * double taps. A swipe to the left is direction 3, a swipe to the right is 4.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	public interface SimpleGestureListener {
		void onSwipe(int direction);

		void onDoubleTap();
	}

	private GestureDetector detector;
	private SimpleGestureListener listener;
	private float minDistance;

	public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
		this.listener = listener;
		detector = new GestureDetector(context, this);
		// A swipe must cover 100 dp, so a scroll of a list is not taken for one.
		minDistance = 100 * context.getResources().getDisplayMetrics().density;
	}

	public void onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		// Only a mostly horizontal move counts.
		if (Math.abs(dx) < minDistance || Math.abs(dx) <= Math.abs(dy))
			return false;
		listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}
}
