/*
 * Extends the zxing library's capture screen with a repeating no-scan reminder, a filter on
 * decoded text and decoding of an image returned by another activity. onResume finishes if camera
 * or storage-read permission is missing, then starts a timer that toasts every 10 seconds until a
 * decode arrives or the activity pauses. handleDecode stops both timers and passes to the
 * superclass only results under the expected URL prefix with exactly two path segments; anything
 * else toasts, vibrates and reruns onResume after 4 seconds. Both handlers are emptied in onPause
 * and onDestroy so no callback outlives the screen.
 */
package com.midevia.magicBox.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.Result;
import com.midevia.magicBox.R;
import com.midevia.magicBox.application.MyApplication;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.decode.DecodeImgCallback;
import com.yzq.zxinglibrary.decode.DecodeImgThread;
import com.yzq.zxinglibrary.decode.ImageUtil;

public class MyCaptureActivity extends CaptureActivity {
    /**
     * Delay in milliseconds between no-scan reminders, i.e. 10 seconds.
     */
    private  int TIME = 10000;
    final Handler handler = new Handler();
    /**
     * Holds only the delayed restart after a rejected scan, apart from the reminder timer.
     */
    final Handler restartHandler = new Handler();

    @Override
    public void onResume() {
        super.onResume();
        // finish does not return from this method, so the timer below is still posted; onPause and
        // onDestroy clear it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            finish();
        }

        Runnable noScanRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-posting itself first makes the reminder repeat every TIME ms until the
                    // handler is cleared.
                    handler.postDelayed(this, TIME);
                    Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), getString(R.string.noscantimeout), Toast.LENGTH_SHORT);
                    toast.setText(getString(R.string.noscantimeout));
                    toast.show();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        handler.postDelayed(noScanRunnable,TIME);
    }

    @Override
    public void handleDecode(Result result) {
        // Clearing both handlers first stops the reminder and any pending restart whether the
        // result is accepted or not.
        handler.removeCallbacksAndMessages(null);
        restartHandler.removeCallbacksAndMessages(null);
        if (result.getText().startsWith("http://v.designapp.example") || result.getText().startsWith("https://v.designapp.example")) {
            // Both schemes are stripped, then the remainder must split into exactly two segments:
            // "a/b" gives [a, b] and is accepted, "a/b/" also passes since split drops trailing
            // empty strings, while "a" or "a/b/c" is rejected.
            String[] codedata = result.getText().replace("http://v.designapp.example/", "").replace("https://v.designapp.example/", "").split("/");
            if (codedata.length != 2) {
                Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), getString(R.string.unknowscan), Toast.LENGTH_SHORT);
                toast.setText(getString(R.string.unknowscan));
                toast.show();
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(500);
                // After 4 seconds ReStart reruns onResume, which re-arms the reminder timer.
                restartHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ReStart();
                    }
                },4000);
            } else {
                super.handleDecode(result);
            }
        } else {
            Log.e("bplhandle", "handleDecode: ");
            Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), getString(R.string.unknowscan), Toast.LENGTH_SHORT);
            toast.setText(getString(R.string.unknowscan));
            toast.show();
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            restartHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReStart();
                }
            },4000);
        }

    }

    /**
     * Calls the lifecycle method directly, so the superclass's onResume and the permission check
     * run again as well.
     */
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
        // Request code 10 carries a picked image; a successful decode goes through handleDecode,
        // so a code read from a file meets the same URL filter as a live scan, while a failed
        // decode only shows a toast.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            //获取选择图片的路径
             String imagePath = ImageUtil.getImageAbsolutePath(this, data.getData());
             new DecodeImgThread(imagePath, new DecodeImgCallback() {
                 @Override
                 public void onImageDecodeSuccess(Result result) {
                     handleDecode(result);
                 }

                 @Override
                 public void onImageDecodeFailed() {
                     Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), getString(R.string.noscan), Toast.LENGTH_SHORT);
                     toast.setText(getString(R.string.noscan));
                     toast.show();
                 }
             }).run();
        }
    }


}
