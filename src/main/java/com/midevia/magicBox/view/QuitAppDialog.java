/*
 * Holds the texts given through the constructor and the chained setters, and applies them to the
 * layout only in onCreate, which runs when the dialog is first shown, so the setters must be
 * called before that. Back and touches outside do not cancel it, and one onClick handles both
 * buttons by view id.
 */
package com.midevia.magicBox.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.midevia.magicBox.R;

/**
 * Confirmation dialog with a message and two buttons. Only the buttons close it: the negative
 * button reports false to the listener and dismisses; the positive button reports true and leaves
 * dismissing to the listener. Without set texts the buttons read Cancel / OK and an empty message
 * asks whether to log out.
 */
public class QuitAppDialog extends Dialog implements View.OnClickListener {

    /**
     * May be null; then neither button reports anything, and only the negative button closes the
     * dialog.
     */
    private OnCloseListener listener;
    private String content;
    private String title;
    private String positiveName;
    private String negativeName;

    private TextView titleTxt;
    private TextView contentTxt;
    private TextView submitTxt;
    private TextView cancelTxt;

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }

    /**
     * A null or empty content leaves the message text of the layout in place.
     */
    public QuitAppDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    public QuitAppDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public QuitAppDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public QuitAppDialog setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quit_app);
        setCanceledOnTouchOutside(false);
        initView();
        // Together with setCanceledOnTouchOutside(false), this means the Back key does not close
        // the dialog either.
        setCancelable(false);
    }

    private void initView() {
        titleTxt = findViewById(R.id.dialog_title);
        contentTxt = findViewById(R.id.dialog_content);
        submitTxt = findViewById(R.id.dialog_positive);
        submitTxt.setOnClickListener(this);
        cancelTxt = findViewById(R.id.dialog_negative);
        cancelTxt.setOnClickListener(this);
        // TextUtils.isEmpty treats null and "" alike, so any unset value keeps the text the layout
        // defines.
        if (!TextUtils.isEmpty(content)) {
            contentTxt.setText(content);
        }
        if (!TextUtils.isEmpty(title)) {
            titleTxt.setText(title);
            titleTxt.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a missing title takes no space above the message.
            titleTxt.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()) {
            case R.id.dialog_positive:
                if (listener != null) {
                    // No dismiss here, so without a listener that dismisses, the dialog stays open
                    // after OK.
                    listener.onClick(this, true);
                }
                break;
            case R.id.dialog_negative:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                // The listener runs first, while the dialog is still showing.
                this.dismiss();
                break;
        }
    }
}
