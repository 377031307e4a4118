/*
 * Takes the applicant details passed from PermissionApplyActivity, asks for a username and
 * password, and sends two requests in sequence. The first request, OAsignin, checks the
 * credentials. Only when its PacaBean reply has err 200 does the second request, ApplyOaVerify,
 * send the credentials together with the four applicant fields. An err 200 reply to the second
 * request opens ApplyNoticeActivity and closes this screen. An err 400 reply to either request
 * shows the server message, and any other code does nothing. Two text watchers share cached
 * username and password fields to enable the button only when both are non-empty.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.PacaBean;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.OnMultiClickListener;

public class PermissionCheckActivity extends BaseActivity {

    private ImageView iv_back;
    private RelativeLayout rl_back;
    private EditText et_username;
    private EditText et_password;
    private TextView tv_login_check;
    /**
     * Both stay null until their field's watcher first fires, and TextUtils.isEmpty treats null as
     * empty.
     */
    private String usernameText;
    private String passwordText;
    /**
     * Filled from the intent extras in initData and held for sendApply.
     */
    private String name;
    private String depaetment;
    private String phone;
    private String email;

    @Override
    public int initLayout() {
        return R.layout.activity_permission_check;
    }

    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        rl_back = findViewById(R.id.rl_back);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        tv_login_check = findViewById(R.id.tv_login_check);
    }

    @Override
    public void initData() {
        // These keys must match those put by PermissionApplyActivity, including the spelling
        // "depaetment".
        Bundle bundle  = getIntent().getExtras();
        name = bundle.getString("name");
        depaetment = bundle.getString("depaetment");
        phone = bundle.getString("phone");
        email = bundle.getString("email");
        tv_login_check.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Connectivity is checked before anything is read or sent. When offline, only the
                // nonetwork toast is shown and no request is made.
                if (!OKhttpMain.isNetworkConnected(PermissionCheckActivity.this)) {
                    CustomeToast.showText(PermissionCheckActivity.this, getString(R.string.nonetwork), true);
                } else {
                    String username = et_username.getText().toString().trim();
                    String password = et_password.getText().toString().trim();
                    sendCheck(username,password);
                }
            }
        });

        //返回
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                SwitchPageUtils.switchPageOut(PermissionCheckActivity.this);
            }
        });

        //监听输入框字符串的变化，判断登录按钮是否可点击
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {
                // Once both fields are non-empty, the button stays enabled until one of them
                // becomes empty again.
                usernameText = s.toString();
                if (TextUtils.isEmpty(usernameText)){
                    tv_login_check.setEnabled(false);
                    tv_login_check.setBackground(getResources().getDrawable(R.color.loginlogin));
                }else {
                    if (!TextUtils.isEmpty(passwordText)){
                        tv_login_check.setEnabled(true);
                        tv_login_check.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }
            }
        });

        //监听输入框字符串的变化，判断登录按钮是否可点击
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {
                passwordText = s.toString();
                if (TextUtils.isEmpty(passwordText)){
                    tv_login_check.setEnabled(false);
                    tv_login_check.setBackground(getResources().getDrawable(R.color.loginlogin));
                }else {
                    if (!TextUtils.isEmpty(usernameText)){
                        tv_login_check.setEnabled(true);
                        tv_login_check.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }
            }
        });
    }

    private void sendCheck(String user,String pass) {
        // The reply is cast to PacaBean, the class passed as the last argument. Err 200 chains
        // straight into sendApply with the same credentials.
        OKhttpMain.getInstance().OAsignin("bacount","OAsignin", user, pass, mContext, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object o) {
                super.onSuccess(msg, o);
                PacaBean pacaBean = (PacaBean) o;
                int code = pacaBean.getErr();
                if (code == 200) {
                    sendApply(user,pass,name,depaetment,phone,email);
                } else if (code == 400) {
                    String errmsg = pacaBean.getMsg();
                    // The toast is posted with runOnUiThread so that it is shown on the main
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomeToast.showText(PermissionCheckActivity.this, errmsg);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {
                super.onFailure(e, errorMsg);
            }
        }, PacaBean.class);
    }

    private void sendApply(String user,String pass,String name,String department,String phone,String email) {
        // Sends the checked credentials plus the name, department, phone and email captured from
        // the first screen.
        OKhttpMain.getInstance().ApplyOaVerify("bacount","ApplyOaVerify", user, pass, name, department, phone, email, mContext, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object o) {
                super.onSuccess(msg, o);
                PacaBean pacaBean = (PacaBean) o;
                int code = pacaBean.getErr();
                if (code == 200) {
                    Intent intent = new Intent(PermissionCheckActivity.this,ApplyNoticeActivity.class);
                    startActivity(intent);
                    SwitchPageUtils.switchPageEnter(PermissionCheckActivity.this);
                    // finish runs after the new screen starts, so going back from the notice skips
                    // this screen.
                    finish();
                } else if (code == 400) {
                    String errmsg = pacaBean.getMsg();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomeToast.showText(PermissionCheckActivity.this, errmsg);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {
                super.onFailure(e, errorMsg);
            }
        }, PacaBean.class);
    }

    @Override
    public void onBackPressed() {
        // Matches the back row: finish, then the exit transition.
        finish();
        SwitchPageUtils.switchPageOut(PermissionCheckActivity.this);
    }
}
