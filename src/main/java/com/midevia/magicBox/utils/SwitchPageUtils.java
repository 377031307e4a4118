/*
 * Static helpers that apply paired slide animations; Android requires calling them right after
 * startActivity or finish.
 */
package com.midevia.magicBox.utils;

import android.app.Activity;

import com.midevia.magicBox.R;

public class SwitchPageUtils {
    //页面切换效果动画(进入下级页面)
    public static void switchPageEnter(Activity activity){
        activity.overridePendingTransition(R.anim.redesign_open, R.anim.redesign_out);
    }

    // 页面切换效果动画(返回上级页面)
    public static void switchPageOut(Activity activity){
        activity.overridePendingTransition(R.anim.redesign_enter, R.anim.redesign_close);
    }
}
