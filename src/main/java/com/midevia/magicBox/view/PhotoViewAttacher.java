package com.midevia.magicBox.view;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * Zoom, drag and fling for a PhotoView. At scale 1 the drawable is fitted into the view and
 * centred; the user's zoom and pan are kept in a second matrix applied on top of that fit. Pinch
 * zooms between the minimum and maximum scale (a pinch past them springs back when the fingers
 * lift), a double tap steps minimum → medium → maximum → minimum, a zoomed picture can be dragged
 * and flung, and a single tap reaches the view's click listener.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener, OnGestureListener {

    private static final float DEFAULT_MIN_SCALE = 1.0f;
    private static final float DEFAULT_MID_SCALE = 1.75f;
    private static final float DEFAULT_MAX_SCALE = 3.0f;
    private static final int ZOOM_DURATION = 200;

    private static final int EDGE_NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int EDGE_BOTH = 2;

    private final ImageView mImageView;
    private final CustomGestureDetector mScaleDragDetector;
    private final GestureDetector mGestureDetector;
    private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    private float mMinScale = DEFAULT_MIN_SCALE;
    private float mMidScale = DEFAULT_MID_SCALE;
    private float mMaxScale = DEFAULT_MAX_SCALE;
    private int mHorizontalScrollEdge = EDGE_BOTH;

    private OnScaleChangedListener mScaleChangeListener;
    private FlingRunnable mCurrentFlingRunnable;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        mScaleDragDetector = new CustomGestureDetector(imageView.getContext(), this);
        mGestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The touch listener consumes every event, so the view's own click handling never
                // runs: a confirmed single tap is the click.
                mImageView.performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                float x = e.getX();
                float y = e.getY();
                if (scale < mMidScale) {
                    setScale(mMidScale, x, y, true);
                } else if (scale < mMaxScale) {
                    setScale(mMaxScale, x, y, true);
                } else {
                    setScale(mMinScale, x, y, true);
                }
                return true;
            }
        });
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        mScaleChangeListener = listener;
    }

    public float getMinimumScale() {
        return mMinScale;
    }

    /**
     * The current zoom relative to the fitted picture (1 = fitted).
     */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return (float) Math.sqrt(Math.pow(mMatrixValues[Matrix.MSCALE_X], 2) + Math.pow(mMatrixValues[Matrix.MSKEW_Y], 2));
    }

    /**
     * Zooms to scale around the focal point (view coordinates); animated over 200 ms when animate
     * is true.
     */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (animate) {
            if (scale != getScale()) {
                mImageView.post(new AnimatedZoomRunnable(getScale(), scale, focalX, focalY));
            }
        } else {
            float scaleFactor = scale / getScale();
            mSuppMatrix.setScale(scale, scale, focalX, focalY);
            checkAndDisplayMatrix();
            notifyScaleChange(scaleFactor, focalX, focalY);
        }
    }

    /**
     * The drawable's bounds as currently shown, in view coordinates, or null without a drawable.
     */
    private RectF getDisplayRect() {
        checkMatrixBounds();
        return getDisplayRect(getDrawMatrix());
    }

    /**
     * Fits the (new) drawable into the view again and drops any zoom. Called when the drawable
     * changes and when the view's size changes.
     */
    public void update() {
        updateBaseMatrix(mImageView.getDrawable());
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a new size needs a new fit; a page moved inside its pager keeps its zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (mImageView.getDrawable() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keep the parent (a ViewPager) from taking the gesture until a drag reaches an edge.
                ViewParent parent = v.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                cancelFling();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A pinch beyond the limits springs back to the nearest limit.
                float scale = getScale();
                if (scale < mMinScale || scale > mMaxScale) {
                    RectF rect = getDisplayRect();
                    if (rect != null) {
                        v.post(new AnimatedZoomRunnable(scale, scale < mMinScale ? mMinScale : mMaxScale, rect.centerX(), rect.centerY()));
                    }
                }
                break;
        }
        mScaleDragDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (mScaleDragDetector.isScaling()) {
            return;
        }
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
        // At the left or right edge a further horizontal drag belongs to the parent, so the pager
        // can turn the page.
        ViewParent parent = mImageView.getParent();
        if (parent != null) {
            if (mHorizontalScrollEdge == EDGE_BOTH
                    || (mHorizontalScrollEdge == EDGE_LEFT && dx >= 1f)
                    || (mHorizontalScrollEdge == EDGE_RIGHT && dx <= -1f)) {
                parent.requestDisallowInterceptTouchEvent(false);
            } else {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        mCurrentFlingRunnable = new FlingRunnable();
        // The picture moves with the finger, so its scroll position moves the other way.
        mCurrentFlingRunnable.fling(getImageViewWidth(), getImageViewHeight(), (int) -velocityX, (int) -velocityY);
        mImageView.post(mCurrentFlingRunnable);
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        if ((scale < mMaxScale || scaleFactor < 1f) && (scale > mMinScale || scaleFactor > 1f)) {
            scaleBy(scaleFactor, focusX, focusY);
        }
    }

    private void scaleBy(float scaleFactor, float focusX, float focusY) {
        mSuppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
        checkAndDisplayMatrix();
        notifyScaleChange(scaleFactor, focusX, focusY);
    }

    private void notifyScaleChange(float scaleFactor, float focusX, float focusY) {
        if (mScaleChangeListener != null) {
            mScaleChangeListener.onScaleChange(scaleFactor, focusX, focusY, getScale());
        }
    }

    private void cancelFling() {
        if (mCurrentFlingRunnable != null) {
            mCurrentFlingRunnable.cancelFling();
            mCurrentFlingRunnable = null;
        }
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect(Matrix matrix) {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private void checkAndDisplayMatrix() {
        if (checkMatrixBounds()) {
            mImageView.setImageMatrix(getDrawMatrix());
        }
    }

    /**
     * Keeps the picture on screen: centred along an axis where it is smaller than the view,
     * otherwise with no gap at its edges.
     */
    private boolean checkMatrixBounds() {
        RectF rect = getDisplayRect(getDrawMatrix());
        if (rect == null) {
            return false;
        }
        float height = rect.height();
        float width = rect.width();
        int viewHeight = getImageViewHeight();
        int viewWidth = getImageViewWidth();
        float deltaX = 0;
        float deltaY = 0;
        if (height <= viewHeight) {
            deltaY = (viewHeight - height) / 2 - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }
        if (width <= viewWidth) {
            deltaX = (viewWidth - width) / 2 - rect.left;
            mHorizontalScrollEdge = EDGE_BOTH;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
            mHorizontalScrollEdge = EDGE_LEFT;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
            mHorizontalScrollEdge = EDGE_RIGHT;
        } else {
            mHorizontalScrollEdge = EDGE_NONE;
        }
        mSuppMatrix.postTranslate(deltaX, deltaY);
        return true;
    }

    /**
     * Fit-centre: the whole drawable inside the view, aspect kept, centred.
     */
    private void updateBaseMatrix(Drawable drawable) {
        if (drawable == null) {
            return;
        }
        int viewWidth = getImageViewWidth();
        int viewHeight = getImageViewHeight();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        mBaseMatrix.reset();
        if (viewWidth > 0 && viewHeight > 0 && drawableWidth > 0 && drawableHeight > 0) {
            RectF src = new RectF(0, 0, drawableWidth, drawableHeight);
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    private int getImageViewWidth() {
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getImageViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }

    private class AnimatedZoomRunnable implements Runnable {

        private final float mFocalX;
        private final float mFocalY;
        private final long mStartTime;
        private final float mZoomStart;
        private final float mZoomEnd;

        AnimatedZoomRunnable(float currentZoom, float targetZoom, float focalX, float focalY) {
            mFocalX = focalX;
            mFocalY = focalY;
            mStartTime = SystemClock.uptimeMillis();
            mZoomStart = currentZoom;
            mZoomEnd = targetZoom;
        }

        @Override
        public void run() {
            float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime) / (float) ZOOM_DURATION);
            t = mInterpolator.getInterpolation(t);
            float scale = mZoomStart + t * (mZoomEnd - mZoomStart);
            scaleBy(scale / getScale(), mFocalX, mFocalY);
            if (t < 1f) {
                mImageView.postOnAnimation(this);
            }
        }
    }

    private class FlingRunnable implements Runnable {

        private final OverScroller mScroller = new OverScroller(mImageView.getContext());
        private int mCurrentX;
        private int mCurrentY;

        void cancelFling() {
            mScroller.forceFinished(true);
        }

        void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            if (rect == null) {
                return;
            }
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int minX, maxX, minY, maxY;
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            } else {
                minX = maxX = startX;
            }
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            } else {
                minY = maxY = startY;
            }
            mCurrentX = startX;
            mCurrentY = startY;
            if (startX != maxX || startY != maxY) {
                mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }

        @Override
        public void run() {
            if (mScroller.isFinished()) {
                return;
            }
            if (mScroller.computeScrollOffset()) {
                int newX = mScroller.getCurrX();
                int newY = mScroller.getCurrY();
                mSuppMatrix.postTranslate(mCurrentX - newX, mCurrentY - newY);
                checkAndDisplayMatrix();
                mCurrentX = newX;
                mCurrentY = newY;
                mImageView.postOnAnimation(this);
            }
        }
    }
}
