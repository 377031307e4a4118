/*
 * Shows the page named by the intent's "url" extra in a DWebView, or an offline panel with a retry
 * button when no connection is found. initData reads the views that initView looks up. The back
 * arrow and the system back key both close the screen with the same exit animation. On returning
 * to the screen, the page is told through the bridge's "onRestart" handler, and it reloads when a
 * stored update entry refers to its URL.
 */
package com.midevia.magicBox.activity;

import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.view.CustomeWebViewClient;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class RedesignActivity extends BaseActivity {

    private DWebView bwv_redesign;
    private String userId;
    private ConstraintLayout cl_network;
    private TextView tv_load;
    private String redesignUrl;

    @Override
    public int initLayout() {
        return R.layout.activity_redesign;
    }

    @Override
    public void initView() {
        bwv_redesign = findViewById(R.id.bwv_redesign);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);
    }

    private SwipeBackLayout mSwipeBackLayout;

    @Override
    public void initData() {
        mSwipeBackLayout = getSwipeBackLayout();
        // Only a swipe starting from the left edge closes this screen.
        mSwipeBackLayout.setDirectionMode(SwipeBackLayout.FROM_LEFT);
        userId = (String) SharedPreferenceUtil.getData(this, "userId", "");
        redesignUrl = getIntent().getStringExtra("url");
        // When the screen opens offline, nothing is loaded until tv_load is tapped with a
        // connection available.
        if (!OKhttpMain.isNetworkConnected(this)) {
            cl_network.setVisibility(View.VISIBLE);
            bwv_redesign.setVisibility(View.GONE);
        } else {
            bwv_redesign.loadUrl(redesignUrl);
        }

        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.redesign_enter, R.anim.redesign_close);
            }
        });
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while still offline does nothing, so the offline panel stays visible.
                if (OKhttpMain.isNetworkConnected(RedesignActivity.this)) {
                    cl_network.setVisibility(View.GONE);
                    bwv_redesign.setVisibility(View.VISIBLE);
                    bwv_redesign.loadUrl(redesignUrl);
                }
            }
        });

        WebSettings webSettings = bwv_redesign.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Mixed-content mode exists only from API 21, so older devices keep the WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        bwv_redesign.setWebViewClient(new CustomeWebViewClient(bwv_redesign, this));
        bwv_redesign.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (!TextUtils.isEmpty(title)) {
                    // The check ignores case, so a title such as "404 Error" matches, but the
                    // match is only logged and the page stays as it is.
                    if (title.toLowerCase().contains("error")) {
                        Log.e("onReceivedTitle", "onReceivedTitle: ");
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.redesign_enter, R.anim.redesign_close);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The child views are detached before the WebView is destroyed, and only after
        // super.onDestroy has run.
        bwv_redesign.removeAllViews();
        bwv_redesign.destroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The value returned by the page is ignored, so the call only notifies the page.
        bwv_redesign.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String retValue) {
            }
        });
        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(this, "updateUrl");
        for (String url : updateUrls) {
            if (url.contains(redesignUrl)) {
                bwv_redesign.reload();
                // The matched entry is removed, so it triggers a reload only once.
                SharedPreferenceUtil.removeSharedPreference(this, "updateUrl", url);
            }
        }
    }
}
