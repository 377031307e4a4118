/*
 * Fling callback with both motion events and velocities, returning a boolean.
 */
package com.midevia.magicBox.view;

import android.view.MotionEvent;

public interface OnSingleFlingListener {
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
