/*
 * Drag callback that reports movement as dx and dy offsets.
 */
package com.midevia.magicBox.view;

public interface OnViewDragListener {
    void onDrag(float dx, float dy);
}
