/*
 * OA login screen. Two text watchers share the last username and password text and enable the
 * login button only when both are non-empty. A click checks the network, hides the keyboard and
 * posts the trimmed credentials through OKhttpMain.Login. A reply with code 200 stores the session
 * values in shared preferences and opens MainActivity. Any other code is turned into a message in
 * two steps: OKhttpMain.Login_Errcode_manager maps the code to a key, and the static
 * Login_Context_manager, filled in initData, maps that key to display text.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.PacaBean;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.OnMultiClickListener;

import java.util.HashMap;

/**
 * oa--登录
 */
public class OaActivity extends BaseActivity {

    private ImageView iv_back, visibletoggle_password;
    private TextView tv_login_oa, tv_tips, tv_permission_apply;
    private EditText et_password, et_username;
    private RelativeLayout rl_back;
    /**
     * False while the password is masked. Each tap of the eye icon flips it.
     */
    private boolean togglestate = false;
    /**
     * The last text seen by each field's watcher. Each watcher reads the other field's value to
     * decide whether login can be enabled.
     */
    private String usernameText, passwordText;
    private View v_username, v_password;
    /**
     * Static, so one map is shared by every instance. initData puts the same keys each time, so a
     * new instance replaces the values and the map does not grow.
     */
    public static final HashMap<String, String> Login_Context_manager = new HashMap<>();

    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        rl_back = findViewById(R.id.rl_back);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        // password最大输入长度20
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(20)};
        // setFilters replaces any filters set in the layout with this single length limit.
        et_password.setFilters(filters);

        visibletoggle_password = findViewById(R.id.visibletoggle_password);
        tv_login_oa = findViewById(R.id.tv_login_oa);
        tv_tips = findViewById(R.id.tv_tips);
        tv_permission_apply = findViewById(R.id.tv_permission_apply);
        v_username = findViewById(R.id.v_username);
        v_password = findViewById(R.id.v_password);
    }

    @Override
    public void initData() {
        // The "*" in the shared failure template is replaced with "OA".
        Login_Context_manager.put("login.service_err", getString(R.string.hybrisloginfail).replace("*", "OA"));
        Login_Context_manager.put("login.account_not_exists", getString(R.string.noaccount));
        Login_Context_manager.put("login.password_error", getString(R.string.wrongnum));
        Login_Context_manager.put("login.prevent_login", getString(R.string.noaccountforwang5));
        Login_Context_manager.put("login.account_expired", getString(R.string.pastdueforwang));
        Login_Context_manager.put("login.no_store", getString(R.string.noaccountforwangtwo));
        Login_Context_manager.put("login.no_channele", getString(R.string.noaccountforwang));
        Login_Context_manager.put("login.reset_psasword", getString(R.string.resetpassword));

        // The underline is highlighted while the field has focus. On losing focus it reverts only
        // when the field is empty, so a filled field keeps the highlight.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v_username.setBackgroundColor(getResources().getColor(R.color.menuText));
                } else {
                    if (TextUtils.isEmpty(et_username.getText().toString())) {
                        v_username.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }
            }
        });
        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v_password.setBackgroundColor(getResources().getColor(R.color.menuText));
                } else {
                    if (TextUtils.isEmpty(et_password.getText().toString())) {
                        v_password.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }
            }
        });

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
                // Each watcher checks the other field's last
                // value, so login is enabled only when both are non-empty. Before the first edit
                // the value is null, which isEmpty treats as empty.
                usernameText = s.toString();
                if (TextUtils.isEmpty(usernameText)) {
                    tv_login_oa.setEnabled(false);
                    tv_login_oa.setBackground(getResources().getDrawable(R.color.loginlogin));
                } else {
                    // When the password is still empty, the button is left as it is rather than
                    // disabled.
                    if (!TextUtils.isEmpty(passwordText)) {
                        tv_login_oa.setEnabled(true);
                        tv_login_oa.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }
            }
        });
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
                // Mirrors the username watcher with the roles of the two fields swapped.
                passwordText = s.toString();
                if (TextUtils.isEmpty(passwordText)) {
                    tv_login_oa.setEnabled(false);
                    tv_login_oa.setBackground(getResources().getDrawable(R.color.loginlogin));
                } else {
                    if (!TextUtils.isEmpty(usernameText)) {
                        tv_login_oa.setEnabled(true);
                        tv_login_oa.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }
            }
        });
        // 密码的可见按钮
        visibletoggle_password.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                // 切换密码的可见性
                if (togglestate) {
                    // 如果togglestate为真，设置为不可见
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.hidepassword);
                    // Moves the cursor back to the end of the text after the transformation is
                    // swapped. The same is done in the other branch.
                    et_password.setSelection(et_password.getText().toString().length());
                } else {
                    // 如果togglestate为假，设置为可见
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.showpassword);
                    et_password.setSelection(et_password.getText().toString().length());
                }
                // Flipped after the view is updated, so the branch above tests the state that was
                // in effect before this tap.
                togglestate = !togglestate;
            }
        });
        // The prompt string is parsed as HTML, so markup in it is rendered.
        tv_tips.setText(Html.fromHtml(getString(R.string.oa_prompt)));
        tv_login_oa.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // Without a connection no request is sent. Otherwise a "landing" toast is shown
                // while the request runs.
                if (!OKhttpMain.isNetworkConnected(OaActivity.this)) {
                    CustomeToast.showText(OaActivity.this, getString(R.string.nonetwork), true);
                    return;
                } else {
                    CustomeToast.showText(OaActivity.this, getString(R.string.landing), true);
                }
                InputMethodManager imm = (InputMethodManager)
                        OaActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The service lookup can return null, and in that case the keyboard is left as it
                // is.
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Values are trimmed here while the watchers test the untrimmed text, so a field
                // holding only spaces enables the button and is sent as an empty string.
                String username = et_username.getText().toString().trim();
                String password = et_password.getText().toString().trim();
                // Only module, action, username and password carry values. store_id, local, token
                // and channel_id are passed as empty strings.
                sendLogin("bacount", "loginOAsign", "", "", username, password, "", "");
            }
        });
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.redesign_enter, R.anim.redesign_close);
            }
        });
        // 申请 OA 权限
        tv_permission_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OaActivity.this, PermissionApplyActivity.class));
                SwitchPageUtils.switchPageEnter(OaActivity.this);
            }
        });
    }

    private void sendLogin(String module, String action, String store_id, String local, String username, String password,
                           String token, String channel_id) {
        OKhttpMain.getInstance().Login(module, action, store_id, local, username, password, token, channel_id,
                OaActivity.this, new GetDataListener<Object>() {
                    @Override
                    public void onSuccess(String msg, Object bean) {
                        super.onSuccess(msg, bean);
                        // The cast holds because PacaBean.class is passed as the parse target at
                        // the end of the call.
                        PacaBean pacaBean = (PacaBean) bean;
                        int err = pacaBean.getErr();
                        if (err == 200) {
                            String userId = pacaBean.getVal().getUserId();
                            String token = pacaBean.getVal().getToken();
                            String store_id = pacaBean.getVal().getStore_id();
                            String channel_id = pacaBean.getVal().getUserType().getChannel_id();
                            // Six values are stored: the session ids, the token, a "login" status
                            // and a tag that marks this as an OA login.
                            SharedPreferenceUtil.saveData(OaActivity.this, "userId", userId);
                            SharedPreferenceUtil.saveData(OaActivity.this, "token", token);
                            SharedPreferenceUtil.saveData(OaActivity.this, "store_id", store_id);
                            SharedPreferenceUtil.saveData(OaActivity.this, "loginstatus", "login");
                            SharedPreferenceUtil.saveData(OaActivity.this, "LoginTag", "hickory.oa.login");
                            SharedPreferenceUtil.saveData(OaActivity.this, "channel_id", channel_id);
                            Intent intent = new Intent(OaActivity.this, MainActivity.class);
                            startActivity(intent);
                            SwitchPageUtils.switchPageEnter(OaActivity.this);
                            // Finishing removes the login screen from the back stack, so Back from
                            // MainActivity does not return here.
                            finish();
                        } else {
                            // Example: if the code maps to "login.password_error", the wrongnum
                            // text is shown. A code with no entry gives "", which has no text, so
                            // the generic failure text is shown with the number appended, for
                            // example the code 503.
                            String errdes = OKhttpMain.Login_Errcode_manager.get(err) == null ? "" :
                                    OKhttpMain.Login_Errcode_manager.get(err);
                            String message = Login_Context_manager.get(errdes) == null ?
                                    getString(R.string.loginfail) + err :
                                    Login_Context_manager.get(errdes);

                            // The toast is posted to the UI thread, whichever thread delivers the
                            // callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomeToast.showText(OaActivity.this, message, true);
                                }
                            });

                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorMsg) {
                        super.onFailure(e, errorMsg);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Every transport failure shows the same generic server-exception
                                // text for a long duration. errorMsg is not used.
                                CustomeToast.showText(OaActivity.this, getString(R.string.ServerException), Toast.LENGTH_LONG, true);
                            }
                        });


                    }
                }, PacaBean.class);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default Back handling: super is not called, the screen finishes and the
        // exit transition is applied.
        finish();
        SwitchPageUtils.switchPageOut(OaActivity.this);
    }

    @Override
    public int initLayout() {
        return R.layout.activity_oa;
    }
}
