/*
 * Tap callback that receives the ImageView and the tap's x and y values.
 */
package com.midevia.magicBox.view;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
