/*
 * Passes every touch on a view to a gesture detector and reports a qualifying fling as a swipe. A
 * fling qualifies when it moves mostly sideways, more than 100 pixels, at more than 100 pixels per
 * second. Subclasses supply the two callbacks, and the listener only sees events once it is set
 * with setOnTouchListener.
 */
package com.zalrera.chinesemusic.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a horizontal fling on the view into onSwipeRight (finger moving right) or onSwipeLeft.
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onTouch returns the detector's result, so returning true here keeps the later
                // moves and the up event coming. Without it no fling would ever be seen.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // For example, a drag from x 100 to 400 at a fixed y gives distanceX 300 and
                // distanceY 0, so it passes all three tests.
                if (Math.abs(distanceX) <= Math.abs(distanceY) || Math.abs(distanceX) <= SWIPE_DISTANCE
                        || Math.abs(velocityX) <= SWIPE_VELOCITY) {
                    return false;
                }
                if (distanceX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
        });
    }

    public abstract void onSwipeRight();

    public abstract void onSwipeLeft();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
