/*
 * Hosts a web page in a DSBridge web view inside a fragment and exposes native functions to that
 * page's JavaScript through JsApiInner. setUpView picks the page address from the "url" argument,
 * falling back to OKhttpMain.goodsUrl. It then loads the page when a network is available and
 * otherwise shows an offline panel whose reload text retries. Two scan entry points start a
 * capture activity, and onActivityResult routes each result by request code: mkm_Scan's result
 * becomes an in-app deep link, and mkm_ScanNew's result is returned to the page through the stored
 * scanhandler. EventBus registration is tied to onCreate and onDestroy, and noticeGoodsRefresh
 * lets a host reload the page when this screen is shown again.
 */
package com.midevia.magicBox.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
import com.midevia.magicBox.bean.scanbean;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.JsApiUtils;
import com.midevia.magicBox.utils.MessageEvent;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.MyNewCaptureActivity;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.view.CustomeWebViewClient;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

public class GoodsFragment extends BaseFragment {

    /**
     * message keeps the text of the latest EventBus event; url is the page loaded at setup and
     * again by the reload text's click handler.
     */
    private String message, url;
    private View contentView;
    private RelativeLayout error;
    private TextView tv_load;

    private ImageView iv_loading;
    /**
     * cl_loading is the overlay with the animated image shown during page loads; cl_network is the
     * offline panel shown in place of the web view.
     */
    private ConstraintLayout cl_loading, cl_network;
    private boolean isError = false;
    /**
     * The bridge web view, created in setUpView and destroyed in onDestroy.
     */
    private DWebView bwv_goods;
    /**
     * Request codes that let onActivityResult tell which scanner produced a result.
     */
    protected static final int SCAN_CODE = 4, NEWSCAN_CODE = 5;
    private String userId;
    /**
     * Handler from the most recent mkm_ScanNew call; onActivityResult completes it with the
     * scanned text, or with an empty string when no scan came back.
     */
    private CompletionHandler<String> scanhandler;

    private LinearLayout ll_control_error;
    private Boolean isSuccess = false;

