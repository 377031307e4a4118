package com.midevia.magicBox.view;

import android.content.Context;
import android.text.TextUtils;

import com.midevia.magicBox.R;

/**
 * Asks what to do with the photos picked for upload when the user leaves the upload screen: the
 * QuitAppDialog with "Discard" (false; dismisses) and "Keep editing" (true; the listener
 * dismisses). An empty content shows the default question.
 */
public class UploadPicDialog extends QuitAppDialog {

    public interface OnCloseListener extends QuitAppDialog.OnCloseListener {
    }

    public UploadPicDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId, TextUtils.isEmpty(content)
                ? context.getString(R.string.view_upload_default_content) : content, listener);
        setPositiveButton(context.getString(R.string.view_upload_keep_editing));
        setNegativeButton(context.getString(R.string.view_upload_discard));
    }
}
