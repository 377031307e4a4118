/*
 * Hosts a web page inside a DWebView bridge and lets its script call native features. Most bridge
 * calls go straight to the shared JsApiUtils base, while scanning and picture upload are handled
 * here. initView wires the views, registers the bridge and derives a page path from the launching
 * intent's data; initData then builds the page URL from that path, loads it or shows the offline
 * panel, and installs the web clients. Scan and upload calls start other screens with request
 * codes, and onActivityResult routes each result by its code. onRestart notifies the page and
 * reloads it when its URL was flagged in shared preferences.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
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
import java.util.List;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class MyPictureAvtivity extends BaseActivity {
    // 常量
    protected static final int CHOOSE_PICTURE = 0;
    /**
     * Request codes 0, 1, 4 and 5 must stay distinct, because onActivityResult tells album picks,
     * camera shots, old-style scans and new-style scans apart only by these values.
     */
    protected static final int TAKE_PICTURE = 1;
    /**
     * Content URI given to the camera app as its output target; it is static, so it is shared by
     * every instance of this activity.
     */
    protected static Uri tempUri;
    private DWebView bwv_mypictrue;
    /**
     * cl_network is the offline panel with the tv_load retry button, and cl_loading is the spinner
     * overlay shown while a page loads.
     */
    private ConstraintLayout cl_network,cl_loading;
    private TextView tv_load;
    private TextView tv_take_camera;
    private TextView tv_select_pictrue;
    private TextView tv_cancel;
    /**
     * Full page address, set once in initData; onRestart matches stored update URLs against it.
     */
    private String myPictrueUrl;
    /**
     * Stays empty unless the launching intent carries data; otherwise initView sets it to a path
     * that begins with a slash.
     */
    private  String path = "";
    private ImageView iv_loading;
    private ArrayList<String> mSelectPath;
    /**
     * Only its size is read here: it lowers the album limit of 12 and gates album results in
     * onActivityResult.
     */
    public List<String>drr = new ArrayList<>();
    /**
     * Holds the one path of the photo being taken: it is cleared before each capture and again
     * after the upload screen is started.
     */
    public ArrayList<String>cameralist = new ArrayList<>();
    /**
     * Capture target file; it is kept in a field because the TAKE_PICTURE branch of
     * onActivityResult reads it after the camera returns.
     */
    private static File imageFile;
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    /**
     * Callback saved by mkm_ScanNew and answered when the NEWSCAN_CODE result arrives; it is null
     * until the first new-style scan call.
     */
    private CompletionHandler<String> scanhandler;

    @Override
    public int initLayout() {
        return R.layout.activity_mypictrue;
    }

    @Override
    public void initView() {
        bwv_mypictrue = findViewById(R.id.bwv_mypictrue);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);
        // 关闭WebView调试
        DWebView.setWebContentsDebuggingEnabled(false);
        // Registers the bridge object with no namespace, so page script calls its methods by their
        // bare names.
        bwv_mypictrue.addJavascriptObject(new JsApiInner(this), null);

        //获取外部传进来的值
        Uri data = getIntent().getData();
        if (data != null) {
            String scheme = data.getHost();
            String schemS = "//" + scheme;
            String encodedSchemeSpecificPart = data.getEncodedSchemeSpecificPart();
            path = encodedSchemeSpecificPart.replace(schemS, "");
            // Adds the leading slash when the remainder after the host lacks one, so the fixed
            // base address and the path always join with exactly one separator.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

        }
    }

    @Override
    public void initData() {
        // With no intent data, path is empty and the base address itself is loaded.
        myPictrueUrl = "https://app.vendor.example" + path;

        // When offline, the spinner and web view are hidden and the retry panel is shown; nothing
        // is loaded until tv_load is tapped with a connection back.
        if (!OKhttpMain.isNetworkConnected(this)){
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_mypictrue.setVisibility(View.GONE);
        }else {
            bwv_mypictrue.loadUrl(myPictrueUrl);
        }

        //返回
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(MyPictureAvtivity.this);
            }
        });

        // Retry does nothing while the device is still offline; on success it swaps the retry
        // panel back to the web view and loads the same URL.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean networkConnected = OKhttpMain.isNetworkConnected(MyPictureAvtivity.this);
                if (networkConnected){
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);

                    bwv_mypictrue.setVisibility(View.VISIBLE);
                    bwv_mypictrue.loadUrl(myPictrueUrl);
                }
            }
        });

        WebSettings mWebSettings = bwv_mypictrue.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存
        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebSettings.setSupportMultipleWindows(true);
        // 设置支持DOM
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, http subresources on an https page are blocked rather than
            // loaded.
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        bwv_mypictrue.setWebViewClient(new CustomeWebViewClient(bwv_mypictrue,this) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each navigation start shows the overlay again and plays the animated loading
                // drawable through Glide.
                super.onPageStarted(view, url, favicon);
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(MyPictureAvtivity.this)
                        .load(R.drawable.loading)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(iv_loading);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay is hidden and the web view shown only once reported progress reaches
                // 100; a finish callback below that leaves the overlay up.
                if (bwv_mypictrue.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_mypictrue.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // The chrome client only logs when the page title contains "error" in any letter case; it
        // changes no views.
        bwv_mypictrue.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                if (!TextUtils.isEmpty(title)) {
                    if (title.toLowerCase().contains("error")) {
                        Log.e("onReceivedTitle", "onReceivedTitle: ");
                    }
                }
            }
        });
    }

    /**
     * 实现异步JS方法的映射类
     * */
    private class JsApiInner extends JsApiUtils {
        /**
         * Passes this activity to JsApiUtils; the scan methods below read the inherited activity
         * field for their permission checks.
         */
        public JsApiInner(MyPictureAvtivity activity) {
            super(activity);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetPermissionOfOriginPic(Object msg){
            // Each override in this class that only calls super exists so the method carries
            // @JavascriptInterface here, because Java does not inherit method annotations from the
            // overridden method.
            return super.mkm_GetPermissionOfOriginPic(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_downloadFileOrOpen(Object msg) {
            super.mkm_downloadFileOrOpen(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetAllString(Object msg) {
            return super.mkm_GetAllString(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_Getlanguage(Object msg){
            return super.mkm_Getlanguage(msg);
        }

        //开始定位
        @Override
        @JavascriptInterface
        public void mkm_StartGPS(Object msg, CompletionHandler<String> handler){
            // Like the other methods taking a CompletionHandler, this answers the page
            // asynchronously through handler rather than with a return value.
            super.mkm_StartGPS(msg, handler);
        }
        //结束定位
        @Override
        @JavascriptInterface
        public void mkm_StopGPS(Object msg){
            super.mkm_StopGPS(msg);
        }

        //获取定位
        @Override
        @JavascriptInterface
        public void mkm_GetGPS(Object msg, CompletionHandler<String> handler){
           super.mkm_GetGPS(msg,handler);
        }

        //获取网络状态
        @Override
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg, CompletionHandler<String> handler){
            super.mkm_GetNetWorkState(msg, handler);
        }

        //获取ip地址
        @Override
        @JavascriptInterface
        public String mkm_GetIP(Object msg){
            return super.mkm_GetIP(msg);
        }

        //获取userid
        @Override
        @JavascriptInterface
        public String mkm_getUserId(Object msg){
            return super.mkm_getUserId(msg);
        }

        //获取渠道id
        @Override
        @JavascriptInterface
        public String mkm_getChannel_id(Object msg){
           return super.mkm_getChannel_id(msg);
        }

        //获取ck
        @Override
        @JavascriptInterface
        public String mkm_getCk(Object msg){
            return super.mkm_getCk(msg);
        }

        //获取storeId
        @Override
        @JavascriptInterface
        public String mkm_getStoreId(Object msg){
            return super.mkm_getStoreId(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getPhoneUserInfo(Object msg){
            return super.mkm_getPhoneUserInfo(msg);
        }
        
        //获取进度
        @Override
        @JavascriptInterface
        public String mkm_getProgress(Object msg){
            return super.mkm_getProgress(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_getBack(Object msg){
            super.mkm_getBack(msg);
        }

        //关闭应用
        @Override
        @JavascriptInterface
        public void mkm_quit(Object msg){
            super.mkm_quit(msg);
        }

        //清除缓存
        @Override
        @JavascriptInterface
        public void mkm_cleanCache(Object msg){
            super.mkm_cleanCache(msg);
        }

        //刷新
        @Override
        @JavascriptInterface
        public void mkm_FormRefresh(Object msg){
            super.mkm_FormRefresh(msg);
        }

        //使用DownloadManager下载
        @Override
        @JavascriptInterface
        public void mkm_downloadFileWithDownloadManager(Object msg){
            super.mkm_downloadFileWithDownloadManager(msg);
        }

        //扫描二维码
        @JavascriptInterface
        public void mkm_Scan(Object msg){
            // Both CAMERA and READ_EXTERNAL_STORAGE are required. If either is missing, the
            // permission dialog is shown with request code 1 and no scan starts, and the page
            // receives no reply from this call.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                OKhttpMain.getInstance().showLocationPermissionDialog(MyPictureAvtivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }else {
                //从这个界面跳到扫二维码界面
                Intent intent = new Intent(MyPictureAvtivity.this, MyCaptureActivity.class);
                /*ZxingConfig是配置类 可以设置是否显示底部布局，闪光灯，相册，
                  是否播放提示音  震动  能否全屏扫描  以及扫四角可以放大缩小框
                */
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音 默认为true
                config.setShake(true);//是否震动  默认为true
                config.setDecodeBarCode(true);//是否扫描条形码 默认为true
                config.setFullScreenScan(false);//是否全屏扫描  默认为true  设为false则只会在扫描框中扫描
                intent.putExtra("zxingConfig",config);
                // This old-style scan does not answer the page; its result is turned into a deep
                // link in the SCAN_CODE branch of onActivityResult.
                startActivityForResult(intent, SCAN_CODE);
            }
        }

        //扫描二维码，结果回传给H5
        @JavascriptInterface
        public void mkm_ScanNew(final Object msg, CompletionHandler<String> handler) {
            // msg must be a JSON string; the parsed scanbean is stored in the static
            // OKhttpMain.scbean field before any permission check.
            String data = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(data, scanbean.class);
            // Only the latest handler is kept, so a second call before the scanner returns
            // replaces the first, and the first is never answered.
            scanhandler = handler;

            if (ActivityCompat.checkSelfPermission(activity,Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                // With a permission missing, the page immediately gets an empty string and must
                // call again after the user grants access.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(MyPictureAvtivity.this,new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }else {
                //从这个界面跳到扫二维码界面
                Intent intent = new Intent(MyPictureAvtivity.this, MyNewCaptureActivity.class);
                /*ZxingConfig是配置类 可以设置是否显示底部布局，闪光灯，相册，
                  是否播放提示音  震动  能否全屏扫描  以及扫四角可以放大缩小框
                */
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音 默认为true
                config.setShake(true);//是否震动  默认为true
                config.setDecodeBarCode(true);//是否扫描条形码 默认为true
                config.setFullScreenScan(false);//是否全屏扫描  默认为true  设为false则只会在扫描框中扫描
                intent.putExtra("zxingConfig",config);
                // The NEWSCAN_CODE result completes the saved handler with the scanned text, or
                // with an empty string on cancel.
                startActivityForResult(intent,NEWSCAN_CODE);
            }
        }

        //选择图片或拍照上传
        @JavascriptInterface
        public void mkm_Upload(Object msg, CompletionHandler<String> handler) {
            String message = (String) msg;
            // The JSON message provides the disk id, which is stored in the static
            // OKhttpMain.diskId before the chooser opens.
            UploadBean uploadBean = UploadBean.objectFromData(message);
            uploadBean.getType();
            OKhttpMain.diskId = uploadBean.getDiskId();
            // Bridge calls arrive off the main thread, and the dialog must be built on the UI
            // thread, hence runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChoosePicDialog();
                }
            });
        }

        //处理 picmaxormin 方法
        @Override
        @JavascriptInterface
        public void mkm_picmaxormin(Object msg, CompletionHandler<String> handler){
            super.mkm_picmaxormin(msg, handler);
        }

        //测试网络的上传和下载速度
        @Override
        @JavascriptInterface
        public void mkm_TestNetSpeed(Object msg){
            super.mkm_TestNetSpeed(msg);
        }

        //分享到微信
        @Override
        @JavascriptInterface
        public void mkm_ShareWeChat(Object msg){
            super.mkm_ShareWeChat(msg);
        }

        //判断微信是否安装
        @Override
        @JavascriptInterface
        public boolean isWeixinAvilible(Context context){
            return super.isWeixinAvilible(context);
        }

        @Override
        @JavascriptInterface
        public void mkm_DownLoadPic(Object msg){
            super.mkm_DownLoadPic(msg);
        }

        //原生下载图片
        @Override
        @JavascriptInterface
        public void mkm_DownLoadPicTwo(Object msg){
            super.mkm_DownLoadPicTwo(msg);
        }

        //展示吐丝
        @Override
        @JavascriptInterface
        public void mkm_ShowToast(Object msg){
            super.mkm_ShowToast(msg);
        }

        //获取loading是否加载完成
        @Override
        @JavascriptInterface
        public String mkm_GetIsLoading(Object msg){
            return super.mkm_GetIsLoading(msg);
        }

        //打开u3d
        @Override
        @JavascriptInterface
        public void mkm_openU3d(Object msg){
            super.mkm_openU3d(msg);
        }

        //获取手机是否支持ar显示
        @Override
        @JavascriptInterface
        public String mkm_supportAR(final Object msg){
            return super.mkm_supportAR(msg);
        }

        //保存数据
        @Override
        @JavascriptInterface
        public void mkm_SaveString(Object msg){
            super.mkm_SaveString(msg);
        }
        
        //获取保存的数据
        @Override
        @JavascriptInterface
        public String mkm_GetString(Object msg){
            return super.mkm_GetString(msg);
        }

        //token过期
        @Override
        @JavascriptInterface
        public void mkm_TokenOverdue(Object msg){
            super.mkm_TokenOverdue(msg);
        }

        //打开url
        @Override
        @JavascriptInterface
        public void mkm_OpenUrl(Object msg){
            super.mkm_OpenUrl(msg);
        }

        //跳转播放视频界面
        @Override
        @JavascriptInterface
        public void mkm_playVedio(Object msg){
            super.mkm_playVedio(msg);
        }

        //获取登录类型
        @Override
        @JavascriptInterface
        public String mkm_LoginType(Object msg){
            return super.mkm_LoginType(msg);
        }

        //获取版本号
        @Override
        @JavascriptInterface
        public String mkm_getVersion(Object msg) {
            return super.mkm_getVersion(msg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy(), and both calls run after super.onDestroy();
        // the web view must not be used after this point.
        bwv_mypictrue.removeAllViews();
        bwv_mypictrue.destroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        //H5写的方法
        bwv_mypictrue.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String retValue) {

            }
        });


        // Each stored URL containing myPictrueUrl triggers a reload and is then removed, so one
        // flag causes one reload. For example, an entry equal to myPictrueUrl with "#top" appended
        // matches, and two matching entries reload twice.
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(this, "updateUrl");
        for (String url : updateUrls) {
            if (url.contains(myPictrueUrl)){
                bwv_mypictrue.reload();
                SharedPreferenceUtil.removeSharedPreference(this,"updateUrl",url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the screen instead of stepping back through web history, then plays
        // the exit transition.
        finish();
        SwitchPageUtils.switchPageOut(MyPictureAvtivity.this);
    }

    /*
     * 选择拍照或从相册获取
     */
    public void showChoosePicDialog() {
        // Views from the inflated layout are re-bound to the tv_ fields each time the dialog is
        // shown, and the listeners below close over this dialog instance.
        final Dialog dialog = new Dialog(this, R.style.BottomDialogStyle);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.camera_layout, null);
        tv_take_camera = v.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = v.findViewById(R.id.tv_select_pictrue);
        tv_cancel = v.findViewById(R.id.tv_cancel);
        dialog.setContentView(v);
        Window dialogwindow = dialog.getWindow();

        dialogwindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogwindow.getAttributes();
        // With bottom gravity, y is the offset from the bottom edge, so the dialog floats 20
        // pixels above it.
        lp.y = 20;
        dialogwindow.setAttributes(lp);
        dialog.show();

        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only CAMERA is checked for capture; when it is missing, the permission dialog
                // appears and the chooser stays open.
                if (ContextCompat.checkSelfPermission(MyPictureAvtivity.this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    OKhttpMain.getInstance().showLocationPermissionDialog(MyPictureAvtivity.this,new String[]{Manifest.permission.CAMERA}, 1);
                }else {
                    Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The timestamp is only a prefix; createTempFile adds random characters before
                    // ".jpg", so two shots in the same second still get distinct files.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        // The photo goes in the app's own external Pictures directory. If file
                        // creation throws, the method returns with the chooser still open and no
                        // camera started.
                        String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File storageDir = new File(path);
                        storageDir.mkdirs();
                        imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The list then holds exactly this shot's path, which the TAKE_PICTURE result
                    // forwards to the upload screen.
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The authority string must match a FileProvider declared for the app; a
                    // content URI is needed to hand the file to the camera app, since file URIs
                    // cannot be shared across apps on Android 7 and later.
                    tempUri = FileProvider.getUriForFile(MyPictureAvtivity.this, "com.midevia.magicBox", imageFile);
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    startActivityForResult(intentFromCapture, TAKE_PICTURE);
                    dialog.dismiss();
                }
            }
        });

        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Album picking checks WRITE_EXTERNAL_STORAGE only, unlike the capture path above.
                if (ContextCompat.checkSelfPermission(MyPictureAvtivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    OKhttpMain.getInstance().showLocationPermissionDialog(MyPictureAvtivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                }else {
                    // The picker limit is 12 minus the size of drr; for example, 3 entries in drr
                    // allow 9 more pictures.
                    int total = 12;//创建照片数量
                    int maxPictureNumber = total - drr.size();
                    Intent intentAlbum = new Intent(MyPictureAvtivity.this, MultiImageSelectorActivity.class);
                    intentAlbum.putExtra("show_camera", false); //不显示拍照
                    intentAlbum.putExtra("max_select_count", maxPictureNumber);
                    intentAlbum.putExtra("select_count_mode", 1); //多选
                    startActivityForResult(intentAlbum, CHOOSE_PICTURE);
                    dialog.dismiss();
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
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // For a new-style scan, success completes the handler with the "codedContent" extra. Any
        // other outcome, such as a cancel or missing data, completes it with an empty string when
        // a handler exists.
        if (requestCode == NEWSCAN_CODE&& resultCode == RESULT_OK && intent!= null) {
            //扫描结果回传给H5
            String content = intent.getStringExtra("codedContent");
            Log.e("scan:", content);
            scanhandler.complete(content);
        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }

        if (requestCode == SCAN_CODE && resultCode == RESULT_OK && intent!= null) {
            //处理扫描结果
            String content = intent.getStringExtra("codedContent");
            Log.e("scan:", content);
            // Strips the fixed site prefix in its http or https form, then splits the remainder on
            // "/".
            content = content.replace("http://v.designapp.example/", "").replace("https://v.designapp.example/", "");
            Log.e("scan:", content);
            String[] datas = content.split("/");
            if (datas.length == 2) {
                String newUrl = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/" + newUrl));
                startActivity(viewIntent);
            }
        }
        // This switch runs only for RESULT_OK; scan codes 4 and 5 reach the default case and do
        // nothing more here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 如果是打开图库进行的操作
                case CHOOSE_PICTURE:
                    // Album results go on only while drr has fewer than 12 entries; the selected
                    // paths are passed to UploadPictrueActivity under the "TextureBytes" key.
                    if (drr.size()<12) {
                        if (resultCode == RESULT_OK && intent!= null) {
                            mSelectPath = intent.getStringArrayListExtra("select_result");
                            Intent cropPic = new Intent(MyPictureAvtivity.this,UploadPictrueActivity.class);
                            cropPic.putExtra("TextureBytes", mSelectPath);
                            startActivity(cropPic);
                        }
                    }
                    break;
                // 如果是相机拍照进行的操作
                case TAKE_PICTURE:
                    // The media scan broadcast uses a file URI for imageFile so the new photo
                    // shows up in the gallery; the path list then goes to the upload screen under
                    // the same "TextureBytes" key.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(imageFile);
                    mediaScanIntent.setData(uri);
                    sendBroadcast(mediaScanIntent);//这个广播的目的就是更新图库，发了这个广播进入相册就可以找到你保存的图片了！
                    Intent intentPic = new Intent(MyPictureAvtivity.this,UploadPictrueActivity.class);
                    intentPic.putExtra("TextureBytes", cameralist);
                    startActivity(intentPic);
                    // Empties the list so the next capture starts with only its own path.
                    cameralist.clear();
                    break;
                default:
                    break;
            }
        }
    }
}
