/*
 * Package-private gesture callback for drag deltas, fling velocities and scale focus.
 */
package com.midevia.magicBox.view;

interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
            float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
