/*
 * Hosts a bridge-enabled DWebView that loads an HTTPS page and lets that page call native
 * functions through the inner JsApiInner object. The page path comes from the Uri that started the
 * activity: initView extracts it and initData appends it to a fixed host. initData then shows
 * either the page or a no-network panel, and ties a loading overlay to page start and finish
 * events. Page calls such as mkm_Scan, mkm_ScanNew and mkm_Upload start scanner, camera or picker
 * activities under request codes. onActivityResult routes each result by its code, either back to
 * the page's stored callback, to a deep link, or to UploadPictrueActivity. onRestart reloads the
 * page when a stored update URL contains the current one.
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

public class SearchActivity extends BaseActivity {

    /**
     * Bridge-enabled web view that shows the page; onDestroy releases it.
     */
    private DWebView bwv_search;
    /**
     * Path with query that initData appends to the fixed host; it stays "" when the activity was
     * started without a Uri.
     */
    private String path = "";
    /**
     * Full page URL built in initData and reused by the retry button; onRestart matches stored
     * update URLs against it.
     */
    private String searchUrl;
    /**
     * Panel shown in place of the web view when initData finds no network connection.
     */
    private ConstraintLayout cl_network;
    private TextView tv_load;
    /**
     * Loading overlay whose image Glide animates; it is shown on every page start and hidden once
     * progress reaches 100.
     */
    private ConstraintLayout cl_loading;
    private ImageView iv_loading;
    /**
     * Holds the single path of the photo being captured; it is cleared before each capture and
     * again after the path is forwarded to UploadPictrueActivity.
     */
    public ArrayList<String> cameralist = new ArrayList<>();
    private TextView tv_take_camera, tv_select_pictrue, tv_cancel;
    /**
     * Request codes for startActivityForResult. They must stay distinct because onActivityResult
     * decides what to do by comparing against them.
     */
    protected static final int TAKE_PICTURE = 1;
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    protected static final int CHOOSE_PICTURE = 0;
    /**
     * Camera output file, created before the camera starts and read after TAKE_PICTURE returns to
     * trigger a media scan.
     */
    private static File imageFile;
    /**
     * Content Uri from FileProvider for imageFile, passed to the camera app as EXTRA_OUTPUT.
     */
    protected static Uri tempUri;
    private ArrayList<String> mSelectPath;
    /**
     * Only its size is read here: the picker may return at most 12 minus that size, and
     * CHOOSE_PICTURE results are forwarded only while it is below 12.
     */
    public List<String> drr = new ArrayList<>();
    /**
     * Callback from the latest mkm_ScanNew call; onActivityResult completes it with the scanned
     * text, or with "" when the scan does not succeed.
     */
    private CompletionHandler<String> scanhandler;


    @Override
    public int initLayout() {
        return R.layout.activity_search;
    }

    @Override
    public void initView() {
        bwv_search = findViewById(R.id.bwv_search);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);
        // Turns off remote debugging of web contents; the setting is static, so it applies to
        // every WebView in the process.
        DWebView.setWebContentsDebuggingEnabled(false);
        // Registers the bridge object with no namespace, so the page calls its methods by their
        // plain names.
        bwv_search.addJavascriptObject(new JsApiInner(this), null);
        Uri data = getIntent().getData();
        if (data != null) {
            String host = data.getHost();
            host = "//" + host;
            path = data.getEncodedSchemeSpecificPart().replace(host, "");
            if (path != null && !path.startsWith("/")) {
                path = "/" + path;
            }
        }
    }

    @Override
    public void initData() {
        // Example: path /materialsDetail.html?id=3 gives the fixed HTTPS host followed by
        // /materialsDetail.html?id=3.
        searchUrl = "https://" + "app.vendor.example" + path;
        // When offline, nothing is loaded and the network panel is shown, so the retry button
        // below is the only way the page gets its first load.
        if (!OKhttpMain.isNetworkConnected(this)) {
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_search.setVisibility(View.GONE);
        } else {
            bwv_search.loadUrl(searchUrl);
        }

        // Error-screen back button: it finishes the activity and plays the exit transition from
        // SwitchPageUtils.
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                SwitchPageUtils.switchPageOut(SearchActivity.this);
            }
        });

        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry does nothing while still offline. Once a connection exists, it hides both
                // panels and loads searchUrl again.
                if (OKhttpMain.isNetworkConnected(SearchActivity.this)) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_search.setVisibility(View.VISIBLE);
                    bwv_search.loadUrl(searchUrl);
                }
            }
        });
        // JavaScript must be enabled for the page to reach JsApiInner. DOM storage, app cache,
        // file access and autoplay without a user gesture are enabled for the page as well.
        WebSettings webSettings = bwv_search.getSettings();
        // 设置与Js交互的权限
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);  //支持文件 file 协议
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);//打开DOM en缓存
        webSettings.setAppCacheEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // setMixedContentMode only exists from API 21 on, hence the check; on those versions HTTP
        // resources are never loaded into the HTTPS page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // 设置 WebViewClient
        bwv_search.setWebViewClient(new CustomeWebViewClient(bwv_search, this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Runs on reloads and on in-page navigations too, so the overlay reappears for
                // every page load.
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(SearchActivity.this)
                        .load(R.drawable.loading)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished may fire before loading is complete, so the overlay is hidden and
                // the view shown only at full progress.
                if (bwv_search.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_search.setVisibility(View.VISIBLE);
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

        // 设置 WebChromeClient
        bwv_search.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title containing "error", in any letter case, is only logged; the UI does not
                // change.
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
        // Child views are removed before destroy; after this the web view must not be used.
        bwv_search.removeAllViews();
        bwv_search.destroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells the page the activity came back to the foreground through its JS handler
        // "onRestart"; whatever it returns is ignored.
        bwv_search.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String retValue) {

            }
        });
        // Each stored update URL that contains the current searchUrl triggers a reload and is then
        // removed, so one stored entry causes only one reload. Several matching entries cause
        // several reload calls.
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(this, "updateUrl");
        for (String url : updateUrls) {
            if (url.contains(searchUrl)) {
                bwv_search.reload();
                SharedPreferenceUtil.removeSharedPreference(this, "updateUrl", url);
            }
        }
    }


    //选择拍照还是上传照片
    public void showChoosePicDialog() {
        // Bottom sheet offering camera, gallery or cancel. mkm_Upload opens it on the UI thread,
        // and it is lifted 20 pixels from the bottom edge.
        final Dialog dialog = new Dialog(this, R.style.BottomDialogStyle);
        View inflate = LayoutInflater.from(this).inflate(R.layout.camera_layout, null);
        tv_take_camera = inflate.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = inflate.findViewById(R.id.tv_select_pictrue);
        tv_cancel = inflate.findViewById(R.id.tv_cancel);
        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        dialog.show();
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without CAMERA permission it only asks for it and leaves the dialog open, so the
                // user taps again after granting.
                if (ContextCompat.checkSelfPermission(SearchActivity.this,
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(SearchActivity.this,
                            new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The file prefix is the current time in the pattern yyyyMMdd_HHmmss.
                    // createTempFile adds random digits and .jpg in the app's own Pictures
                    // directory. On IOException the camera is not started and the dialog stays
                    // open.
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String date = sDateFormat.format(new Date());
                    try {
                        String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File mkdir = new File(path);
                        mkdir.mkdirs();
                        imageFile = File.createTempFile(date, ".jpg", mkdir);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The authority string must match the FileProvider declared in the manifest,
                    // or getUriForFile throws.
                    tempUri = FileProvider.getUriForFile(SearchActivity.this, "com.midevia.magicBox", imageFile);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, tempUri); // 设置图片路径
                    // The photo is written to tempUri, so the result Intent carries no image;
                    // onActivityResult uses imageFile and cameralist instead.
                    startActivityForResult(intentCamera, TAKE_PICTURE); // 打开相机  动作
                    dialog.dismiss();
                }
            }
        });

        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without storage permission it only asks for it; otherwise it opens the
                // multi-image picker.
                if (ContextCompat.checkSelfPermission(SearchActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(SearchActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    // Example: with drr empty the limit is 12; with 5 entries in drr it is 7.
                    int maxSize = 12 - drr.size();
                    Intent intent = new Intent(SearchActivity.this, MultiImageSelectorActivity.class);
                    // 是否显示拍摄图片
                    intent.putExtra("show_camera", false);
                    //最大可选择图片数量
                    intent.putExtra("max_select_count", maxSize);
                    // 选择模式
                    int mode = 1;
                    intent.putExtra("select_count_mode", mode);
                    startActivityForResult(intent, CHOOSE_PICTURE);
                    dialog.dismiss();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For NEWSCAN_CODE the page's callback always gets an answer: the decoded text on success,
        // or "" for a cancelled or failed scan.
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
                content = content.replace("http://v.designapp.example/", "").replace("https://v.designapp.example/", "");
                Log.e("scan:", content);
                String[] datas = content.split("/");
                if (datas.length == 2) {
                    content = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/" + content));
                    startActivity(intent);
                }
            }

        }
        // This switch runs for every successful result, including the scan codes, but it acts only
        // on the two picture request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE:
                    if (drr.size() < 12) {
                        if (resultCode == RESULT_OK) {
                            if (data != null) {
                                // 获取返回的图片列表
                                mSelectPath = data.getStringArrayListExtra("select_result");
                                Intent intent = new Intent(SearchActivity.this, UploadPictrueActivity.class);
                                intent.putExtra("TextureBytes", mSelectPath);
                                startActivity(intent);
                            }
                        }
                    }
                    break;
                case TAKE_PICTURE:
                    // Broadcasts a media scan for the new file so other apps see it, then sends
                    // its one path to UploadPictrueActivity and clears cameralist for the next
                    // capture.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(intent);
                    Intent intent1 = new Intent(SearchActivity.this, UploadPictrueActivity.class);
                    intent1.putExtra("TextureBytes", cameralist);
                    startActivity(intent1);
                    cameralist.clear();
                    break;
            }
        }
    }


    private class JsApiInner extends JsApiUtils {

        public JsApiInner(SearchActivity activity) {
            // JsApiUtils keeps the activity; mkm_Scan and mkm_ScanNew read it back as activity for
            // their permission checks.
            super(activity);

        }


        @Override
        @JavascriptInterface
        public void mkm_TestNetSpeed(Object msg) {
            super.mkm_TestNetSpeed(msg);
        }

        @JavascriptInterface
        public void mkm_Scan(Object msg) {

            // Both CAMERA and READ_EXTERNAL_STORAGE are required. The scanner beeps, vibrates,
            // decodes barcodes as well and does not scan full screen. Its result arrives under
            // SCAN_CODE, and nothing is returned to the page.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(SearchActivity.this, MyCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, SCAN_CODE);
            } else {
                // With a permission missing it only shows the permission dialog; the page is not
                // told, and it has to call again.
                OKhttpMain.getInstance().showLocationPermissionDialog(SearchActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }

        @Override
        @JavascriptInterface
        public boolean isWeixinAvilible(Context context) {
            return super.isWeixinAvilible(context);
        }

        @Override
        @JavascriptInterface
        public void mkm_ShareWeChat(Object msg) {
            super.mkm_ShareWeChat(msg);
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

        @JavascriptInterface
        public void mkm_ScanNew(Object msg, CompletionHandler<String> handler) {
            String jsonString = (String) msg;
            Gson gson = new Gson();
            // The page's JSON options are parsed into a scanbean and stored in the static
            // OKhttpMain.scbean field, where other code can read them.
            OKhttpMain.scbean = gson.fromJson(jsonString, scanbean.class);
            // Stored before the permission check so onActivityResult can answer it; each call
            // replaces the previous handler.
            scanhandler = handler;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(SearchActivity.this, MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                // When a permission is missing, the page gets "" at once and the user is asked for
                // permission, so the page must call again after granting.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(SearchActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }

        @JavascriptInterface
        public void mkm_Upload(Object msg, CompletionHandler<String> handler) {
            // The JSON argument is parsed into UploadBean, and its diskId is stored on the
            // OKhttpMain singleton for the later upload.
            String data = (String) msg;
            UploadBean uploadBean = UploadBean.objectFromData(data);
            uploadBean.getType();
            OKhttpMain.getInstance().diskId = uploadBean.getDiskId();
            // JavascriptInterface methods run on a background thread, and the dialog must be built
            // on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChoosePicDialog();
                }
            });
        }

        @Override
        @JavascriptInterface
        public void mkm_picmaxormin(Object msg, CompletionHandler<String> handler) {
            super.mkm_picmaxormin(msg, handler);
        }

        /**
         * String-returning bridge methods answer the page synchronously. Those taking a
         * CompletionHandler, such as mkm_picmaxormin above, answer later through the handler.
         */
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

        /**
         * The three GPS calls only delegate: start and read answer through the handler, while stop
         * returns nothing.
         */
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
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started first when OKhttpMain reports it is not launched, and mk_url is
        // cleared only in that case. The activity then always finishes with the exit transition
        // from SwitchPageUtils.
        if (!OKhttpMain.getInstance().isLaunchedActivity(this, MainActivity.class)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            OKhttpMain.getInstance().mk_url = "";
        }
        finish();
        SwitchPageUtils.switchPageOut(SearchActivity.this);
    }
}
