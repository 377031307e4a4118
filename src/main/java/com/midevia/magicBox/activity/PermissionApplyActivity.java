/*
 * Collects an applicant's name, department, phone and company email, and enables the submit button
 * only when all four look valid. Name, phone and email each have a text watcher that caches the
 * latest text in a field and re-checks the other cached values. The department has no watcher: it
 * is picked from a popup list, and its item handler runs the same check. The popup is sized from
 * the department view's measured width and height, which a one-time layout listener records.
 * Submitting reads the four views again, trims them, and passes them as extras to
 * PermissionCheckActivity.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.utils.CheckUtils;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.OnMultiClickListener;
import com.midevia.magicBox.view.SpinerPopWindow;

import java.util.ArrayList;

public class PermissionApplyActivity extends BaseActivity {

    private ImageView iv_back;
    private RelativeLayout rl_back;
    private EditText et_name;
    private TextView et_department;
    private EditText et_phone;
    private EditText et_email;
    private TextView tv_login_check;
    private TextView tv_name;
    private TextView tv_department;
    private TextView tv_phone;
    private TextView tv_email;
    /**
     * These four fields hold the latest text of each input. Each stays null until
     * its field's watcher first fires, and TextUtils.isEmpty counts null as empty.
     */
    private String nameText;
    private String departmentText;
    private String phoneText;
    private String emailText;

    //下拉菜单功能有关参数
    private ArrayList<Object> list = new ArrayList<>();
    /**
     * Built anew on each tap of the department field, so each popup gets the current list, size
     * and selected index.
     */
    private SpinerPopWindow<Object> spinerPopWindow;
    /**
     * Both stay 0 until the first global layout, so a popup opened before then is created with
     * zero width and height.
     */
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Index into list of the last picked department, handed to each new popup; it starts at 0,
     * which is the first option added in initView.
     */
    private int mCurrentItem = 0;

    @Override
    public int initLayout() {
        return R.layout.activity_permission_apply;
    }

    @Override
    public void initView() {
        iv_back = findViewById(R.id.iv_back);
        rl_back = findViewById(R.id.rl_back);
        et_name = findViewById(R.id.et_name);
        et_department = findViewById(R.id.et_department);
        et_phone = findViewById(R.id.et_phone);
        et_email = findViewById(R.id.et_email);
        tv_login_check = findViewById(R.id.tv_login_check);
        tv_name = findViewById(R.id.tv_name);
        tv_department = findViewById(R.id.tv_department);
        tv_phone = findViewById(R.id.tv_phone);
        tv_email = findViewById(R.id.tv_email);
        // The span starts at the asterisk: in "姓名(中文) *  " the asterisk is at index 7, so it and
        // the trailing spaces take the #F75454 color. The other labels use 3, 4 and 5 for the same
        // reason.
        SpannableString ss = new  SpannableString("姓名(中文) *  ");
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 7, ss.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_name.setText(ss);
        SpannableString ss1 = new  SpannableString("部门 *  ");
        ss1.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 3, ss1.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_department.setText(ss1);
        SpannableString ss2 = new  SpannableString("手机号 *  ");
        ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 4, ss2.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_phone.setText(ss2);
        SpannableString ss3 = new  SpannableString("公司邮箱 *  ");
        ss3.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 5, ss3.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_email.setText(ss3);

        //部门下拉菜单选项
        list.add("zest");
        list.add("cic");

    }

    @Override
    public void initData() {
        // Values are read from the views here rather than from the cached fields, so they are
        // trimmed. The "depaetment" key must match the key that PermissionCheckActivity reads.
        tv_login_check.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                String name = et_name.getText().toString().trim();
                String depaetment = et_department.getText().toString().trim();
                String phone = et_phone.getText().toString().trim();
                String email = et_email.getText().toString().trim();
                Intent intent = new Intent(PermissionApplyActivity.this,PermissionCheckActivity.class);
                intent.putExtra("name",name);
                intent.putExtra("depaetment",depaetment);
                intent.putExtra("phone",phone);
                intent.putExtra("email",email);
                startActivity(intent);
                SwitchPageUtils.switchPageEnter(PermissionApplyActivity.this);
            }
        });

        //部门编辑栏，测量尺寸后点击显示下拉菜单
        ViewTreeObserver vto = et_department.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before recording the size, so the size is taken
                // once, from the first layout pass.
                et_department.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                measuredWidth = et_department.getMeasuredWidth();
                measuredHeight = et_department.getMeasuredHeight();
            }
        });
        et_department.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinerPopWindow = new SpinerPopWindow<>(PermissionApplyActivity.this, list, measuredWidth, measuredHeight,
                        mCurrentItem, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The popup is dismissed and the index saved before the text is set, so
                        // the next popup opens on this item.
                        spinerPopWindow.dismiss();
                        mCurrentItem = position;
                        // Only name, phone and email have watchers, so the button is checked
                        // here once the department is picked.
                        et_department.setText((CharSequence) list.get(position));
                        if (!TextUtils.isEmpty(nameText)&&CheckUtils.isPhoneNumber(phoneText)&&CheckUtils.isCompanyEmail(emailText)){
                            tv_login_check.setEnabled(true);
                            tv_login_check.setBackground(getResources().getDrawable(R.color.loginpress));
                        }
                    }
                });
                spinerPopWindow.showAsDropDown(et_department);
            }
        });

        //返回
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                SwitchPageUtils.switchPageOut(PermissionApplyActivity.this);
            }
        });

        //监听输入框字符串的变化，判断登录按钮是否可点击
        et_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {
                // The department is re-read from the view on each name change, because no watcher
                // keeps departmentText current.
                departmentText = et_department.getText().toString().trim();
                nameText =s.toString();
                // An empty name always disables the button. For a non-empty name, the button is
                // enabled only when the department is set and phoneText and emailText pass
                // CheckUtils.
                if (TextUtils.isEmpty(nameText)){
                    tv_login_check.setEnabled(false);
                    tv_login_check.setBackground(getResources().getDrawable(R.color.loginlogin));
                }else {
                    // If any other field is still empty, or phone or email is not valid, the
                    // button keeps whatever state it had; it is enabled only when all four pass.
                    if (!TextUtils.isEmpty(departmentText)&&CheckUtils.isPhoneNumber(phoneText)&&CheckUtils.isCompanyEmail(emailText)){
                        tv_login_check.setEnabled(true);
                        tv_login_check.setBackground(getResources().getDrawable(R.color.loginpress));
                    }
                }
            }
        });

        //监听输入框字符串的变化，判断登录按钮是否可点击
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {
                // Same pattern as the name watcher, but validity rather than emptiness decides.
                // The label is rebuilt on every change, so a hint shown earlier is cleared once
                // the number passes.
                departmentText = et_department.getText().toString().trim();
                phoneText =s.toString();
                if (CheckUtils.isPhoneNumber(phoneText)){
                    SpannableString ss = new  SpannableString("手机号 *  ");
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 4, ss.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_phone.setText(ss);
                    // This branch runs only if CheckUtils.isPhoneNumber accepts an empty string.
                    if (TextUtils.isEmpty(phoneText)){
                        tv_login_check.setEnabled(false);
                        tv_login_check.setBackground(getResources().getDrawable(R.color.loginlogin));
                    }else {
                        if (!TextUtils.isEmpty(nameText)&&!TextUtils.isEmpty(departmentText)&&CheckUtils.isCompanyEmail(emailText)){
                            tv_login_check.setEnabled(true);
                            tv_login_check.setBackground(getResources().getDrawable(R.color.loginpress));
                        }
                    }
                }else {
                    // The span still starts at index 4, so the asterisk and the appended hint are
                    // both colored. Any failing number disables the button, whatever the other
                    // fields hold.
                    SpannableString ss = new  SpannableString("手机号 *  请填写正确手机号");
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 4, ss.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_phone.setText(ss);
                    tv_login_check.setEnabled(false);
                    tv_login_check.setBackground(getResources().getDrawable(R.color.loginlogin));
                }
            }
        });

        //监听输入框字符串的变化，判断登录按钮是否可点击
        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable s) {
                departmentText = et_department.getText().toString().trim();
                emailText =s.toString();
                // Mirrors the phone watcher, using CheckUtils.isCompanyEmail. The asterisk sits at
                // index 5 of "公司邮箱 *  ".
                if (CheckUtils.isCompanyEmail(emailText)){
                    SpannableString ss = new  SpannableString("公司邮箱 *  ");
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 5, ss.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_email.setText(ss);
                    if (TextUtils.isEmpty(emailText)){
                        tv_login_check.setEnabled(false);
                        tv_login_check.setBackground(getResources().getDrawable(R.color.loginlogin));
                    }else {
                        if (!TextUtils.isEmpty(nameText)&&!TextUtils.isEmpty(departmentText)&&CheckUtils.isPhoneNumber(phoneText)){
                            tv_login_check.setEnabled(true);
                            tv_login_check.setBackground(getResources().getDrawable(R.color.loginpress));
                        }
                    }
                }else {
                    // The hint is appended after the asterisk, and one span from index 5 colors
                    // both. An email that fails the check disables the button.
                    SpannableString ss = new  SpannableString("公司邮箱 *  请填写公司邮箱");
                    ss.setSpan(new ForegroundColorSpan(Color.parseColor("#F75454")), 5, ss.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv_email.setText(ss);
                    tv_login_check.setEnabled(false);
                    tv_login_check.setBackground(getResources().getDrawable(R.color.loginlogin));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Same as the back row: finish first, then run the exit transition from SwitchPageUtils.
        finish();
        SwitchPageUtils.switchPageOut(PermissionApplyActivity.this);
    }
}
