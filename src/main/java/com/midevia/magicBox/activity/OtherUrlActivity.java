/*
 * Shows a web page in a DSBridge DWebView and gives that page native functions through the inner
 * JsApiInner object. The address comes from the "url" query parameter of the launching intent's
 * data, and the same data can ask for a full-screen theme and sensor rotation. When the page asks
 * for a scan, a picture upload or a file input, the activity starts another activity under its own
 * request code. onActivityResult then sends each result back by that code: it answers a stored
 * bridge handler, opens an upload or UnityActivity screen, or fills the WebView's file-chooser
 * callback. Fields carry state from each request to its result: imageFile and cameralist for
 * photos, scanhandler for the new scan, mFilePathCallback and mCameraPhotoPath for the chooser,
 * and the record strings that mkm_Upload sets for OpenU3d.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.UnityActivity;
import com.midevia.magicBox.bean.UploadBean;
import com.midevia.magicBox.bean.scanbean;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.JsApiUtils;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.MyNewCaptureActivity;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.CustomeWebViewClient;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class OtherUrlActivity extends BaseActivity {

    /**
     * The bridge WebView. initView sets it up, initData loads it, and onDestroy destroys it.
     */
    private DWebView bwv_designdetail;
    /**
     * Taken from the "url" query parameter in initData. It stays null when the intent has no data.
     * The retry button and the "updateUrl" matching in onRestart also use it.
     */
    private String designDetailUrl;
    /**
     * userId and token come from preferences and default to "". The other three are copied from
     * the record of the latest mkm_Upload call. They stay null until a record arrives and keep
     * their old values when a later call has no record. OpenU3d forwards all five.
     */
    private String userId,token,is_own,scheme_edit_from,scheme_edit_type;
    //不支持AR
    private String isSupported = "false";
    /**
     * Set by mkm_ScanNew before the permission check. onActivityResult completes it under
     * NEWSCAN_CODE with the scanned text, or with "" when the scan does not return RESULT_OK.
     */
    private CompletionHandler<String> scanhandler;
    //拍照相关=================================================================
    private Intent sendBroadcastIntent;  //发送广播

    /**
     * Holds the single path of the photo file made by the camera button. It is sent to
     * UploadPictrueActivity and then cleared.
     */
    public  ArrayList<String> cameralist = new ArrayList<>();
    /**
     * Only its size is read here. The multi-select limit is 12 minus that size, so an empty list
     * allows up to 12 images, and at 12 or more the selected-list branch in onActivityResult is
     * skipped.
     */
    public List<String> drr = new ArrayList<>();

    /**
     * Static, so every instance of this activity shares it. Each camera launch replaces it, and
     * onActivityResult reads it for the media scan and for OpenU3d.
     */
    private static File imageFile;// 原始图
    private String path;
    /**
     * A content Uri made by FileProvider for imageFile and passed to the camera as EXTRA_OUTPUT.
     */
    protected static Uri tempUri;

    /**
     * Codes ending in ONE go with upload type "1" and lead to UploadPictrueActivity. Codes ending
     * in TWO go with type "2" and lead to OpenU3d. All of them must stay different from each
     * other, from SCAN_CODE, NEWSCAN_CODE and REQUEST_CODE_LOLIPOP, because onActivityResult
     * routes by code alone.
     */
    protected static final int CHOOSE_PICTURE_ONE = 0;
    protected static final int TAKE_PICTURE_ONE = 1;
    protected static final int CHOOSE_PICTURE_TWO = 2;
    protected static final int TAKE_PICTURE_TWO = 3;
    /**
     * SCAN_CODE results become a deep link inside the app. NEWSCAN_CODE results go back to the
     * page through scanhandler.
     */
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;

    private TextView tv_take_camera;//拍照
    private TextView tv_select_pictrue;//从手机选择
    private TextView tv_cancel;//取消
    /**
     * The image paths from the "select_result" extra of the multi-select screen.
     */
    private ArrayList<String> mSelectPath;

    /**
     * The loading panel is shown while a page loads. The network panel is shown in place of the
     * WebView while offline.
     */
    private ConstraintLayout cl_loading;
    private ImageView iv_loading;
    private ConstraintLayout cl_network;
    private TextView tv_load;

    /**
     * Picks R.style.nobar when the intent's data has fullscreen=1 and otherwise keeps the
     * requested theme. The choice is made here, from the same parameter initData reads, because a
     * theme must be set before the content view is created. Objects.equals treats a missing
     * parameter (null) as not full-screen.
     */
    @Override
    public void setTheme(int resid) {
        Uri uri = this.getIntent().getData();
        if (uri!=null) {
            boolean fullScreen = Objects.equals(uri.getQueryParameter("fullscreen"), "1");
            if (fullScreen) {
                super.setTheme(R.style.nobar);
                return;
            }
        }
        super.setTheme(resid);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_other_url;
    }

    /**
     * Turns off remote WebView debugging and registers JsApiInner with a null namespace, so the
     * page calls its methods by their plain names.
     */
    @Override
    public void initView() {
        bwv_designdetail=findViewById(R.id.bwv_designdetail);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);
        DWebView.setWebContentsDebuggingEnabled(false);
        bwv_designdetail.addJavascriptObject(new JsApiInner(this),null);
    }

    /**
     * Reads the launch parameters, applies the window flags, loads the page or shows the offline
     * panel, wires the buttons, and installs the settings and both clients. It reads the views
     * that initView found, so it must run after initView.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.P)
    public void initData() {
        Uri uri = this.getIntent().getData();
        if (uri!=null) {
            designDetailUrl = uri.getQueryParameter("url");
            // Only the exact value "1" counts. Any other value, or a missing parameter, keeps the
            // default orientation.
            boolean autoRot = Objects.equals(uri.getQueryParameter("autorot"), "1");
            if (autoRot)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            boolean fullScreen = Objects.equals(uri.getQueryParameter("fullscreen"), "1");
            // Full-screen means a translucent status bar and a hidden navigation bar. On Android P
            // and later, content also extends into short-edge display cutouts.
            if (fullScreen) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams lp = this.getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    this.getWindow().setAttributes(lp);
                }
            }
            Log.d("initView", String.valueOf(designDetailUrl));
        }
       // The casts assume these preferences hold strings; a missing key gives the "" default.
       userId = (String) SharedPreferenceUtil.getData(this, "userId", "");
       token = (String) SharedPreferenceUtil.getData(this, "token", "");
        isSupported = (String) SharedPreferenceUtil.getData(this, "isSupported", "");

        // When offline, the page is not loaded at all. It first loads when tv_load is tapped with
        // the network back.
        if (!OKhttpMain.isNetworkConnected(this)){
            //断网：处理
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_designdetail.setVisibility(View.GONE);
        }else{
            bwv_designdetail.loadUrl(designDetailUrl);
        }

        // The error panel's back button closes the activity and runs the page-out transition
        // helper.
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(OtherUrlActivity.this);
            }
        });
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while still offline changes nothing, so the user can try again.
                if (OKhttpMain.isNetworkConnected(OtherUrlActivity.this)) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_designdetail.setVisibility(View.VISIBLE);
                    bwv_designdetail.loadUrl(designDetailUrl);
                }
            }
        });

        WebSettings webSettings = bwv_designdetail.getSettings();
        // 启用JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 启用对文件访问的支持
        webSettings.setAllowFileAccess(true);
        // 设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置渲染优先级为高
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //支持多窗口
        webSettings.setSupportMultipleWindows(true);
        // 启用本地存储
        webSettings.setDomStorageEnabled(true);
        // 启用应用程序缓存
        webSettings.setAppCacheEnabled(true);


        //允许视频自动播放
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        //允许播放插件
        webSettings.setPluginState(WebSettings.PluginState.ON);
        //https页面不加载http内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Shows the loading panel with the animated drawable when a page starts, and hides it once
        // loading is complete.
        bwv_designdetail.setWebViewClient(new CustomeWebViewClient(bwv_designdetail,this) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(OtherUrlActivity.this)
                        .load(R.drawable.loading)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(iv_loading);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Only a finish callback that reports progress 100 hides the panel and shows the
                // WebView. An earlier finish callback leaves the loading panel up.
                if(bwv_designdetail.getProgress() >= 100){
                    cl_loading.setVisibility(View.GONE);
                    bwv_designdetail.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }



        });

        // Handles file inputs and logs pages whose title contains "error" in any letter case.
        bwv_designdetail.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d("fsdfsdfs1","openFileChooser: ");
                //获取系统相机和相册的相关权限
                if (ActivityCompat.checkSelfPermission(OtherUrlActivity.this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED&&
                        ActivityCompat.checkSelfPermission(OtherUrlActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED&&
                        ActivityCompat.checkSelfPermission(OtherUrlActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
                {
                    if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;
                    Intent intent = gotoChooseFile();
                    startActivityForResult(intent, REQUEST_CODE_LOLIPOP);
                }else {
                    // 停止文件上传
                    filePathCallback.onReceiveValue(null);
                    OKhttpMain.getInstance().showLocationPermissionDialog(OtherUrlActivity.this,new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }
                return true;
            }
            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                Log.d("fsdfsdfs2","openFileChooser: ");
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if(!TextUtils.isEmpty(title) && title.toLowerCase().contains("error")) {
                    Log.e("onReceivedTitle","onReceivedTitle: ");
                }
            }
        });

    }
    /**
     * The open chooser reply. It is answered and cleared in onActivityResult under
     * REQUEST_CODE_LOLIPOP.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    /**
     * 6 keeps the file-chooser result apart from request codes 0 to 5 above.
     */
    private int REQUEST_CODE_LOLIPOP = 6;
    /**
     * Holds "file:" plus the absolute path of the planned camera photo. onActivityResult uses it
     * when the chooser returns with no data.
     */
    private String mCameraPhotoPath = "";

    /**
     * Builds a chooser around an ACTION_GET_CONTENT request for any openable type. Photo and video
     * capture are added as extra starting options, each writing to DCIM/Camera under a new UUID
     * name, such as "<uuid>.jpg" for the photo. Only the photo path is kept, in mCameraPhotoPath.
     */
    private Intent gotoChooseFile() {
        String saveName = Environment.getExternalStorageDirectory().getPath()
                        + "/" + Environment.DIRECTORY_DCIM
                        + "/Camera/";



        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app resolves image capture, the intent is kept but gets no output file. It is set
        // to null only when the random file name already exists.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = new File(saveName+ randomFileName()+".jpg");
            if (!photoFile.exists()) {
                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            }else{
                takePictureIntent = null;
            }
        }

        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            File vedioFile = new File(saveName+ randomFileName()+".mp4");
            if (!vedioFile.exists()) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(vedioFile));
            }else{
                takeVideoIntent = null;
            }
        }
        // Both capture intents go in as extra options only while the photo intent is non-null;
        // otherwise the chooser shows just the content picker.
        Intent[] takeoutArray;
        if (takePictureIntent!=null){
            takeoutArray = new Intent[]{takePictureIntent, takeVideoIntent};
        }else {
            takeoutArray = new Intent[]{};
        }
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");
        Intent intent = new Intent(Intent.ACTION_CHOOSER);
        intent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, takeoutArray);
        return intent;
    }

    /**
     * A random UUID string, so a name rarely matches a file already in the camera folder.
     */
    private String randomFileName() {
        return UUID.randomUUID().toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bwv_designdetail.removeAllViews();
        bwv_designdetail.destroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        bwv_designdetail.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String retValue) {
            }
        });
        //当前页面被标记需要更新时重新加载
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(this,"updateUrl");
        for (String url : updateUrls) {
            if (url.contains(designDetailUrl)) {
                bwv_designdetail.reload();
                SharedPreferenceUtil.removeSharedPreference(this,"updateUrl",url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (bwv_designdetail.canGoBack()) {
            bwv_designdetail.goBack();
        } else {

            if (!OKhttpMain.getInstance().isLaunchedActivity(this,MainActivity.class)) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                OKhttpMain.getInstance().mk_url = "";
            }
            finish();
        }
    }

    private class JsApiInner extends JsApiUtils{

        public JsApiInner(OtherUrlActivity avtivity){
            super(avtivity);
        }

        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                //获取系统相机和相册的相关权限
                Intent intent = new Intent(OtherUrlActivity.this, MyCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音 默认为true
                config.setShake(true);//是否震动  默认为true
                config.setDecodeBarCode(true);//是否扫描条形码 默认为true
                config.setFullScreenScan(false);//是否全屏扫描  默认为true  设为false则只会在扫描框中扫描
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, SCAN_CODE);
            }else {
                OKhttpMain.getInstance().showLocationPermissionDialog(OtherUrlActivity.this,new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }

        @JavascriptInterface
        public void mkm_ScanNew(Object msg, CompletionHandler<String> handler) {
            String scanbeanstr = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(scanbeanstr, scanbean.class);
            scanhandler = handler;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                //获取系统相机和相册的相关权限
                Intent intent = new Intent(OtherUrlActivity.this, MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音 默认为true
                config.setShake(true);//是否震动  默认为true
                config.setDecodeBarCode(true);//是否扫描条形码 默认为true
                config.setFullScreenScan(false);//是否全屏扫描  默认为true  设为false则只会在扫描框中扫描
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);
            }else {
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(OtherUrlActivity.this,new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }

        @JavascriptInterface
        public void mkm_Upload(Object msg,CompletionHandler<String> handler) {
            String value = (String) msg;
            UploadBean uploadBean = UploadBean.objectFromData(value);
            final String type = uploadBean.getType();
            OKhttpMain.getInstance().diskId = uploadBean.getDiskId();
            UploadBean.RecordBean recordBean = uploadBean.getRecord();
            if(recordBean!=null) {
                is_own = recordBean.getIs_own();
                scheme_edit_from = recordBean.getScheme_edit_from();
                scheme_edit_type = recordBean.getScheme_edit_type();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChoosePicDialog(type);
                }
            });
        }

        @Override
        @JavascriptInterface
        public void mkm_picmaxormin(Object msg,CompletionHandler<String> handler) {
            super.mkm_picmaxormin(msg,handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_TestNetSpeed(Object msg) {
            super.mkm_TestNetSpeed(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_ShareWeChat(Object msg) {
            super.mkm_ShareWeChat(msg);
        }

        @Override
        @JavascriptInterface
        public boolean isWeixinAvilible(Context context) {
            return super.isWeixinAvilible(context);
        }

        @Override
        @JavascriptInterface
        public void mkm_DownLoadPic(Object msg) {
            super.mkm_DownLoadPic(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_DownLoadPicTwo(Object msg) {
            super.mkm_DownLoadPicTwo(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_ShowToast(Object msg) {
            super.mkm_ShowToast(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetIsLoading(Object msg) {
            return super.mkm_GetIsLoading(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetPermissionOfOriginPic(Object msg) {
            return super.mkm_GetPermissionOfOriginPic(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_Getlanguage(Object msg) {
            return super.mkm_Getlanguage(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_StartGPS(Object msg,CompletionHandler<String> handler) {
            super.mkm_StartGPS(msg,handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetGPS(Object msg,CompletionHandler<String> handler) {
            super.mkm_GetGPS(msg,handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg,CompletionHandler<String> handler) {
            super.mkm_GetNetWorkState(msg,handler);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetIP(Object msg) {
            return super.mkm_GetIP(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getUserId(Object msg) {
            return super.mkm_getUserId(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getChannel_id(Object msg) {
            return super.mkm_getChannel_id(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getCk(Object msg) {
            return super.mkm_getCk(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getStoreId(Object msg) {
            return super.mkm_getStoreId(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getPhoneUserInfo(Object msg) {
            return super.mkm_getPhoneUserInfo(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getProgress(Object msg) {
            return super.mkm_getProgress(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_getBack(Object msg) {
            super.mkm_getBack(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_quit(Object msg) {
            super.mkm_quit(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_cleanCache(Object msg) {
            super.mkm_cleanCache(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_FormRefresh(Object msg) {
            super.mkm_FormRefresh(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_supportAR(Object msg) {
            return super.mkm_supportAR(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_LoginType(Object msg) {
            return super.mkm_LoginType(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getVersion(Object msg) {
            return super.mkm_getVersion(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_openU3d(Object msg) {
            super.mkm_openU3d(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_SaveString(Object msg) {
            super.mkm_SaveString(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetString(Object msg) {
            return super.mkm_GetString(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_TokenOverdue(Object msg) {
            super.mkm_TokenOverdue(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_OpenUrl(Object msg) {
            super.mkm_OpenUrl(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_playVedio(Object msg) {
            super.mkm_playVedio(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_downloadFileWithDownloadManager(Object msg) {
            super.mkm_downloadFileWithDownloadManager(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetAllString(Object msg) {
            return super.mkm_GetAllString(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_downloadFileOrOpen(Object msg) {
            super.mkm_downloadFileOrOpen(msg);
        }
    }


    /**
     * Shows a bottom dialog with camera, gallery and cancel options; data is the upload type and
     * must be non-null. A failed permission check shows the permission dialog and leaves this
     * dialog open.
     */
    public void showChoosePicDialog(String data) {
        Dialog dialog = new Dialog(OtherUrlActivity.this, R.style.BottomDialogStyle);
        View view = LayoutInflater.from(OtherUrlActivity.this).inflate(R.layout.camera_layout, null);
        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With gravity BOTTOM, y moves the dialog 20 pixels up from the bottom edge.
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        dialog.show();
        // 拍照
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(OtherUrlActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(OtherUrlActivity.this,new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // createTempFile uses this yyyyMMdd_HHmmss stamp as the prefix and adds its
                    // own digits before ".jpg". The file goes in the app's external Pictures
                    // folder, which mkdirs creates if needed.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        String pathname = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File file = new File(pathname);
                        file.mkdirs();// 创建照片的存储目录
                        imageFile = File.createTempFile(timeStamp, ".jpg", file);// 创建临时照片文件
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The authority string must match a FileProvider declared for the app, or
                    // getUriForFile fails.
                    tempUri = FileProvider.getUriForFile(OtherUrlActivity.this, "com.midevia.magicBox", imageFile);// 通过FileProvider创建一个content类型的Uri
                    // 指定照片保存路径
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    // For a type other than "1" or "2", no camera starts, but the temp file is
                    // still created and the dialog is still dismissed.
                    if (data.equals("1")){
                        startActivityForResult(takePicIntent, TAKE_PICTURE_ONE);
                        //用于区别相机
                    }else if (data.equals("2")){
                        startActivityForResult(takePicIntent, TAKE_PICTURE_TWO);
                    }
                    dialog.dismiss();
                }
            }
        });
        // 从相册中选择
        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(OtherUrlActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(OtherUrlActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    // Type "1" opens the multi-select screen without its camera, allowing at most
                    // 12 minus drr.size() images. Type "2" opens the system picker for a single
                    // image. Any other type leaves the dialog open.
                    if (data.equals("1")) {
                        int maxSelectNum = 12 - drr.size();
                        int mode = 1;
                        Intent intent = new Intent(OtherUrlActivity.this, MultiImageSelectorActivity.class);
                        intent.putExtra("show_camera", false);
                        intent.putExtra("max_select_count", maxSelectNum);
                        intent.putExtra("select_count_mode", mode);
                        startActivityForResult(intent, CHOOSE_PICTURE_ONE);
                        dialog.dismiss();
                    } else if (data.equals("2")){
                        Intent choosePicIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);//调用图库
                        startActivityForResult(choosePicIntent, CHOOSE_PICTURE_TWO);
                        dialog.dismiss();
                    }

                }

            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A NEWSCAN_CODE result that is RESULT_OK but has no data matches this first branch, so
        // the else branch does not complete the handler.
        if (requestCode == NEWSCAN_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");

                Log.e("scan:", content);
                scanhandler.complete(content);
            }
        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }


        if (requestCode == SCAN_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");

                Log.e("scan:", content);
                // Removes the http and https forms of one fixed address prefix, then keeps only
                // two-part paths. For example, "abc/123" becomes
                // "materialsDetail.html?id=123&type=abc", which opens as a form deep link. Text
                // with one part or with three or more parts is ignored.
                content = content.replace("http://v.designapp.example/", "");
                content = content.replace("https://v.designapp.example/", "");
                Log.e("scan:", content);
                String[] datas = content.split("/");
                if (datas.length==2) {
                    content = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/"+content));
                    startActivity(intent);
                }
            }
        }

        //拍照相关答应==========================================================================================================
        if (resultCode == RESULT_OK) {// 如果返回码是可以用的
            switch (requestCode) {
                case CHOOSE_PICTURE_ONE:
                    // The break sits inside the inner if. With 12 or more entries in drr, or with
                    // no data, control falls through into the TAKE_PICTURE_TWO case.
                    if (drr.size() < 12 && resultCode == RESULT_OK) {
                        if (data != null) {
                            mSelectPath = data.getStringArrayListExtra("select_result");
                            Intent intent = new Intent(OtherUrlActivity.this, UploadPictrueActivity.class);
                            intent.putExtra("TextureBytes", mSelectPath);
                            startActivity(intent);
                            break;
                        }
                    }
                    // 没有选择结果时按拍照结果继续处理
                case TAKE_PICTURE_TWO: {
                    // The media-scan broadcast adds the latest camera file to the gallery, and
                    // OpenU3d then receives that file's path.
                    Intent sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(sendBroadcastIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
                }
                case TAKE_PICTURE_ONE:
                    // The photo is scanned into the gallery, and its one-path list goes to
                    // UploadPictrueActivity.
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(sendBroadcastIntent);
                    Intent intent = new Intent(OtherUrlActivity.this, UploadPictrueActivity.class);
                    intent.putExtra("TextureBytes", cameralist);
                    startActivity(intent);
                    cameralist.clear();
                    break;
                case CHOOSE_PICTURE_TWO:
                    // Reads the file path of the picked image from the MediaStore DATA column of
                    // the content Uri. getColumnIndexOrThrow throws if that column is missing. A
                    // cursor that is empty or null leads to no action.
                    Uri uri = data.getData();
                    Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        String path = cursor.getString(index);
                        cursor.close();
                        OpenU3d(path);
                    }
                    break;
            }

        }
        if (requestCode == REQUEST_CODE_LOLIPOP) {
            // Results stay null unless the chooser returned RESULT_OK, and null tells the WebView
            // that the input was cancelled. With no data, the planned camera photo path is used;
            // otherwise the returned data string gives a single file.
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                if (data == null) {
                    // If there is not data, then we may have taken a photo
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is cleared after it is answered, so onShowFileChooser has nothing old
            // to cancel next time.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
    }

    /**
     * Builds a JSON launch string for UnityActivity with a fixed SceneIndex "1" and type "add",
     * the user's uid and token, the image path and a nested record object. Gson skips null values
     * by default, so record keys that were never set are left out. The JSON is passed in the
     * "Info" extra.
     */
    private void OpenU3d(String path) {
        Map<String, Object> map = new HashMap<>();
        map.put("SceneIndex", "1");
        map.put("uid", userId);
        map.put("token", token);
        map.put("type", "add");
        map.put("TextureBytes", path);
        Map<String, String> maprecord = new HashMap<>();
        maprecord.put("scheme_edit_type", scheme_edit_type);
        maprecord.put("is_own", is_own);
        maprecord.put("scheme_edit_from", scheme_edit_from);
        map.put("record", maprecord);

        Gson gson = new Gson();
        String U3dIfon = gson.toJson(map);
        Intent intent = new Intent(OtherUrlActivity.this, UnityActivity.class);
        intent.putExtra("Info", U3dIfon);
        startActivity(intent);

    }
}
