/*
 * Hosts a DSBridge web view in a fragment and shows a loading panel, a network-error panel or the
 * page, depending on connectivity and load progress. The page URL comes from the fragment
 * arguments, or from OKhttpMain.roomdesignUrl when that is empty. Pages reach native features
 * through JsApiInner: code scanning, choosing or taking photos, and many calls passed straight to
 * JsApiUtils. Bridge calls store state in fields (scanhandler, imageFile, cameralist, the record
 * values) and then start activities with request codes. onActivityResult later reads those fields,
 * so each bridge call must come before its result. The host calls noticeRoomdesignRefresh and
 * noticeJsRefresh to reload the page or to push stored values into it.
 */
package com.midevia.magicBox.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.UnityActivity;
import com.midevia.magicBox.activity.MultiImageSelectorActivity;
import com.midevia.magicBox.activity.UploadPictrueActivity;
import com.midevia.magicBox.bean.UploadBean;
import com.midevia.magicBox.bean.scanbean;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.JsApiUtils;
import com.midevia.magicBox.utils.MessageEvent;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.MyNewCaptureActivity;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class RoomdesignFragment extends BaseFragment {

    private boolean isError = false;
    private DWebView bwv_roomdesign;
    private RelativeLayout error;
    private LinearLayout ll_control_error;
    /**
     * Paths returned by MultiImageSelectorActivity under "select_result"; they are forwarded to
     * UploadPictrueActivity as "TextureBytes".
     */
    private ArrayList<String>  mSelectPath;
    private View contentView;
    /**
     * Dialog rows; each call to showChoosePicDialog reassigns them to the newly inflated layout.
     */
    private TextView tv_take_camera, tv_select_pictrue, tv_cancel;
    /**
     * userId and token are read from SharedPreferenceUtil in setUpView, defaulting to an empty
     * string, and are sent as "uid" and "token" in OpenU3d.
     */
    private String userId;
    private String token;
    /**
     * Request codes that onActivityResult uses to tell results apart; the ONE and TWO variants
     * match upload types "1" and "2" in showChoosePicDialog.
     */
    protected  static final int CHOOSE_PICTURE_ONE = 0;
    protected static final int TAKE_PICTURE_ONE = 1;
    protected static final int CHOOSE_PICTURE_TWO = 2;
    protected static final int TAKE_PICTURE_TWO = 3;
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    /**
     * Content URI for the camera output file, built through FileProvider; being static, it is
     * shared by every instance of this fragment.
     */
    protected static  Uri tempUri;
    /**
     * Temp file made just before the camera starts and read again in onActivityResult for both
     * TAKE_PICTURE codes; it is static, so a later capture in any instance replaces it.
     */
    private static File imageFile;
    private Intent sendBroadcastIntent;
    private Boolean isSuccess = false;
    /**
     * Copied from the record of the latest mkm_Upload request and left unchanged when that request
     * has no record; OpenU3d sends them on under "record".
     */
    private String is_own,scheme_edit_type,scheme_edit_from;
    /**
     * Only its size is read here, to cap how many images the multi-selector may return (12 minus
     * the size).
     */
    public List<String> drr = new ArrayList<>();
    /**
     * Holds the path of the latest camera file: it is cleared and refilled before each capture,
     * then sent to UploadPictrueActivity for TAKE_PICTURE_ONE and cleared again.
     */
    public ArrayList<String> cameralist = new ArrayList<>();
    /**
     * Last message delivered through EventBus; it is only stored.
     */
    private String message;
    private String url;
    /**
     * Completion handler of the pending mkm_ScanNew call; onActivityResult completes it with the
     * scanned text, or with an empty string.
     */
    private CompletionHandler<String> scanhandler;
    /**
     * Called by mkm_FirstOpenNetworkdisk the first time it runs; while this is null, that call
     * does nothing.
     */
    public OnCloseListener listener;
    private ConstraintLayout cl_loading,cl_network;
    private TextView tv_load;
    private ImageView iv_loading;


    @Override
    protected int initFragmentLayout() {
        return R.layout.fragment_roomdesgin;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void setUpView() {
        // Builds the page: it reads the saved credentials, finds the panels, registers the bridge
        // object and loads the URL or shows the offline panel. It then sets up the web settings
        // and clients.
        userId = (String) SharedPreferenceUtil.getData(getActivity(),"userId","");
        token = (String) SharedPreferenceUtil.getData(getActivity(),"token","");
        contentView = getContentView();
        cl_network = contentView.findViewById(R.id.cl_network);
        tv_load = contentView.findViewById(R.id.tv_load);
        cl_loading = contentView.findViewById(R.id.cl_loading);
        iv_loading = contentView.findViewById(R.id.iv_loading);
        // getArguments() must be non-null here; a missing or empty "url" falls back to
        // OKhttpMain.roomdesignUrl a few lines below.
        url = getArguments().getString("url");
        bwv_roomdesign = contentView.findViewById(R.id.bwv_roomdesign);
        bwv_roomdesign.setWebContentsDebuggingEnabled(false);
        // A null namespace registers JsApiInner as the default bridge object, so page scripts call
        // its methods by their bare names.
        bwv_roomdesign.addJavascriptObject(new JsApiInner(getActivity()), null);
        // Clears the "freshroomdesign" flag each time the view is set up; the back-key handler
        // clears it in the same way.
        SharedPreferenceUtil.saveData(getActivity(),"freshroomdesign","");
        if(TextUtils.isEmpty(url)){
            url = OKhttpMain.roomdesignUrl;
        }
        // When offline, the page is never loaded at start; the "load" button below is the only way
        // to retry.
        if (!OKhttpMain.isNetworkConnected(getActivity())) {
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_roomdesign.setVisibility(View.GONE);
        } else {
            bwv_roomdesign.loadUrl(url);
        }
        // The retry click does nothing while still offline; once online it hides both panels,
        // shows the web view and loads the same url.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OKhttpMain.isNetworkConnected(getActivity())) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_roomdesign.setVisibility(View.VISIBLE);
                    bwv_roomdesign.loadUrl(url);
                }
            }
        });
        WebSettings webSettings = bwv_roomdesign.getSettings();
        //支持JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true); //窗口多开功能
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Mixed-content mode exists only from Lollipop on, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        bwv_roomdesign.setWebViewClient(new CustomeWebViewClient(bwv_roomdesign, getActivity()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start shows the loading overlay again and plays the animated loading
                // drawable through Glide.
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(getActivity())
                        .load(R.drawable.loading)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(iv_loading);
            }

            @Override
            public void onLoadResource(WebView view, final String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                // The overlay is hidden only once the reported progress is 100 or more; a finish
                // callback at lower progress leaves it visible.
                if (bwv_roomdesign.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_roomdesign.setVisibility(View.VISIBLE);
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                }


            }
        });


        bwv_roomdesign.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) {
                    // Titles that contain "error", in any letter case, are only logged.
                    if (title.toLowerCase().contains("error")) {
                        Log.e("onReceivedTitle", "onReceivedTitle: ");

                    }
                }
            }
        });
    }

    @Override
    protected void setUpData() {
        // Back is consumed only on ACTION_DOWN, and only while the web view has history. In that
        // case it goes back one page and clears "freshroomdesign". Otherwise the method returns
        // false, so the activity handles the key.
        bwv_roomdesign.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && bwv_roomdesign.canGoBack()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bwv_roomdesign.goBack();
                            SharedPreferenceUtil.saveData(getActivity(),"freshroomdesign","");
                        }
                    });
                    return true;
                }
                return false;
            }
        });

    }

    //接受事件的注解
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        message = event.getMessage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with the unregister in onDestroy; without it, onMessageEvent
        // never receives events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Child views are removed before destroy() so that the web view is torn down empty.
        bwv_roomdesign.removeAllViews();
        bwv_roomdesign.destroy();
    }

    //刷新Roomdesign
    public void noticeRoomdesignRefresh(CallBackRoomdesign callback) {
        // The network check and reload run on the UI thread, which the web view requires, so the
        // caller may be on any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!OKhttpMain.isNetworkConnected(getActivity())) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.VISIBLE);
                    bwv_roomdesign.setVisibility(View.GONE);
                } else {
                    bwv_roomdesign.reload();
                }
            }
        });
        // The callback runs right after the runnable is posted, before the reload happens, and it
        // reports "success" even when the device is offline.
        callback.getResultRoomdesign("success");
    }

    //关闭js弹窗
    public void noticeJsRefresh(CallBackJs callback) {
        // Reads the "tag" number from the "app_only" preferences. The values 10, 20 and 30 each
        // send one "key|value" string to the page's "tag" handler. Any other value asks the page
        // to close its option popup.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int tag = (int) SharedPreferenceUtil.getData(getActivity(),"tag",0,"app_only");
                if(tag==10){
                    String store_name = (String) SharedPreferenceUtil.getData(getActivity(),"store_name","");
                    // For example, a saved store_name of "Shop A" sends "store_name|Shop A" as the
                    // only argument.
                    bwv_roomdesign.callHandler("tag", new String[]{"store_name|"+store_name}, new OnReturnValue<Object>() {
                        @Override
                        public void onValue(Object retValue) {

                        }
                    });
                    // Resetting tag to 0 after sending means that a second call, with no new tag
                    // saved, goes to the closeOption branch instead of resending.
                    SharedPreferenceUtil.saveData(getActivity(),"tag",0,"app_only");
                }else  if(tag==20){
                    String taglist = (String) SharedPreferenceUtil.getData(getActivity(),"taglist","");
                    bwv_roomdesign.callHandler("tag", new String[]{"taglist|"+taglist}, new OnReturnValue<Object>() {
                        @Override
                        public void onValue(Object retValue) {

                        }
                    });
                    SharedPreferenceUtil.saveData(getActivity(),"tag",0,"app_only");
                }else  if(tag==30){
                    String title = (String) SharedPreferenceUtil.getData(getActivity(),"title","");
                    bwv_roomdesign.callHandler("tag", new String[]{"title|"+title}, new OnReturnValue<Object>() {
                        @Override
                        public void onValue(Object retValue) {

                        }
                    });
                    SharedPreferenceUtil.saveData(getActivity(),"tag",0,"app_only");
                }
                else {
                    bwv_roomdesign.callHandler("closeOption", new OnReturnValue<Object>() {
                        @Override
                        public void onValue(Object retValue) {
                        }
                    });
                }

            }
        });
        // Like the refresh method, this reports "success" at once, without waiting for the page.
        callback.getResultJs("success");
    }

    public interface OnCloseListener {
        void onClick();
    }

    public interface CallBackRoomdesign {
        void getResultRoomdesign(String result);
    }

    public interface CallBackJs {
        void getResultJs(String result);
    }


    private class JsApiInner extends JsApiUtils {

        public JsApiInner(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void mkm_Scan(Object msg) {//扫描二维码
            // Scanning needs both CAMERA and READ_EXTERNAL_STORAGE. If either is missing, only the
            // permission dialog (request code 1) is shown and no scan starts.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), MyCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                // The result comes back as SCAN_CODE in onActivityResult, which turns the scanned
                // text into a deep link; nothing is returned to the page.
                startActivityForResult(intent, SCAN_CODE);
            } else {
                OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }

        @JavascriptInterface
        public void mkm_ScanNew(final Object msg, CompletionHandler<String> handler) {//有返回值得扫描二维码
            // msg must be a JSON string; it is parsed into the shared OKhttpMain.scbean before the
            // capture screen opens.
            String data = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(data, scanbean.class);
            // The handler is stored before the permission check, so that onActivityResult can
            // answer the page later under NEWSCAN_CODE.
            scanhandler = handler;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity(), MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                // Without permission, the page is answered at once with an empty string, so it is
                // not left waiting.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }
        }

        @JavascriptInterface
        public void mkm_FirstOpenNetworkdisk(Object msg) {//判断网络盘是否第一次打开
            // The "Guidepagedisk" flag starts at 0. It becomes 1 only after the listener has been
            // called, so while listener is null a later call can still trigger it.
            int guideShown = (int) SharedPreferenceUtil.getData(activity, "Guidepagedisk", 0, "app_only");
            if (guideShown == 0) {
                if (listener != null) {
                    listener.onClick();
                    guideShown = 1;
                    SharedPreferenceUtil.saveData(activity, "Guidepagedisk", guideShown, "app_only");
                }
            }
        }

        @JavascriptInterface
        public void mkm_Upload(Object msg, CompletionHandler<String> handler) {
            // msg is the upload request JSON. Its type ("1" or "2") chooses the flows in
            // showChoosePicDialog, and its diskId is stored on the OKhttpMain singleton.
            String json = (String) msg;
            UploadBean jsonBean = UploadBean.objectFromData(json);
            final String type = jsonBean.getType();
            OKhttpMain.getInstance().diskId = jsonBean.getDiskId();
            UploadBean.RecordBean record = jsonBean.getRecord();
            // Record fields are kept for OpenU3d; a request without a record leaves the previous
            // values in place.
            if (record != null) {
                is_own = record.getIs_own();
                scheme_edit_from = record.getScheme_edit_from();
                scheme_edit_type = record.getScheme_edit_type();
            }
            // The dialog must be built on the UI thread, and bridge calls do not arrive there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChoosePicDialog(type);
                }
            });
        }

        /**
         * The overrides from here to the end of the class add no behaviour: each passes its
         * arguments and return value straight to JsApiUtils.
         */
        @Override
        @JavascriptInterface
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
            // Asynchronous delegations such as this one hand the page's handler to JsApiUtils,
            // which decides when to complete it.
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
            // Also delegated; this bridge entry differs from OpenU3d below, which is used only for
            // photo results.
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
            // Delegation of the last bridge method; the class exposes no other state.
            super.mkm_downloadFileOrOpen(msg);
        }
    }

    public void showChoosePicDialog(final String data) {
        // Bottom sheet offering camera, gallery or cancel. data is the upload type, and only "1"
        // and "2" start an activity; with another value the dialog stays open after a tap on
        // camera or gallery.
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialogStyle);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.camera_layout, null);
        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Lifts the bottom-gravity dialog 20 pixels above the screen edge.
        lp.y = 20;
        dialogWindow.setAttributes(lp);
        dialog.show();
        //拍照
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //动态申请权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // When permission is missing, the dialog stays open so the user can tap again
                    // after granting.
                    OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The timestamp is only a name prefix: createTempFile adds random digits, so
                    // two captures in the same second still get different files.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        try {
                            // App-specific external pictures folder; it is created when absent
                            // before the temp file is made.
                            String storage = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                            File storageDir = new File(storage);
                            //create directory if not exists
                            if (!storageDir.exists()) {
                                storageDir.mkdirs();
                            }
                            imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the file cannot be created, the capture is abandoned and the
                            // dialog stays open.
                            return;
                        }
                    }
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The authority must match a FileProvider declared in the manifest, or
                    // getUriForFile throws.
                    tempUri = FileProvider.getUriForFile(getActivity(), "com.midevia.magicBox", imageFile);
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    // The request code records which upload type started the camera, so
                    // onActivityResult can send type 1 to upload and type 2 to OpenU3d.
                    if (data.equals("1")) {
                        startActivityForResult(takePicIntent, TAKE_PICTURE_ONE);
                    } else if (data.equals("2")) {
                        startActivityForResult(takePicIntent, TAKE_PICTURE_TWO);
                    }
                    dialog.dismiss();
                }

            }
        });
        //从相册选择
        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery flows require WRITE_EXTERNAL_STORAGE; without it, only the
                // permission dialog is shown.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else if (data.equals("1")) {
                    // For example, with 3 entries in drr the selector allows 12 - 3 = 9 more
                    // images.
                    int maxnum = 12 - drr.size();
                    int selectedMode = 1;
                    Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
                    // whether show camera
                    intent.putExtra("show_camera", false);
                    // max select image amount
                    intent.putExtra("max_select_count", maxnum);
                    // select mode
                    intent.putExtra("select_count_mode", selectedMode);
                    startActivityForResult(intent, CHOOSE_PICTURE_ONE);
                    dialog.dismiss();
                } else if (data.equals("2")) {
                    // Type "2" uses the system picker, which returns one image as a content URI;
                    // its file path is looked up in onActivityResult.
                    Intent choosePicIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(choosePicIntent, CHOOSE_PICTURE_TWO);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Answers a pending mkm_ScanNew. A successful scan completes the handler with
        // "codedContent". Any other result for this code completes it with an empty string, so the
        // page always gets a reply.
        if (requestCode == NEWSCAN_CODE && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                String content = data.getStringExtra("codedContent");
                Log.e("scan:", content);
                scanhandler.complete(content);
            }
        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }
        if (requestCode == SCAN_CODE && resultCode == Activity.RESULT_OK) {
            if (null != data) {
                String content = data.getStringExtra("codedContent");
                Log.e("scan:", content);
                content = content.replace("http://v.designapp.example/", "");
                content = content.replace("https://v.designapp.example/", "");
                Log.e("scan:", content);
                String[] datas = content.split("/");
                // Text that does not split into exactly two segments opens nothing.
                if (datas.length == 2) {
                    content = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/" + content));
                    startActivity(intent);
                }
            }
        }

        // The photo switch runs only for RESULT_OK, so a cancelled camera or picker leaves
        // imageFile and cameralist as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PICTURE_TWO:
                    Uri uri = data.getData();
                    ContentResolver cr = getActivity().getContentResolver();
                    // 查询所选图片的文件路径
                    Cursor cursor = cr.query(uri, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        //索引下标从0开始
                        @SuppressLint("Range") String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        cursor.close();
                        OpenU3d(path);
                    }
                    break;
                case TAKE_PICTURE_ONE:
                    // The media-scanner broadcast adds the new photo to the device gallery before
                    // the upload screen starts.
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(sendBroadcastIntent);
                    Intent cameraUploadIntent = new Intent(getActivity(), UploadPictrueActivity.class);
                    // The list, holding the single captured path, goes to UploadPictrueActivity
                    // under the same "TextureBytes" key that the multi-select branch uses.
                    cameraUploadIntent.putExtra("TextureBytes", cameralist);
                    startActivity(cameraUploadIntent);
                    cameralist.clear();
                    break;
                case CHOOSE_PICTURE_ONE://多张图
                    // Upload starts only while drr holds fewer than 12 entries and the selector
                    // returned data.
                    if (drr.size() < 12 && resultCode == Activity.RESULT_OK && data != null) {
                        mSelectPath = data.getStringArrayListExtra("select_result");
                        Intent intent = new Intent(getActivity(), UploadPictrueActivity.class);
                        intent.putExtra("TextureBytes", mSelectPath);
                        startActivity(intent);
                        break;
                    }
                    // 条件不满足时按拍照结果处理
                case TAKE_PICTURE_TWO:
                    // The camera photo for type "2" is scanned into the gallery, then its file
                    // path is handed to OpenU3d.
                    Intent sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(sendBroadcastIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
            }
        }
    }

    //打开U3d
    private void OpenU3d(String path) {
        // Packs the image path, the saved credentials and the latest upload record into one JSON
        // string. UnityActivity receives it as the "Info" extra. SceneIndex "1" and type "add" are
        // the same on every call.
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
        // The record map nests as a JSON object under "record", built from the values mkm_Upload
        // stored earlier.
        map.put("record", maprecord);
        Gson gson = new Gson();
        String U3dIfon = gson.toJson(map);
        Intent intent = new Intent(getActivity(), UnityActivity.class);
        intent.putExtra("Info", U3dIfon);
        startActivity(intent);
    }

}
