/*
 * Hosts the "my" web page in a bridged WebView and answers the page's native calls for scanning,
 * updating and picking or shooting photos. setUpView reads the saved login values and starts and
 * binds the download service. It then configures the WebView and switches between the loading
 * overlay, the network-error panel and the page. Page calls arrive through JsApiInner, which
 * either defers to JsApiUtils or starts an activity for a result. onActivityResult then routes
 * each request code back to the page's pending handler, the upload activity or OpenU3d. The static
 * capture file and the scan handler carry state from the call that starts an activity to the
 * result that comes back.
 */
package com.midevia.magicBox.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.midevia.magicBox.activity.UploadPictrueActivity;
import com.midevia.magicBox.bean.UploadBean;
import com.midevia.magicBox.bean.scanbean;
import com.midevia.magicBox.download.DownloadService;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.JsApiUtils;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.MyNewCaptureActivity;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.view.CommomDialog;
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

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * Fragment whose layout holds the bridged WebView and two overlay panels, one for loading and one
 * for a lost network, that replace the page while it is unavailable.
 */
public class MyFragment extends BaseFragment {

    private DWebView bwv_my;
    /**
     * Request codes for startActivityForResult; onActivityResult tells the flows apart by these
     * values.
     */
    protected static final int TAKE_PICTURE_ONE = 1;
    protected static final int CHOOSE_PICTURE_ONE = 0;
    protected static final int CHOOSE_PICTURE_TWO = 2;
    protected static final int TAKE_PICTURE_TWO = 3;
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    /**
     * These reuse the values 0 and 1 of CHOOSE_PICTURE_ONE and TAKE_PICTURE_ONE. Results from the
     * no-argument picker dialog therefore land in those same switch cases.
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected static final int TAKE_PICTURE = 1;
    private View contentView;

    private String userName;
    /**
     * Static, so the capture path set before the camera starts is still there when
     * onActivityResult reads it back.
     */
    private static File imageFile;
    /**
     * Content URI of imageFile that the camera app writes into through EXTRA_OUTPUT.
     */
    protected static Uri tempUri;
    private String userId;
    private String token;
    private boolean isError = false;
    private Boolean isSuccess = false;
    private TextView tv_take_camera;
    private TextView tv_select_pictrue;
    private TextView tv_cancel;
    private String scheme_edit_type;
    private String is_own;
    private String scheme_edit_from;
    private String myUrl;
    private ArrayList<String> mSelectPath;
    private Intent sendBroadcastIntent;

    private ConstraintLayout cl_network;
    private TextView tv_load;
    private ConstraintLayout cl_loading;
    private ImageView iv_loading;

    // 通过Binder拿到service
    private DownloadService.DownloadBinder downloadBinder;

