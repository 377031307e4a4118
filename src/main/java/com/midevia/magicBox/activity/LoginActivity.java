/*
 * Runs the login screen: it collects a username and password, keeps the login button enabled only
 * while both fields hold text, and sends the trimmed credentials through OKhttpMain.Login. When
 * the reply's err is 200, it saves userId and token to shared preferences, copies the store list
 * into four parallel lists and opens ChooseStoreActivity with them. Any other err is turned into a
 * message in two steps: OKhttpMain's Login_Errcode_manager gives a key, and Login_Context_manager
 * gives the localized text, which is shown as a toast. initData uses the views found in initView,
 * so initView must run before it.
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
import com.midevia.magicBox.view.SpinerPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 登录界面
 */


public class LoginActivity extends BaseActivity {

    private EditText et_username, et_password;
    private RelativeLayout rl_back, rl_oa, rl_art, rl_backstage;
    private ImageView visibletoggle_password;
    private View v_username, v_password;
    private TextView tv_login;
    private TextView language;
    /**
     * Tells which way the next tap on the eye icon goes: false means the next tap shows the
     * password, true means it masks it again. It flips after every tap.
     */
    private boolean togglestate = false;
    /**
     * The last text seen by each field's watcher. Each stays null until that field is first
     * edited.
     */
    private String passwordText;
    private String usernameText;
    private int measuredWidth, measuredHeight;
    private SpinerPopWindow<Object> spinerPopWindow;
    /**
     * These four lists run in parallel: each store adds one entry to each list in the same loop
     * step, so index i points at the same store in all of them.
     */
    private ArrayList<Object> list = new ArrayList<Object>();
    private ArrayList<Object> storeIdlist = new ArrayList<Object>();
    private ArrayList<Object> channelIdlist = new ArrayList<Object>();
    private ArrayList<Object> locationStatuslist = new ArrayList<Object>();
    /**
     * A static, shared map from error keys to localized messages. initData fills it again every
     * time it runs, putting the same keys each time. sendLogin reads it to turn a failed login
     * into a toast.
     */
    public static final HashMap<String, String> Login_Context_manager = new HashMap<String, String>();
    private int mCurrentItem = 0;
    private int checkloginway;
    private int limit = 20;
    private Boolean loginTag = true;
    private String userId;
    private String token;
    private String is_update = "0";
    private Boolean storeTag = loginTag;


    @Override
    public void initView() {
        et_username = findViewById(R.id.et_username);
        et_password = findViewById(R.id.et_password);
        rl_back = findViewById(R.id.rl_back);
        // Caps the password at 20 characters; longer typed or pasted input is cut to that length.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        et_password.setFilters(filters);
        visibletoggle_password = findViewById(R.id.visibletoggle_password);
         tv_login = findViewById(R.id.tv_login);
        v_username = findViewById(R.id.v_username);
        v_password = findViewById(R.id.v_password);
    }

