/*
 * Hosts a bridge-enabled web view that loads a page on a fixed HTTPS host, using the path from the
 * launching deep-link URI, and exposes native functions to page scripts through the inner bridge
 * object. When a script calls mkm_Upload, record fields are stored and a bottom dialog offers
 * camera or gallery. The picked image comes back through onActivityResult, which either sends the
 * paths to an upload screen or packs one path as JSON for the Unity activity. Scan calls launch
 * capture screens under SCAN_CODE or NEWSCAN_CODE, and only the NEWSCAN result is returned to the
 * script, through the saved handler. initData builds its URL from the path that initView reads, so
 * initView has to run first.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class CustomActivity extends BaseActivity {
    /**
     * Request codes that route results in onActivityResult. The ONE variants are used when the
     * upload type is "1" and lead to the upload screen or multi-select; the TWO variants are used
     * for type "2" and lead to the Unity activity.
     */
    protected static final int TAKE_PICTURE_ONE = 1;
    protected static final int CHOOSE_PICTURE_ONE = 0;
    protected static final int CHOOSE_PICTURE_TWO = 2;
    protected static final int TAKE_PICTURE_TWO = 3;
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    /**
     * Content URI from FileProvider for the camera output file; it is handed to the camera app as
     * EXTRA_OUTPUT so the photo is written into imageFile.
     */
    protected static Uri tempUri;
    private DWebView bwv_designdetail;
    private String designDetailUrl;
    private String userId;
    private String token;
    /**
     * Starts empty, so a launch without a data URI loads the host root; initData turns "" into "/"
     * because "" does not start with a slash.
     */
    private String path = "";
    private ConstraintLayout cl_network;
    private TextView tv_load;
    private ConstraintLayout cl_loading;
    private ImageView iv_loading;
    /**
     * The default is overwritten in initData by the stored value, whose own default is "".
     */
    private String isSupported = "false";
    /**
     * Set just before the camera is launched and read again when the result arrives, to broadcast
     * a media scan and to pass its path on; it is static, like tempUri.
     */
    private static File imageFile;
    private Intent sendBroadcastIntent;
    private TextView tv_take_camera;
    private TextView tv_select_pictrue;
    private TextView tv_cancel;
    /**
     * These three record fields stay null until mkm_Upload receives a record, and OpenU3d copies
     * them into the "record" map of the Unity payload.
     */
    private String scheme_edit_type;
    private String is_own;
    private String scheme_edit_from;
    private ArrayList<String> mSelectPath;
    /**
     * Holds the single path of the photo being taken; it is cleared before each capture and again
     * after it is handed to the upload screen.
     */
    public ArrayList<String> cameralist = new ArrayList<>();
    /**
     * Its size is subtracted from the 12-image cap for multi-select and decides the branch taken
     * for CHOOSE_PICTURE_ONE results.
     */
    public List<String> drr = new ArrayList<>();
    /**
     * Saved by mkm_ScanNew and completed in onActivityResult with the scanned text, or with ""
     * when the scan does not succeed.
     */
    private CompletionHandler<String> scanhandler;

    @Override
    public int initLayout() {
        return R.layout.activity_commonactivity;
    }

    @Override
    public void initView() {
        bwv_designdetail = findViewById(R.id.bwv_designdetail);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);
        DWebView.setWebContentsDebuggingEnabled(false);
        // A null namespace registers the bridge methods without a prefix, so page script calls
        // them by their plain names.
        bwv_designdetail.addJavascriptObject(new JsApiInner(this), null);
        Uri data = getIntent().getData();
        if (data != null) {
            String host = data.getHost();
            host = "//" + host;
            path = data.getEncodedSchemeSpecificPart().replace(host, "");
        }

    }

    @Override
    public void initData() {
        // A path that lacks a leading slash gets one added, so "a.html" and "/a.html" both give
        // the host followed by "/a.html".
        designDetailUrl = "https://custom.shop.example" + (path != null && !path.startsWith("/") ? "/" + path : path);
        userId = (String) SharedPreferenceUtil.getData(this, "userId", "");
        token = (String) SharedPreferenceUtil.getData(this, "token", "");
        isSupported = (String) SharedPreferenceUtil.getData(this, "isSupported", "");//是否支持AR
        // When offline, the page is not loaded at all and the network panel is shown instead; the
        // retry button below is the only way to load it later.
        if (!OKhttpMain.isNetworkConnected(this)) {
            //没有网络
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_designdetail.setVisibility(View.GONE);
        } else {
            bwv_designdetail.loadUrl(designDetailUrl);
        }
        // Back button on the error panel closes the activity and plays the exit transition.
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(CustomActivity.this);
            }
        });
        //没有网络，重试
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //判断网络
                if (OKhttpMain.isNetworkConnected(CustomActivity.this)) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_designdetail.setVisibility(View.VISIBLE);
                    bwv_designdetail.loadUrl(designDetailUrl);
                }

            }
        });

        WebSettings webSettings = bwv_designdetail.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//默认设置 LOAD_DEFAULT ，最灵活的的缓存使用策略
        //WebSettings.RenderPriority 优先加载一些可视的图形或文本，之后再去渲染网页中其他的元素
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        //支持多窗口
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        //启用或禁用使用应用程序缓存
        webSettings.setAppCacheEnabled(true);
        //playsinline
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        //开启或禁用H5插件
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // On API 21 and above, HTTP resources inside an HTTPS page are blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        //给webView设置client
        bwv_designdetail.setWebViewClient(new CustomeWebViewClient(bwv_designdetail, this) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(CustomActivity.this).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire before progress reaches 100. In that case the overlay
                // stays visible until a later callback sees the full value.
                if (bwv_designdetail.getProgress() >= 100) {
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
        bwv_designdetail.setWebChromeClient(new WebChromeClient() {

            // A page title containing "error" in any letter case is only logged; the view state is
            // not changed.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) {

                    if (title.toLowerCase().contains("error")) {
                        Log.e("onReceivedTitle", "onReceivedTitle: ");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy so the web view is torn down without any attached
        // children.
        bwv_designdetail.removeAllViews();
        bwv_designdetail.destroy();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells the page that the activity came back to the foreground; any value the page returns
        // is ignored.
        bwv_designdetail.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String o) {
            }
        });
        //当有数据更新的时候刷新数据
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(this, "updateUrl");
        for (String url : updateUrls) {
            if (url.contains(designDetailUrl)) {
                //添加找到的刷新条件
                bwv_designdetail.reload();
                SharedPreferenceUtil.removeSharedPreference(this, "updateUrl", url);
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Steps back through the web view's history first, and only closes the activity when no
        // earlier page is left.
        if (bwv_designdetail.canGoBack()) {
            bwv_designdetail.goBack();
        } else {
            finish();

        }
    }

    /**
     * data is the upload type from mkm_Upload and must be non-null, since equals is called on it.
     * For a type other than "1" or "2", the camera button creates a file and closes the dialog
     * without launching anything, and the gallery button does nothing.
     */
    public void showChoosePicDialog(final String data) {
        final Dialog dialog = new Dialog(CustomActivity.this, R.style.BottomDialogStyle);
        View view = LayoutInflater.from(CustomActivity.this).inflate(R.layout.camera_layout, null);
        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        //获得window窗口的属性
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Offsets the bottom-anchored dialog 20 pixels up from the screen edge.
        lp.y = 20;//设置Dialog距离底部的距离
        //将属性设置给窗口
        dialogWindow.setAttributes(lp);
        //显示对话框
        dialog.show();
        //拍照的监听
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If permission is missing, a request dialog is shown and nothing else happens;
                // the user has to tap again once permission is granted.
                if (ContextCompat.checkSelfPermission(CustomActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(CustomActivity.this, new String[]{Manifest.permission.CAMERA},
                            OKhttpMain.getInstance().RC_PERM);
                } else {
                    //启动相机程序
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //1.相机的缓存文件
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File storageDir = new File(path);
                        storageDir.mkdirs();
                        imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the file cannot be created, the click ends here: the dialog stays
                        // open and no camera is started.
                        return;
                    }
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The authority string must match the FileProvider authority declared for the
                    // app, or getUriForFile throws.
                    tempUri = FileProvider.getUriForFile(CustomActivity.this, "com.midevia.magicBox", imageFile);
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    if (data.equals("1")) {
                        startActivityForResult(takePicIntent, TAKE_PICTURE_ONE);
                    } else if (data.equals("2")) {
                        startActivityForResult(takePicIntent, TAKE_PICTURE_TWO);
                    }
                    dialog.dismiss();
                }
            }
        });
        //选择图片的监听
        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(CustomActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(CustomActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            OKhttpMain.getInstance().RC_PERM);
                } else {
                    if (data.equals("1")) {
                        //选择图片张数
                        int imgnum = 12;
                        // Example: with 3 entries in drr, the picker allows at most 9 more images.
                        imgnum = imgnum - drr.size();
                        int selectedModel = 1;
                        Intent intent = new Intent(CustomActivity.this, MultiImageSelectorActivity.class);
                        intent.putExtra("show_camera", false);
                        intent.putExtra("max_select_count", imgnum);
                        intent.putExtra("select_count_mode", selectedModel);
                        startActivityForResult(intent, CHOOSE_PICTURE_ONE);
                        dialog.dismiss();
                    } else if (data.equals("2")) {
                        // 打开系统相册
                        Intent choosePicIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(choosePicIntent, CHOOSE_PICTURE_TWO);
                        dialog.dismiss();
                    }

                }
            }
        });
        //取消的监听
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐藏对话框
                dialog.dismiss();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the scanned text goes back to the page script. If the result intent is null,
        // the handler is not completed at all. Cancel or any other result code completes it with
        // "".
        if (requestCode == NEWSCAN_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.e("scan:", content);
                scanhandler.complete(content);
            }

        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }
        if (requestCode == SCAN_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.e("scan:", content);
                content = content.replace("http://v.designapp.example/", "").replace("https://v.designapp.example/", "");
                Log.e("scan:", content);
                String[] datas = content.split("/");
                if (datas.length == 2) {
                    content = "materialsDetail.html?" + "id=" + datas[1]+"&type="+datas[0];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/" + content));
                    startActivity(intent);

                }
            }

        }
        // The scan request codes match no case here, so only the picture results go through this
        // switch.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE_ONE:
                    //相机图片生效
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(sendBroadcastIntent);
                    Intent intent = new Intent(CustomActivity.this,UploadPictrueActivity.class);
                    intent.putExtra("TextureBytes",cameralist);
                    startActivity(intent);
                    cameralist.clear();
                    break;

                case CHOOSE_PICTURE_ONE:
                        // Selected paths go to the upload screen only while drr holds fewer than
                        // 12 entries and a result intent exists. Otherwise the code falls back to
                        // the last camera file in imageFile and opens the Unity activity with it.
                        if (drr.size() < 12 && resultCode == RESULT_OK && data != null) {
                                mSelectPath = data.getStringArrayListExtra("select_result");
                              Intent intent1 = new Intent(CustomActivity.this,UploadPictrueActivity.class);
                                intent1.putExtra("TextureBytes",mSelectPath);
                                startActivity(intent1);
                        }else{
                            //相机图片生效
                            sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                            sendBroadcast(sendBroadcastIntent);
                            OpenU3d(String.valueOf(imageFile));
                        }
                    break;
                case CHOOSE_PICTURE_TWO:
                    //从相册中选取图片
                    Uri uri = data.getData();
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        OpenU3d(path);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    break;
                case TAKE_PICTURE_TWO:
                    //相机图片生效
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(sendBroadcastIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
            }
        }
    }

    private void OpenU3d(String path){
        // The payload is serialized with Gson into one JSON string passed as the "Info" extra.
        // Example:
        // {"SceneIndex":"1","uid":userId,"token":token,"type":"add","TextureBytes":path,"record":{scheme_edit_type,is_own,scheme_edit_from}}.
        // The record values are whatever the last mkm_Upload stored.
        Map<String, Object> map = new HashMap<>();
        map.put("SceneIndex","1");
        map.put("uid",userId);
        map.put("token",token);
        map.put("type","add");
        map.put("TextureBytes",path);
        Map<String,String> maprecord=new HashMap<>();
        maprecord.put("scheme_edit_type",scheme_edit_type);
        maprecord.put("is_own",is_own);
        maprecord.put("scheme_edit_from",scheme_edit_from);
        map.put("record",maprecord);
        Gson gson = new Gson();
        String U3dIfon = gson.toJson(map);
        Intent intent = new Intent(this, UnityActivity.class);
        intent.putExtra("Info",U3dIfon);
        startActivity(intent);
    }
    private  class JsApiInner extends JsApiUtils {

        /**
         * The activity is passed up to JsApiUtils, which provides the activity field used by the
         * scan methods below.
         */
        public JsApiInner(CustomActivity avtivity) {
            super(avtivity);
        }
        @JavascriptInterface
        @Override
        public void mkm_picmaxormin(Object msg, CompletionHandler<String> handler) {
            super.mkm_picmaxormin(msg, handler);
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
        public void mkm_StartGPS(Object msg, CompletionHandler<String> handler) {
            super.mkm_StartGPS(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetGPS(Object msg, CompletionHandler<String> handler) {
            super.mkm_GetGPS(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg, CompletionHandler<String> handler) {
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

        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            // Camera and storage read permission are both required. The result arrives under
            // SCAN_CODE and opens a details page natively, so nothing is returned to the calling
            // script.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(CustomActivity.this, MyCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音
                config.setShake(true);//是否震动
                config.setDecodeBarCode(true);//是否扫描条形码
                config.setFullScreenScan(false);//是否全屏扫描
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, SCAN_CODE);
            } else {
                OKhttpMain.getInstance().showLocationPermissionDialog(CustomActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        OKhttpMain.getInstance().RC_PERM);
            }

        }
        @JavascriptInterface
        public void mkm_ScanNew(Object msg, CompletionHandler<String> handler) {
            // msg must be a JSON string; it is parsed into a scanbean and stored in a static field
            // on OKhttpMain, where other classes can read it.
            String data = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(data, scanbean.class);
            // The handler is saved before the permission check so that onActivityResult can answer
            // it once the capture screen returns.
            scanhandler = handler;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(CustomActivity.this, MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音
                config.setShake(true);//是否震动
                config.setDecodeBarCode(true);//是否扫描条形码
                config.setFullScreenScan(false);//是否全屏扫描
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                // Without permission the script gets "" at once, so the page is not left waiting
                // while the permission dialog is shown.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(CustomActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        OKhttpMain.getInstance().RC_PERM);
            }

        }

        @JavascriptInterface
        public void mkm_Upload(Object msg, CompletionHandler<String> handler) {
            // msg must be a JSON string that UploadBean can parse. Its type, "1" or "2", chooses
            // the picker flow in showChoosePicDialog.
            String data = (String) msg;

            UploadBean uploadBean = UploadBean.objectFromData(data);
            final String type = uploadBean.getType();
            // The disk id is stored on the OKhttpMain singleton for use elsewhere.
            OKhttpMain.getInstance().diskId = uploadBean.getDiskId();
            UploadBean.RecordBean record = uploadBean.getRecord();
            // Record fields are copied only when a record is present; otherwise the values from an
            // earlier upload call stay in place and reach OpenU3d.
            if (record != null) {
                is_own = record.getIs_own();
                scheme_edit_from = record.getScheme_edit_from();
                scheme_edit_type = record.getScheme_edit_type();
            }
            // Bridge methods run on a background thread rather than the UI thread, so the dialog
            // is built and shown through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChoosePicDialog(type);
                }
            });

        }

    }
}