    /**
     * Keeps the binder once the service connects; mkm_Update calls downloadBinder.startDownload,
     * so it relies on this having run first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Fragment拿到service
            downloadBinder = (DownloadService.DownloadBinder) service;

        }
    };

    @Override
    protected int initFragmentLayout() {
        return R.layout.fragment_my;
    }

    /**
     * Reads userId, token and userName from preferences with an empty-string default. It starts
     * and then binds the download service, and wires the WebView, its bridge object and its
     * clients. The page is loaded only when a network is present; otherwise the error panel is
     * shown in its place.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void setUpView() {
        userId = (String) SharedPreferenceUtil.getData(getActivity(), "userId", "");
        token = (String) SharedPreferenceUtil.getData(getActivity(), "token", "");
        userName = (String) SharedPreferenceUtil.getData(getActivity(), "userName", "");
        // 启动下载业务的Service
        downintent = new Intent(getActivity(), DownloadService.class);
        // The service is both started and bound, so onDestroy must both unbind and stop it before
        // it ends.
        getActivity().startService(downintent);
        // 绑定Activity和service
        getActivity().bindService(downintent, serviceConnection, Context.BIND_AUTO_CREATE);

        contentView = getContentView();
        cl_network = contentView.findViewById(R.id.cl_network);
        tv_load = contentView.findViewById(R.id.tv_load);
        cl_loading = contentView.findViewById(R.id.cl_loading);
        iv_loading = contentView.findViewById(R.id.iv_loading);
        // The page address comes from OKhttpMain and is reused by the retry button.
        myUrl= OKhttpMain.myUrl;
        bwv_my = contentView.findViewById(R.id.bwv_my);
        DWebView.setWebContentsDebuggingEnabled(false);
        // Registered with a null namespace, so page scripts reach the bridge methods by their bare
        // names.
        bwv_my.addJavascriptObject(new JsApiInner(getActivity()),null);
        // 判断网络是否可用 无网络加载错误页面
        if(!OKhttpMain.isNetworkConnected(getActivity())){
            // With no network the overlay and the WebView are hidden and only the error panel
            // stays visible.
            cl_loading.setVisibility(View.GONE);
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_my.setVisibility(View.GONE);
        }else {
            bwv_my.loadUrl(myUrl);
        }

        // Retry does nothing while still offline. Once online it restores the WebView and loads
        // myUrl again, and onPageStarted then shows the overlay.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(OKhttpMain.isNetworkConnected(getActivity())){
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_my.setVisibility(View.VISIBLE);
                    bwv_my.loadUrl(myUrl);
                }
            }
        });


        // JavaScript must be enabled for the bridge calls, and DOM storage serves the page's own
        // scripts.
        WebSettings webSetting = bwv_my.getSettings();
        webSetting.setJavaScriptEnabled(true);

        webSetting.setAllowFileAccess(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        webSetting.setSupportMultipleWindows(true);
        webSetting.setDomStorageEnabled(true);
        // 开启 Application Caches 功能
        webSetting.setAppCacheEnabled(true);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Compatibility mode lets an https page load some http subresources on Lollipop and
            // later.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Drives the loading overlay: it is shown when a page starts and hidden once loading
        // reports completion.
        bwv_my.setWebViewClient(new CustomeWebViewClient(bwv_my, getActivity()) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                cl_loading.setVisibility(View.VISIBLE);
                // Plays the animated loading drawable in the overlay image; the drawable is cached
                // on disk in its source form.
                Glide.with(getActivity()).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay is hidden only when progress has reached 100. A finish event that
                // arrives earlier leaves it on screen until a later one.
                if (bwv_my.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_my.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Both error callbacks only defer to CustomeWebViewClient; neither changes the
                // panels here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    return;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }
        });
        // Switches to the error panel by the page title. For example, a title such as "404 Error"
        // lowercases to contain "error", so the WebView is hidden.
        bwv_my.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title) && title.toLowerCase().contains("error")) {
                    cl_network.setVisibility(View.VISIBLE);
                    bwv_my.setVisibility(View.GONE);
                    Log.e("onReceivedTitle","onReceivedTitle: ");
                }

            }
        });

    }


    @Override
    protected void setUpData() {
        bwv_my.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handles only ACTION_DOWN, so the matching ACTION_UP does not step back a second
                // time. Returning true consumes the key while the WebView has history. Otherwise
                // false lets the activity handle back as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && bwv_my.canGoBack()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bwv_my.goBack();
                            // Each step back also resets the "freshroomdesign" preference to an
                            // empty string.
                            SharedPreferenceUtil.saveData(getActivity(), "freshroomdesign", "");
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy(). The service is unbound and stopped with
        // downintent, which setUpView set.
        bwv_my.removeAllViews();
        bwv_my.destroy();
        getActivity().unbindService(serviceConnection);
        getActivity().stopService(downintent);
    }

    @SuppressLint("JavascriptInterface")
    private class JsApiInner extends JsApiUtils {
        public JsApiInner(Activity activity) {
            super(activity);
        }
        /**
         * Opens the scanner only when both camera and read-storage permissions are granted. The
         * result comes back under SCAN_CODE and turns into a deep link rather than an answer to
         * the page.
         */
        @JavascriptInterface
        public void mkm_Scan(Object msg) {

            //判断当前app是否有相机的权限
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&&ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //把配置参数封装成一个类用于传递
                Intent intent = new Intent(MyFragment.this.getActivity(), MyCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, SCAN_CODE);
            } else {
                // Without both permissions it shows OKhttpMain's permission dialog for both, with
                // request code 1, and the scan is not started.
                OKhttpMain.getInstance().showLocationPermissionDialog(MyFragment.this.getActivity(),new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }

        }


