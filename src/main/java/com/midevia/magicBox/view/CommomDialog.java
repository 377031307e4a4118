/*
 * Non-cancellable confirm dialog whose fields are set through constructors and chained setters,
 * then read once when onCreate calls initView. showpic chooses between two layouts. The content
 * turns literal "\n" pairs into line breaks, and each MText becomes a clickable URL span over a
 * given character range. Submit and cancel report to OnCloseListener with true or false. Only
 * cancel dismisses the dialog itself, so dismissing after a confirm is left to the listener.
 */
package com.midevia.magicBox.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.MText;

import java.util.List;

public class CommomDialog extends Dialog implements View.OnClickListener {

    private Context mContext;
    private OnCloseListener listener;
    private String content;
    private List<MText> mTexts;
    private String is_enforce;
    /**
     * Defaults to true, giving the first layout; only the six-argument constructor changes it.
     */
    private boolean showpic=true;
    public interface OnCloseListener {
        /**
         * confirm is true for the submit view and false for cancel.
         */
        public void onClick(Dialog dialog, boolean confirm);
    }

    public CommomDialog(Context context, int themeResId, OnCloseListener listener) {
        super(context, themeResId);
        mContext = context;
        this.listener = listener;
    }
    public CommomDialog(Context context, int themeResId, String content) {
        super(context, themeResId);
        mContext = context;
        this.content = content;
    }
    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        mContext = context;
        this.content = content;
        this.listener = listener;
    }
    public CommomDialog(Context context, int themeResId, String content,boolean showpic, List<MText> mTexts, OnCloseListener listener) {
        super(context, themeResId);
        mContext = context;
        this.content = content;
        this.listener = listener;
        this.showpic = showpic;
        this.mTexts = mTexts;
    }
    protected CommomDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * initView calls equals on this value, so it has to be set before the first show; "3" hides
     * the cancel button and the updateline divider.
     */
    public CommomDialog setenforce(String enforce) {
        this.is_enforce = enforce;
        return this;
    }

    /**
     * initView also calls equals on content, so it must be non-null before showing; an empty
     * string leaves the body text untouched.
     */
    public CommomDialog setcontent(String content) {
        this.content = content;
        return this;
    }

    public CommomDialog setMcontent(String content,List<MText> mTexts) {
        this.content = content;
        this.mTexts = mTexts;
        return this;
    }

    /**
     * Setters only store values; initView reads them during the first show, so later calls do not
     * change what is displayed.
     */
    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }
    public CommomDialog setVersion(String version) {
        this.version = version;
        return this;
    }

    public CommomDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public CommomDialog setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }

    private String title;
    private String version;

    private TextView contentTxt;
    private TextView versionTxt;
    private TextView titleTxt;
    private TextView submitTxt;
    private TextView cancelTxt;
    private String positiveName;
    private String negativeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // true loads dialog_commom, false loads dialog_commom_two; both must contain the ids that
        // initView looks up.
        if (showpic==true){
            setContentView(R.layout.dialog_commom);
        }
        else
        {
            setContentView(R.layout.dialog_commom_two);
        }

        // With this and setCancelable(false) below, outside taps and the back key do nothing,
        // leaving the two buttons as the only way out.
        setCanceledOnTouchOutside(false);

        initView();
        setCancelable(false);
    }

    private void initView() {
        contentTxt = findViewById(R.id.content);
        titleTxt = findViewById(R.id.title);
        versionTxt = findViewById(R.id.version);
        submitTxt = findViewById(R.id.submit);
        submitTxt.setOnClickListener(this);
        cancelTxt = findViewById(R.id.cancel);
        cancelTxt.setOnClickListener(this);
        if (is_enforce.equals("3"))
        {
            cancelTxt.setVisibility(View.GONE);
            findViewById(R.id.updateline).setVisibility(View.GONE);
        }
        if (!content.equals("")) {
            // Replaces the two characters backslash and n with one newline, e.g. "a\\nb" becomes
            // two lines; each replacement shortens the text by one character.
            SpannableString spannableString = new SpannableString(content.replace("\\n", "\n"));
            if (mTexts!=null&& mTexts.size()!=0) {
                for (int i=0;i<mTexts.size();i++)
                {
                    URLSpan url = new URLSpan(mTexts.get(i).getUrl());
                    // Start is inclusive and end exclusive, and both index the replaced text; a
                    // range outside its length makes setSpan throw IndexOutOfBoundsException.
                    spannableString.setSpan(url, mTexts.get(i).getStartindex(), mTexts.get(i).getEndindex(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // LinkMovementMethod makes the URL spans respond to taps; without it they are drawn
            // but not clickable.
            contentTxt.setMovementMethod(new LinkMovementMethod());
            contentTxt.setText(spannableString);
        }
        // Null or empty labels leave the layout's own text in place.
        if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
        if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(title);
        }
        if (!TextUtils.isEmpty(version)) {
            versionTxt.setText(version);
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Submit only notifies; the dialog stays open.
            case R.id.submit:
                if(listener != null) {
                    listener.onClick(this, true);
                }
                break;
            case R.id.cancel:
                if(listener != null) {
                    listener.onClick(this, false);
                }
                this.dismiss();
                break;
        }
    }
}
