/*
 * Hosts a DWebView page whose address is a fixed web base joined with the path taken from the
 * launching intent's data URI, and exposes a JsApiInner bridge to the page's scripts. initData
 * appends the path field that initView derives, so it relies on initView having run first;
 * otherwise path stays empty and only the base address is loaded. Bridge calls for scanning and
 * uploading start other activities with request codes, and onActivityResult routes their results
 * through the shared fields imageFile, cameralist, scanhandler and the record fields. The results
 * go back to the page's handler, to UploadPictrueActivity, or to UnityActivity via OpenU3d. Most
 * other bridge methods only forward to JsApiUtils.
 */
package com.midevia.magicBox.activity;

import android.Manifest.permission;
import android.annotation.SuppressLint;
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

/**
 * Supplies its layout id, view binding and data setup by overriding initLayout, initView and
 * initData from BaseActivity.
 */
public class CommonActivity extends BaseActivity {
    /**
     * The single web view; every page load, reload, bridge call and back navigation in this
     * activity goes through it.
     */
    private DWebView bwv_designdetail;
    //调摄像头
    protected static final int TAKE_PICTURE_ONE = 1;
    /**
     * Request codes passed to startActivityForResult, which onActivityResult uses to tell camera,
     * picker and scanner results apart; the _ONE pair serves upload type "1" and the _TWO pair
     * serves type "2".
     */
    protected static final int CHOOSE_PICTURE_ONE = 0;
    protected static final int TAKE_PICTURE_TWO = 3;
    protected static final int CHOOSE_PICTURE_TWO = 2;
    /**
     * SCAN_CODE comes from mkm_Scan, and its result opens a deep link natively; NEWSCAN_CODE comes
     * from mkm_ScanNew, and its result is returned to the page through scanhandler.
     */
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    private ConstraintLayout cl_network;
    private ConstraintLayout cl_loading;
    private ImageView iv_loading;
    private TextView tv_load;
    private String token;
    private String userId;
    private String isSupported = "false";
    private TextView tv_take_camera, tv_select_pictrue, tv_cancel;
    /**
     * Set by the take-photo handler just before the camera starts; onActivityResult reads it for
     * the media scan and for OpenU3d. Being static, it is shared by every instance of this
     * activity.
     */
    private static File imageFile;
    protected static Uri tempUri;
    private Intent sendBroadcastIntent;
    /**
     * Holds at most the one path of the photo being taken: it is cleared and refilled before each
     * capture, handed to UploadPictrueActivity on TAKE_PICTURE_ONE, then cleared again.
     */
    public ArrayList<String> cameralist = new ArrayList<>();
    //多选
    public List<String> drr = new ArrayList<>();
    private ArrayList<String> mSelectPath;
    /**
     * Starts empty, so a launch without a data URI loads the bare base address.
     */
    private String path = "";
    private String designDetailUrl;
    /**
     * Kept from mkm_ScanNew so onActivityResult can complete the page's call once the scanner
     * returns; each new call replaces it.
     */
    private CompletionHandler<String> scanhandler;
    /**
     * Record fields copied from the last mkm_Upload payload that carried a record and sent on by
     * OpenU3d; they stay null until such a payload arrives.
     */
    private String is_own, scheme_edit_from, scheme_edit_type;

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
        //关闭调试
        DWebView.setWebContentsDebuggingEnabled(false);
        // Registered with a null namespace, so page scripts reach the mkm_* methods under their
        // plain names.
        bwv_designdetail.addJavascriptObject(new JsApiInner(CommonActivity.this), null);
        Uri uri = getIntent().getData();

