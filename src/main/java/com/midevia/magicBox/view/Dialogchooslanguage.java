/*
 * Dialog offering three radio options. setRadioGroup supplies the three labels and the index
 * checked at open, and initView binds them once during onCreate. Each radio tap overwrites
 * set_index. Submit reports set_index to OnCloseListener without dismissing. The cancel text and
 * the cancel image only dismiss, so an abandoned choice is never reported.
 */
package com.midevia.magicBox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.midevia.magicBox.R;

public  class Dialogchooslanguage extends Dialog implements View.OnClickListener {

    private Context mContext;
    private OnCloseListener listener;
    /**
     * The checked button when the dialog opens.
     */
    private int index_defult;
    /**
     * Starts equal to index_defult and follows taps, so submitting without touching anything
     * reports the default.
     */
    private int set_index;

    public interface OnCloseListener {
        public void onClick(Dialog dialog,int index);
    }

    public Dialogchooslanguage(Context context, int themeResId, OnCloseListener listener) {
        super(context, themeResId);
        mContext = context;
        this.listener = listener;


    }


    public Dialogchooslanguage setTitle(String title) {
        this.title = title;
        return this;
    }

    public Dialogchooslanguage setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public Dialogchooslanguage setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }
    /**
     * name must have at least three entries, read from [0] to [2]; a shorter array throws
     * ArrayIndexOutOfBoundsException, and extra entries are ignored.
     */
    public Dialogchooslanguage setRadioGroup(String [] name,int index_defult) {
        this.radioButtonName1 = name[0];
        this.radioButtonName2 = name[1];
        this.radioButtonName3 = name[2];
        this.index_defult=index_defult;
        this.set_index=index_defult;
        return this;
    }

    private String title;


    private TextView titleTxt;
    private TextView submitTxt;
    private TextView cancelTxt;
    private String positiveName;
    private String negativeName;

    private ImageView cancleImage;
    private RadioButton radioButton1;
    private RadioButton radioButton2;
    private RadioButton radioButton3;
    private String radioButtonName1;
    private String radioButtonName2;
    private String radioButtonName3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_chooselanguage);
        // Unlike the confirm dialog, a tap outside closes this one, with no callback, just like
        // cancel.
        setCanceledOnTouchOutside(true);

        initView();
    }

    private void initView() {
        cancleImage = findViewById(R.id.cancelimage);
        cancleImage.setOnClickListener(this);
        titleTxt = findViewById(R.id.title);
        submitTxt = findViewById(R.id.submit);
        submitTxt.setOnClickListener(this);
        cancelTxt = findViewById(R.id.cancel);
        cancelTxt.setOnClickListener(this);
        radioButton1= findViewById(R.id.male_rb);
        // These are click listeners, so the setChecked calls below do not change set_index.
        radioButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_index=0;
            }
        });
        radioButton2= findViewById(R.id.male_rb1);
        radioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_index=1;
            }
        });
        radioButton3= findViewById(R.id.male_rb2);
        radioButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_index=2;
            }
        });
               if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
        if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(title);
        }
        if (!TextUtils.isEmpty(radioButtonName1)) {
            radioButton1.setText(radioButtonName1);
        }
        if (!TextUtils.isEmpty(radioButtonName2)) {
            radioButton2.setText(radioButtonName2);
        }
        if (!TextUtils.isEmpty(radioButtonName3)) {
            radioButton3.setText(radioButtonName3);
        }

        // An index outside 0 to 2 leaves all buttons unchecked, yet set_index keeps that value,
        // e.g. -1, and submit reports it.
        switch (index_defult)
        {
            case 0:
                radioButton1.setChecked(true);
                break;
            case 1:
                radioButton2.setChecked(true);
                break;
            case 2:
                radioButton3.setChecked(true);
                break;
            default:break;

        }

    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Submit leaves the dialog open; the listener decides whether to dismiss it.
            case R.id.submit:
                if(listener != null) {
                    listener.onClick(this,set_index);
                }
                break;
            case R.id.cancelimage:
            case R.id.cancel:
                this.dismiss();
                break;
        }
    }
}
