/*
 * Shows a web page in a DSBridge DWebView and gives that page native QR and barcode scanning plus
 * the shared bridge calls of JsApiUtils. initView binds the views, registers JsApiInner as the
 * page's bridge object and reduces an incoming deep-link URI to a path. initData builds the page
 * address from that path, so initView must run first; it then loads the page or shows the offline
 * panel, and sets up the WebView clients. The page's scan calls start one of two capture
 * activities, and onActivityResult either completes the JavaScript callback kept in scanhandler or
 * turns the scan into a new deep-link intent. onRestart notifies the page and reloads it when a
 * stored update entry names the current address.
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

public class GoodsActivity extends BaseActivity {
    private DWebView bwv_goods;
    private ConstraintLayout cl_network;
    private TextView tv_load;
    private ConstraintLayout cl_loading;
    private ImageView iv_loading;
    /**
     * Request codes that let onActivityResult tell the older scanner (mkm_Scan, 4) from the
     * callback-based one (mkm_ScanNew, 5).
     */
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    private String skuDetailUrl;
    /**
     * Callback from the latest mkm_ScanNew call; onActivityResult completes it with the scanned
     * text, or with "" when the scan does not return RESULT_OK.
     */
    private CompletionHandler<String> scanhandler;
    /**
     * Stays "" when no deep link arrives, so initData then loads the bare base address.
     */
    private String path = "";

    @Override
    public int initLayout() {
        return R.layout.activity_goods;
    }

    @Override
    public void initView() {
        bwv_goods = findViewById(R.id.bwv_goods);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);
        DWebView.setWebContentsDebuggingEnabled(false);
        // A null namespace exposes JsApiInner's methods to the page under their bare names, such
        // as mkm_Scan.
        bwv_goods.addJavascriptObject(new JsApiInner(this), null);

        Uri uri = getIntent().getData();
        if (uri != null) {
            // keep only the part after "//host"
            String host = uri.getHost();
            host = "//" + host;
            path = uri.getEncodedSchemeSpecificPart().replace(host, "");
            // the part must continue the base address, not extend its authority
            if (!isRelativeToBase(path)) {
                path = "";
            }
        }
    }

    /**
     * Accepts a path suffix only if it starts with '/', '?' or '#', so that appending it to the
     * base address keeps the same host. A suffix such as ".other/x" would be glued onto the host
     * name and is rejected. Null and empty suffixes count as valid, since appending nothing leaves
     * the base address unchanged.
     */
    private static boolean isRelativeToBase(String part) {
        if (part == null || part.isEmpty()) {
            return true;
        }
        char first = part.charAt(0);
        return first == '/' || first == '?' || first == '#';
    }

    @Override
    public void initData() {
        // Concatenation is valid because initView has already limited path to "" or a suffix
        // starting with '/', '?' or '#'.
        skuDetailUrl = "https://app.vendor.example" + path;

        // When offline the page is not loaded at all: only the network panel shows, and tv_load
        // retries the load later.
        if (!OKhttpMain.isNetworkConnected(this)) {
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_goods.setVisibility(View.GONE);
        } else {
            bwv_goods.loadUrl(skuDetailUrl);
        }

        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(GoodsActivity.this);
            }
        });

        // Retries the load only while a connection exists; otherwise the tap does nothing and the
        // network panel stays visible.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OKhttpMain.isNetworkConnected(GoodsActivity.this)) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_goods.setVisibility(View.VISIBLE);
                    bwv_goods.loadUrl(skuDetailUrl);
                }
            }
        });

        WebSettings webSettings = bwv_goods.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // On API 21 and above, http subresources inside an https page are blocked.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        bwv_goods.setWebViewClient(new CustomeWebViewClient(bwv_goods, this) {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // Each page start shows the loading overlay again and plays the animated loading
                // drawable through Glide.
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(GoodsActivity.this).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // onPageFinished can fire before the page is fully loaded, so the overlay is
                // hidden and the WebView shown only once progress reports 100.
                if (bwv_goods.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_goods.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    return;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });
        bwv_goods.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Only logs when the page title contains "error" in any letter case; the view
                // itself is left unchanged.
                if (!TextUtils.isEmpty(title) && title.toLowerCase().contains("error")) {
                    Log.e("onReceivedTitle", "onReceivedTitle: ");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches child views before destroy so the WebView is torn down after the activity.
        bwv_goods.removeAllViews();
        bwv_goods.destroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells the page through the bridge handler "onRestart" that the activity is visible
        // again; the returned value is ignored.
        bwv_goods.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String value) {}
        });

        // Stored "updateUrl" entries mark pages that need a refresh. Each entry containing
        // skuDetailUrl triggers a reload and is then removed, so it acts only once. Several
        // matching entries cause several reload calls.
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(this, "updateUrl");
        for (String url : updateUrls) {
            if (url.contains(skuDetailUrl)) {
                bwv_goods.reload();
                SharedPreferenceUtil.removeSharedPreference(this, "updateUrl", url);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the callback-based scanner. A successful result with data hands the decoded
        // text to the page. Any other result code completes the callback with "", so the page's
        // call does not stay pending.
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
                content = content.replace("http://v.designapp.example/", "")
                        .replace("https://v.designapp.example/", "");
                Log.e("scan:", content);
                String[] datas = content.split("/");
                if (datas.length == 2) {
                    content = "materialsDetail.html?id=" + datas[1] + "&type=" + datas[0];
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/"+content));
                    startActivity(intent);
                }
            }
        }
    }


    /**
     * Bridge object that the page calls by method name. The two scan methods are implemented here
     * because they need this activity's request codes and scanhandler; every other method
     * delegates unchanged to JsApiUtils.
     */
    private class JsApiInner extends JsApiUtils {

        public JsApiInner(GoodsActivity avtivity) {
            super(avtivity);
        }

        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            // Scanning needs both camera and external-storage read permission. Without either one,
            // the permission dialog is shown with request code 1, and no result reaches the page.
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(GoodsActivity.this, MyCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                // Beep, vibrate, decode barcodes as well as QR codes, and scan in a framed area
                // rather than full screen.
                config.setPlayBeep(true);//是否播放扫描声音
                config.setShake(true);//是否震动
                config.setDecodeBarCode(true);//是否扫描条形码
                config.setFullScreenScan(false);//是否全屏扫描
                intent.putExtra("zxingConfig", config);

                // The result returns through onActivityResult under SCAN_CODE, where it is turned
                // into a deep-link intent rather than sent back to the page.
                startActivityForResult(intent, SCAN_CODE);
            } else {
                OKhttpMain.getInstance().showLocationPermissionDialog(GoodsActivity.this, new
                        String[]{Manifest.permission.CAMERA, Manifest.permission
                        .READ_EXTERNAL_STORAGE}, 1);
            }
        }

        @JavascriptInterface
        public void mkm_ScanNew(Object msg, CompletionHandler<String> handler){
            // msg must be a JSON string. It is parsed into a scanbean and stored in the static
            // OKhttpMain.scbean, where other code can read the settings for this scan.
            String data = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(data, scanbean.class);
            // Stored before the permission check, so later results always go to the most recent
            // caller; an earlier pending callback is replaced.
            scanhandler = handler;
            if (ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(GoodsActivity.this, MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音
                config.setShake(true);//是否震动
                config.setDecodeBarCode(true);//是否扫描条形码
                config.setFullScreenScan(false);//是否全屏扫描
                intent.putExtra("zxingConfig", config);

                // The result returns through onActivityResult under NEWSCAN_CODE, which completes
                // scanhandler.
                startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                // Without permission the callback is completed with "" at once, so the page is not
                // left waiting while the permission dialog is open.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(GoodsActivity.this, new
                        String[]{Manifest.permission.CAMERA, Manifest.permission
                        .READ_EXTERNAL_STORAGE}, 1);
            }
        }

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
        // Back closes this screen directly instead of navigating back through the WebView history,
        // and then applies SwitchPageUtils' exit handling, as the error-back button does.
        finish();
        SwitchPageUtils.switchPageOut(this);
    }
}
