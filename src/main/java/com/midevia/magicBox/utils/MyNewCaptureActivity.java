/*
 * Adds a repeating no-scan reminder and an optional pattern check on decoded text to the library
 * scanner activity. onResume posts a runnable on handler that re-posts itself and shows a timeout
 * toast every TIME ms. handleDecode cancels that runnable, then does one of two things. A result
 * that passes goes to the parent; one that fails brings a warning toast and a vibration, and after
 * 4 seconds onResume runs again to rearm the reminder. onPause and onDestroy clear both handlers,
 * and images picked from the gallery come back through onActivityResult into the same handleDecode
 * path.
 */
package com.midevia.magicBox.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.zxing.Result;
import com.midevia.magicBox.application.MyApplication;
import com.midevia.magicBox.http.OKhttpMain;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.decode.DecodeImgCallback;
import com.yzq.zxinglibrary.decode.DecodeImgThread;
import com.yzq.zxinglibrary.decode.ImageUtil;

public class MyNewCaptureActivity extends CaptureActivity {
    /**
     * Delay between reminders in milliseconds: 10 * 1000 = 10 000, so the first toast shows 10 s
     * after resume and then again every 10 s.
     */
    private int TIME =10*1000;
    final Handler handler = new Handler();
    /**
     * Holds only the delayed restart after a rejected code, apart from the reminder on handler;
     * every place that clears one queue clears both.
     */
    final Handler restartHandler = new Handler();
    public  void onResume() {
        super.onResume();
        // Missing either permission, camera or external storage read, closes the scanner.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
        Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 超时未扫描 弹框提示
                        handler.postDelayed(this,TIME);
                        Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), OKhttpMain.scbean.getNoscantimeout(), Toast.LENGTH_SHORT);
                        toast.setText(OKhttpMain.scbean.getNoscantimeout());
                        toast.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };

        handler.postDelayed(runnable,TIME);
    }


    @Override
    public void handleDecode(Result rawResult) {
        // Clearing both queues first stops the reminder and any pending restart from an earlier
        // rejected code.
        handler.removeCallbacksAndMessages(null);
        restartHandler.removeCallbacksAndMessages(null);
        // With no pattern every result is accepted; with one, String.matches needs the whole text
        // to match, e.g. "\\d+" accepts "123" but not "a123".
        if(OKhttpMain.scbean.getRegex()!=null)
        {
            if (rawResult.getText().matches(OKhttpMain.scbean.getRegex())) {
                super.handleDecode(rawResult);
            } else {
                Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), OKhttpMain.scbean.getWarningtext(), Toast.LENGTH_SHORT);
                toast.setText(OKhttpMain.scbean.getWarningtext());
                toast.show();
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                // After 4000 ms ReStart runs onResume again, which posts a fresh 10 s reminder.
                restartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReStart();
                    }
                }, 4000);
            }
        }else{
            super.handleDecode(rawResult);
        }
    }
    private void ReStart(){
        onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        restartHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        restartHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with RESULT_OK is handled, and data must carry the picked image
        // Uri.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            String imgPath = ImageUtil.getImageAbsolutePath(this, data.getData());
            DecodeImgThread thread = new DecodeImgThread(imgPath, new DecodeImgCallback() {
                @Override
                public void onImageDecodeSuccess(Result result) {
                    handleDecode(result);
                }
                @Override
                public void onImageDecodeFailed() {
                    Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), OKhttpMain.scbean.getNoscan(), Toast.LENGTH_SHORT);
                    toast.setText(OKhttpMain.scbean.getNoscan());
                    toast.show();
                }
            });
            // run() decodes on the current thread rather than starting a new one, so the callbacks
            // fire before onActivityResult returns.
            thread.run();
        }
    }

}
