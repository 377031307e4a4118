/*
 * Base for the app's screens. onCreate locks portrait, sets the status bar, applies the saved
 * language, then calls the subclass hooks initLayout, initView and initData in that order, so
 * views exist before listeners are attached. Swipe-back from the parent class is switched off.
 * Each permission result closes and reopens the OKhttpMain permission dialog. For request code 1,
 * any denial opens a dialog that can send the user to the app's system settings page.
 */
package com.midevia.magicBox.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.midevia.magicBox.R;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.StatusBarUtil;
import com.midevia.magicBox.view.QuitAppDialog;

import java.util.Locale;

public abstract class BaseActivity extends BaseSwipeBackActivity {

    /**
     * Set to this at the start of onCreate, before any subclass hook runs.
     */
    public Context mContext;

    public abstract int initLayout(); //加载布局-必须

    public abstract void initView();

    public abstract void initData();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//强制竖屏


        //修改状态栏颜色
        StatusBarUtil.setStatusBarMode(this, true, R.color.colorWhite);

//        需要在setcontentview之前
        initLanguage();


        // The layout is inflated only after initLanguage has updated the configuration, so its
        // strings resolve in the chosen locale; initView then finds the views and initData wires
        // them.
        setContentView(initLayout());
        //控件待初始化
        initView();
        //事件监听与处理
        initData();
    }

    @Override
    public boolean isSupportSwipeBack() {
        return false;
    }

    public void initLanguage() {

        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // The "language" preference maps "0" (follow system), "1" (English) and "2" (Chinese) onto
        // languagetag 0, 2 and 1. Any other stored value leaves languagetag at -1, which matches
        // no case, so the locale is left unchanged before updateConfiguration.
        String language = (String) SharedPreferenceUtil.getData(this, "language", "0");
        int languagetag = -1;
        switch (language) {
            case "0": {//跟随系统
                languagetag = 0;
                break;
            }
            case "1": {//英语
                languagetag = 2;
                break;
            }
            case "2": {//中文
                languagetag = 1;
                break;
            }
        }
        switch (languagetag) {
            case 0: { //跟随系统
                // When following the system, only zh and en cause a switch; for example, a German
                // system with setting "0" keeps the current configuration locale.
                String system_language = Locale.getDefault().getLanguage();
                if (system_language.equals("zh")) {
                    configuration.locale = Locale.CHINA;
                } else if (system_language.equals("en")) {
                    configuration.locale = Locale.ENGLISH;
                }
                break;
            }
            case 1: { //中文
                configuration.locale = Locale.CHINA;
                break;
            }
            case 2: { //英文
                configuration.locale = Locale.ENGLISH;
                break;
            }
        }
        // Applies the change to this activity's Resources; it runs on every onCreate, so each
        // screen reads the preference again.
        resources.updateConfiguration(configuration, displayMetrics);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission dialog is hidden and shown again on every result, whatever the request
        // code.
        OKhttpMain.getInstance().hidePermissionDialog();
        OKhttpMain.getInstance().beginPermissionDialog(this);
        // Logs only the first permission and its result, and only when both arrays are non-empty.
        if (permissions.length > 0 && grantResults.length > 0) {
            Log.d("TAGbpl", "onRequestPermissionsResult: " + requestCode + "," + permissions[0] + "," + grantResults[0]);
        }
        // Only request code 1 is handled; an empty grantResults array, as for an interrupted
        // request, skips the check.
        if (requestCode == 1 && grantResults.length > 0) {
            boolean isAllGranted = true;
            // 判断是否所有的权限都已经授予了
            for (int grant : grantResults) {
                // A single DENIED entry is enough, so the loop stops at the first one.
                if (grant == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (isAllGranted) {
                // 如果所有的权限都授予了 则不处理
            } else {
                // 弹出对话框
                //跳转到设置界面
                QuitAppDialog quitAppDialog = new QuitAppDialog(BaseActivity.this,
                        R.style.dialog, getString(R.string.nopermission),
                        new QuitAppDialog.OnCloseListener() {

                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Targets the app's details page in Settings through a
                                            // package URI on API 9 and above, or the older
                                            // InstalledAppDetails component on API 8 and below;
                                            // NEW_TASK is added in both cases.
                                            Intent localIntent = new Intent();
                                            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                                localIntent.setData(Uri.fromParts("package", getPackageName(), null));
                                            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                                                localIntent.setAction(Intent.ACTION_VIEW);
                                                localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                                                localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                                            }
                                            startActivity(localIntent);
                                        }
                                    });
                                    // dismiss runs only when confirm is true.
                                    dialog.dismiss();
                                }
                            }
                        });
                // Empty title with cancel and ensure buttons; each chained setter returns the
                // dialog, so show() can follow.
                quitAppDialog.setTitle("")
                        .setNegativeButton(getString(R.string.cancel))
                        .setPositiveButton(getString(R.string.ensure))
                        .show();
            }
        }
    }

}
