package com.midevia.magicBox.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity with swipe-back: when isSupportSwipeBack() is true, the window's content is wrapped in
 * a SwipeBackLayout after onCreate, so a horizontal drag from the screen edge slides the screen
 * away and finishes it.
 */
public abstract class BaseSwipeBackActivity extends Activity {

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created for every screen, so getSwipeBackLayout() always has a layout to configure;
        // it is put into the window only when swipe-back is supported.
        mSwipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isSupportSwipeBack()) {
            mSwipeBackLayout.attachToActivity(this);
        }
    }

    /**
     * Whether a drag from the edge closes this screen.
     */
    public boolean isSupportSwipeBack() {
        return true;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackLayout;
    }
}
