package com.midevia.magicBox.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.midevia.magicBox.activity.MainActivity;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import wendu.dsbridge.DWebView;

public class CustomeWebViewClient extends WebViewClient {

    private DWebView webView;
    private ProgressDialog progressDialog;
    private Activity mActivity;
    public CustomeWebViewClient(DWebView webView, Activity mActivity){
        this.webView = webView;
        this.mActivity = mActivity;
    }
    /**
     * The base implementation of this overload forwards to the String overload below, so the mkbox
     * handling still runs on newer API levels.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        Log.e("wzcweburl",url);
        try {
            if (url.startsWith("mkbox://")) {
                // Milliseconds since the epoch, kept as text.
                String currentTime = System.currentTimeMillis() + "";
                // Uses the previous visit of the same URL, or currentTime on the first visit; e.g.
                // a first visit at 1000 gives 1000, and a second at 5000 gives 1000 and stores
                // 5000.
                String lastTime = MainActivity.URL_Time.get(url) == null ? currentTime : MainActivity.URL_Time.get(url);
                MainActivity.URL_Time.put(url, currentTime);
                // Both values fall back to "" when nothing is stored.
                String user_id = (String) SharedPreferenceUtil.getData(mActivity, "userId", "");
                String token = (String) SharedPreferenceUtil.getData(mActivity, "token", "");
                OKhttpMain.getInstance().RecordForChangeMkbox(user_id, token, "hickory.user.browsing", "", url, currentTime, lastTime, "app", "android", null, new GetDataListener<Object>() {});
                Map<String, Object> map_data = new HashMap<>();
                map_data.put("enterTime", currentTime);
                map_data.put("endTime", lastTime);
                map_data.put("url", url);
                try {
                    // If the launching intent has no data Uri, requireNonNull throws, the
                    // exception is caught, and last_url is left out of the map.
                    map_data.put("last_url", Objects.requireNonNull(mActivity.getIntent().getData()).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                OKhttpMain.getInstance().RecordGinkgo("", "hickory.view.app", "", map_data, mActivity, new GetDataListener<Object>() {});
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Request code 10 routes the result to this activity's onActivityResult.
                mActivity.startActivityForResult(intent, 10);
                if (url.indexOf("mkbox://home") != -1) {
                    mActivity.overridePendingTransition(0, 0);
                } else {
                    SwitchPageUtils.switchPageEnter(mActivity);

                }
                // true stops the WebView from loading the mkbox URL itself.
                return true;
            }
        }
        catch (Exception e){

            // Any exception while recording or launching, e.g. no activity handling the URL,
            // returns false so the WebView handles the URL itself.
            return false;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }
}
