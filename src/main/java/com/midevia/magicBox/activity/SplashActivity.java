/*
 * Runs the launch screen: it shows a splash image for the saved or system language, starts and
 * binds a download service, and on first launch makes the user accept a privacy dialog before
 * going on. After that gate, init waits one second and then opens a tablet page, the main screen
 * or a login-mode screen, chosen by screen size and a saved login status. It also records ARCore
 * support in shared preferences. checkVersion asks the server whether an update exists and can
 * start a download through the bound service's binder. Shared-preference flags and the issetting
 * field carry state between these steps and onResume.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.ar.core.ArCoreApk;
import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.MText;
import com.midevia.magicBox.bean.VersionBean;
import com.midevia.magicBox.download.DownloadService;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.CommomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SplashActivity extends BaseActivity {

    private ImageView imageView;
    private Intent downintent;
    /**
     * Null until onServiceConnected stores the binder that bindService in initData delivers.
     */
    private DownloadService.DownloadBinder downloadBinder;
    @Override
    public int initLayout() {
        return R.layout.activity_splash;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling super for every key, so the base Activity key handling,
        // back-key tracking included, is skipped while the splash is shown.
        return false;
    }

    @Override
    public void initView() {
        imageView= findViewById(R.id.splash);
        // The "language" value "0" means follow the system locale, where only "en" gets the
        // English image; "1" forces English; any other value gets the default image.
        String language= (String)SharedPreferenceUtil.getData(SplashActivity.this,"language","0");
        if(language.equals("0")){
            if(Locale.getDefault().getLanguage().equals("en")){
                imageView.setImageResource(R.mipmap.splashpicen);
            }else {
                imageView.setImageResource(R.mipmap.splashpic);
            }

        }else if(language.equals("1")){
            imageView.setImageResource(R.mipmap.splashpicen);
        }else {
            imageView.setImageResource(R.mipmap.splashpic);
        }
    }

    @Override
    public void initData() {
        // startService keeps the service running on its own, and bindService hands its binder back
        // later through serviceConnection; the binding is released in onDestroy.
        downintent=new Intent(SplashActivity.this, DownloadService.class);
        startService(downintent);
        bindService(downintent,serviceConnection,BIND_AUTO_CREATE);
        // "isfirst" lives in the "app_only" preference file and defaults to true, so a fresh
        // install sees the privacy dialog.
        Boolean isFirst=(Boolean)SharedPreferenceUtil.getData(SplashActivity.this,"isfirst",true,"app_only");
        if(isFirst){
            List<MText> list = new ArrayList<>();
            list.add(new MText("https://static.vendor.example/privacy/privacy.html", 69, 77));
            // The same link list goes to the constructor and to setMcontent; enforce "0" is passed
            // to the dialog.
            CommomDialog dialog=new CommomDialog(SplashActivity.this, R.style.dialog, "",false,list,new CommomDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    // Agreeing dismisses the dialog, continues startup and clears "isfirst" so the
                    // dialog never shows again; refusing closes the activity, and nothing else
                    // runs.
                    if (confirm) {
                        dialog.dismiss();
                        initPermission();
                        SharedPreferenceUtil.saveData(SplashActivity.this,"isfirst",false,"app_only");
                    } else {
                        finish();
                    }
                }
            }).setTitle(getString(R.string.titlegaiyao)).setenforce("0").setMcontent(getString(R.string.yinsigaiyao),list)
                    .setPositiveButton(getString(R.string.agree)).setNegativeButton(getString(R.string.notagree));
            dialog.show();

        }else {
            initPermission();
        }
        // Resets "version" to "0" on each launch; checkVersion only shows its update dialog while
        // this value is not "1".
        SharedPreferenceUtil.saveData(SplashActivity.this,"version","0");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // issetting is set only when the permission dialog sends the user to system settings, so
        // coming back from there re-runs startup once; clearing it stops later resumes from
        // repeating that.
        Boolean isFirst=(Boolean)SharedPreferenceUtil.getData(SplashActivity.this,"isfirst",true,"app_only");
        //初始化
        if(!isFirst){
            if (issetting){
                initPermission();
            }
        }
        issetting = false;

    }

    /**
     * Sends the installed versionName to the server and, when the reply has err 200 and
     * update_results "true", offers the update on the UI thread.
     */
    private void checkVersion() {
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info =pm.getPackageInfo(this.getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version=info.versionName;
        OKhttpMain.getInstance().CheckVersion("bslidepage", "version", version,"1","", mContext,
                new GetDataListener<Object>() {
                    @Override
                    public void onSuccess(String msg, Object bean) {
                        super.onSuccess(msg, bean);
                        VersionBean versionBean=(VersionBean)bean;
                        if (versionBean.getErr()==200){
                            // is_enforce is passed to the update dialog's setenforce, and the
                            // description becomes its body text.
                            final String is_enforce=versionBean.getVal().getUpdate_info().getIs_enforce();
                            final String content=versionBean.getVal().getUpdate_info().getDescription();
                            String update_results=versionBean.getVal().getUpdate_results();
                            versionBean.getVal().getUpdate_info();
                            final String downloadUrl=versionBean.getVal().getUpdate_info().getUrl();
                            if(update_results.equals("true")){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                            is_update=(String)SharedPreferenceUtil.getData(SplashActivity.this,"version","0");
                                            if (!is_update.equals("1")){
                                                CommomDialog dialog=new CommomDialog(SplashActivity.this,R.style.dialog, "",
                                                        new CommomDialog.OnCloseListener() {
                                                            @Override
                                                            public void onClick(Dialog dialog, boolean confirm) {
                                                                if(confirm){
                                                                    // Starts the download through the binder that
                                                                    // onServiceConnected stored.
                                                                    downloadBinder.startDownload(downloadUrl);
                                                                    dialog.dismiss();
                                                                    // The substring keeps the leading slash, so for
                                                                    // ".../app.apk" fileName is "/app.apk" and joins the
                                                                    // Downloads path directly.
                                                                    String fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/"));
                                                                    String directory = Environment.getExternalStoragePublicDirectory(
                                                                            Environment.DIRECTORY_DOWNLOADS).getPath();
                                                                    File file = new File(directory + fileName);
                                                                }

                                                            }
                                                        }).setTitle(getString(R.string.title_update)).setenforce(is_enforce).setcontent(content);
                                                dialog.show();
                                                SharedPreferenceUtil.saveData(SplashActivity.this,"version","0");

                                            }
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorMsg) {
                        super.onFailure(e, errorMsg);
                    }
                }, VersionBean.class);
    }

    String[] permissions = new String[]{Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET};

    List<String> mPermissionList = new ArrayList<>();

    AlertDialog mPermissionDialog;
    private final int mRequestCode = 100;//权限请求码

    private String is_update="0";
    /**
     * Either size test can mark the device as a tablet. The result is saved as "ispad" "1" or "0",
     * and each branch posts its screen change one second later and then finishes the splash.
     */
    private void initNextActivity() {
        Log.d("bbppll", "initNextActivity: "+isTabletDevice());

        Log.d("bbppll", "initNextActivity1: "+isPad());

        if(isPad()||isTabletDevice()){
            //做跳转
            SharedPreferenceUtil.saveData(SplashActivity.this,"ispad","1");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                Intent intent = new Intent(SplashActivity.this, PadActivity.class);
                // PadActivity reads the link's url and isappquit parameters.
                Uri uri = Uri.parse("mkbox://otherurl?url=https://www.vendor.example&isappquit=1");
                intent.setData(uri);
                startActivity(intent);
                finish();
                }
            }, 1000);
        }else {
            SharedPreferenceUtil.saveData(SplashActivity.this,"ispad","0");
            // Only the exact value "login" opens MainActivity; an empty or any other status opens
            // the login-mode screen.
            String loginstatus= (String) SharedPreferenceUtil.getData(SplashActivity.this,"loginstatus","");

            if (loginstatus.equals("login")){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        SwitchPageUtils.switchPageEnter(SplashActivity.this);
                        finish();
                    }
                }, 1000);
            }else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SplashActivity.this, Selectloginmode.class);
                        startActivity(intent);
                        SwitchPageUtils.switchPageEnter(SplashActivity.this);
                        finish();
                    }
                }, 1000);
            }
        }

    }
    /**
     * Masks the size class out of screenLayout, so both LARGE and XLARGE screens count as tablets.
     */
    private boolean isTabletDevice() {
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)>= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * Works out the physical diagonal in inches from pixel counts and dpi. For example, 1600x2560
     * pixels at 320 dpi on both axes gives sqrt(5² + 8²) ≈ 9.43, which stays under 10 and returns
     * false.
     */
    private boolean isPad() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getWidth();
        wm.getDefaultDisplay().getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // 屏幕尺寸
        double screenDiagonal = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2.0)
                + Math.pow(dm.heightPixels / dm.ydpi, 2.0));
        Log.d("bbppll", "isPad: "+screenDiagonal);
        // 不小于10英寸则为Pad
        if (screenDiagonal >= 10.0) {
            return true;
        }

        return false;
    }



    /**
     * Keeps the download binder for update downloads; a disconnect leaves the last binder in
     * place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {


            downloadBinder = (DownloadService.DownloadBinder) service;

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };


    String mPackName = "crazystudy.com.crazystudy";


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with bindService in initData; the service started with startService is not stopped
        // here.
        unbindService(serviceConnection);
    }

    /**
     * Both the first-launch consent path and the later launches come through here before
     * navigation.
     */
    private void initPermission() {
        init();
    }

    /**
     * Schedules the next screen and starts the ARCore check; the check keeps polling by itself
     * while its answer is transient.
     */
    private void init() {
        initNextActivity();
        maybeEnableArButton();

    }



    /**
     * Continues startup whatever the grant results are, so a denied permission does not stop
     * navigation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        init();

    }


    /**
     * Asks ARCore whether the device is supported. While the answer is still transient, it asks
     * again every 200 ms, so the last answer that is no longer transient decides the stored value.
     */
    private void maybeEnableArButton() {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(this);

        if (availability.isTransient()) {
            // re-query at 5Hz while we check compatibility.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    maybeEnableArButton();
                }
            }, 200);
        }
        // Saved as the string "true" or "false". Each poll overwrites it, transient answers
        // included.
        SharedPreferenceUtil.saveData(SplashActivity.this,"isSupported",""+availability.isSupported());
    }


    /**
     * Set by the settings button of the permission dialog and read and cleared in onResume.
     */
    boolean issetting = false;

    /**
     * Built once and reused on later calls. Settings opens this app's system details page and
     * relies on onResume to resume startup. Cancel runs the AR check and navigates at once, with
     * no delay and without writing "ispad".
     */
    private void showPermissionDialog() {
        if(mPermissionDialog == null){
            mPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage("已禁用权限，请手动授予")
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            issetting = true;
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelPermissionDialog();
                            maybeEnableArButton();
                            Intent intent;

                                    // Uses the same "login" test as initNextActivity to choose
                                    // between the main screen and the login-mode screen.
                                    String loginstatus= (String) SharedPreferenceUtil.getData(SplashActivity.this,"loginstatus","");

                                    if (loginstatus.equals("login")){
                                        intent = new Intent(SplashActivity.this, MainActivity.class);
                                    }else {
                                        intent = new Intent(SplashActivity.this, Selectloginmode.class);
                                    }
                            startActivity(intent);
                            SwitchPageUtils.switchPageEnter(SplashActivity.this);
                            finish();
                        }
                    })
                    .create();
        }
        mPermissionDialog.show();
    }

    //关闭对话框
    private void cancelPermissionDialog(){
        // Called only from the dialog's own buttons, so mPermissionDialog has already been built
        // when this runs.
        mPermissionDialog.cancel();
    }
}
