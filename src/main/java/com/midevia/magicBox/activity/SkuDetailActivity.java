/*
 * Shows one page of the app's web site in a DWebView and lets that page call native features
 * through a JavaScript bridge. initView reads the path from the deep-link URI that opened the
 * activity, and initData must then append that path to the fixed base URL, load it, and set up the
 * web settings and clients. Most bridge calls are forwarded to the shared helper class. The two
 * scan calls open capture screens, and onActivityResult routes each result by request code: the
 * new scan answers the waiting JavaScript callback, and the old scan turns the scanned link into a
 * new deep link. When the activity restarts, it tells the page and reloads it if the URL was saved
 * in shared preferences as needing a refresh.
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

public class SkuDetailActivity extends BaseActivity {

    private DWebView bwv_skudetail; //webview对象
    private ConstraintLayout cl_network,cl_loading;
    private TextView tv_load;
    /**
     * path starts as "", so an intent without a URI loads just the base URL.
     */
    private String skuDetailUrl, path = "";
    private ImageView iv_loading;
    /**
     * SCAN_CODE and NEWSCAN_CODE let onActivityResult tell the two capture screens apart.
     */
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    /**
     * Holds the JavaScript callback of the latest mkm_ScanNew call until onActivityResult
     * completes it; each new call replaces it.
     */
    private CompletionHandler<String> scanhandler;
    @Override
    public int initLayout() {
        return R.layout.activity_skudetail;
    }

    @Override
    public void initView() {
        bwv_skudetail = findViewById(R.id.bwv_skudetail);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
        cl_loading = findViewById(R.id.cl_loading);
        iv_loading = findViewById(R.id.iv_loading);
        // This static switch applies to every WebView in the process, not only this one.
        DWebView.setWebContentsDebuggingEnabled(false);
        // Registered with no namespace, so the page calls the bridge methods by their bare names.
        bwv_skudetail.addJavascriptObject(new JsApiInner(this), null);
        Uri intentData = getIntent().getData();
        if (intentData != null) {
            String host = intentData.getHost();
            host = "//" + host;
            // String.replace removes every occurrence of "//host", not only the leading one.
            path = intentData.getEncodedSchemeSpecificPart().replace(host, "");
            // Makes sure a non-empty path starts with a slash so it joins the base URL cleanly; an
            // empty path stays empty.
            if (!TextUtils.isEmpty(path) && !path.startsWith("/")) {
                path = "/" + path;
            }
        }
    }

    private class JsApiInner extends JsApiUtils {

        public JsApiInner(SkuDetailActivity avtivity) {
            super(avtivity);
        }

        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            // Scanning needs both the camera and read-storage permissions; if either is missing,
            // nothing is scanned.
            int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            int storagePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
                // msg is not used here; the scanner settings are fixed.
                Intent intent = new Intent(SkuDetailActivity.this, MyCaptureActivity.class);
                /*ZxingConfig是配置类  可以设置是否显示底部布局，闪光灯，相册，是否播放提示音  震动等动能*/
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);//是否全屏扫描  设为false则只会在扫描框中扫描
                intent.putExtra("zxingConfig", config);
                // The result arrives in the SCAN_CODE branch of onActivityResult, not through any
                // JavaScript callback.
                startActivityForResult(intent, SCAN_CODE);
            } else {
                // After the permission dialog (request code 1), the page gets no answer and has to
                // call again.
                OKhttpMain.getInstance().showLocationPermissionDialog(SkuDetailActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }
        }

        @JavascriptInterface
        public void mkm_ScanNew(Object msg, final CompletionHandler<String> handler) {
            // msg must be a JSON string; any other type makes this cast throw.
            String data = (String) msg;
            Gson gson = new Gson();
            // The parsed request is kept in a static field, so it stays set after this call
            // returns.
            OKhttpMain.scbean = gson.fromJson(data,scanbean.class);
            // Saved before the permission check so onActivityResult can find it.
            scanhandler = handler;
            int cameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
            int storagePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
            if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(SkuDetailActivity.this, MyNewCaptureActivity.class);
                /*ZxingConfig是配置类  可以设置是否显示底部布局，闪光灯，相册，是否播放提示音  震动等动能*/
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);//是否全屏扫描  设为false则只会在扫描框中扫描
                intent.putExtra("zxingConfig", config);
                startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                // Completes the call at once with an empty string so the JavaScript side does not
                // wait forever while permissions are requested.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(SkuDetailActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }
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

    @Override
    public void initData() {
        skuDetailUrl = "https://app.vendor.example" + path;
        // With no network the page is not loaded: the offline panel is shown, and tv_load offers a
        // retry.
        if(!OKhttpMain.isNetworkConnected(this)){
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_skudetail.setVisibility(View.GONE);
        }
        else {
            bwv_skudetail.loadUrl(skuDetailUrl);
        }
        // Closes the screen from the offline panel, with the exit page transition.
        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(SkuDetailActivity.this);
            }
        });
        // Retry does nothing while the device is still offline; once online, it swaps the offline
        // panel for the web view and loads the same URL.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(OKhttpMain.isNetworkConnected(SkuDetailActivity.this)){
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_skudetail.setVisibility(View.VISIBLE);
                    bwv_skudetail.loadUrl(skuDetailUrl);
                }
            }
        });
        WebSettings myWebSettings = bwv_skudetail.getSettings();
        // 支持Js功能
        myWebSettings.setJavaScriptEnabled(true);
        //加载本地文件
        myWebSettings.setAllowFileAccess(true);
        // 设置缓存
        myWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 支持优先级  支持多窗口
        myWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        myWebSettings.setSupportMultipleWindows(true);
        // 打开localStorage 打开应用缓存
        myWebSettings.setDomStorageEnabled(true);
        myWebSettings.setAppCacheEnabled(true);
        myWebSettings.setMediaPlaybackRequiresUserGesture(false);
        myWebSettings.setPluginState(WebSettings.PluginState.ON);
        // Mixed-content modes exist from Lollipop on; NEVER_ALLOW stops the HTTPS page from
        // loading plain-HTTP resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        bwv_skudetail.setWebViewClient(new CustomeWebViewClient(bwv_skudetail, this) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, redirects included, shows the loading overlay and plays the
                // animated loading drawable in it.
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(SkuDetailActivity.this)
                        .load(R.drawable.loading)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(iv_loading);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can run before the load is complete, so the overlay is hidden
                // only once the progress reports 100.
                if (bwv_skudetail.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_skudetail.setVisibility(View.VISIBLE);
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
        // Replacing the chrome client only adds logging when a page title contains "error" in any
        // letter case; nothing is shown to the user.
        bwv_skudetail.setWebChromeClient(new WebChromeClient() {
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
        // Child views are removed before destroy(); after destroy() the web view must not be used
        // again.
        bwv_skudetail.removeAllViews();
        bwv_skudetail.destroy();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // New scan: the decoded text goes to the waiting JavaScript callback. A cancel or any
            // other non-OK result completes it with "" if a callback is stored.
            if (requestCode == NEWSCAN_CODE) {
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
        // Old scan: the scanned link becomes an in-app deep link instead of a reply to the page.
        if (requestCode == SCAN_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String content = data.getStringExtra("codedContent");
                    Log.e("scan:", content);
                    content = content.replace("http://v.designapp.example/", "")
                            .replace("https://v.designapp.example/", "");
                    Log.e("scan:", content);//sku/2222
                    // "sku/2222" splits into ["sku", "2222"] and becomes
                    // "materialsDetail.html?id=2222&type=sku". Text with any other number of
                    // segments, such as an unrelated link, is ignored.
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tells the page it is visible again; the return value is ignored.
        bwv_skudetail.callHandler("onRestart",null, new OnReturnValue<String>() {
            @Override
            public void onValue(String s) {

            }
        });
        // Entries saved under "updateUrl" mark pages to refresh. An entry matches if it contains
        // this page's full URL, and each matching entry triggers a reload and is then removed, so
        // it is handled only once.
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(this,"updateUrl");
        for (String url : updateUrls) {
            if (url.contains(skuDetailUrl)) {
                bwv_skudetail.reload();
                SharedPreferenceUtil.removeSharedPreference(this,"updateUrl",url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // If MainActivity is not already running, as when this screen was opened from outside
        // through a deep link, it is started first so that going back reaches the main screen;
        // mk_url is cleared at the same time.
        if(!OKhttpMain.getInstance().isLaunchedActivity(this, MainActivity.class)){
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            OKhttpMain.getInstance().mk_url = "";
        }
        // The screen always closes with the exit transition, whichever branch ran.
        finish();
        SwitchPageUtils.switchPageOut(this);
    }
}
