/*
 * Shows a remote page in a DSBridge DWebView, with a URL built from a fixed base plus the path of
 * the Intent's data URI. It also shows loading and offline overlays around the page. initView
 * reads the path and registers the JavaScript bridge, and initData then builds the URL, loads it
 * and wires up the overlays and web clients. Page scripts reach native code through JsApiInner:
 * mkm_Scan and mkm_ScanNew start barcode scanners with startActivityForResult, and
 * onActivityResult either completes the stored scanhandler or opens a custom-scheme intent.
 * onRestart tells the page it is visible again and reloads it when a stored "updateUrl" entry
 * matches the current URL.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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
import com.midevia.magicBox.bean.scanbean;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.JsApiUtils;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.MyNewCaptureActivity;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.CustomeWebViewClient;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class DesignDetailActivity extends BaseActivity {

    private DWebView bwv_designdetail;
    private String designDetailUrl;

    private ConstraintLayout cl_network;
    private TextView tv_load;
    private ConstraintLayout cl_loading;
    private ImageView iv_loading;
    /**
     * Stays "" when the activity starts without a data URI, so designDetailUrl becomes just the
     * base address.
     */
    private String path = "";

    @Override
    public int initLayout() {
        return R.layout.activity_designdetail;
    }

    @Override
    public void initView() {
        bwv_designdetail = findViewById(R.id.bwv_designdetail);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);

        // The flag is static, so it turns off remote debugging for every WebView in the process,
        // not only this one.
        DWebView.setWebContentsDebuggingEnabled(false);

        // The bridge object is registered here, before initData calls loadUrl, so its methods
        // already exist when page scripts first run; the null namespace lets scripts call them by
        // bare method name.
        bwv_designdetail.addJavascriptObject(new JsApiInner(this), null);
        Uri data = getIntent().getData();
        if (data!=null){
            String host = data.getHost();
            host = "//"+host;
            path = data.getEncodedSchemeSpecificPart().replace(host,"");
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
        }
    }

    @Override
    public void initData() {
        // Also used by onRestart, which matches stored update URLs against this exact string.
        designDetailUrl = "https://app.designapp.example"+path;
        // When offline, the page is never loaded here; the offline overlay stays until tv_load's
        // click listener finds a connection.
        if (!OKhttpMain.isNetworkConnected(DesignDetailActivity.this)) {   //显示没有网络链接的提示
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_designdetail.setVisibility(View.GONE);
        } else {
            bwv_designdetail.loadUrl(designDetailUrl);
        }

        // Leaves the screen the same way as onBackPressed: finish first, then
        // SwitchPageUtils.switchPageOut.
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DesignDetailActivity.this.finish();
                SwitchPageUtils.switchPageOut(DesignDetailActivity.this);
            }
        });

        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry tap while still offline does nothing, so the overlay stays visible.
                if (OKhttpMain.isNetworkConnected(DesignDetailActivity.this)) {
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
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // MIXED_CONTENT_NEVER_ALLOW exists only from API 21; with it, a page loaded over https
        // cannot load http sub-resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        bwv_designdetail.setWebViewClient(new CustomeWebViewClient(bwv_designdetail, this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the overlay again on every navigation, including in-page links and
                // reloads, and animates the loading drawable through Glide.
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(DesignDetailActivity.this).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // getProgress runs from 0 to 100, and onPageFinished can fire before loading is
                // complete (for example during redirects), so the overlay is hidden only once
                // progress reaches 100.
                if (bwv_designdetail.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_designdetail.setVisibility(View.VISIBLE);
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

        bwv_designdetail.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title containing "error" in any letter case is only logged; the overlays are
                // not changed.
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
        // Child views are removed before destroy(), and this runs after super.onDestroy().
        bwv_designdetail.removeAllViews();
        bwv_designdetail.destroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Sends the page an "onRestart" call through the bridge so its scripts can refresh; the
        // returned value is ignored.
        bwv_designdetail.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String jsonStr) {
            }
        });
        // Each stored URL that contains designDetailUrl causes a reload, and that entry is removed
        // so the next restart does not reload again; for example, a stored "<base>/a.html?x=1"
        // matches a page URL "<base>/a.html".
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(DesignDetailActivity.this, "updateUrl");
        for (String url:updateUrls){
            if (url.contains(designDetailUrl)){
                bwv_designdetail.reload();
                SharedPreferenceUtil.removeSharedPreference(DesignDetailActivity.this, "updateUrl", url);
            }
        }
    }



    /**
     * These request codes tell onActivityResult which scanner returned, so the two values must
     * differ.
     */
    protected static final int SCAN_CODE = 4;//H5

    protected static final int NEWSCAN_CODE = 5;//H5

    /**
     * Set by mkm_ScanNew and completed by onActivityResult, so the page's callback stays pending
     * while the scanner activity is in front.
     */
    private CompletionHandler<String> scanhandler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the newer scanner, a successful scan with data returns the "codedContent" extra to
        // the page; any other result code completes the callback with "".
        if (requestCode ==NEWSCAN_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String content = data.getStringExtra("codedContent");
                    Log.e("scan:", content);
                    scanhandler.complete(content);
                }
            } else if (scanhandler != null) {
                scanhandler.complete("");
            }
        }
        // For the older scanner, the result is not sent back to the page. Instead, the http or
        // https prefix is removed and the rest is read as "type/id". For example, "…/mat/42"
        // becomes ["mat","42"], which gives "materialsDetail.html?id=42&type=mat", and that is
        // opened through a VIEW intent. Content with any other number of segments is ignored.
        if (requestCode == SCAN_CODE) {
            if (resultCode == RESULT_OK) {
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
        }
    }

    /**
     * Bridge object for page scripts. Both scan methods are written here because they use this
     * activity's startActivityForResult and scanhandler; every other method only passes its call
     * on to JsApiUtils.
     */
    private class JsApiInner extends JsApiUtils {

        public JsApiInner(DesignDetailActivity avtivity) {
            super(avtivity);
        }

        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            // Both CAMERA and READ_EXTERNAL_STORAGE must already be granted. Otherwise a
            // permission dialog is shown with request code 1, and this call does not start the
            // scanner.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(DesignDetailActivity.this, MyCaptureActivity.class);
                // Scanner options: beep and vibrate on a hit, barcodes decoded as well as QR
                // codes, and a framed scan area rather than the full screen. They are passed in
                // the "zxingConfig" extra.
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, SCAN_CODE);
            } else {
                OKhttpMain.getInstance().showLocationPermissionDialog(DesignDetailActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }

        }

        @JavascriptInterface
        public void mkm_ScanNew(Object msg, final CompletionHandler<String> handler) {
            // msg must be a JSON string; it is cast and parsed into a scanbean kept in the static
            // OKhttpMain.scbean, so the value stays after this call returns.
            String data = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(data, scanbean.class);
            // The handler is stored before the permission check, so onActivityResult can complete
            // it once MyNewCaptureActivity returns.
            scanhandler = handler;
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(DesignDetailActivity.this, MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                // Without permission, the page gets an empty result at once instead of waiting,
                // and then the permission dialog is shown.
                handler.complete("");
             OKhttpMain.getInstance().showLocationPermissionDialog(DesignDetailActivity.this, new String[]{Manifest.permission.CAMERA,
                     Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }

        @JavascriptInterface
        @Override
        public void mkm_picmaxormin(Object msg, final CompletionHandler<String> handler) {
            super.mkm_picmaxormin(msg, handler);
        }

        @JavascriptInterface
        @Override
        public void mkm_TestNetSpeed(Object msg) {
            super.mkm_TestNetSpeed(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_ShareWeChat(Object msg) {
            super.mkm_ShareWeChat(msg);
        }

        /**
         * Unlike the other bridge methods, this one takes a Context rather than a message from the
         * page.
         */
        @JavascriptInterface
        @Override
        public boolean isWeixinAvilible(Context context) {
            return super.isWeixinAvilible(context);
        }

        @JavascriptInterface
        @Override
        public void mkm_DownLoadPic(Object msg) {
            super.mkm_DownLoadPic(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_DownLoadPicTwo(Object msg) {
            super.mkm_DownLoadPicTwo(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_ShowToast(Object msg) {
            super.mkm_ShowToast(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_GetIsLoading(Object msg) {
            return super.mkm_GetIsLoading(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_GetPermissionOfOriginPic(Object msg) {
            return super.mkm_GetPermissionOfOriginPic(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_Getlanguage(Object msg) {
            return super.mkm_Getlanguage(msg);
        }

        /**
         * The methods that take a CompletionHandler answer the page asynchronously; when the
         * handler is completed is up to JsApiUtils.
         */
        @JavascriptInterface
        @Override
        public void mkm_StartGPS(Object msg, final CompletionHandler<String> handler) {
            super.mkm_StartGPS(msg, handler);
        }

        @JavascriptInterface
        @Override
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_GetGPS(Object msg, final CompletionHandler<String> handler) {
            super.mkm_GetGPS(msg, handler);
        }

        @JavascriptInterface
        @Override
        public void mkm_GetNetWorkState(Object msg, final CompletionHandler<String> handler) {
            super.mkm_GetNetWorkState(msg, handler);
        }

        @JavascriptInterface
        @Override
        public String mkm_GetIP(Object msg) {
            return super.mkm_GetIP(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_getUserId(Object msg) {
            return super.mkm_getUserId(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_getChannel_id(Object msg) {
            return super.mkm_getChannel_id(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_getCk(Object msg) {
            return super.mkm_getCk(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_getStoreId(Object msg) {
            return super.mkm_getStoreId(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_getPhoneUserInfo(Object msg) {
            return super.mkm_getPhoneUserInfo(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_getProgress(Object msg) {
            return super.mkm_getProgress(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_getBack(Object msg) {
            super.mkm_getBack(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_quit(Object msg) {
            super.mkm_quit(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_cleanCache(Object msg) {
            super.mkm_cleanCache(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_FormRefresh(Object msg) {
            super.mkm_FormRefresh(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_supportAR(Object msg) {
            return super.mkm_supportAR(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_LoginType(Object msg) {
            return super.mkm_LoginType(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_getVersion(Object msg) {
            return super.mkm_getVersion(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_openU3d(Object msg) {
            super.mkm_openU3d(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_SaveString(Object msg) {
            super.mkm_SaveString(msg);
        }

        /**
         * This and mkm_GetAllString return their values directly to the calling script, where
         * mkm_SaveString returns nothing.
         */
        @JavascriptInterface
        @Override
        public String mkm_GetString(Object msg) {
            return super.mkm_GetString(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_TokenOverdue(Object msg) {
            super.mkm_TokenOverdue(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_OpenUrl(Object msg) {
            super.mkm_OpenUrl(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_playVedio(Object msg) {
            super.mkm_playVedio(msg);
        }

        @JavascriptInterface
        @Override
        public void mkm_downloadFileWithDownloadManager(Object msg) {
            super.mkm_downloadFileWithDownloadManager(msg);
        }

        @JavascriptInterface
        @Override
        public String mkm_GetAllString(Object msg) {
            return super.mkm_GetAllString(msg);
        }

        /**
         * This is the last bridge method; it also passes the message through to JsApiUtils
         * unchanged.
         */
        @JavascriptInterface
        @Override
        public void mkm_downloadFileOrOpen(Object msg) {
            super.mkm_downloadFileOrOpen(msg);
        }
    }

    /**
     * Closes the activity even when the WebView has pages in its history; web back navigation is
     * not tried first.
     */
    @Override
    public void onBackPressed() {
        finish();
        SwitchPageUtils.switchPageOut(DesignDetailActivity.this);
    }

}
