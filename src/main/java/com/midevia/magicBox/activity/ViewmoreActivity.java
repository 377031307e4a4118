/*
 * Shows the page named by the intent's "url" extra in a DWebView, with an offline panel and a
 * retry button when there is no network. initView binds the views, and initData loads the page or
 * shows the offline panel, then configures the web settings. The back button and the error back
 * icon both finish the activity with the same animation pair. onRestart tells the page through the
 * "onRestart" bridge handler and reloads it when a stored "updateUrl" entry contains the current
 * URL.
 */
package com.midevia.magicBox.activity;

import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.SharedPreferenceUtil;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class ViewmoreActivity extends BaseActivity {
    private DWebView bwv_viewmore;
    private TextView tv_load;
    private ConstraintLayout cl_network;
    private SwipeBackLayout mSwipeBackLayout;
    private String viewmoreUrl;
    private String userId;

    @Override
    public int initLayout() {
        return R.layout.activity_viewmore;
    }

    @Override
    public void initView() {
        bwv_viewmore = findViewById(R.id.bwv_viewmore);
        cl_network = findViewById(R.id.cl_network);
        tv_load = findViewById(R.id.tv_load);


    }

    @Override
    public void initData() {
        /*滑动返回*/
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setDirectionMode(SwipeBackLayout.FROM_LEFT);

        userId = (String) SharedPreferenceUtil.getData(ViewmoreActivity.this, "userId", "");

        viewmoreUrl = getIntent().getStringExtra("url");
        // When offline, the page is not loaded here at all, and only the retry button at tv_load
        // can load it later.
        if (!OKhttpMain.isNetworkConnected(this)) {
            cl_network.setVisibility(View.VISIBLE);
            bwv_viewmore.setVisibility(View.GONE);
        } else {
            bwv_viewmore.loadUrl(viewmoreUrl);
        }

        findViewById(R.id.iv_errback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.redesign_enter, R.anim.redesign_close);
            }
        });

        // While still offline the click does nothing, so the offline panel stays visible until a
        // tap made with a working network.
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (OKhttpMain.isNetworkConnected(ViewmoreActivity.this)) {
                    cl_network.setVisibility(View.GONE);
                    bwv_viewmore.setVisibility(View.VISIBLE);
                    bwv_viewmore.loadUrl(viewmoreUrl);
                }
            }
        });

        // These settings are applied after loadUrl above has been issued, and they also govern the
        // later loads from the retry button and from reload in onRestart.
        WebSettings webSettings = bwv_viewmore.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // setMixedContentMode exists only from API 21, so older devices keep the platform's
        // default mixed-content behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.redesign_enter, R.anim.redesign_close);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Child views are removed before destroy, and both run after super.onDestroy, so the web
        // view is the last thing torn down.
        bwv_viewmore.removeAllViews();
        bwv_viewmore.destroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // No arguments are sent and the returned value is ignored, so this only signals the page
        // that the activity came back to the foreground.
        bwv_viewmore.callHandler("onRestart", null, new OnReturnValue<String>() {
            @Override
            public void onValue(String retValue) {
            }
        });

        String[] updateUrls = SharedPreferenceUtil.getSharedPreference(ViewmoreActivity.this, "updateUrl");
        // A match is a substring test, so a stored entry "page?id=3" matches a current URL "page".
        // Each matching entry causes one reload and its own removal, so two matches reload twice.
        for (String url : updateUrls) {
            if (url.contains(viewmoreUrl)) {
                bwv_viewmore.reload();
                SharedPreferenceUtil.removeSharedPreference(ViewmoreActivity.this, "updateUrl", url);
            }
        }
    }
}
