/*
 * Passes each touch event to a GestureDetector and turns a fling into onSwipeLeft. The fling must
 * move more than 100 px to the left, more horizontally than vertically, and faster than 100 px per
 * second. Subclasses override onSwipeLeft, which does nothing here.
 */
package com.zalrivik.cherisedprayers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Calls onSwipeLeft when a touch ends in a fling to the left.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;
	private final GestureDetector gestureDetector;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the view keep receiving the gesture; without it
				// onFling would never be reached.
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float diffX = e2.getX() - e1.getX();
				if (-diffX > SWIPE_DISTANCE && Math.abs(diffX) > Math.abs(e2.getY() - e1.getY())
						&& Math.abs(velocityX) > SWIPE_VELOCITY) {
					onSwipeLeft();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void onSwipeLeft() {
	}
}
