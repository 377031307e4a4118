/*
 * Shows a bottom dialog offering camera, gallery or cancel, and starts the chosen activity for a
 * result on the caller. For the camera it creates a JPEG temp file under the app's external
 * Pictures directory. It passes that file's FileProvider Uri as the capture output and keeps the
 * file and Uri in static fields. The caller can then find the photo when TAKE_PICTURE returns. The
 * gallery option opens the multi-image selector with a remaining quota of 12 minus the size of drr
 * and answers with CHOOSE_PICTURE.
 */
package com.midevia.magicBox.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.activity.MultiImageSelectorActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 拍照封装类
 */
public class TakeCameraUtils {
    /**
     * Request codes passed to startActivityForResult; the caller's onActivityResult tells the two
     * options apart by them.
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected static final int TAKE_PICTURE = 1;
    /**
     * Set on each camera tap and kept until the next one; being static, it is shared by every
     * caller.
     */
    protected static Uri tempUri;
    private static TextView tv_take_camera, tv_select_pictrue, tv_cancel;
    /**
     * Paths already chosen; its size lowers how many more the gallery may return.
     */
    public static List<String> drr = new ArrayList<String>();
    private static File imageFile;

    //弹框 头像
    public static File showChoosePicDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.BottomDialogStyle);
        View view = LayoutInflater.from(activity).inflate(R.layout.camera_layout, null);
        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);
        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.horizontalMargin = 0.2f;
        dialogWindow.setAttributes(lp);
        dialog.show();
        //相机
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // 启动相机程序
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Prefix for the temp file name; createTempFile adds its own unique part, so two
                // taps in the same second still get different files.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                try {
                    //保存成大图片 路径地址
                    String localTempImgDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                    File storageDir = new File(localTempImgDir);
                    // Creates the Pictures folder if absent, since createTempFile needs the
                    // directory to exist.
                    storageDir.mkdirs();
                    imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tempUri = FileProvider.getUriForFile(activity, "com.midevia.magicBox", imageFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                activity.startActivityForResult(intent, TAKE_PICTURE);
                dialog.dismiss();
            }
        });
        // 相册
        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int MAX_IMAGE_SELECT = 12;
                int selectedMode = 1;
                // For example, with 5 paths in drr the selector allows 12 - 5 = 7 more.
                final int max_select_count = MAX_IMAGE_SELECT - drr.size();
                Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
                intent.putExtra("show_camera", false);
                intent.putExtra("max_select_count", max_select_count);
                intent.putExtra("select_count_mode", selectedMode);
                activity.startActivityForResult(intent, CHOOSE_PICTURE);
                dialog.dismiss();
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Returns imageFile as it is when the dialog opens, before any tap: null on first use,
        // otherwise the file from the previous capture.
        return imageFile;
    }
}