        // Without a data URI, path keeps its empty default.
        if (uri != null) {
            String host = uri.getHost();
            host = "//" + host;
            path = uri.getEncodedSchemeSpecificPart();

            path = path.replace(host, "");
            // Guarantees a leading slash so the result can be appended straight onto the base
            // address in initData.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

        }

    }

    @Override
    public void initData() {
        // path is either empty or starts with "/", so the join never doubles or drops the
        // separating slash.
        designDetailUrl = "https://app.midevia.com" + path;

        // Read once here; OpenU3d sends these values, so preference changes made later are not
        // seen until initData runs again. The casts assume the stored values are strings.
        userId = (String) SharedPreferenceUtil.getData(this, "userId", "");
        token = (String) SharedPreferenceUtil.getData(this, "token", "");

        isSupported = (String) SharedPreferenceUtil.getData(this, "isSupported", "");
        // Offline at start: the page is not loaded at all and only the network panel shows; the
        // retry button below performs the first load later.
        if (!OKhttpMain.isNetworkConnected(this)) {
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_designdetail.setVisibility(View.GONE);
        } else {
            bwv_designdetail.loadUrl(designDetailUrl);
        }
        // The back arrow on the error panel closes this activity and then runs the exit
        // transition.
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonActivity.this.finish();
                SwitchPageUtils.switchPageOut(CommonActivity.this);
            }
        });
        // Retry does nothing while still offline; once connected it hides both panels, shows the
        // web view and loads the same designDetailUrl.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OKhttpMain.isNetworkConnected(CommonActivity.this)) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_designdetail.setVisibility(View.VISIBLE);
                    bwv_designdetail.loadUrl(designDetailUrl);
                }
            }
        });

        WebSettings webSettings = bwv_designdetail.getSettings();
        // JavaScript must be on for the page's scripts to call the bridge object registered in
        // initView.
        webSettings.setJavaScriptEnabled(true);
        //允许访问文件
        webSettings.setAllowFileAccess(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存处理

        //加快web页面加载速度，提高webview性能，提升渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        //支持多窗口
        webSettings.setSupportMultipleWindows(true);

        webSettings.setDomStorageEnabled(true);
        //启用或disable应用程序缓存api（HTML5的功能）
        webSettings.setAppCacheEnabled(true);

        //支持视频自动播放
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        //启用或禁用WebView支持插件  （已经弃用）
        webSettings.setPluginState(WebSettings.PluginState.ON);

        //5.0以上禁止混合内容加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // These overrides keep the loading overlay in step with page loads; the parent
        // CustomeWebViewClient callback runs first in each one.
        bwv_designdetail.setWebViewClient(new CustomeWebViewClient(bwv_designdetail, CommonActivity.this) {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                //用于显示网页中的加载动画等等。
                cl_loading.setVisibility(View.VISIBLE);
                // The animated loading image is loaded into the overlay each time a page starts.
                Glide.with(CommonActivity.this).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);

            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // The overlay is hidden only when progress reports 100; a finish callback that
                // arrives below that leaves the overlay up until a later one.
                if (bwv_designdetail.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_designdetail.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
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
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Only logs when the title contains "error" in any letter case; visibility and
                // loading are left as they are.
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
        // Child views are removed and then the web view is destroyed with the activity; nothing
        // may call into it after this.
        bwv_designdetail.removeAllViews();
        bwv_designdetail.destroy();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells the page the activity came back to the foreground; the returned value is ignored.
        bwv_designdetail.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String svn) {

            }
        });

        // Other screens store URLs under updateUrl. Each entry containing this page's full address
        // reloads the page and is removed, so it triggers only once. Example: designDetailUrl plus
        // "?x=1" matches, while an entry for another path does not.
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(CommonActivity.this, "updateUrl");
        //循环出所有的url 然后刷新页面

        for (String url : updateUrls) {
            if (url.contains(designDetailUrl)) {
                bwv_designdetail.reload();
                SharedPreferenceUtil.removeSharedPreference(CommonActivity.this, "updateUrl", url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Walks the web history first; the activity closes only when there is no page to go back
        // to.
        if (bwv_designdetail.canGoBack()) {
            bwv_designdetail.goBack();
        } else {
            // If MainActivity is not already launched, it is started and mk_url is cleared before
            // this screen finishes, so leaving lands on MainActivity.
            if (!OKhttpMain.getInstance().isLaunchedActivity(this, MainActivity.class)) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                OKhttpMain.getInstance().mk_url = "";
            }

            finish();
        }
    }

    /**
     * Bottom sheet with take-photo, pick and cancel buttons; data is the upload type from
     * mkm_Upload. Only "1" and "2" launch anything: for another value, take-photo still creates
     * the temp file and closes the sheet, while pick does nothing.
     */
    public void showChoosePicDialog(final String data) {
        final Dialog dialog = new Dialog(this, R.style.BottomDialogStyle);
        LayoutInflater inflaterDl = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View layout = inflaterDl.inflate(R.layout.camera_layout, null);
        tv_take_camera = layout.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = layout.findViewById(R.id.tv_select_pictrue);
        tv_cancel = layout.findViewById(R.id.tv_cancel);
        dialog.setContentView(layout);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With BOTTOM gravity, y lifts the sheet 20 px above the bottom edge.
        lp.y = 20;// 新位置Y坐标
        dialogWindow.setAttributes(lp);
        dialog.show();

        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission only the request dialog is shown; the user has to tap
                // again after granting.
                if (ContextCompat.checkSelfPermission(CommonActivity.this, permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(CommonActivity.this, new String[]{permission.CAMERA}, 1);
                } else {
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Timestamp used as the temp file prefix; createTempFile adds a random part
                    // and the .jpg suffix, so taps within the same second still get distinct
                    // files.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        // The app-specific pictures directory. If the file cannot be created, the
                        // tap ends with the sheet still open and no camera started.
                        String mPath=CommonActivity.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File dirs = new File(mPath);
                        dirs.mkdirs();
                        imageFile = File.createTempFile(
                                timeStamp,
                                ".jpg",
                                dirs
                        );
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // Refilled with this single path so TAKE_PICTURE_ONE can forward it to the
                    // upload screen.
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The camera app writes into imageFile through this content URI; the authority
                    // must match a FileProvider declared for the app, or getUriForFile throws.
                    tempUri = FileProvider.getUriForFile(CommonActivity.this, "com.midevia.magicBox", imageFile);
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

                    if (data.equals("1")) {
                        startActivityForResult(takePicIntent, TAKE_PICTURE_ONE);
                    } else {
                        if (data.equals("2")) {
                            startActivityForResult(takePicIntent, TAKE_PICTURE_TWO);
                        }
                    }
                    dialog.dismiss();

                }
            }
        });

        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking needs storage write permission; without it only the request dialog
                // appears.
                if (ContextCompat.checkSelfPermission(CommonActivity.this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(CommonActivity.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    if (data.equals("1")) {
                        // Caps the multi-selector at 12 minus the entries in drr, so with drr
                        // empty max is 12; select mode 1 and show_camera false are passed through
                        // as they are.
                        int max = 12 - drr.size();
                        int select = 1;
                        Intent intent = new Intent(CommonActivity.this, MultiImageSelectorActivity.class);
                        intent.putExtra("show_camera", false);
                        intent.putExtra("max_select_count", max);
                        intent.putExtra("select_count_mode", select);
                        startActivityForResult(intent, CHOOSE_PICTURE_ONE);
                        dialog.dismiss();

                    } else if (data.equals("2")) {
                        // Type "2" uses the system gallery picker for a single image, whose
                        // content URI is turned into a file path in onActivityResult.
                        Intent choosePicIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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

        // NEWSCAN result: the scanned text goes back to the page. On cancel or missing data the
        // page still receives an empty string, so its call completes.
        if (requestCode == NEWSCAN_CODE && resultCode == RESULT_OK && data != null) {

            String content = data.getStringExtra("codedContent");
            Log.e("scan:", content);
            scanhandler.complete(content);
        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }


        if (requestCode == SCAN_CODE && resultCode == RESULT_OK && data != null) {

            String content = data.getStringExtra("codedContent");
            Log.e("scan:", content);
            content = content.replace("http://v.designapp.example/", "");
            content = content.replace("https://v.designapp.example/", "");
            Log.e("scan:", content);

            String datas[] = content.split("/");
            if (datas.length == 2) {
                content = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/" + content));
                startActivity(intent);
            }


        }

        // Camera and picker results are handled only on RESULT_OK; a cancelled capture leaves
        // imageFile and cameralist as they were until the next capture resets them.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PICTURE_ONE:

                    // The media scan broadcast adds the new photo file to the media store before
                    // it is sent on.
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(sendBroadcastIntent);

                    Intent intent2 = new Intent(this, UploadPictrueActivity.class);
                    intent2.putExtra("TextureBytes", cameralist);
                    startActivity(intent2);
                    cameralist.clear();
                    break;
                // If drr holds fewer than 12 and data is present, the selected paths go to
                // UploadPictrueActivity and the case ends there; otherwise execution continues to
                // scan imageFile and pass it to OpenU3d.
                case CHOOSE_PICTURE_ONE:
                    if (drr.size() < 12) {
                        if (resultCode == RESULT_OK && data != null) {
                            mSelectPath = data.getStringArrayListExtra("select_result");
                            Intent intent = new Intent(this, UploadPictrueActivity.class);
                            intent.putExtra("TextureBytes", mSelectPath);
                            startActivity(intent);
                            break;
                        }
                    }
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(sendBroadcastIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
                case CHOOSE_PICTURE_TWO:
                    // Resolves the picked content URI to a file path through the DATA column; if
                    // the query returns no row, nothing opens, and a missing column makes
                    // getColumnIndexOrThrow throw.
                    Uri uri = data.getData();
                    String path = null;
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        path = cursor.getString(columnIndex);
                        cursor.close();
                        OpenU3d(path);
                    }
                    break;
                // A type "2" photo skips the upload screen and goes straight to OpenU3d with the
                // file path.
                case TAKE_PICTURE_TWO:
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    sendBroadcast(sendBroadcastIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
            }
        }
    }

    /**
     * Builds the JSON that UnityActivity receives as "Info": scene "1", the user id and token read
     * in initData, type add, the image path under TextureBytes, and a nested record map holding
     * the fields from the last mkm_Upload.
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
        Intent intent = new Intent(CommonActivity.this, UnityActivity.class);
        intent.putExtra("Info", U3dIfon);
        startActivity(intent);
    }

    /**
     * JS接口
     */
    private class JsApiInner extends JsApiUtils {
        /**
         * Passes this activity to JsApiUtils, whose activity field the permission checks below
         * use.
         */
        public JsApiInner(CommonActivity avtivity) {
            super(avtivity);
        }

        /**
         * Fire-and-forget scan that needs camera and storage read permission, and otherwise only
         * asks for them; the result arrives as SCAN_CODE and is handled natively, never returned
         * to the page.
         */
        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            if (ActivityCompat.checkSelfPermission(activity, permission.CAMERA) != PackageManager.PERMISSION_GRANTED  || ActivityCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                OKhttpMain.getInstance().showLocationPermissionDialog(CommonActivity.this,new String[]{permission.CAMERA,permission.READ_EXTERNAL_STORAGE},1);

            }else {


                Intent intent = new Intent(CommonActivity.this, MyCaptureActivity.class);

                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音 默认为true
                config.setShake(true);//是否震动  默认为true
                config.setDecodeBarCode(true);//是否扫描条形码 默认为true
                config.setFullScreenScan(false);//是否全屏扫描  默认为true  设为false则只会在扫描框中扫描

                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, SCAN_CODE);
            }
        }

        /**
         * msg is cast to a string and parsed as scanbean JSON into the static OKhttpMain.scbean.
         * Without both permissions the page gets an empty string at once and the dialog opens, so
         * it must call again; with them, the answer arrives later under NEWSCAN_CODE.
         */
        @JavascriptInterface
        public void mkm_ScanNew(Object msg, final CompletionHandler<String> handler) {
            String data = (String) msg;

            Gson gson = new Gson();

            OKhttpMain.scbean = gson.fromJson(data, scanbean.class);


            // Saved before the permission check so the scanner result handled in onActivityResult
            // can reach this call.
            scanhandler = handler;

            if (ActivityCompat.checkSelfPermission(activity, permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(CommonActivity.this, new String[]{permission.CAMERA, permission.READ_EXTERNAL_STORAGE}, 1);

            } else {


                Intent intent = new Intent(CommonActivity.this, MyNewCaptureActivity.class);

                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音 默认为true
                config.setShake(true);//是否震动  默认为true
                config.setDecodeBarCode(true);//是否扫描条形码 默认为true
                config.setFullScreenScan(false);//是否全屏扫描  默认为true  设为false则只会在扫描框中扫描

                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);


            }
        }

        /**
         * Parses the upload request, stores its disk id on OKhttpMain, copies the record fields
         * for OpenU3d, then opens the chooser on the UI thread, since bridge methods are not
         * called on it.
         */
        @JavascriptInterface
        public void mkm_Upload(Object msg, final CompletionHandler<String> handler) {
            String data = (String) msg;
            UploadBean uploadBean = UploadBean.objectFromData(data);
            // Passed to showChoosePicDialog, where "1" and "2" select the two flows.
            final String type = uploadBean.getType();
            OKhttpMain.getInstance().diskId = uploadBean.getDiskId();


            UploadBean.RecordBean recordBean = uploadBean.getRecord();
            // Without a record the earlier values stay, so a later OpenU3d still sends the last
            // record seen.
            if (recordBean != null) {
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

        /**
         * Each override from here on only calls JsApiUtils; the annotation is repeated because the
         * overridden method's annotation does not carry over to this override, and the page looks
         * for it here.
         */
        @Override
        @JavascriptInterface
        public void mkm_picmaxormin(Object msg, final CompletionHandler<String> handler) {
            // The handler is passed through unchanged, so JsApiUtils is the one that completes the
            // page's call.
            super.mkm_picmaxormin(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_TestNetSpeed(Object msg) {
            super.mkm_TestNetSpeed(msg);
        }

        /**
         * web分享web微信
         */
        @Override
        @JavascriptInterface
        public void mkm_ShareWeChat(Object msg) {


            super.mkm_ShareWeChat(msg);


        }

        //微信判断
        @Override
        @JavascriptInterface
        public boolean isWeixinAvilible(Context context) {

            return super.isWeixinAvilible(context);
        }


        /**
         * 保存图片
         */
        @Override
        @JavascriptInterface
        public void mkm_DownLoadPic(Object msg) {
            super.mkm_DownLoadPic(msg);
        }

        /**
         * 保存图片
         */
        @Override
        @JavascriptInterface
        public void mkm_DownLoadPicTwo(Object msg) {

            super.mkm_DownLoadPicTwo(msg);
        }


        /**
         * toast
         */
        @Override
        @JavascriptInterface
        public void mkm_ShowToast(Object msg) {
            super.mkm_ShowToast(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetIsLoading(Object msg) {
            // The string returned by JsApiUtils goes straight back to the page as the call's
            // result.
            return super.mkm_GetIsLoading(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetPermissionOfOriginPic(Object msg) {
            return super.mkm_GetPermissionOfOriginPic(msg);
        }

        /**
         * h5语言
         */
        @Override
        @JavascriptInterface
        public String mkm_Getlanguage(Object msg) {
            return super.mkm_Getlanguage(msg);

        }

        /**
         * gps获取经纬度
         */
        @Override
        @JavascriptInterface
        public void mkm_StartGPS(Object msg, final CompletionHandler<String> handler) {
            // As with mkm_picmaxormin, JsApiUtils owns the handler and decides when the page's GPS
            // call completes.
            super.mkm_StartGPS(msg, handler);
        }

        /**
         * stopgps
         */
        @Override
        @JavascriptInterface
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetGPS(Object msg, final CompletionHandler<String> handler) {

            // Same pass-through: the location answer reaches the page only through the handler
            // JsApiUtils completes.
            super.mkm_GetGPS(msg, handler);


        }

        @Override
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg, final CompletionHandler<String> handler) {


            // Network state is reported by JsApiUtils through the forwarded handler; this class
            // adds nothing.
            super.mkm_GetNetWorkState(msg, handler);


        }


        @Override
        @JavascriptInterface
        public String mkm_GetIP(Object msg) {

            return super.mkm_GetIP(msg);

        }


        /**
         * userid
         */
        @Override
        @JavascriptInterface
        public String mkm_getUserId(Object msg) {
            return super.mkm_getUserId(msg);

        }

        /**
         * getChannel_id
         */
        @Override
        @JavascriptInterface
        public String mkm_getChannel_id(Object msg) {
            return super.mkm_getChannel_id(msg);
        }

        /**
         * getCK
         */
        @Override
        @JavascriptInterface
        public String mkm_getCk(Object msg) {

            return super.mkm_getCk(msg);
        }

        /**
         * getstoreid
         */
        @Override
        @JavascriptInterface
        public String mkm_getStoreId(Object msg) {
            return super.mkm_getStoreId(msg);
        }

        /**
         * getPhoneUserInfo
         */
        @Override
        @JavascriptInterface
        public String mkm_getPhoneUserInfo(Object msg) {
            return super.mkm_getPhoneUserInfo(msg);
        }

        /**
         * getProgress
         */
        @Override
        @JavascriptInterface
        public String mkm_getProgress(Object msg) {
            return super.mkm_getProgress(msg);
        }


        /**
         * Page-requested back navigation is left to JsApiUtils and does not go through
         * onBackPressed above.
         */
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

        /**
         * Handled by JsApiUtils, not by the private OpenU3d above, so the record fields from
         * mkm_Upload are not added here.
         */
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

        /**
         * An expired token reported by the page is handled entirely by JsApiUtils.
         */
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

        /**
         * Downloads started by the page are run by JsApiUtils; this activity tracks no download
         * state.
         */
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
}
