/*
 * Scale callback with factor, focus point and the resulting scale.
 */
package com.midevia.magicBox.view;

public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY, float scale);
}
