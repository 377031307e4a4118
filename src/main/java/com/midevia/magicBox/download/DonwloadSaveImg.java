package com.midevia.magicBox.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.midevia.magicBox.R;
import com.midevia.magicBox.utils.CustomeToast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Saves a picture from the network into the public Pictures folder, tells the media scanner and
 * toasts the result. GetIsLoading answers whether a URL is still being saved.
 */
public class DonwloadSaveImg {

    private static final String TAG = "DonwloadSaveImg";
    /** URLs whose download is running. */
    private static final Set<String> loadingUrls = Collections.synchronizedSet(new HashSet<String>());

    public DonwloadSaveImg() {
    }

    /**
     * Saves the picture at url (the download address from OKhttpMain.getPicUrl).
     */
    public static void donwloadImg(Activity activity, String url) {
        saveImg(activity, url);
    }

    /**
     * Saves the picture whose address the page passes as is (mkm_DownLoadPicTwo); the page polls
     * GetIsLoading with the same string.
     */
    public static void donwloadImgtwo(Activity activity, String url) {
        saveImg(activity, url);
    }

    public static boolean GetIsLoading(String url) {
        return loadingUrls.contains(url);
    }

    private static void saveImg(final Activity activity, final String url) {
        loadingUrls.add(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = false;
                try {
                    File file = download(url);
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    activity.sendBroadcast(intent);
                    saved = true;
                } catch (Exception e) {
                    Log.e(TAG, "save failed: " + url, e);
                } finally {
                    loadingUrls.remove(url);
                }
                final String text = activity.getString(saved ? R.string.save_img_success : R.string.downloadfail);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomeToast.showText(activity, text);
                    }
                });
            }
        }).start();
    }

    /**
     * Saves the picture to Pictures/<current time in ms>.jpg.
     */
    private static File download(String url) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        return DownloadService.save(url, new File(directory, System.currentTimeMillis() + ".jpg"));
    }
}