    @Override
    public void initData() {
        // Replaces the * placeholder in the resource string with a fixed service name. Note that
        // account_not_exists and password_error below map to the same string.
        Login_Context_manager.put("login.service_err", getString(R.string.hybrisloginfail).replace("*", "hybris"));
        Login_Context_manager.put("login.no_auth", getString(R.string.accountlimit));
        Login_Context_manager.put("login.account_not_exists", getString(R.string.wrongnum));
        Login_Context_manager.put("login.password_error", getString(R.string.wrongnum));
        Login_Context_manager.put("login.prevent_login", getString(R.string.noaccountforwang5));
        Login_Context_manager.put("login.account_expired", getString(R.string.pastdueforwang));
        // Closes the screen first, then plays the exit transition from SwitchPageUtils. The system
        // back key does the same in onBackPressed.
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(LoginActivity.this);
            }
        });


        // Focus colours the underline. On losing focus the colour is reset only when the field is
        // empty, so a filled field keeps its highlight.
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
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable editable) {
                // The password watcher reads this text to decide
                // the button state.
                usernameText = editable.toString();

                // The login button is enabled only while both fields are non-empty. The password
                // watcher mirrors this check. passwordText stays null until the password is
                // first edited, and TextUtils.isEmpty treats null as empty.
                if (TextUtils.isEmpty(usernameText)) {
                    tv_login.setEnabled(false);
                    tv_login.setBackground(getResources().getDrawable(R.color.loginlogin));

                } else {
                    if (!TextUtils.isEmpty(passwordText)) {
                        tv_login.setEnabled(true);
                        tv_login.setBackground(getResources().getDrawable(R.color.loginpress));

                    }
                }
            }
        });
        // Mirrors the username watcher: it records passwordText and enables the button only when
        // usernameText is also non-empty.
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable editable) {
                passwordText = editable.toString();

                if (TextUtils.isEmpty(passwordText)) {
                    tv_login.setEnabled(false);
                    tv_login.setBackground(getResources().getDrawable(R.color.loginlogin));
                } else {
                    if (!TextUtils.isEmpty(usernameText)) {
                        tv_login.setEnabled(true);
                        tv_login.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }


            }
        });

        tv_login.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // With no network it shows a toast and sends no request.
                if (!OKhttpMain.isNetworkConnected(LoginActivity.this)) {
                    CustomeToast.showText(LoginActivity.this, getString(R.string.nonetwork), true);
                    return;
                } else {
                    // Hides the soft keyboard using the clicked view's window token. The null
                    // check skips this when the service is unavailable.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    CustomeToast.showText(LoginActivity.this, getString(R.string.landing), true);
                    // Both values are trimmed, so the password loses its leading and trailing
                    // spaces too; for example, "  abc " is sent as "abc".
                    String username = et_username.getText().toString().trim();
                    String password = et_password.getText().toString().trim();
                    // The fixed string arguments go unchanged to OKhttpMain.Login in the same
                    // positions.
                    sendLogin("bacount", "HybrisSignIn", "", username, "", password, "3", "1");
                    }



            }
        });

        visibletoggle_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Switching the transformation method redraws the text. setSelection then puts the
                // cursor back at the end of the password, in both branches.
                if (togglestate) {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.hidepassword);
                    et_password.setSelection(et_password.getText().toString().length());
                } else {

                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    visibletoggle_password.setImageResource(R.mipmap.showpassword);
                    et_password.setSelection(et_password.getText().toString().length());
                }
                togglestate = !togglestate;

            }
        });
    }

    private void hideTextViews() {
        tv_login.setVisibility(View.VISIBLE);
        list.clear();

        et_username.setText("");
        et_password.setText("");
    }

    /**
     * 登录
     */
    private void sendLogin(final String accountType, final String action, String condition, final String username, String extra1, final String password, String extra2, String extra3) {
        // PacaBean.class tells the client which type to parse the reply into, and onSuccess casts
        // the bean back to that type. Toasts inside the callbacks go through runOnUiThread, so
        // they show on the UI thread.
        OKhttpMain.getInstance().Login(accountType, action, condition, username, extra1, password, extra2, extra3, this, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                final PacaBean info = (PacaBean) bean;
                int err = info.getErr();
                // An err of 200 means success. Any other value falls through to the error-message
                // lookup.
                if (err == 200) {
                    userId = info.getVal().getUserId();
                    token = info.getVal().getToken();
                    if (!info.getVal().getStorelist().isEmpty()) info.getVal().getStorelist().get(0).getStoreId();
                    // Saves the credentials before this screen finishes, so later screens can read
                    // userId and token from shared preferences.
                    SharedPreferenceUtil.saveData(LoginActivity.this, "userId", userId);
                    SharedPreferenceUtil.saveData(LoginActivity.this, "token", token);
                    SharedPreferenceUtil.saveData(LoginActivity.this, "LoginTag", "hickory.HybrisUser.login");
                    List<PacaBean.ValBean.StorelistBean> storelist = info.getVal().getStorelist();
                    // Each store adds its name, id, channel id and location status, so all four
                    // lists end up the same length as storelist.
                    for (int i = 0; i < storelist.size(); i++) {
                        list.add(storelist.get(i).getStoreName());
                        storeIdlist.add(storelist.get(i).getStoreId());
                        channelIdlist.add(storelist.get(i).getChannelId());
                        locationStatuslist.add(storelist.get(i).getLocationStatus());

                    }
                    // The ArrayList extras travel as Serializable values, and ChooseStoreActivity
                    // reads them back under the same four keys.
                    Intent intent = new Intent(LoginActivity.this, ChooseStoreActivity.class);
                    intent.putExtra("stores", list);
                    intent.putExtra("storeIdlist", storeIdlist);
                    intent.putExtra("channelIdlist",channelIdlist);
                    intent.putExtra("locationStatuslist",locationStatuslist);
                    startActivity(intent);
                    overridePendingTransition(R.anim.redesign_open,R.anim.redesign_out);
                    // Finishing removes this login screen from the back stack, so back from the
                    // store chooser does not return to it.
                    finish();
                } else {
                    String loginerrkey = "";
                    // If either lookup misses, the message is the generic loginfail text followed
                    // by the code. For example, an unmapped err of 500 gives the loginfail text
                    // followed by "500".
                    if (OKhttpMain.getInstance().Login_Errcode_manager.get(err) == null) {
                        loginerrkey = "";
                    } else {
                        loginerrkey = OKhttpMain.getInstance().Login_Errcode_manager.get(err);
                    }
                    String message;
                    if (Login_Context_manager.get(loginerrkey) == null) {
                        message = getString(R.string.loginfail) + err;
                    } else {
                        message = Login_Context_manager.get(loginerrkey);
                    }
                    final String finalMessage = message;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomeToast.showText(LoginActivity.this, finalMessage, true);
                        }
                    });
                }
            }

            // A transport failure always shows the same long ServerException toast; the message
            // passed in is not shown.
            @Override
            public void onFailure(Throwable e, final String message) {
                super.onFailure(e, message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomeToast.showText(LoginActivity.this, getString(R.string.ServerException), Toast.LENGTH_LONG,true);
                    }
                });
            }
        }, PacaBean.class);
    }

    @Override
    public void onBackPressed() {

        // Behaves exactly like the on-screen back button.
        finish();
        SwitchPageUtils.switchPageOut(LoginActivity.this);
    }

    @Override
    public int initLayout() {
        // Gives the base class the layout to inflate; initView looks up its views by id.
        return R.layout.activity_hybris;
    }

    @Override
    public boolean isSupportSwipeBack() {
        // Returns false to the base class hook, turning swipe-back off for this screen.
        return false;
    }
}
