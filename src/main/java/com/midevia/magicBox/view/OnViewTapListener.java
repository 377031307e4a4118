/*
 * Tap callback that receives the tapped View and the tap's x and y.
 */
package com.midevia.magicBox.view;

import android.view.View;

public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
