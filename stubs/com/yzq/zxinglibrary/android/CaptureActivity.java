/*
 * Stand-in for the yzq zxinglibrary (com.yzq.zxinglibrary), not served by any registry; written from
 * the app's calls (utils/MyCaptureActivity and utils/MyNewCaptureActivity extend it).
 *
 * The scanner screen: reads its ZxingConfig from the intent extra "zxingConfig"; its views are built
 * in code (no resources): a dark stand-in for the camera preview (the camera is a device) and an
 * album button that opens the image picker (ACTION_PICK, images, request code 10; subclasses decode
 * the picked image in onActivityResult). handleDecode(result) accepts a code: it beeps and vibrates
 * as the config says, and ends the screen with RESULT_OK and the text in the extra "codedContent".
 * Needs an AppCompat theme (it is an AppCompatActivity).
 */
package com.yzq.zxinglibrary.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.io.Serializable;

public class CaptureActivity extends AppCompatActivity {
    /** Request code of the image picker opened by the album button. */
    public static final int REQUEST_CODE_ALBUM = 10;

    protected ZxingConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable extra = getIntent().getSerializableExtra("zxingConfig");
        config = extra instanceof ZxingConfig ? (ZxingConfig) extra : new ZxingConfig();
        setContentView(buildViews());
    }

    private View buildViews() {
        boolean chinese = "zh".equals(getResources().getConfiguration().locale.getLanguage());
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));

        TextView preview = new TextView(this);
        preview.setText(chinese ? "相机预览" : "camera preview");
        preview.setTextColor(Color.LTGRAY);
        preview.setTextSize(18);
        root.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        Button album = new Button(this);
        album.setText(chinese ? "相册" : "Album");
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlbum();
            }
        });
        FrameLayout.LayoutParams albumParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        albumParams.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
        root.addView(album, albumParams);
        return root;
    }

    private void openAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, REQUEST_CODE_ALBUM);
    }

    /** A code was read: ends the screen with RESULT_OK and its text in "codedContent". */
    public void handleDecode(Result rawResult) {
        if (config.isPlayBeep()) {
            beep();
        }
        if (config.isShake()) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
        Intent data = new Intent();
        data.putExtra("codedContent", rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }

    private void beep() {
        final ToneGenerator tone;
        try {
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
        } catch (RuntimeException e) {
            // The audio system could not give a tone generator; the code is accepted silently.
            return;
        }
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                tone.release();
            }
        }, 300);
    }
}
