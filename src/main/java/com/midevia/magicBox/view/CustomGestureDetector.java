/*
 * The owner passes each touch event to onTouchEvent, which first hands it to a
 * ScaleGestureDetector for pinches and then follows one active pointer for drags and flings. The
 * state shared across events is the active pointer id, the last touch point, the dragging flag and
 * a VelocityTracker that lives from ACTION_DOWN until ACTION_UP or ACTION_CANCEL. isScaling and
 * isDragging let the owner ask which gesture is running.
 */
package com.midevia.magicBox.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns the touch events of a PhotoView into pinch, drag and fling calls on an OnGestureListener.
 * Drags start once the finger moved the touch slop; a drag that ends faster than the minimum fling
 * velocity becomes a fling (velocities in pixels per second, as the finger moved).
 */
class CustomGestureDetector {

    /**
     * Marks that no finger is tracked; getActiveX and getActiveY fall back to pointer index 0 when
     * this id is not found in an event.
     */
    private static final int INVALID_POINTER_ID = -1;

    private final ScaleGestureDetector mScaleDetector;
    private final OnGestureListener mListener;
    private final float mTouchSlop;
    private final float mMinimumVelocity;

    private VelocityTracker mVelocityTracker;
    private boolean mIsDragging;
    private float mLastTouchX;
    private float mLastTouchY;
    private int mActivePointerId = INVALID_POINTER_ID;

    CustomGestureDetector(Context context, OnGestureListener listener) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mListener = listener;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Such a factor is dropped; returning false also tells ScaleGestureDetector to
                // keep its previous span, so the next factor is measured from the last accepted
                // event.
                if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) {
                    return false;
                }
                mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    boolean isDragging() {
        return mIsDragging;
    }

    boolean onTouchEvent(MotionEvent ev) {
        // Every event reaches the scale detector first, so pinch tracking runs alongside the drag
        // logic below.
        mScaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                // A fresh tracker per gesture; it is recycled at ACTION_UP or ACTION_CANCEL.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                mLastTouchX = getActiveX(ev);
                mLastTouchY = getActiveY(ev);
                mIsDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = getActiveX(ev);
                float y = getActiveY(ev);
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                if (!mIsDragging) {
                    // Until the drag starts, the last touch point stays at the down position, so
                    // this is total travel; with a slop of 8 px a move of (6, 6) gives about 8.49
                    // and starts the drag, and that first onDrag carries the whole 6, 6.
                    mIsDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
                }
                if (mIsDragging) {
                    mListener.onDrag(dx, dy);
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // Moves made before the drag began are never added, so the fling velocity
                    // reflects only the drag.
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                // A tap that never passed the slop ends here without a fling.
                if (mIsDragging && mVelocityTracker != null) {
                    mLastTouchX = ev.getX();
                    mLastTouchY = ev.getY();
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vX = mVelocityTracker.getXVelocity();
                    float vY = mVelocityTracker.getYVelocity();
                    // The larger absolute component decides; with a minimum of 50, vX -30 and vY
                    // 60 fling because 60 >= 50.
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= mMinimumVelocity) {
                        mListener.onFling(mLastTouchX, mLastTouchY, vX, vY);
                    }
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // When the tracked finger lifts, continue with another one so the drag does not jump.
                int pointerIndex = ev.getActionIndex();
                if (ev.getPointerId(pointerIndex) == mActivePointerId) {
                    // Picks the other of the first two pointers; with three or more fingers down
                    // it is always index 0 or 1.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = ev.getPointerId(newPointerIndex);
                    mLastTouchX = ev.getX(newPointerIndex);
                    mLastTouchY = ev.getY(newPointerIndex);
                }
                break;
            }
        }
        return true;
    }

    private float getActiveX(MotionEvent ev) {
        int index = ev.findPointerIndex(mActivePointerId);
        // An id that is not in the event, such as INVALID_POINTER_ID, reads pointer 0 instead of
        // passing -1 to getX.
        return ev.getX(index < 0 ? 0 : index);
    }

    private float getActiveY(MotionEvent ev) {
        int index = ev.findPointerIndex(mActivePointerId);
        return ev.getY(index < 0 ? 0 : index);
    }

    private void recycleVelocityTracker() {
        // The null check lets both UP and CANCEL call this without recycling a tracker twice.
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
