/*
 * Runs the phone-number login screen. initView binds the widgets and caps the password length, and
 * initData then wires the listeners onto them, so it must run after initView. The two text
 * watchers share usernameText and passwordText so that the login button is enabled only while both
 * fields hold text. A click on it checks the network and the number format, then calls sendLogin,
 * which posts the credentials through OKhttpMain. On err 200 it stores the session values in
 * shared preferences and opens MainActivity; any other code is turned into a message through two
 * lookup maps.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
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

import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.PhoneLoginBean;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.OnMultiClickListener;

import java.util.HashMap;

public class PhoneActivity extends BaseActivity {
    private TextView tv_login_backstage;
    private EditText et_username, et_password;
    private ImageView visibletoggle_password;
    private RelativeLayout rl_back;
    private ImageView iv_back;
    private TextView forgetpassword, setpassword;
    private String usernameText, passwordText;
    private String userId, token, store_id;
    private View v_username, v_password;
    /**
     * True while the password is shown in plain text; false, the starting state, means it is
     * masked, and each tap on the eye icon flips it.
     */
    private boolean togglestate = false;
    /**
     * Static map from a login error key to localized text, shared by every instance; it is empty
     * until initData has run once, and each later run overwrites the same keys with strings from
     * the current resources.
     */
    public static final HashMap<String, String> Login_Context_manager = new HashMap<String, String>();

    @Override
    public int initLayout() {
        return R.layout.activity_phone;
    }

    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        rl_back = findViewById(R.id.rl_back);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        // setFilters replaces any filters set in the layout, so the 20-character cap is the only
        // filter on the password field.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        et_password.setFilters(filters);
        visibletoggle_password = findViewById(R.id.visibletoggle_password);
        tv_login_backstage = findViewById(R.id.tv_login_backstage);
        forgetpassword = findViewById(R.id.forgetpassword);
        setpassword = findViewById(R.id.setpassword);
        v_username = findViewById(R.id.v_username);
        v_password = findViewById(R.id.v_password);
    }


    @Override
    public void initData() {
        // These keys are the strings sendLogin expects back from OKhttpMain.Login_Errcode_manager
        // for a numeric err; a key missing here makes sendLogin fall back to the generic failure
        // text plus the code.
        Login_Context_manager.put("login.service_err", getString(R.string.loginfail));// 服务异常
        Login_Context_manager.put("login.account_not_exists", getString(R.string.phonelogin_err3));// 用户不存在
        Login_Context_manager.put("login.password_error", getString(R.string.wrongnum));// 密码错误
        Login_Context_manager.put("login.prevent_login", getString(R.string.phonelogin_err5));// 禁止登陆此系统
        Login_Context_manager.put("login.account_expired", getString(R.string.phonelogin_err6));// 帐号已过期
        Login_Context_manager.put("login.no_store", getString(R.string.phonelogin_err7));// 未找到用户所属门店
        Login_Context_manager.put("login.no_channele", getString(R.string.phonelogin_err8));// 未找到用门店渠道
        // Focus highlights the underline, and losing focus restores the idle color only when the
        // field is empty, so a filled field keeps its highlight.
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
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
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    v_password.setBackgroundColor(getResources().getColor(R.color.menuText));
                } else {
                    if (TextUtils.isEmpty(et_password.getText().toString())) {
                        v_password.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }

            }
        });
        // The checks run in order and each one stops the click with a toast: network first, then
        // the phone format. Only after both pass are the "landing" toast, keyboard hiding and the
        // request done.
        tv_login_backstage.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                String url;
                boolean net = OKhttpMain.isNetworkConnected(PhoneActivity.this);
                if(!net){
                    CustomeToast.showText(PhoneActivity.this,getString(R.string.nonetwork),true);
                    return;
                }
                if(!isMobileNumber(et_username.getText().toString().trim())){
                    CustomeToast.showText(PhoneActivity.this,getString(R.string.wrongphonenum),true);
                    return;
                }
                CustomeToast.showText(PhoneActivity.this,getString(R.string.landing),true);
                // The keyboard is closed through the clicked view's window token; the null check
                // skips this when the service is unavailable.
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Both values are trimmed before sending, so spaces at either end of the password
                // are not sent, though they still count as text for the button's enabled state.
                String name = et_username.getText().toString().trim();
                String password = et_password.getText().toString().trim();
                url = "https://api.magicbox.example:8101" + "/v1/account/designLogin";
                sendLogin(url, name, password);
            }
        });
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(PhoneActivity.this);
            }
        });
        // usernameText stays null until the first edit, and TextUtils.isEmpty treats null as
        // empty. So the button enables only when this field and the password field have each been
        // edited to non-empty text, and clearing either one disables it.
        et_username.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {
                usernameText = s.toString();
                if (TextUtils.isEmpty(usernameText)) {
                    tv_login_backstage.setEnabled(false);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginlogin));
                } else if (!TextUtils.isEmpty(passwordText)) {
                    tv_login_backstage.setEnabled(true);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginpress));
                }
            }
        });

        et_password.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Mirror of the username watcher, with the roles of the two fields swapped.
            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {
                passwordText = s.toString();
                if (TextUtils.isEmpty(passwordText)) {
                    tv_login_backstage.setEnabled(false);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginlogin));
                } else if (!TextUtils.isEmpty(usernameText)) {
                    tv_login_backstage.setEnabled(true);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginpress));
                }
            }
        });
        visibletoggle_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When togglestate is true the password is visible, so this branch masks it again.
                // Both branches move the cursor to the end so typing continues after the existing
                // text.
                if (togglestate) {
                    et_password.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.hidepassword);
                    et_password.setSelection(et_password.getText().toString()
                            .length());
                } else {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.showpassword);
                    et_password.setSelection(et_password.getText().toString()
                            .length());
                }
                togglestate = !togglestate;
            }
        });
        forgetpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both password links open the app's own mkbox scheme and differ only in the type
                // query value, forgetPassword or setPassword.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mkbox://form/editPassword.html?type=forgetPassword"));
                startActivity(intent);
            }
        });
        setpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("mkbox://form/editPassword.html?type=setPassword"));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns false for null or empty input. Otherwise the whole string must be 11 digits:
     * "13812345678" matches, while "12812345678" fails on the second digit and "1381234567" fails
     * at 10 digits.
     */
    public boolean isMobileNumber(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return false;
        }
        String regex = "^(1[3456789])\\d{9}$";// 11 位，以 13 至 19 开头
        return phoneNum.matches(regex);
    }

    /**
     * Passing PhoneLoginBean.class as the last argument is what allows onSuccess to cast the bean
     * it receives to PhoneLoginBean.
     */
    private void sendLogin(String url, String name, String password) {
        OKhttpMain.getInstance().PhoneLogin(url, name, password, PhoneActivity.this, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                final PhoneLoginBean loginBean = (PhoneLoginBean) bean;
                int err = loginBean.getErr();
                // err 200 is the only success code. The whole val object is also saved as JSON
                // under phoneLoginInfo beside the separate keys. finish runs after MainActivity
                // starts, so Back from the main screen does not return to this login screen.
                if (err == 200) {
                    Gson gson = new Gson();
                    String data_val = gson.toJson(loginBean.getVal());
                    userId = loginBean.getVal().getUser_id();
                    token = loginBean.getVal().getToken();
                    store_id = loginBean.getVal().getStore_id();
                    String phone = loginBean.getVal().getPhone();
                    String channel_id = loginBean.getVal().getChannel_id();
                    SharedPreferenceUtil.saveData(PhoneActivity.this, "userId", userId);
                    SharedPreferenceUtil.saveData(PhoneActivity.this, "token", token);
                    SharedPreferenceUtil.saveData(PhoneActivity.this, "store_id", store_id);
                    SharedPreferenceUtil.saveData(PhoneActivity.this,"phoneLoginInfo",data_val);
                    SharedPreferenceUtil.saveData(PhoneActivity.this,"loginstatus","login");
                    SharedPreferenceUtil.saveData(PhoneActivity.this,"LoginTag","hickory.designer.login");
                    SharedPreferenceUtil.saveData(PhoneActivity.this, "channel_id", channel_id);
                    Intent mainIntent = new Intent(PhoneActivity.this, MainActivity.class);
                    PhoneActivity.this.startActivity(mainIntent);
                    SwitchPageUtils.switchPageEnter(PhoneActivity.this);
                    finish();
                } else {
                    String errdes = null;
                    // Error text comes from two lookups. The numeric err is first mapped to a key
                    // through OKhttpMain's table, and that key is then mapped to text through
                    // Login_Context_manager. For a code with no table entry, say 999, errdes
                    // becomes "", the second lookup returns null, and the toast shows the
                    // loginfail text directly followed by 999.
                    errdes = OKhttpMain.Login_Errcode_manager.get(err) == null ? "" : OKhttpMain.getInstance().Login_Errcode_manager.get(err);
                    String message = null;
                    message = Login_Context_manager.get(errdes) == null ? getString(R.string.loginfail) + err : Login_Context_manager.get(errdes);
                    final String finalMessage = message;
                    // The toast is posted with runOnUiThread because the callback may not run on
                    // the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomeToast.showText(PhoneActivity.this, finalMessage, true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomeToast.showText(PhoneActivity.this, PhoneActivity.this.getString(R.string.loginfail), Toast.LENGTH_LONG, true);
                    }
                });
            }
        }, PhoneLoginBean.class);
    }

    @Override
    public void onBackPressed() {
        finish();
        SwitchPageUtils.switchPageOut(this);
    }
}
