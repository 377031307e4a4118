package com.midevia.magicBox.view;

import android.graphics.RectF;

/**
 * Single-method interface that receives the drawable's bounds after each matrix change.
 */
public interface OnMatrixChangedListener {

    /**
     * Callback for when the Matrix displaying the Drawable has changed.
     * 
     * @param rect
     *            - Rectangle displaying the Drawable's new bounds.
     */
    void onMatrixChanged(RectF rect);
}
