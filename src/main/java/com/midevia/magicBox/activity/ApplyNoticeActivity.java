package com.midevia.magicBox.activity;

import android.view.View;

import com.midevia.magicBox.R;
import com.midevia.magicBox.utils.SwitchPageUtils;

/**
 * Shown after an OA access request was accepted by the server: the request was submitted and
 * will be reviewed. Back closes it.
 */
public class ApplyNoticeActivity extends BaseActivity {

    @Override
    public int initLayout() {
        return R.layout.activity_apply_notice;
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
        findViewById(R.id.rl_notice_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(ApplyNoticeActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        SwitchPageUtils.switchPageOut(this);
    }
}
