/*
 * Hosts one web page in a DWebView, taking its address from the "url" query parameter of the
 * launching intent, and lets page scripts reach native features through the JsApiInner bridge.
 * initData starts and binds DownloadService, asks the server for a newer release, and loads the
 * page when a network is present. The WebViewClient and WebChromeClient callbacks then switch
 * between the loading, no-network and web views, and they share the iserr flag so a failed
 * main-frame load keeps the web view hidden. File-chooser and QR-scan requests leave through
 * startActivityForResult and come back in onActivityResult. A forced-update download that still
 * lacks storage permission is parked in mdialog and mdownloadUrl until onRequestPermissionsResult
 * resumes it.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.midevia.magicBox.R;
import com.midevia.magicBox.application.MyApplication;
import com.midevia.magicBox.bean.NewversionBean;
import com.midevia.magicBox.download.DownloadService;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.JsApiUtils;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.view.CommomDialog;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.io.File;
import java.util.UUID;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * Supplies BaseActivity's initLayout, initView and initData hooks; initData reads the views that
 * initView looks up, so initView has to run first.
 */
public class PadActivity extends BaseActivity {
    /**
     * Request code for the QR scanner; it must differ from REQUEST_CODE_LOLIPOP (6) because
     * onActivityResult tests both against the same requestCode.
     */
    protected static final int SCAN_CODE = 4;
    /**
     * The only page view; every visibility switch treats it, cl_network and cl_loading as
     * alternatives.
     */
    private DWebView bwv_designdetail;
    /**
     * cl_network appears when there is no connection or the main page fails; cl_loading is hidden
     * once a page fully finishes or the retry button is tapped.
     */
    private ConstraintLayout cl_network,cl_loading;
    /**
     * Read from the "url" query parameter and stays null when the launching intent has no data
     * URI; the retry button falls back to it when the web view has no current URL.
     */
    private String designDetailUrl;
    /**
     * True only when the isappquit parameter is exactly "1"; it decides whether backing past the
     * first page exits the process or just finishes this activity.
     */
    private boolean isAppQuit;
    //加载动画
    private ImageView iv_loading;
    //加载进度条
    private ProgressBar progressBar;//加载进度条
    /**
     * Set by the first back press on an exit page and cleared by a background thread after two
     * seconds; a second press while it is set ends the process.
     */
    private boolean isQuit;
    //加载失败
    private TextView tv_load;//点击刷新
    //加载失败
    private boolean  iserr=false;
    //定义对话窗口
    private Dialog mdialog;
    //app内下载
    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Non-null only after initData has started the service, which is how onDestroy knows there is
     * a service to stop and unbind.
     */
    private Intent downintent;
    /**
     * Request code given to the permission dialog for the update download and matched in
     * onRequestPermissionsResult; the file-chooser and scanner prompts pass 1 instead, which no
     * case handles.
     */
    private final int REQUEST_CODE = 100;//回调判断
    //定义用于下载app的url
    private String mdownloadUrl;
    //绑定下载服务
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder arrives asynchronously after bindService, so downloadBinder stays null
            // until this runs; the update dialog's own-channel path calls through it.
            downloadBinder = (DownloadService.DownloadBinder) service;
        }
        // Left empty, so downloadBinder keeps its old reference after a disconnect.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    @Override
    public void initView() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);//添加竖屏及横屏切换功能
        bwv_designdetail = findViewById(R.id.bwv_designdetail);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);
        progressBar = findViewById(R.id.loadingView_2);
        // This is a static switch, so it turns off remote content debugging for every WebView in
        // the process, not just this one.
        DWebView.setWebContentsDebuggingEnabled(false);//关闭dweb调试
        // A null namespace registers the bridge methods without a prefix, so page scripts call
        // them by bare name, for example mkm_Scan.
        bwv_designdetail.addJavascriptObject(new JsApiInner(this), null);//接受js  android的消息
    }

    @Override
    public void initData() {
        Log.d("fffffff", "initData: "+getIntent().getData());
        //下载服务开始
        downintent=new Intent(PadActivity.this, DownloadService.class);//启动下载服务
        // Starting the service as well as binding it keeps it alive independently of the binding;
        // stopService in onDestroy is the matching call.
        startService(downintent);
        bindService(downintent, serviceConnection, BIND_AUTO_CREATE);//绑定下载服务
        // The version check runs asynchronously, so its update dialog can appear over the page
        // after loading has begun.
        checkVersion();//检查android app版本号
        // For a data URI carrying "?url=X&isappquit=1", designDetailUrl becomes X and isAppQuit
        // becomes true; if isappquit is "0" or missing, isAppQuit is false.
        Uri uri=getIntent().getData();
        if (uri!=null){
            designDetailUrl =uri.getQueryParameter("url");
            //获取是否是首页
            isAppQuit= "1".equals(uri.getQueryParameter("isappquit"));
            Log.d("initView",String.valueOf(designDetailUrl));
            Log.d("initView1",String.valueOf(uri.getQueryParameter("isappquit")));
        }
        //判断网络连接状态
        if (!OKhttpMain.isNetworkConnected(this)){//无网加载无网界面
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_designdetail.setVisibility(View.GONE);
        }else {//有网加载详情
            bwv_designdetail.loadUrl(designDetailUrl);
        }
        // The error panel's back arrow only does anything when the web view has history; with
        // none, a tap is ignored.
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 网页中，按返回键回退上一网页
                if (bwv_designdetail.canGoBack()) {
                    // 返回上一个页面

                    cl_network.setVisibility(View.GONE);
                    //系统webview加载失败时消失
                    if (!iserr){
                        // The web view is revealed only if the last load did not fail, so a failed
                        // page stays hidden behind cl_network.
                        bwv_designdetail.setVisibility(View.VISIBLE);
                    }
                    bwv_designdetail.goBack();
                    progressBar.setVisibility(View.VISIBLE);

                }
            }
        });
        // Retry does nothing while the device is still offline.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断网络连接状态
                if (OKhttpMain.isNetworkConnected(PadActivity.this)){//有网加载详情
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    //系统webview加载失败时消失
                    if (!iserr){
                        bwv_designdetail.setVisibility(View.VISIBLE);
                    }
                    // With no current URL (for example, the app started offline), the initial
                    // address is loaded for the first time; otherwise the current page is
                    // reloaded, which retries a failed one.
                    if (bwv_designdetail.getUrl()==null||bwv_designdetail.getUrl().isEmpty()){
                        bwv_designdetail.loadUrl(designDetailUrl);
                    }else {//刷新
                        bwv_designdetail.reload();
                    }
                }
            }
        });
        WebSettings mWebViewSettings = bwv_designdetail.getSettings();

        mWebViewSettings.setJavaScriptEnabled(true);//允许JS执行
        mWebViewSettings.setAllowFileAccess(true);//允许访问文件
        mWebViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//默认缓存模式
        mWebViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        mWebViewSettings.setSupportMultipleWindows(true);//设置是否支持多窗口
        mWebViewSettings.setDomStorageEnabled(true);//设置 DOM storage API 是否可用
        mWebViewSettings.setAppCacheEnabled(true);//开启 Application Caches 功能
        mWebViewSettings.setMediaPlaybackRequiresUserGesture(false);//多媒体文件自动播放
        mWebViewSettings.setPluginState(WebSettings.PluginState.ON);//开启插件支持
        // On Android 5.0 and later, an https page may not pull in http subresources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0以上禁止混合模式加载
            mWebViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        bwv_designdetail.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("bplload", "shouldOverrideUrlLoading: "+url);
                if (url.startsWith("http://")||url.startsWith("https://")){
                    return super.shouldOverrideUrlLoading(view, url);
                }else {
                    // If no app can handle the URI, startActivity throws and the exception is
                    // swallowed, so the tap simply has no effect.
                    try {
                        //跳转其他app
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(intent);
                    }catch (Exception ignored){

                    }
                    // Returning true stops the WebView from trying to load the non-web URL itself.
                    return true;
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //系统webview加载失败时消失
                if (!iserr){
                    bwv_designdetail.setVisibility(View.VISIBLE);
                }
                iserr=false;
                cl_network.setVisibility(View.GONE);
                Log.d("bplload", "onPageStarted: "+bwv_designdetail.getUrl());
                progressBar.setVisibility(View.VISIBLE);
                // Restarts the animated loading drawable in iv_loading on every page start, using
                // Glide's source-level disk caching.
                Glide.with(PadActivity.this).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE). into(iv_loading);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //系统webview加载失败时消失
                if (!iserr){
                    //页面加载完成 进度条一进就100  要判断是否真正完成的是bwv_designdetail.getProgress()
                    if (bwv_designdetail.getProgress()>=100){
                        //作品加载完成
                        Log.d("bplerr3", "100:"+url);
                        cl_loading.setVisibility(View.GONE);
                        bwv_designdetail.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);

                    }
                }
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    //系统webview加载失败时消失
                    Log.d("bplerr1", description+":"+failingUrl);
                    // Comparing against the current URL limits the error panel to the page itself;
                    // a failed image or script leaves the page visible.
                    if (failingUrl.equals(bwv_designdetail.getUrl())){
                        cl_network.setVisibility(View.VISIBLE);
                        bwv_designdetail.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);

                        // iserr stays true until the next onPageStarted, which blocks every code
                        // path that would reveal the web view.
                        iserr=true;
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    Log.d("bplerr2111", error.getDescription().toString());
                    Log.d("bplerr2222", request.getUrl().toString());
                    Log.d("bplerr2333",bwv_designdetail.getUrl());
                    if (request.getUrl().toString().equals(bwv_designdetail.getUrl())){
                        Log.d("bplerr", "xiangtong: ");
                        cl_network.setVisibility(View.VISIBLE);
                        bwv_designdetail.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        iserr=true;
                    }
                }
            }
        });
        bwv_designdetail.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress runs from 0 to 100 and drives the bar directly; onPageFinished hides
                // the bar once it reaches 100.
                progressBar.setProgress(newProgress);
            }
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // A title containing "error" in any letter case is only logged; the views are not
                // changed.
                if (!TextUtils.isEmpty(title)) {
                    if(title.toLowerCase().contains("error")) {
                        Log.e("onReceivedTitle", "onReceivedTitle: " );
                    }
                }
            }
            // For Lollipop 5.0+ Devices 获取从webview取出的文件
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.d("fsdfsdfs1", "openFileChooser: ");
                // All three permissions are required. If any is missing, the callback is answered
                // with null right away so the page's file input is not left waiting, permission is
                // requested, and the user has to pick a file again afterwards.
                if (ActivityCompat.checkSelfPermission(PadActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&&
                        ActivityCompat.checkSelfPermission(PadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED&&
                        ActivityCompat.checkSelfPermission(PadActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Only one chooser may be pending, so an earlier unanswered callback is
                    // cancelled with null before the new one is stored.
                    if (mFilePathCallback!=null){
                        mFilePathCallback.onReceiveValue(null);
                    }
                    mFilePathCallback = filePathCallback;
                    Intent intent =gotoChooseFile();
                    startActivityForResult(intent, REQUEST_CODE_LOLIPOP);
                }else {
                    filePathCallback.onReceiveValue(null);
                    OKhttpMain.getInstance().showLocationPermissionDialog(PadActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},1);
                }
                // Returning true tells the WebView that the app has taken over the file chooser
                // and will answer the callback.
                return true;
            }
            // 旧版本WebView的文件选择回调，仅打印日志
            public void openFileChooser(final ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                Log.d("fsdfsdfs2", "openFileChooser: ");
            }
        });



    }
    // 1、定义成员变量
    private ValueCallback<Uri[]> mFilePathCallback = null;
    // 2、定义文件选择请求码
    private int REQUEST_CODE_LOLIPOP = 6;
    // 3、定义拍照结果
    private String mCameraPhotoPath = "";

    /**
     * Builds a system chooser whose main intent picks any openable file and whose extra entries
     * capture a photo or a video into a random UUID-named file in the DCIM Camera folder. The
     * photo path is kept in mCameraPhotoPath so onActivityResult can return it when the camera
     * sends back no data.
     */
    private Intent gotoChooseFile() {
        Intent pictureIntent = null;
        Intent videoIntent = null;
        String currentPhotoPath = (Environment.getExternalStorageDirectory().getPath()
                + "/" +
                Environment.DIRECTORY_DCIM + "/Camera/");
        // 1、创建多个ACTION_CAPTURE
        if (pictureIntent == null) {
            pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The output file is attached only when some app can take pictures; otherwise the
            // intent stays in the list without EXTRA_OUTPUT.
            if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                File imageFile = new File(currentPhotoPath+randomFileName()+".jpg");
                // A fresh UUID name almost never exists already; if it did, the photo entry would
                // be dropped rather than overwrite the file.
                if (!imageFile.exists()) {
                    // Stored as a file: URI string, for example "file:" followed by the absolute
                    // path ending in the UUID and ".jpg", which Uri.parse later turns back into a
                    // Uri.
                    mCameraPhotoPath = "file:" + imageFile.getAbsolutePath();
                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                } else {
                    pictureIntent = null;
                }
            }
        }
        if (videoIntent == null) {
            videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (videoIntent.resolveActivity(getPackageManager()) != null) {
                File videoFile = new File(currentPhotoPath+randomFileName()+".mp4");
                if (!videoFile.exists()) {
                    videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                } else {
                    videoIntent = null;
                }
            }
        }

        // 2、创建ACTION_OPENABLE
        Intent[] capture = new Intent[0];
        // Capture entries are offered only when the photo intent survived; otherwise the chooser
        // lists only the file pickers.
        if (pictureIntent != null) {
            capture = new Intent[]{pictureIntent, videoIntent};
        }
        Intent fileSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        fileSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        fileSelectionIntent.setType("*/*");
        // 3、创建ACTION_CHOOSER
        Intent result = new Intent(Intent.ACTION_CHOOSER);
        result.putExtra(Intent.EXTRA_INTENT, fileSelectionIntent);
        // EXTRA_INITIAL_INTENTS are shown in the chooser alongside the apps that handle the
        // GET_CONTENT intent.
        result.putExtra(Intent.EXTRA_INITIAL_INTENTS, capture);

        return result;
    }
    private String randomFileName() {
        // A random type-4 UUID is 36 characters, so name collisions within the folder are
        // practically impossible.
        return  UUID.randomUUID().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        //5.0调取相机相册返回上传结果
        if (requestCode == REQUEST_CODE_LOLIPOP) {
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (null == intent) {
                    // 从相机中获取图片
                    if (mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // Null tells the WebView the selection was cancelled; clearing the field afterwards
            // lets the next chooser start without cancelling anything.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
        if (requestCode == SCAN_CODE && resultCode == RESULT_OK && intent != null) {
            String content = intent.getStringExtra("codedContent");
            Log.e("scan:", content);
            content = content.replace("http://v.designapp.example/", "").replace("https://v.designapp.example/", "");
            String[] datas = content.split("/");
            if (datas.length == 2) {
                content = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/" + content)));
            }
        }
    }

    private class JsApiInner extends JsApiUtils {
        public JsApiInner(PadActivity avtivity) {
            // JsApiUtils keeps this activity; mkm_Scan reads it back through the inherited
            // activity field.
            super(avtivity);
        }

        /*扫描二维码*/
        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            // Opens the scanner only if camera and storage-read permissions are both granted; its
            // result comes back in onActivityResult under SCAN_CODE. Otherwise only the permission
            // prompt appears, and the page must call again.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(PadActivity.this, MyCaptureActivity.class);
            /*ZxingConfig是配置类
             *可以设置是否显示底部布局，闪光灯，相册，
             * 是否播放提示音  震动
             * 设置扫描框颜色等
             * 也可以不传这个参数
             * */
                ZxingConfig config = new ZxingConfig();
                // Beep and vibrate on a hit, decode barcodes as well as QR codes, and scan only
                // inside the frame rather than across the whole preview.
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, SCAN_CODE);
            }else {
                OKhttpMain.getInstance().showLocationPermissionDialog(PadActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }
        }


        @Override
        @JavascriptInterface
        public void mkm_picmaxormin(Object msg,CompletionHandler<String> handler) {
            // Methods that take a CompletionHandler are asynchronous for the bridge: the answer
            // reaches the page through the handler, not a return value.
            super.mkm_picmaxormin(msg,handler);
        }

        //测试网速
        @Override
        @JavascriptInterface
        public void mkm_TestNetSpeed(Object msg){
            super.mkm_TestNetSpeed(msg);
        }
        //微信分享
        @Override
        @JavascriptInterface
        public void mkm_ShareWeChat(Object msg) {
            super.mkm_ShareWeChat(msg);
        }

        //判断是否安装微信客户端
        @Override
        @JavascriptInterface
        public boolean isWeixinAvilible(Context context) {
            return super.isWeixinAvilible(context);
        }


        //保存图片到相册
        @Override
        @JavascriptInterface
        public void mkm_DownLoadPic(Object msg) {
            super.mkm_DownLoadPic(msg);
        }
        //保存图片到相册 两张 + 后缀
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
            // Methods returning String answer the page synchronously with that value.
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
            // Asynchronous like the other handler-taking methods; location results are delivered
            // through the handler.
            super.mkm_StartGPS(msg,handler);

        }

        @Override
        @JavascriptInterface
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetGPS(Object msg, CompletionHandler<String> handler) {
            // Asynchronous; the current location reaches the page through the handler.
            super.mkm_GetGPS(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg, CompletionHandler<String> handler) {
            // Asynchronous; the network state reaches the page through the handler.
            super.mkm_GetNetWorkState(msg, handler);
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
        //获取上传进度
        @Override
        @JavascriptInterface
        public String mkm_getProgress(Object msg) {
            return super.mkm_getProgress(msg);
        }

        //调用原生返回
        @Override
        @JavascriptInterface
        public void mkm_getBack(Object msg) {
            super.mkm_getBack(msg);
        }

        //闪离方法
        @Override
        @JavascriptInterface
        public void mkm_quit(Object msg) {
            super.mkm_quit(msg);

        }

        //清除网页缓存
        @Override
        @JavascriptInterface
        public void mkm_cleanCache(Object msg) {
            super.mkm_cleanCache(msg);
        }

        //表单更改通知
        @Override
        @JavascriptInterface
        public void mkm_FormRefresh(Object msg) {
            super.mkm_FormRefresh(msg);
        }

        //返回是否支持AR
        @Override
        @JavascriptInterface
        public String mkm_supportAR(Object msg) {
            return super.mkm_supportAR(msg);
        }

        //返回登录方式
        @Override
        @JavascriptInterface
        public String mkm_LoginType(Object msg) {

            return super.mkm_LoginType(msg);
        }
        //获取版本号
        @Override
        @JavascriptInterface
        public String mkm_getVersion(Object msg) {

            return super.mkm_getVersion(msg);
        }
        //打开u3d
        @Override
        @JavascriptInterface
        public void mkm_openU3d(Object msg) {
            super.mkm_openU3d(msg);
        }
        //Android本地存储存字符串
        @Override
        @JavascriptInterface
        public void mkm_SaveString(Object msg){
            super.mkm_SaveString(msg);
        }
        //android本地获取字符串
        @Override
        @JavascriptInterface
        public String mkm_GetString(Object msg) {
            return super.mkm_GetString(msg);
        }
        //Android本地获取全部内容
        @Override
        @JavascriptInterface
        public String mkm_GetAllString(Object msg) {
            return super.mkm_GetAllString(msg);
        }
        //TOKEN过期
        @Override
        @JavascriptInterface
        public void mkm_TokenOverdue(Object msg) {
            super.mkm_TokenOverdue(msg);
        }

        //打开浏览器
        @Override
        @JavascriptInterface
        public void mkm_OpenUrl(Object msg) {
            super.mkm_OpenUrl(msg);
        }

        //调起系统播放器
        @Override
        @JavascriptInterface
        public void mkm_playVedio(Object msg) {
            super.mkm_playVedio(msg);
        }

        //使用系统downloadManager下载
        @Override
        @JavascriptInterface
        public void mkm_downloadFileWithDownloadManager(Object msg) {
            super.mkm_downloadFileWithDownloadManager(msg);
        }

        //下载文件或通过系统中对应的app打开
        @Override
        @JavascriptInterface
        public void mkm_downloadFileOrOpen(Object msg) {
            super.mkm_downloadFileOrOpen(msg);
        }
    }
    // 对外提供 使用外置浏览器 打开应用详情页   包名
    public void launchAppDetail(String url,String packaengName) {
        // Does nothing for an empty url. A non-empty packaengName pins the intent to that app, and
        // the activity starts only if something resolves it; NEW_TASK starts it in its own task,
        // and any exception is only printed.
        try {
            if (TextUtils.isEmpty(url))
                return;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(packaengName))
                intent.setPackage(packaengName);
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //===============APP强制更新======================
    private void checkVersion() {
        // Asks the release server for the newest version. On err 200 with is_enforce "2" or "3",
        // it shows CommomDialog with the hints and the channel-aware version name; any other value
        // shows nothing. Confirming then acts on release_channel.
        PackageManager pm = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionname = info.versionName;
        // NewversionBean.class tells OKhttpMain which type to parse the response into; onSuccess
        // casts the bean back to it.
        OKhttpMain.getInstance().CheckVersion("https://api.appserver.example:8101/v1/app/getappreleaseversion", this, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String state, Object bean) {
                super.onSuccess(state, bean);
                NewversionBean data = (NewversionBean) bean;
                if (data.getErr()==200){
                    String is_enforce = data.getVal().getIs_enforce();
                    if (is_enforce.equals("2") || is_enforce.equals("3")) {
                        String channelstore = "";
                        try {
                            // The channelstore manifest meta-data names the store app used by
                            // launchAppDetail; if the lookup fails, it stays an empty string, and
                            // the intent is left unpinned.
                            ApplicationInfo appInfo = getPackageManager()
                                    .getApplicationInfo(PadActivity.this.getPackageName(),
                                            PackageManager.GET_META_DATA);
                            channelstore = appInfo.metaData.getString("channelstore");
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        final String cur_channelstore = channelstore;
                        final String content = data.getVal().getHints();
                        final String downloadUrl = data.getVal().getUrl();
                        final String channel = data.getVal().getRelease_channel();
                        // This inner versionname, not the one read from PackageInfo above, is the
                        // one the dialog displays.
                        final String versionname = OKhttpMain.getInstance().GetVersionNameWithchannel(PadActivity.this);
                        // runOnUiThread makes the dialog safe to build whichever thread delivers
                        // the response; it runs immediately if that is already the UI thread.
                        runOnUiThread(() -> new CommomDialog(PadActivity.this, R.style.dialog, "", new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                if (confirm) {
                                    // A channel value matching no case leaves the confirm tap with
                                    // no effect and the dialog open.
                                    switch (channel) {
                                        case "own_channel":
                                            // With both storage permissions granted, the in-app
                                            // service downloads the file and the dialog closes.
                                            if (ActivityCompat.checkSelfPermission(PadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED&&ActivityCompat.checkSelfPermission(PadActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                downloadBinder.startDownload(downloadUrl);
                                                dialog.dismiss();
                                            } else {
                                                OKhttpMain.getInstance().showLocationPermissionDialog(PadActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_CODE);
                                                // The dialog and URL are parked so
                                                // onRequestPermissionsResult can start the download
                                                // and dismiss the dialog once the write permission
                                                // is granted.
                                                mdialog = dialog;
                                                mdownloadUrl = downloadUrl;
                                            }
                                            break;
                                        case "huawei_official":
                                            // Both store channels open the download URL through
                                            // the store app named by channelstore.
                                            launchAppDetail(downloadUrl, cur_channelstore);
                                            break;
                                        case "google_play":
                                            launchAppDetail(downloadUrl, cur_channelstore);
                                            break;
                                    }
                                }
                            }
                        }).setVersion(versionname)
                                .setTitle(getString(R.string.title_update))
                                .setenforce(is_enforce)
                                .setcontent(content)
                                .show());

                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String code) {
                // A failed check only reaches the base listener; no dialog appears, and the page
                // carries on.
                super.onFailure(e, code);
            }
        }, NewversionBean.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is stopped and unbound only if initData started it; removeAllViews before
        // destroy detaches the web view's children first.
        if (downintent !=null){//退出服务
            stopService(downintent);//停止下载服务
            unbindService(serviceConnection);
        }
        bwv_designdetail.removeAllViews();
        bwv_designdetail.destroy();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            //回调两个权限 如需只执行返回一个先判断permissions数量  根据不同数量执行后续流程
            case REQUEST_CODE:
                // Only the first result is checked; it belongs to WRITE_EXTERNAL_STORAGE, the
                // first permission in the update request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadBinder.startDownload(mdownloadUrl);
                    mdialog.dismiss();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // 按返回键，回退网页
        bwv_designdetail.stopLoading();//调用stopLoading方法，避免按返回键加载的时候加载不出来(
        if (bwv_designdetail.canGoBack()) {
            bwv_designdetail.goBack();
        }else {
            // On an exit page, a press at 0 s shows the toast, and a second press at 1 s exits. A
            // press at 3 s arrives after the reset thread has cleared isQuit, so it only shows the
            // toast again. Other pages simply finish.
            if (isAppQuit){
                if (!isQuit) {
                    CustomeToast.showText(this, getString(R.string.onemorequit));
                    isQuit = true;
                    new Thread(new Runnable() {//防止强制点击造成连续点击退出。睡眠两秒钟
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } finally {
                                isQuit = false;
                            }
                        }
                    }).start();

                } else {
                    // System.exit ends the whole process rather than only finishing this activity.
                    System.exit(0);
                }
            }else {
                finish();
            }
        }

    }

    @Override
    public int initLayout() {
        return R.layout.activity_pad;
    }
    /**
     * A plain bridge class implementing four string-storage and browser methods directly with
     * SharedPreferenceUtil and intents instead of JsApiUtils.
     */
    private class JsApiInnerNew {
        protected final Activity activity;
        public JsApiInnerNew(PadActivity avtivity) {
            this.activity = avtivity;
        }


        //Android本地获取全部内容
        @JavascriptInterface
        public String mkm_GetAllString(Object msg) {
            // Returns everything SharedPreferenceUtil has stored, in the format that helper
            // produces.
            return SharedPreferenceUtil.getAllString(PadActivity.this);
        }

        //Android本地存储存字符串
        @JavascriptInterface
        public void mkm_SaveString(Object msg) {
            // The message must be a String of the form "key:value", split at the first colon. For
            // example, "theme:dark:blue" stores "dark:blue" under "theme". Without a colon,
            // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
            String keyValue = (String) msg;
            Log.d("bplfffff", "mkm_SaveString: "+keyValue);
            int indexOfkey = keyValue.indexOf(":");
            String key =keyValue.substring(0, indexOfkey);
            String value = keyValue.substring(indexOfkey+1);
            SharedPreferenceUtil.saveData(activity, key, value);
        }

        //android本地获取字符串
        @JavascriptInterface
        public String mkm_GetString(Object msg) {
            // String.valueOf accepts any argument type as a key; a missing key falls back to "",
            // which is returned as "".
            String key = String.valueOf(msg);
            return String.valueOf(SharedPreferenceUtil.getData(activity, key, ""));
        }



        //打开浏览器
        @JavascriptInterface
        public void mkm_OpenUrl(Object msg) {
            // String.valueOf turns a null message into the text "null", which is parsed as a URI
            // like any other string.
            String url = String.valueOf(msg);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            // When some app can view the URI, the user picks one from a chooser; otherwise a long
            // toast says the link is wrong or no browser exists.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                intent.resolveActivity(activity.getPackageManager());
                activity.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            } else {
                //无法打开浏览器
                Toast toast= Toast.makeText(MyApplication.getInstance().getApplicationContext(),
                        "链接错误或无浏览器", Toast.LENGTH_LONG);
                toast.setText("链接错误或无浏览器");
                toast.show();
            }
        }

    }

}