    @Override
    protected int initFragmentLayout() {
        return R.layout.fragment_goods;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void setUpView() {
        userId = (String) SharedPreferenceUtil.getData(getActivity(), "userId", "");
        contentView = getContentView();
        cl_network = contentView.findViewById(R.id.cl_network);
        tv_load = contentView.findViewById(R.id.tv_load);
        cl_loading = contentView.findViewById(R.id.cl_loading);
        iv_loading = contentView.findViewById(R.id.iv_loading);

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle; a missing or empty "url" entry falls back to OKhttpMain.goodsUrl just
        // below.
        url = getArguments().getString("url");
        bwv_goods = contentView.findViewById(R.id.bwv_goods);
        DWebView.setWebContentsDebuggingEnabled(false);
        // The bridge object is registered with a null namespace, so the page calls its methods by
        // their bare names.
        bwv_goods.addJavascriptObject(new JsApiInner(getActivity()), null);
        if (TextUtils.isEmpty(url)) {
            url = OKhttpMain.goodsUrl;
        }
        // The same "freshgoods" key is written again before back navigation and read in
        // noticeGoodsRefresh.
        SharedPreferenceUtil.saveData(getActivity(), "freshgoods", "");
        // When offline at setup, the page is not loaded at all; the loading overlay and web view
        // are hidden and the offline panel is shown until the reload text is tapped with a
        // connection.
        if (!OKhttpMain.isNetworkConnected(getActivity())) {
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_goods.setVisibility(View.GONE);
        } else {
            bwv_goods.loadUrl(url);
        }
        // The retry does nothing while still offline; once connected it hides both panels, shows
        // the web view and loads url again.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OKhttpMain.isNetworkConnected(getActivity())) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_goods.setVisibility(View.VISIBLE);
                    bwv_goods.loadUrl(url);
                }

            }
        });

        WebSettings webSettings = bwv_goods.getSettings();
        // JavaScript must stay enabled for the bridge calls to reach JsApiInner; DOM storage is on
        // for pages that keep data in local storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Lets page media start playing without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // setMixedContentMode exists only from API 21, so older devices keep their platform
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Anonymous subclass of CustomeWebViewClient that keeps its behaviour (each override calls
        // super first) and adds the loading overlay handling.
        bwv_goods.setWebViewClient(new CustomeWebViewClient(bwv_goods, getActivity()) {

            //在开始加载网页时会回调
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including reloads and history navigations, shows the overlay
                // again and loads the animated drawable into it with Glide.
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(getActivity()).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);
            }

            //加载的页面中有新的资源要加载时就会回调这个方法
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            //当网页加载结束时回调
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The overlay is hidden only when the page's progress has reached 100, so a finish
                // callback that arrives earlier leaves it showing.
                if (bwv_goods.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_goods.setVisibility(View.VISIBLE);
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }
        });
        // The chrome client only inspects page titles, logging when a non-empty title contains
        // "error" in any letter case.
        bwv_goods.setWebChromeClient(new WebChromeClient() {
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
    protected void setUpData() {
        // Handles the back key on ACTION_DOWN only. When the page has history, the event is
        // consumed and the page goes back; otherwise false is returned so the key passes on to the
        // activity.
        bwv_goods.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (bwv_goods.canGoBack()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Writes an empty string to "freshgoods" before each in-page back
                                // navigation, as setUpView does at startup.
                                SharedPreferenceUtil.saveData(getActivity(), "freshgoods", "");
                                bwv_goods.goBack();
                            }
                        });
                        return true;
                    }
                }
                return false;
            }
        });
    }


    //封装成一个js接口
    private class JsApiInner extends JsApiUtils {

        public JsApiInner(Activity activity) {
            super(activity);
        }

        /**
         * Fire-and-forget scan whose msg is ignored. The scanner opens only when both camera and
         * external-storage read permission are granted; otherwise a permission dialog with request
         * code 1 is shown and no scan happens. Nothing is returned to the page.
         */
        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //有权限，打开扫码页面
                    Intent intent = new Intent(getActivity(), MyCaptureActivity.class);
                    // Scanner options: play a beep, vibrate, also decode barcodes, and scan in a
                    // framed area rather than full screen.
                    ZxingConfig config = new ZxingConfig();
                    config.setPlayBeep(true);//是否播放扫描声音
                    config.setShake(true);//是否震动
                    config.setDecodeBarCode(true);//是否扫描条形码
                    config.setFullScreenScan(false);//是否全屏扫描
                    intent.putExtra("zxingConfig", config);
                    startActivityForResult(intent, SCAN_CODE);
                    return;
                }
            }

            OKhttpMain.getInstance().showLocationPermissionDialog(activity, new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
            return;
        }

        @JavascriptInterface
        public void mkm_ScanNew(Object msg, final CompletionHandler<String> handler) {
            String data =(String)msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(data, scanbean.class);
            // Overwrites any earlier handler, so only the latest call receives a scan result.
            scanhandler = handler;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    //有权限，打开扫码页面
                    Intent intent = new Intent(getActivity(), MyNewCaptureActivity.class);
                    ZxingConfig config = new ZxingConfig();
                    config.setPlayBeep(true);//是否播放扫描声音
                    config.setShake(true);//是否震动
                    config.setDecodeBarCode(true);//是否扫描条形码
                    config.setFullScreenScan(false);//是否全屏扫描
                    intent.putExtra("zxingConfig", config);
                    startActivityForResult(intent, NEWSCAN_CODE);
                    return;
                }
            }
            // Without permission, the handler is completed with an empty string before the dialog
            // appears, so the page is not left waiting and must call again after permission is
            // granted.
            handler.complete("");
            OKhttpMain.getInstance().showLocationPermissionDialog(activity, new String[]{
                    Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);

        }

        /**
         * This and every override below re-expose the JsApiUtils method unchanged by delegating to
         * super; their behaviour lives in JsApiUtils.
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


        //h5传递过来的方法
        @Override
        @JavascriptInterface
        public void mkm_openU3d(Object msg) {
            super.mkm_openU3d(msg);
        }


        //保存Sharedpreference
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


        //token过期
        @Override
        @JavascriptInterface
        public void mkm_TokenOverdue(Object msg) {
            super.mkm_TokenOverdue(msg);
        }


        //跳转到新页面
        @Override
        @JavascriptInterface
        public void mkm_OpenUrl(Object msg) {
            super.mkm_OpenUrl(msg);
        }

        //播放视频
        @Override
        @JavascriptInterface
        public void mkm_playVedio(Object msg) {
            super.mkm_playVedio(msg);
        }

        //使用系统DownLoadManager下载文件
        @Override
        @JavascriptInterface
        public void mkm_downloadFileWithDownloadManager(Object msg) {
            super.mkm_downloadFileWithDownloadManager(msg);
        }


        //获取所有的String
        @Override
        @JavascriptInterface
        public String mkm_GetAllString(Object msg) {
            return super.mkm_GetAllString(msg);
        }


        //下载文件并打开
        @Override
        @JavascriptInterface
        public void mkm_downloadFileOrOpen(Object msg) {
            super.mkm_downloadFileOrOpen(msg);
        }
    }


    //接受消息的方法
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        message = event.getMessage();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration in onCreate pairs with the unregister call in onDestroy, so events reach
        // this fragment only while it exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters first, then tears down the web view. This assumes setUpView has run, because
        // bwv_goods is used without a check.
        EventBus.getDefault().unregister(this);
        bwv_goods.removeAllViews();
        bwv_goods.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // New-style scan: the decoded text under "codedContent" is sent back to the page and the
        // method returns, skipping the SCAN_CODE branch.
        if (requestCode == NEWSCAN_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.e("scan:", content);
                scanhandler.complete(content);
                return;
            }
        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }


        //扫描成功后的回调
        if (requestCode == SCAN_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    //记录扫描到的内容
                    String content = data.getStringExtra("codedContent");
                    Log.e("scan:", content);
                    content = content.replace("http://v.designapp.example/", "");
                    content = content.replace("https://v.designapp.example/", "");
                    Log.e("scan:", content);
                    String[] datas = content.split("/");
                    if (datas.length == 2) {
                        content = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/" + content));
                        startActivity(intent);
                    }
                }
            }
        }
    }

    //点击切换到时再刷新，在类里封装接口回调
    public void noticeGoodsRefresh(final CallBackGoods callback) {
        String data = (String) SharedPreferenceUtil.getData(getActivity(), "freshgoods", "");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!OKhttpMain.isNetworkConnected(getActivity())) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.VISIBLE);
                    bwv_goods.setVisibility(View.GONE);
                } else {
                    bwv_goods.reload();
                }
            }
        });
        callback.getResultGoods("success");
    }

    //然后内部申明一个接口
    public interface CallBackGoods {
        /**
         * Callback used by noticeGoodsRefresh to report its result string to the caller.
         */
        void getResultGoods(String result);
    }
}
