/*
 * Process-wide singleton around one reused Toast built from the application context, so each call
 * swaps the text and duration of that same toast instead of stacking new ones. getInstance builds
 * it once, and later context arguments are ignored.
 */
package com.midevia.magicBox.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    /* Toast实例 */
    private static Toast mToast;
    private static ToastUtils mToastUtils;


    private ToastUtils(Context context) {
        if (mToast == null) {
            // 获取ApplicationContext
            mToast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG);
        }
    }

    // 获取ToastUtils实例
    public static ToastUtils getInstance(Context context) {
        if (mToastUtils == null) {
            mToastUtils = new ToastUtils(context.getApplicationContext());
        }
        return mToastUtils;
    }

    /**
     * Returns silently when no Toast exists.
     */
    public void showShortToast(String mString) {
        if (null == mToast) {
            return;
        }
        mToast.setText(mString);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showLongToast(String mString) {
        if (null == mToast) {
            return;
        }
        mToast.setText(mString);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.show();
    }
}
