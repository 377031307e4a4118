/*
 * Single-method callback that receives the ImageView for an outside-photo tap.
 */
package com.midevia.magicBox.view;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}