        /**
         * Parses the page's JSON into a scanbean held in OKhttpMain.scbean and keeps the handler
         * for onActivityResult. The scanned text is returned to the page through that handler
         * under NEWSCAN_CODE.
         */
        @JavascriptInterface
        public void mkm_ScanNew(Object data, CompletionHandler<String> handler) {

            String recordData= (String) data;
            Gson gson = new Gson();
            OKhttpMain.scbean =gson.fromJson(recordData, scanbean.class);
            // Only one scan handler is stored; a second call before a result replaces it.
            scanhandler = handler;
            //判断当前app是否有相机的权限
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED&&ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                //把配置参数封装成一个类用于传递
                Intent intent = new Intent(MyFragment.this.getActivity(), MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                // Completes at once with an empty string so the page is not left waiting when
                // permission is missing.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(MyFragment.this.getActivity(),new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }

        }
        /**
         * Expects JSON with "downloadUrl" and "content". get() throws JSONException when either
         * key is absent; the exception is caught and logged, so no dialog appears.
         */
        @JavascriptInterface
        public void mkm_Update(Object msg) {
            final String upinfoData = (String) msg;
            try {
                JSONObject upinfo = new JSONObject(upinfoData);
                final String downloadUrl = upinfo.get("downloadUrl").toString();
                final String vcontent = upinfo.get("content").toString();
                // Bridge methods do not run on the UI thread, so the dialog is built inside
                // runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new CommomDialog(MyFragment.this.getActivity(), R.style.dialog, "", new CommomDialog.OnCloseListener() {
                            @Override
                            public void onClick(Dialog dialog, boolean confirm) {
                                // Only a confirmed choice starts the download through the bound
                                // service and dismisses the dialog here.
                                if (confirm) {
                                    // 开始下载
                                    downloadBinder.startDownload(downloadUrl);
                                    dialog.dismiss();
                                }
                            }

                        }).setTitle(getString(R.string.title_update)).setenforce("0").setcontent(vcontent).show();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Stores the upload's diskId on the OKhttpMain instance, then opens the no-argument photo
         * dialog on the UI thread. The picked photos continue in onActivityResult under
         * CHOOSE_PICTURE or TAKE_PICTURE.
         */
        @JavascriptInterface
        public void mkm_Upload(Object msg, CompletionHandler<String> handler) {
            String uploadData = (String) msg;
            UploadBean upbean =  UploadBean.objectFromData(uploadData);
            upbean.getType();

            OKhttpMain.getInstance().diskId = upbean.getDiskId();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChoosePicDialog();
                }
            });

        }

        @JavascriptInterface
        public void mkm_picmaxormin(Object msg, CompletionHandler<String> handler) {
            super.mkm_picmaxormin(msg, handler);
        }
        @JavascriptInterface
        public void mkm_TestNetSpeed(Object msg) {
            super.mkm_TestNetSpeed(msg);
        }

        @JavascriptInterface
        public void mkm_ShareWeChat(Object msg) {
            super.mkm_ShareWeChat(msg);
        }

        @JavascriptInterface
        public boolean isWeixinAvilible(Context context) {
            return super.isWeixinAvilible(context);
        }

        @JavascriptInterface
        public void mkm_DownLoadPic(Object msg) {
            super.mkm_DownLoadPic(msg);
        }

        @JavascriptInterface
        public void mkm_DownLoadPicTwo(Object msg) {
            super.mkm_DownLoadPicTwo(msg);
        }

        @JavascriptInterface
        public void mkm_ShowToast(Object msg) {
            super.mkm_ShowToast(msg);
        }

        @JavascriptInterface
        public String mkm_GetIsLoading(Object msg) {
            return super.mkm_GetIsLoading(msg);
        }
        @JavascriptInterface
        public String mkm_GetPermissionOfOriginPic(Object msg) {
            return super.mkm_GetPermissionOfOriginPic(msg);
        }
        @JavascriptInterface
        public String mkm_Getlanguage(Object msg) {
            return super.mkm_Getlanguage(msg);
        }

        @JavascriptInterface
        public void mkm_StartGPS(Object msg, CompletionHandler<String> handler) {
            super.mkm_StartGPS(msg, handler);
        }
        @JavascriptInterface
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @JavascriptInterface
        public void mkm_GetGPS(Object msg, CompletionHandler<String> handler) {
            super.mkm_GetGPS(msg, handler);
        }
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg, CompletionHandler<String> handler) {
            super.mkm_GetNetWorkState(msg, handler);
        }
        @JavascriptInterface
        public String mkm_GetIP(Object msg) {
            return super.mkm_GetIP(msg);
        }

        @JavascriptInterface
        public String mkm_getUserId(Object msg) {
            return super.mkm_getUserId(msg);
        }
        @JavascriptInterface
        public String mkm_getChannel_id(Object msg) {
            return super.mkm_getChannel_id(msg);
        }
        @JavascriptInterface
        public String mkm_getCk(Object msg) {
            return super.mkm_getCk(msg);
        }

        @JavascriptInterface
        public String mkm_getStoreId(Object msg) {
            return super.mkm_getStoreId(msg);
        }
        @JavascriptInterface
        public String mkm_getPhoneUserInfo(Object msg) {
            return super.mkm_getPhoneUserInfo(msg);
        }

        @JavascriptInterface
        public String mkm_getProgress(Object msg) {
            return super.mkm_getProgress(msg);
        }

        @JavascriptInterface
        public void mkm_getBack(Object msg) {
            super.mkm_getBack(msg);
        }
        @JavascriptInterface
        public void mkm_quit(Object msg) {
            super.mkm_quit(msg);
        }

        @JavascriptInterface
        public void mkm_cleanCache(Object msg) {
            super.mkm_cleanCache(msg);
        }

        @JavascriptInterface
        public void mkm_FormRefresh(Object msg) {
            super.mkm_FormRefresh(msg);
        }

        @JavascriptInterface
        public String mkm_supportAR(Object msg) {
            return super.mkm_supportAR(msg);
        }

        @JavascriptInterface
        public String mkm_LoginType(Object msg) {
            return super.mkm_LoginType(msg);
        }

        @JavascriptInterface
        public String mkm_getVersion(Object msg) {
            return super.mkm_getVersion(msg);
        }

        @JavascriptInterface
        public void mkm_openU3d(Object msg) {
            super.mkm_openU3d(msg);
        }

        @JavascriptInterface
        public void mkm_SaveString(Object msg) {
            super.mkm_SaveString(msg);
        }

        @JavascriptInterface
        public String mkm_GetString(Object msg) {
            return super.mkm_GetString(msg);
        }

        @JavascriptInterface
        public void mkm_TokenOverdue(Object msg) {
            super.mkm_TokenOverdue(msg);
        }
        @JavascriptInterface
        public void mkm_OpenUrl(Object msg) {
            super.mkm_OpenUrl(msg);
        }
        @JavascriptInterface
        public void mkm_playVedio(Object msg) {
            super.mkm_playVedio(msg);
        }
        @JavascriptInterface
        public void mkm_downloadFileWithDownloadManager(Object msg) {
            super.mkm_downloadFileWithDownloadManager(msg);
        }
        @JavascriptInterface
        public String mkm_GetAllString(Object msg) {
            return super.mkm_GetAllString(msg);
        }

        @JavascriptInterface
        public void mkm_downloadFileOrOpen(Object msg) {
            super.mkm_downloadFileOrOpen(msg);
        }
    }


    /**
     * Runs the network check on the UI thread: offline shows the error panel, online reloads the
     * current page.
     */
    public void noticeMyRefresh(final CallBackMy callback) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 判断网络是否可用 无网络加载错误页面
                if(!OKhttpMain.isNetworkConnected(getActivity())){
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.VISIBLE);
                    bwv_my.setVisibility(View.GONE);
                }else {
                    bwv_my.reload();
                }

            }
        });
        // The callback is given "success" right after the refresh is posted, not after the reload
        // completes.
        callback.getResultMy("success");
    }

    /**
     * Its size lowers the picker limit: max_select_count is 12 minus drr.size(), so an empty list
     * allows 12.
     */
    public List<String> drr = new ArrayList<String>();
    /**
     * Holds the path of the single pending camera capture; it is cleared before each capture and
     * again after upload.
     */
    public ArrayList<String> cameralist = new ArrayList<>();

    /**
     * Photo dialog whose flow is chosen by data. With "1" the camera result goes to
     * TAKE_PICTURE_ONE and the gallery opens the multi-image selector. With "2" the results go to
     * TAKE_PICTURE_TWO or to the system picker. Any other value creates the capture file but
     * launches nothing, and leaves the select button without effect.
     */
    public void showChoosePicDialog(final String data) {
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialogStyle);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.camera_layout, null);

        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Anchored to the bottom of the window and lifted 20 pixels by the y offset.
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        dialog.show();
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // createTempFile uses the yyyyMMdd_HHmmss stamp as the prefix, adds a unique
                // suffix and ".jpg". Two taps within the same second still get distinct files.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                try {
                    String sdBcard = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();

                    File dirFile = new File(sdBcard);
                    if (!dirFile.exists()) {
                        dirFile.mkdirs();
                    }
                    // On IOException the click returns early and the dialog stays open, with no
                    // camera launched.
                    imageFile = File.createTempFile(timeStamp, ".jpg", dirFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                cameralist.clear();
                cameralist.add(String.valueOf(imageFile));
                // A FileProvider content URI is needed for the camera app to write the file; plain
                // file URIs passed between apps fail on Android 7 and later.
                tempUri = FileProvider.getUriForFile(getActivity(), "com.midevia.magicBox", imageFile);


                takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

                if (data.equals("1")) {
                    startActivityForResult(takePicIntent, TAKE_PICTURE_ONE);//启动相机
                } else {
                    if (data.equals("2")) {
                        startActivityForResult(takePicIntent, TAKE_PICTURE_TWO);
                    }
                }
                dialog.dismiss();
            }
        });
        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {

                if (data.equals("1")) {
                    int selectedMode = 1;
                    // For example, with three entries in drr the selector allows 12 - 3 = 9
                    // images.
                    int maxNum = 12 - (drr.size());
                    Intent intent = new  Intent(getActivity(),  com.midevia.magicBox.activity.MultiImageSelectorActivity. class );
                    intent.putExtra("show_camera", false );
                    intent.putExtra( "max_select_count" , maxNum);
                    intent.putExtra( "select_count_mode" , selectedMode);
                    startActivityForResult(intent, CHOOSE_PICTURE_ONE );
                    dialog.dismiss();
                } else {
                    if (data.equals("2")) {
                        // The system picker returns a content URI; CHOOSE_PICTURE_TWO resolves it
                        // to a file path.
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

    private Intent downintent;

    /**
     * Photo dialog used by mkm_Upload. Unlike the string variant, it checks a permission before
     * each action and shows OKhttpMain's permission dialog instead when it is missing. Its request
     * codes TAKE_PICTURE and CHOOSE_PICTURE equal 1 and 0, so results flow to the upload activity.
     */
    public void showChoosePicDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialogStyle);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.camera_layout, null);

        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        dialog.show();
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {

                // Camera permission is checked before the capture file is created, so a denial
                // leaves no empty file behind.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                  OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(),new String[]{Manifest.permission.CAMERA},1);
                } else {
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        String sdBcard = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();

                        File dirFile = new File(sdBcard);
                        if (!dirFile.exists()) {
                            dirFile.mkdirs();
                        }
                        imageFile = File.createTempFile(timeStamp, ".jpg", dirFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    tempUri = FileProvider.getUriForFile(getActivity(), "com.midevia.magicBox", imageFile);
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    startActivityForResult(takePicIntent, TAKE_PICTURE);
                    dialog.dismiss();
                }
            }
        });
        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery selection requires the write-storage permission here, then opens the
                // multi-image selector limited by drr.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                } else {
                    int selectedMode = 1;
                    int maxNum = 12 - (drr.size());
                    Intent intent = new Intent(getActivity(), com.midevia.magicBox.activity.MultiImageSelectorActivity.class);
                    intent.putExtra("show_camera", false);
                    intent.putExtra("max_select_count", maxNum);
                    intent.putExtra("select_count_mode", selectedMode);
                    startActivityForResult(intent, CHOOSE_PICTURE);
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

    /**
     * Pending bridge callback set by mkm_ScanNew and answered exactly once per result that arrives
     * under NEWSCAN_CODE.
     */
    private CompletionHandler<String> scanhandler;

    /**
     * Handles results in three independent passes: the new scan, the old scan, and then a switch
     * over photo results that applies only to RESULT_OK. Scan codes 4 and 5 have no switch case,
     * so they pass through that switch untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful new scan returns the decoded text from "codedContent" to the page.
        if (requestCode == NEWSCAN_CODE&&resultCode == Activity.RESULT_OK && data != null) {
//返回的文本内容
            String content = data.getStringExtra("codedContent");
            Log.e("scan:",content);
            scanhandler.complete(content);
        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }
        // 扫描二维码/条码回传
        if (requestCode == SCAN_CODE && resultCode == Activity.RESULT_OK && data != null) {
//返回的文本内容
            String content = data.getStringExtra("codedContent");
            Log.e("scan:",content);

            // Strips both the http and https forms of the same host prefix, so either scheme
            // yields the same relative path.
            content=content.replace("http://v.designapp.example/","").replace("https://v.designapp.example/","");
            Log.e("scan:",content);
            // Only a result with exactly two segments opens a page. For example, "a/b" becomes
            // "materialsDetail.html?id=b&type=a", opened as a custom-scheme view intent. Any other
            // segment count is ignored.
            String[] datas = content.split("/");
            if(datas.length==2){

                content = "materialsDetail.html?id="+datas[1] + "&type="+datas[0];
                Intent intent = new Intent(Intent.ACTION_VIEW
                        ,  Uri.parse("mkbox://form/"+content));
                startActivity(intent);
            }

        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Announces the photo to the media scanner, then sends the single-path list to
                // UploadPictrueActivity under "TextureBytes" and empties it.
                case TAKE_PICTURE_ONE:
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(sendBroadcastIntent);
                    Intent cameraUploadIntent = new Intent(getActivity(), UploadPictrueActivity.class);
                    cameraUploadIntent.putExtra("TextureBytes",cameralist);
                    startActivity(cameraUploadIntent);
                    cameralist.clear();
                    break;

                // The second flow hands the captured file to OpenU3d instead of the upload screen.
                case TAKE_PICTURE_TWO:
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(sendBroadcastIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
                case CHOOSE_PICTURE_ONE:

                    // With drr below 12 and data present, the "select_result" paths go to the
                    // upload activity. Otherwise imageFile, the last capture file, is scanned and
                    // opened through OpenU3d.
                    if (drr.size()<12&&resultCode == Activity.RESULT_OK && data != null){
                        mSelectPath = data.getStringArrayListExtra("select_result");
                        Intent albumUploadIntent = new Intent(getActivity(), UploadPictrueActivity.class);
                        albumUploadIntent.putExtra("TextureBytes",mSelectPath);
                        startActivity(albumUploadIntent);
                    }else {
                        sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                        getActivity().sendBroadcast(sendBroadcastIntent);
                        OpenU3d(String.valueOf(imageFile));

                    }
                    break;
                case CHOOSE_PICTURE_TWO:
                    // Queries the picked content URI and reads its DATA column as a local path.
                    // getColumnIndexOrThrow throws when the column is absent, and an empty cursor
                    // opens nothing.
                    Uri chooseUri = data.getData();
                    Cursor cursor = getActivity().getContentResolver().query(chooseUri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String localPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        cursor.close();
                        OpenU3d(localPath);
                    }
                    break;

            }
        }

    }

    /**
     * Packs the launch data into one JSON string under the "Info" extra. It holds SceneIndex "1",
     * the saved uid and token, type "add" and the image path as TextureBytes. A nested "record"
     * map carries the three scheme_edit fields as they currently stand.
     */
    private void OpenU3d(String path) {
        Map<String, Object> map = new HashMap<>();
        map.put("SceneIndex","1");
        map.put("uid",userId);
        map.put("token",token);
        map.put("type","add");
        map.put("TextureBytes",path);
        Map<String,String> maprecord = new HashMap<>();
        maprecord.put("scheme_edit_type",scheme_edit_type);
        maprecord.put("is_own",is_own);
        maprecord.put("scheme_edit_from",scheme_edit_from);
        map .put("record",maprecord);
        Gson gson = new Gson();
        String U3dIfon = gson.toJson(map);
        Intent intent = new Intent(getActivity(), UnityActivity.class);
        intent.putExtra("Info", U3dIfon);
        startActivity(intent);
    }

    /**
     * Callback used by noticeMyRefresh to report its result string.
     */
    public interface CallBackMy {
        void getResultMy(String result);

    }

}
