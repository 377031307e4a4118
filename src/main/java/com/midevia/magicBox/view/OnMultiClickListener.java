package com.midevia.magicBox.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores fast repeats: onMultiClick runs only when at least
 * MIN_CLICK_DELAY_TIME ms passed since the last click it let through (so a double tap on a login
 * button sends one request).
 */
public abstract class OnMultiClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_DELAY_TIME = 1000;

    // Starts one delay in the past so the very first click always passes.
    private long lastClickTime = -MIN_CLICK_DELAY_TIME;

    public abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        long curClickTime = SystemClock.uptimeMillis();
        if (curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = curClickTime;
            onMultiClick(v);
        }
    }
}
