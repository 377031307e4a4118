/*
 * Runs a username and password login screen that is built through the base class's layout, view
 * and data hooks. Text watchers keep the login button enabled only while both fields hold text. A
 * click checks the network, hides the keyboard and posts the trimmed credentials through
 * OKhttpMain. The callback turns a 200 result into stored session values and a switch to
 * MainActivity. Any other code becomes a toast whose text comes from two lookups: numeric code to
 * error key, then error key to localized message.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.PacaBean;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.OnMultiClickListener;

import java.util.HashMap;

public class BackstageActivity extends BaseActivity {
    /**
     * Static map from server error keys to localized messages, shared by every instance; initData
     * fills it again on each creation, and each put overwrites the earlier entry for the same key,
     * so the messages follow the locale that was in force when the screen last opened.
     */
    public static final HashMap<String, String> Login_Context_manager = new HashMap<>();
    /** The server action and the LoginTag of this login mode (ArtActivity sets its own). */
    protected String signAction = "loginsign";
    protected String loginTag = "hickory.admin.login";
    private ImageView iv_back;
    private RelativeLayout rl_back;
    private TextView tv_login_backstage;
    private EditText et_username;
    private EditText et_password;
    private ImageView visibletoggle_password;
    private View v_username;
    private View v_password;
    /**
     * False while the password is masked; each click on the eye icon flips it after swapping the
     * transformation method and the icon.
     */
    private boolean togglestate = false;

    /**
     * Filled only from a 200 login response, and then written to shared preferences.
     */
    private String userId;
    private String token;
    private String store_id;

    /**
     * These two hold each field's current text. Each text watcher reads the other
     * field's value to decide whether the login button is enabled.
     */
    private String usernameText;
    private String passwordText;


    @Override
    public int initLayout() {
        return R.layout.activity_backstage;
    }

    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        rl_back = findViewById(R.id.rl_back);
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        // Caps password input at 20 characters; the username field gets no length filter here.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        et_password.setFilters(filters);
        visibletoggle_password = findViewById(R.id.visibletoggle_password);
        tv_login_backstage = findViewById(R.id.tv_login_backstage);
        v_username = findViewById(R.id.v_username);
        v_password = findViewById(R.id.v_password);
    }


    @Override
    public void initData() {
        // The wrong-account and wrong-password keys map to the same string, so the user sees the
        // same message in either case.
        Login_Context_manager.put("login.account_not_exists", getString(R.string.wrongnum));//账号不存在
        Login_Context_manager.put("login.password_error", getString(R.string.wrongnum));//密码不正确
        Login_Context_manager.put("login.prevent_login", getString(R.string.noaccountforwang5));//账号被禁用
        Login_Context_manager.put("login.account_expired", getString(R.string.pastdueforwang));//账号过期
        Login_Context_manager.put("login.no_store", getString(R.string.noaccountforwangtwo));//无关联门店
        Login_Context_manager.put("login.no_channele", getString(R.string.noaccountforwang));//无关联渠道


        //输入框焦点监听
        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 获得焦点
                if (hasFocus) {
                    v_username.setBackgroundColor(getResources().getColor(R.color.menuText));
                } else {
                    // On blur the underline goes back to loginview only if the field is empty; a
                    // filled field keeps the focus color.
                    if (TextUtils.isEmpty(et_username.getText().toString())) {
                        v_username.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }
            }
        });

        //输入框焦点监听
        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // 获得焦点
                if (hasFocus) {
                    v_password.setBackgroundColor(getResources().getColor(R.color.menuText));
                } else {
                    // Same rule as the username underline: an empty field loses the highlight on
                    // blur, and a filled one keeps it.
                    if (TextUtils.isEmpty(et_password.getText().toString())) {
                        v_password.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }
            }
        });


        tv_login_backstage.setOnClickListener(new OnMultiClickListener() { //登录
            @Override
            public void onMultiClick(View view) {
                // With no network no request is made and only a toast is shown, so the user can
                // tap again to retry.
                if (!OKhttpMain.isNetworkConnected(BackstageActivity.this)) {
                    CustomeToast.showText(BackstageActivity.this, getString(R.string.nonetwork), true);
                } else {
                    // The "landing" toast is shown before the request is sent, so it appears while
                    // the response is pending.
                    CustomeToast.showText(BackstageActivity.this, getString(R.string.landing), true);
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  //隐藏键盘
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    String account = et_username.getText().toString().trim();
                    String password = et_password.getText().toString().trim();
                    // Positional arguments: userType "bacount", signId from signAction, then
                    // account and password; logonName, loginMobile, langId and sign are sent as
                    // empty strings.
                    sendLogin("bacount", signAction, "", "", account, password, "", "");//发送登录请求
                }
            }
        });

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same finish-then-switchPageOut pair as onBackPressed, so the back arrow and the
                // system back key leave the screen the same way.
                finish();
                SwitchPageUtils.switchPageOut(BackstageActivity.this);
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
                // The latest username is cached before the test so the password watcher can read
                // it. Empty text disables the button and sets the loginlogin color. Non-empty text
                // enables it only if the cached password is also non-empty; for example, typing
                // "a" while the password is empty leaves the button as it was.
                usernameText = s.toString();
                if (TextUtils.isEmpty(usernameText)) {
                    tv_login_backstage.setEnabled(false);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginlogin));
                } else {
                    // passwordText stays null until the password field first changes, and
                    // TextUtils.isEmpty treats null as empty.
                    if (!TextUtils.isEmpty(passwordText)) {
                        tv_login_backstage.setEnabled(true);
                        tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginpress));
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
                // Mirrors the username watcher: the password is cached for that watcher, and the
                // button turns on only when both cached texts are non-empty.
                passwordText = s.toString();
                if (TextUtils.isEmpty(passwordText)) {
                    tv_login_backstage.setEnabled(false);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginlogin));
                } else {
                    if (!TextUtils.isEmpty(usernameText)) {
                        tv_login_backstage.setEnabled(true);
                        tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }
            }
        });


        visibletoggle_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // togglestate true means the password is currently shown, so this branch masks it
                // again.
                if (togglestate) {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.hidepassword);
                    et_password.setSelection(et_password.getText().toString().length());    // 切换后将EditText光标置于末尾
                } else {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.showpassword);
                    et_password.setSelection(et_password.getText().toString().length());
                }
                // Flipped after the branch runs, so the next click takes the other path.
                togglestate = !togglestate;
            }
        });

    }

    /**
     * Sends the login through the OKhttpMain singleton with this activity as context and asks for
     * the response parsed as PacaBean. All UI work in both callbacks is posted through
     * runOnUiThread rather than done directly.
     */
    private void sendLogin(String userType, String signId, String logonName, String loginMobile, String account, String password, String langId, String sign) {
        OKhttpMain.getInstance().Login(userType, signId, logonName, loginMobile, account, password, langId, sign, this, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String results, Object bean) {
                super.onSuccess(results, bean);
                PacaBean pacaBean = (PacaBean) bean;
                int result = pacaBean.getErr();
                // Only err 200 counts as success; any other value takes the error branch, even
                // when the body parsed.
                if (result == 200) {
                    userId = pacaBean.getVal().getUserinfo().getUserid();
                    token = pacaBean.getVal().getToken();
                    store_id = pacaBean.getVal().getUserinfo().getStore_id();
                    String channel_id = pacaBean.getVal().getUserType().getChannel_id();

                    // All six values are stored, with loginstatus set to "login", before
                    // MainActivity is started.
                    SharedPreferenceUtil.saveData(BackstageActivity.this, "userId", userId);
                    SharedPreferenceUtil.saveData(BackstageActivity.this, "token", token);
                    SharedPreferenceUtil.saveData(BackstageActivity.this, "store_id", store_id);
                    SharedPreferenceUtil.saveData(BackstageActivity.this, "loginstatus", "login");
                    SharedPreferenceUtil.saveData(BackstageActivity.this, "LoginTag", loginTag);
                    SharedPreferenceUtil.saveData(BackstageActivity.this, "channel_id", channel_id);

                    //只有登录成功才算是正式开启APP
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(BackstageActivity.this, MainActivity.class);
                            startActivity(intent);
                            SwitchPageUtils.switchPageEnter(BackstageActivity.this);
                            // Calling finish() after starting MainActivity takes the login screen
                            // off the back stack.
                            finish();
                        }
                    });
                } else {
                    final String msg;
                    // Two-step lookup. Login_Errcode_manager turns the numeric code into an error
                    // key, and an unmapped code yields an empty key, which none of the six entries
                    // above uses. If the key has no message, the fallback is the loginfail text
                    // with the raw code appended, for example loginfail followed by 500.
                    String error = OKhttpMain.getInstance().Login_Errcode_manager.get(result) == null ? "" : OKhttpMain.getInstance().Login_Errcode_manager.get(result);
                    if (Login_Context_manager.get(error) == null) {
                        msg = getString(R.string.loginfail) + result;
                    } else {
                        msg = Login_Context_manager.get(error);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomeToast.showText(BackstageActivity.this, msg, true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable error, String errorMsg) {
                super.onFailure(error, errorMsg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure callback shows the ServerException text as a long toast
                        // instead of any code-based message.
                        CustomeToast.showText(BackstageActivity.this, getString(R.string.ServerException), Toast.LENGTH_LONG, true);
                    }
                });
            }
        }, PacaBean.class);
    }

    @Override
    public void onBackPressed() {
        // Uses the same exit as the back arrow: finish, then the switchPageOut transition.
        finish();
        SwitchPageUtils.switchPageOut(this);
    }
}
