/*
 * Runs the business-side login screen, where a store code, a user name and a password are typed
 * in, and the login button is switched on only while all three fields hold text. On a click, after
 * a connectivity check, the code and user name are joined as "code-username" and sent with the
 * password through OKhttpMain.LoginBtoB. A reply with err 200 saves the returned user, token,
 * store and channel ids in shared preferences and opens MainActivity. Any other reply becomes a
 * message through two lookups: OKhttpMain's Login_Errcode_manager maps the code to a key, and this
 * class's Login_Context_manager maps the key to text. initData relies on the views that initView
 * looks up, so it must run after initView.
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
import com.midevia.magicBox.bean.BtoBBean;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.OnMultiClickListener;

import java.util.HashMap;

public class  BtoBActivity extends BaseActivity {

    private  EditText et_username;
    private  EditText et_password;
    private EditText et_code;

    private  RelativeLayout rl_back;
    private  TextView tv_login_backstage;
    /**
     * userId, token and store_id are filled only from a successful login reply and are then copied
     * into shared preferences.
     */
    private  String userId;
    private  String token;
    private  String store_id;

    /**
     * Starts false, which matches the masked password; each tap on the eye icon flips it, so the
     * next tap knows which mode to switch to.
     */
    private  boolean togglestate=false;
    /**
     * These three fields mirror the latest text of the three inputs, set in their afterTextChanged
     * callbacks. Each watcher reads the other two fields to decide whether the button may be
     * switched on. Each one stays null until its own field is first edited, and TextUtils.isEmpty
     * treats that null as empty.
     */
    private  String usernameText;
    private  String passwordText;
    private String codeText;

    private View v_code;
    private View v_username;
    private View v_password;

    private ImageView visibletoggle_password;

    /**
     * The map is static, so it is shared by every instance and refilled with the same keys each
     * time initData runs. It maps the server's error keys, as returned by OKhttpMain's code-to-key
     * table, to localized messages.
     */
    public static  final HashMap<String,String> Login_Context_manager=new HashMap<>();

    @Override
    public int initLayout() {
        return R.layout.activity_btob;
    }

    @Override
    public void initView() {
        rl_back= findViewById(R.id.rl_back);
        et_code= findViewById(R.id.et_code);
        et_username= findViewById(R.id.et_username);
        et_password= findViewById(R.id.et_password);
        // Caps the password at 20 characters while it is typed, so a pasted longer value is cut
        // before it is read for the request.
        InputFilter[] filters={new InputFilter.LengthFilter(20)};
        et_password.setFilters(filters);
        visibletoggle_password= findViewById(R.id.visibletoggle_password);
        tv_login_backstage= findViewById(R.id.tv_login_backstage);
        v_code=findViewById(R.id.v_code);
        v_username=findViewById(R.id.v_username);
        v_password=findViewById(R.id.v_password);
    }

    @Override
    public void initData() {

        // A missing account and a wrong password both map to the same message, so the screen does
        // not tell the user which of the two failed.
        Login_Context_manager.put("login.account_not_exists",getString(R.string.btoberr3));
        Login_Context_manager.put("login.password_error",getString(R.string.btoberr3));
        Login_Context_manager.put("login.prevent_login",getString(R.string.btoberr5));
        Login_Context_manager.put("login.account_expired",getString(R.string.btoberr6));
        Login_Context_manager.put("login.no_store",getString(R.string.btoberr7));
        Login_Context_manager.put("login.no_channele",getString(R.string.btoberr8));

        // Highlights the underline while the field has focus. When focus leaves, the underline
        // goes back to the idle color only if the field is empty, so a filled field keeps its
        // highlight.
        et_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v_code.setBackgroundColor(getResources().getColor(R.color.menuText));
                }else {
                    if (TextUtils.isEmpty(et_code.getText().toString())){
                        v_code.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }
            }
        });

        et_username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v_username.setBackgroundColor(getResources().getColor(R.color.menuText));
                }else {
                    if (TextUtils.isEmpty(et_username.getText().toString())){
                        v_username.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }
            }
        });

        et_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    v_password.setBackgroundColor(getResources().getColor(R.color.menuText));
                }else {
                    if (TextUtils.isEmpty(et_password.getText().toString())){
                        v_password.setBackgroundColor(getResources().getColor(R.color.loginview));
                    }
                }
            }
        });

        /*
        * B 端登陆
        * */
        tv_login_backstage.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // Without a connection the request is not attempted at all. Otherwise a "landing"
                // toast is shown at once, before any reply arrives.
                if (!OKhttpMain.isNetworkConnected(BtoBActivity.this)){
                    CustomeToast.showText(BtoBActivity.this,getString(R.string.nonetwork),true);
                    return;
                }else {
                    CustomeToast.showText(BtoBActivity.this,getString(R.string.landing),true);
                }

                // Hides the soft keyboard so that the toasts and the next screen are not covered.
                // imm can be null, so it is checked first.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                String code = et_code.getText().toString().trim();
                String username = et_username.getText().toString().trim();
                String password =et_password.getText().toString().trim();
                // All three inputs are trimmed. For example, code " A1 " and user "bob" become the
                // account string "A1-bob". The password is trimmed as well, so leading and
                // trailing spaces are never sent.
                sendLogin("bacount", "CooperativeUserLogin", code+"-"+username, password,"b2b");
            }
        });

        // The back arrow and the system back key both finish the screen with the same exit
        // transition.
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                SwitchPageUtils.switchPageOut(BtoBActivity.this);
            }
        });

        /*
        *
        * 部分逻辑判断  立马登陆按钮
        *
        * */
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {

                // Emptying this field always switches the button off. Filling it switches the
                // button on only if the user name and password are non-empty too; otherwise it
                // returns and leaves the button as it was.
                codeText=s.toString();
                if (TextUtils.isEmpty(codeText)){
                    tv_login_backstage.setEnabled(false);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginlogin));
                }else {
                    if (TextUtils.isEmpty(passwordText)||TextUtils.isEmpty(usernameText)){
                        return;
                    }
                        tv_login_backstage.setEnabled(true);
                        tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginpress));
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
                // Same rule as the code field: the user name must be non-empty, and so must the
                // password and the code, before the button is switched on.
                usernameText=s.toString();
                if (TextUtils.isEmpty(usernameText)){
                    tv_login_backstage.setEnabled(false);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginlogin));
                }else {
                    if ( TextUtils.isEmpty(passwordText)||TextUtils.isEmpty(codeText)){
                        return;
                    }else {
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

                // Same rule again for the password. A password that becomes empty switches the
                // button off even when the other two are filled.
                passwordText=s.toString();
                if (TextUtils.isEmpty(passwordText)){
                    tv_login_backstage.setEnabled(false);
                    tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginlogin));
                }else {
                    if ( TextUtils.isEmpty(usernameText)||TextUtils.isEmpty(codeText)){
                        return;
                    }else {
                        tv_login_backstage.setEnabled(true);
                        tv_login_backstage.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }
            }
        });

        // Switches between the masked display (PasswordTransformationMethod) and the plain display
        // (HideReturnsTransformationMethod), and swaps the eye icon to match.
        visibletoggle_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (togglestate){
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.hidepassword);
                    // Places the cursor back at the end of the text after the display mode
                    // changes, so typing goes on from the end.
                    et_password.setSelection(et_password.getText().toString().length());
                }else {
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.showpassword);
                    et_password.setSelection(et_password.getText().toString().length());
                }
                togglestate = !togglestate;
            }
        });
    }

    /*
    * B端和Hickory 登陆成功后回调
    *
    * */
    private void sendLogin(String key, String name, String code, String password, final String type) {
        // Sends the login request. key and name select the server action, and type is sent as
        // "b2b". The reply is parsed into BtoBBean, since that class is passed as the last
        // argument, which is why o can be cast to BtoBBean below.
        OKhttpMain.getInstance().LoginBtoB(key, name, code, password, type,mContext,new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object o) {
                super.onSuccess(msg, o);
                BtoBBean btoBBean= (BtoBBean) o;
                // err 200 is the only success case. Every other value, including codes with no
                // mapping, goes to the message lookup in the else branch.
                int err = btoBBean.getErr();
                if (err == 200) {
                    userId = btoBBean.getVal().getUserId();
                    token = btoBBean.getVal().getToken();
                    store_id = btoBBean.getVal().getStore_id();
                     String channel_id=btoBBean.getVal().getMarketing_id();
                    // The keys written here are "userId", "token", "store_id", "loginstatus",
                    // "LoginTag" and "channel_id". channel_id is taken from the reply's marketing
                    // id, not from a separate channel field.
                    SharedPreferenceUtil.saveData(BtoBActivity.this, "userId", userId);
                    SharedPreferenceUtil.saveData(BtoBActivity.this, "token", token);
                    SharedPreferenceUtil.saveData(BtoBActivity.this, "store_id", store_id);
                    SharedPreferenceUtil.saveData(BtoBActivity.this, "loginstatus", "login");
                    SharedPreferenceUtil.saveData(BtoBActivity.this, "LoginTag", "hickory.cooper.login");
                    SharedPreferenceUtil.saveData(BtoBActivity.this, "channel_id", channel_id);

                    // MainActivity is started before this screen is finished, so the login screen
                    // is left out of the back stack behind it.
                    Intent intent = new Intent(BtoBActivity.this, MainActivity.class);
                    startActivity(intent);
                    SwitchPageUtils.switchPageEnter(BtoBActivity.this);
                    finish();
                } else {
                    final String errmsg ;
                    // Looks up the code in two steps, code to key and then key to text. If either
                    // lookup misses, the code itself is appended to the generic failure text; for
                    // example, err 1234 with no mapping shows the loginfail string followed by
                    // "1234".
                    String key_fail=OKhttpMain.getInstance().Login_Errcode_manager.get(err)==null?"":OKhttpMain.getInstance().Login_Errcode_manager.get(err);
                    if (Login_Context_manager.get(key_fail)==null){
                        errmsg=getString(R.string.loginfail)+err;
                    }
                    else {
                        errmsg=Login_Context_manager.get(key_fail);
                    }
                    // The toast is posted through runOnUiThread, so it shows whichever thread the
                    // listener is called on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomeToast.showText(BtoBActivity.this,errmsg,true);
                        }
                    });
                }

            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {
                super.onFailure(e, errorMsg);
                /*
                * 网络请求失败
                * */
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A transport failure shows a long server-error toast, separate from the
                        // messages for refused logins.
                        CustomeToast.showText(BtoBActivity.this, getString(R.string.ServerException),Toast.LENGTH_LONG,true);
                    }
                });
            }
        }, BtoBBean.class);
    }

    @Override
    public void onBackPressed() {
        // Does the same as the back arrow, so both ways out of the screen play the same exit
        // transition.
        finish();
        SwitchPageUtils.switchPageOut(BtoBActivity.this);
    }
}
