/*
 * Exposes native Android features to a web page as bridge calls: sharing to WeChat, saving images,
 * downloading and opening files, location, login and logout, cache clearing, launching the Unity
 * activity and reading or writing preference values. Script-facing methods are marked
 * @JavascriptInterface and share one host Activity, which supplies context, preferences, dialogs
 * and navigation. Most of the work is delegated to the OKhttpMain singleton, SharedPreferenceUtil,
 * LocationUtil and DonwloadSaveImg. A few fields carry state between calls: the WeChat client, the
 * download-complete receiver and its media flag, the upload progress string and the version name.
 * Each new file download unregisters the previous receiver before registering its own, so only the
 * most recent download gets the open-after-complete handling.
 */
package com.midevia.magicBox.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.UnityActivity;
import com.midevia.magicBox.activity.Selectloginmode;
import com.midevia.magicBox.application.MyApplication;
import com.midevia.magicBox.bean.DownLoadBean;
import com.midevia.magicBox.bean.DownloadFileBean;
import com.midevia.magicBox.bean.WeChatShareBean;
import com.midevia.magicBox.bean.downloadimageBean;
import com.midevia.magicBox.download.DonwloadSaveImg;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.LocationUtil;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.view.QuitAppDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import wendu.dsbridge.CompletionHandler;

/**
 * Methods that take a CompletionHandler answer script asynchronously through it; the others return
 * a String directly or return nothing. Bridge methods are called off the main thread, which is why
 * UI work below is posted with runOnUiThread.
 */
public class JsApiUtils {
    /**
     * A new WeChat client is created and registered on each share call, then used from that call's
     * background thread.
     */
    private IWXAPI api;


    /**
     * The same id is used both to create the WeChat client and to register the app with it.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Host Activity used as context for preferences, dialogs, toasts, permission checks, receiver
     * registration and starting or finishing screens.
     */
    protected final Activity activity;
    private CompletionHandler<String> scanhandler;

    public JsApiUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Holds the last result built by mkm_getProgress; each branch there assigns it before it is
     * returned.
     */
    private String uploadprogress;

    /**
     * "max" runs the enlarge handler and stores this call's handler in OKhttpMain as
     * backpressedhandler, so a later back press can complete it; "min" runs the shrink handler.
     * Any other value, or a handler that is not set, does nothing and leaves this call's handler
     * uncompleted.
     */
    @JavascriptInterface
    public void mkm_picmaxormin(Object msg, CompletionHandler<String> handler) {
        // String.valueOf turns a null argument into the text "null", so the equals checks below
        // cannot throw.
        String str = String.valueOf(msg);
        if (str.equals("max") && OKhttpMain.getInstance().maxpichandler != null) {
            OKhttpMain.getInstance().maxpichandler.handler();
            OKhttpMain.getInstance().backpressedhandler = handler;
        } else if (str.equals("min") && OKhttpMain.getInstance().minpichandler != null) {
            OKhttpMain.getInstance().minpichandler.handler();
        }


    }

    @JavascriptInterface
    public void mkm_TestNetSpeed(Object str) {
        String url = (String) str;
        // The argument must be a String; the URL is passed unchanged to OKhttpMain's speed test.
        OKhttpMain.getInstance().TestNetSpeed(activity, url);
    }

    /*
     * 微信分享
     * */
    @JavascriptInterface
    public void mkm_ShareWeChat(Object str) {
        String jsonData = (String) str;
        // The JSON share request is parsed first, because even the "not installed" path may read
        // its custom warning text.
        WeChatShareBean weChatShareBean = WeChatShareBean.objectFromData(jsonData);
        // When WeChat is missing, the bean's warning is shown if it has one; otherwise the
        // R.string.nowechat text is shown, and nothing is shared.
        if (!isWeixinAvilible(activity)) {
            String noWechatWarning = activity.getString(R.string.nowechat);
            String warning = weChatShareBean.getNoWechatWarning();
            if (warning != null)
                noWechatWarning = weChatShareBean.getNoWechatWarning();
            CustomeToast.showText(activity, noWechatWarning, Toast.LENGTH_LONG);
            return;
        }
        // The client must be created and registered before the worker thread calls sendReq on it.
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
        /*
         * 异步获取图片
         * */
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WXMediaMessage msg = new WXMediaMessage();
                    // Type codes: 0 web page, 1 text, 2 image from raw bytes, 3 music URL, 4 video
                    // URL. Cases 0 and 4 replace msg through the constructor, and the others set
                    // mediaObject. Any other code leaves msg with no media object.
                    switch (weChatShareBean.getType()) {
                        case 0:
                            WXWebpageObject webpage = new WXWebpageObject();
                            webpage.webpageUrl = weChatShareBean.getWebpageUrl();
                            msg = new WXMediaMessage(webpage);
                            break;
                        case 1:
                            WXTextObject textObj = new WXTextObject();
                            textObj.text = weChatShareBean.getText();
                            msg.mediaObject = textObj;
                            break;
                        case 2:
                            // If the bean holds no image bytes, reading length throws; the outer
                            // catch then ends the share with only a stack trace.
                            byte[] bitmapByte = weChatShareBean.getImageData();
                            Bitmap bmp = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
                            WXImageObject imageObject = new WXImageObject(bmp);
                            msg.mediaObject = imageObject;
                            break;
                        case 3:
                            WXMusicObject musicObj = new WXMusicObject();
                            musicObj.musicUrl = weChatShareBean.getMusicUrl();
                            msg.mediaObject = musicObj;
                            break;
                        case 4:
                            WXVideoObject videoObject = new WXVideoObject();
                            videoObject.videoUrl = weChatShareBean.getVideoUrl();
                            msg = new WXMediaMessage(videoObject);
                            break;
                    }

                    // Title and description are only set when the bean provides them, so the
                    // message defaults stay in place otherwise.
                    if (weChatShareBean.getTitle() != null)
                        msg.title = weChatShareBean.getTitle();
                    if (weChatShareBean.getDescription() != null)
                        msg.description = weChatShareBean.getDescription();
                    // The thumb field holds a URL here. The image is downloaded, scaled to
                    // 150x150, the full-size bitmap is recycled, and the scaled one is turned into
                    // bytes. Any failure only skips the thumbnail; the share still goes out.
                    if (weChatShareBean.getThumbData() != null) {
                        URL thumbUrl = null;
                        try {
                            thumbUrl = new URL(weChatShareBean.getThumbData());
                            InputStream is = thumbUrl.openStream();
                            Bitmap thumb = BitmapFactory.decodeStream(is);
                            is.close();
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
                            thumb.recycle();
                            msg.thumbData = OKhttpMain.getInstance().bmpToByteArray(thumbBmp, true);
                        } catch (Exception e) { /*所有异常统一捕获处理即可*/
                            e.printStackTrace();
                        }
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // Current time in milliseconds, as text, tags the request so it can be told
                    // apart from other requests.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // Scene codes: 0 chat session, 1 timeline, 2 favorites; any other value falls
                    // back to the chat session.
                    switch (weChatShareBean.getScene()) {
                        case 0:   /*微信会话*/
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            break;
                        case 1:            /*朋友圈*/
                            req.scene = SendMessageToWX.Req.WXSceneTimeline;
                            break;
                        case 2:           /*收藏*/
                            req.scene = SendMessageToWX.Req.WXSceneFavorite;
                            break;
                        default:
                            req.scene = SendMessageToWX.Req.WXSceneSession;
                            break;
                    }
                    api.sendReq(req);  /*将请求发送到微信终端*/
                } catch (Exception e) {  /*所有异常统一捕获处理即可*/
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Walks every installed package and matches the exact package name; a null package list counts
     * as not installed.
     */
    public boolean isWeixinAvilibleold(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks installation through OKhttpMain.hasPackage with the same package name as the older
     * scan above.
     */
    public boolean isWeixinAvilible(Context context) {
        return OKhttpMain.getInstance().hasPackage(context, "com.tencent.mm");
    }


    /**
     * 网页要保存的内容
     */

    @JavascriptInterface
    public void mkm_DownLoadPic(Object str) {
        String jsonData = (String) str;
        // Gson returns null for empty input, and the method then returns without any toast or
        // request.
        downloadimageBean imageBean = new Gson().fromJson(jsonData, downloadimageBean.class);
        if (imageBean == null) return;
        // The preview page URL is built from a fixed prefix plus the image id and is sent along
        // with the source address to get a download URL.
        String firstUrl = "https://www.app-host.example/preview_photo/" + imageBean.getId();
        Log.e("sourceUrl", firstUrl);
        CustomeToast.showText(activity, activity.getString(R.string.download), Toast.LENGTH_LONG);
        // The stored login token is sent with the request and is "" when not logged in. The reply
        // is parsed as a DownLoadBean.
        OKhttpMain.getInstance().getDownloadurl(imageBean.getSrc(), firstUrl, (String) SharedPreferenceUtil.getData(activity, "token", ""), activity, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                DownLoadBean data = (DownLoadBean) bean;
                // Only err 200 counts as success; any other code, like a network failure, ends in
                // the same "download failed" toast.
                if (data.getErr() == 200) {
                    String downloadfilesrc = data.getVal().getFilesrc();
                    // The returned filesrc is mapped to a full picture URL, and the save runs on
                    // the UI thread.
                    final String downloadURL = OKhttpMain.getInstance().getPicUrl(downloadfilesrc);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new DonwloadSaveImg();
                            DonwloadSaveImg.donwloadImg(activity, downloadURL);
                        }
                    });
                } else {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomeToast.showText(activity, activity.getString(R.string.downloadfail), Toast.LENGTH_LONG);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable e, final String errorMsg) {
                //网络获取失败
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomeToast.showText(activity, activity.getString(R.string.downloadfail), Toast.LENGTH_LONG);
                    }
                });
                super.onFailure(e, errorMsg);
            }
        }, DownLoadBean.class);
    }

    @JavascriptInterface
    public void mkm_DownLoadPicTwo(Object str) {
        // Without storage write permission nothing is saved; the shared permission dialog is shown
        // with request code 1 instead.
        int rc = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            String weburl;
            // A null argument is passed on as the literal text "null".
            if (str == null) {
                weburl = "null";
            } else
                weburl = str.toString();
            DonwloadSaveImg.donwloadImgtwo(activity, weburl);
        } else {
            OKhttpMain.getInstance().showLocationPermissionDialog(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }


    @JavascriptInterface
    public void mkm_ShowToast(Object str) {
        String webstr;
        // A null argument shows the text "null" rather than failing.
        if (str == null) {
            webstr = "null";
        } else
            webstr = str.toString();
        CustomeToast.showText(activity, webstr, Toast.LENGTH_LONG);
    }

    /*
     *
     * 获取文件下载状态
     *
     * */
    @JavascriptInterface
    public String mkm_GetIsLoading(Object str) {
        String webstr;
        if (str == null) {
            webstr = "null";
        } else
            webstr = str.toString();
        return DonwloadSaveImg.GetIsLoading(webstr) ? "1" : "0";
    }


    /**
     * 原图是否有权限
     *
     * @param str
     * @return
     */


    @JavascriptInterface
    public String mkm_GetPermissionOfOriginPic(Object str) {

        String yuantuPer = (String) SharedPreferenceUtil.getData(activity, "yuantuPer", "");
        return yuantuPer;
    }

    /**
     * 获取语言选项
     */

    @JavascriptInterface
    public String mkm_Getlanguage(Object pars) {
        String result = (String) SharedPreferenceUtil.getData(activity, "language", "0");
        if (result != null && result.equals("0")) {/*为默认时判断系统语言*/
            String currentLanguage = Locale.getDefault().getLanguage();/*获取当前系统的语言*/
            if (currentLanguage.equals("zh")) {/*为中文的*/
                return "2";
            } else {
                if (currentLanguage.equals("en")) {
                    return "1";
                } else
                    return "2";
            }
        } else {
            if (result != null) {
                return result;
            } else
                return "2";
        }
    }

    /**
     * Same call as mkm_GetGPS: the type string, 5000 and the handler go unchanged to LocationUtil,
     * which answers script through the handler.
     */
    @JavascriptInterface
    public void mkm_StartGPS(Object pars, final CompletionHandler<String> handler) {
        String type = (String) pars;
        LocationUtil.getInstance(activity).initPermissionForGPS(type, 5000, handler);
    }

    @JavascriptInterface
    public void mkm_StopGPS(Object pars) {
        // Removes the location listener registered by the start or get calls.
        LocationUtil.getInstance(activity).removeLisoner();
    }

    /*
     *获取GPS
     * */
    @JavascriptInterface
    public void mkm_GetGPS(Object pars, final CompletionHandler<String> handler) {
        String type = (String) pars;
        LocationUtil.getInstance(activity).initPermissionForGPS(type, 5000, handler);
    }

    /**
     * 获取网络状态
     * @param pars
     */

    @JavascriptInterface
    public void mkm_GetNetWorkState(Object pars, final CompletionHandler<String> handler) {
        // The network state from OKhttpMain is turned into text with String.valueOf and sent back
        // through the handler.
        handler.complete(String.valueOf(OKhttpMain.getInstance().getNetWorkState(activity)));
    }

    @JavascriptInterface
    public String mkm_GetIP(Object pars) {
        String ipAddress = OKhttpMain.getInstance().getIpAddress();
        return ipAddress;
    }

    /**
     * The getters below return the stored strings for the user id, channel id, token, store id and
     * phone login info, and each returns "" when the key was never saved.
     */
    @JavascriptInterface
    public String mkm_getUserId(Object str) {
        return (String) SharedPreferenceUtil.getData(activity, "userId", "");
    }

    @JavascriptInterface
    public String mkm_getChannel_id(Object str) {
        return (String) SharedPreferenceUtil.getData(activity, "channel_id", "");
    }

    @JavascriptInterface
    public String mkm_getCk(Object str) {
        return (String) SharedPreferenceUtil.getData(activity, "token", "");
    }

    @JavascriptInterface
    public String mkm_getStoreId(Object str) {
        return (String) SharedPreferenceUtil.getData(activity, "store_id", "");
    }

    @JavascriptInterface
    public String mkm_getPhoneUserInfo(Object str) {
        return (String) SharedPreferenceUtil.getData(activity, "phoneLoginInfo", "");
    }

    @JavascriptInterface
    public String mkm_getProgress(Object string) {
        int uploadSum = (int) SharedPreferenceUtil.getData(activity, "uploadsum", -1, "app_only");
        int uploadNum = (int) SharedPreferenceUtil.getData(activity, "uploadnum", -1, "app_only");
        int uploadTag = (int) SharedPreferenceUtil.getData(activity, "upload_tag", 0, "app_only");
        if (uploadSum == -1) { /*文件上传未开始*/
            if (uploadTag == -1) {
                uploadprogress = "100";/*已完成*/
                Log.e("wzcProgressupload", "100");
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(2000);
                            SharedPreferenceUtil.saveData(activity, "upload_tag", 1, "app_only");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else if (uploadTag == -2) {
                uploadprogress = "-2";
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            Thread.sleep(2000);
                            SharedPreferenceUtil.saveData(activity, "upload_tag", 1, "app_only");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            } else uploadprogress = String.valueOf(-1);/*未上传*/
        } else {
            DecimalFormat decimalFormat = new DecimalFormat("0");
            // The float cast comes before the division so integer division cannot drop the
            // fraction. For example, sum 3 and remaining 1 give 66.67, which the "0" pattern
            // rounds to "67".
            float fProgress = (float) (uploadSum - uploadNum) / uploadSum * 100;
            uploadprogress = decimalFormat.format(fProgress);//format 返回的是字符串
        }
        return uploadprogress;
    }


    @JavascriptInterface
    public void mkm_getBack(Object msg) {
        // Closes the hosting page and plays the exit transition.
        activity.finish();
        SwitchPageUtils.switchPageOut(activity);
    }

    /*退出登录的点击事件*/

    @JavascriptInterface
    public void mkm_quit(Object msg) {
        final String data = (String) msg;
        if (data.equals("")) {
            new QuitAppDialog(activity, R.style.dialog, activity.getString(R.string.ensurelogout), new QuitAppDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    // Keys are only cleared on confirm; the cancel button is left to
                    // QuitAppDialog.
                    if (confirm) {
                        SharedPreferenceUtil.saveData(activity, "loginstatus", "");
                        SharedPreferenceUtil.saveData(activity, "userId", "");
                        SharedPreferenceUtil.saveData(activity, "userName", "");
                        SharedPreferenceUtil.saveData(activity, "store_id", "");
                        SharedPreferenceUtil.saveData(activity, "token", "");
                        SharedPreferenceUtil.saveData(activity, "phoneLoginInfo", "");
                        /*登陆状态先清除掉*/
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.startActivity(new Intent(activity, Selectloginmode.class));
                                SwitchPageUtils.switchPageEnter(activity);
                                activity.finish();
                            }
                        });
                        dialog.dismiss();
                    }
                }
            }).setTitle("").setNegativeButton(activity.getString(R.string.cancel)).setPositiveButton(activity.getString(R.string.ensure)).show();
        } else {
            SharedPreferenceUtil.saveData(activity, "loginstatus", "");
            SharedPreferenceUtil.saveData(activity, "userId", "");
            SharedPreferenceUtil.saveData(activity, "userName", "");
            SharedPreferenceUtil.saveData(activity, "store_id", "");
            SharedPreferenceUtil.saveData(activity, "token", "");
            SharedPreferenceUtil.saveData(activity, "phoneLoginInfo", "");
            /*登陆状态先清除掉*/
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intentSelectMode = new Intent(activity, Selectloginmode.class);
                    intentSelectMode.putExtra("loginfunction", data);
                    activity.startActivity(intentSelectMode);
                    SwitchPageUtils.switchPageEnter(activity);
                    activity.finish();
                }
            });
        }


    }

    /*
     * 清除缓存
     * */
    @JavascriptInterface
    public void mkm_cleanCache(Object msg) {
        new QuitAppDialog(activity, R.style.dialog, activity.getResources().getString(R.string.ensuredel), new QuitAppDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    String path = "/storage/emulated/0/Android/data/com.midevia.magicBox/files";
                    deleteFile(new File(path));
                    OKhttpMain.getInstance().clearWebViewCache();
                    dialog.dismiss();
                }
            }
        }).setTitle("").setNegativeButton(activity.getResources().getString(R.string.cancel)).setPositiveButton(activity.getResources().getString(R.string.ensure)).show();
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * directory that is not empty. A path that does not exist is skipped.
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                deleteFile(fileList[i]);
            }
            file.delete();
        } else if (file.exists()) {
            file.delete();
        }
    }

    @JavascriptInterface
    public void mkm_FormRefresh(Object msg) {
        String data = (String) msg;
        // Stores the page-supplied value under "updateUrl".
        SharedPreferenceUtil.setSharedPreference(activity, "updateUrl", data);
    }


    @JavascriptInterface
    public String mkm_supportAR(Object msg) {
        Log.e("mkm_supportAR", (String) SharedPreferenceUtil.getData(activity, "isSupported", ""));
        return (String) SharedPreferenceUtil.getData(activity, "isSupported", "");
    }

    @JavascriptInterface
    public String mkm_LoginType(Object msg) {
        // Returns the stored "LoginTag" value, or "" when unset.
        return (String) SharedPreferenceUtil.getData(activity, "LoginTag", "");
    }

    @JavascriptInterface
    public String mkm_getVersion(Object msg) {
        /*返回带渠道的版本号*/
        versionName = OKhttpMain.getInstance().GetVersionNameWithchannel(activity);
        return versionName;
    }

    private int versionCode;
    /**
     * Last version string returned by mkm_getVersion.
     */
    private String versionName;

    @JavascriptInterface
    public void mkm_openU3d(Object msg) {
        String info = (String) msg;
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int fineLocationResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int readPhoneStateResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);
        /*获取以上权限的开启状态*/
        if (result == PackageManager.PERMISSION_GRANTED && cameraResult == PackageManager.PERMISSION_GRANTED && fineLocationResult == PackageManager.PERMISSION_GRANTED && readPhoneStateResult == PackageManager.PERMISSION_GRANTED) {/*权限都开启了*/
            /*10以上在后台定位权限从未申请过且未开启时，单独申请一次*/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    && ((String) SharedPreferenceUtil.getData(activity, "has_background_location", "0", "app_only")).equals("0")
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The flag is saved before the request, so background location is asked for at
                // most once even if the user denies it. That call does not start the Unity screen;
                // the next call does.
                SharedPreferenceUtil.saveData(activity, "has_background_location", "1", "app_only");/*认为开启过了*/
                OKhttpMain.getInstance().showLocationPermissionDialog(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
            } else {
                /*直接启动3D界面*/
                Intent intent = new Intent(activity, UnityActivity.class);/*跳转View展示界面*/
                intent.putExtra("Info", info);
                activity.startActivity(intent);
            }
        } else {
            /*有没有开启的，则直接提示授权界面*/
            OKhttpMain.getInstance().showLocationPermissionDialog(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    @JavascriptInterface
    public void mkm_playVedio(Object msg) {
        String vediourl = (String) msg;
        Log.d("mkm_playVedio", vediourl);
        Intent intent = new Intent();
        try {
            vediourl = URLEncoder.encode(vediourl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        vediourl = "mkbox://playaudio" + "?vediourl=" + vediourl;
        Uri contentUrl = Uri.parse(vediourl);
        intent.setData(contentUrl);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void mkm_downloadFileWithDownloadManager(Object arg1) {
        /*支持各种格式的文件下载*/
        String jsonData = (String) arg1;
        DownloadFileBean downloadFileBean = new Gson().fromJson(jsonData, DownloadFileBean.class);
        if (downloadFileBean == null || downloadFileBean.getType() == null || downloadFileBean.getUrl() == null || downloadFileBean.getUrl().isEmpty())
            return;
        DownloadManager mDownloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadFileBean.getUrl()));
        request.setTitle("downloading");
        request.setDescription("下载中.....");
        // Mobile and Wi-Fi are both allowed, and so is roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setAllowedOverRoaming(true);

        request.setVisibleInDownloadsUi(true);
        // The system notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.allowScanningByMediaScanner();

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, System.currentTimeMillis() + "." + downloadFileBean.getType());
        // 启动下载
        mDownloadManager.enqueue(request);
    }

    /**
     * Set on each call and read by the receiver when the download completes, so it reflects the
     * most recent download request.
     */
    boolean isphoto_or_vedio;

    @JavascriptInterface
    public void mkm_downloadFileOrOpen(Object arg1) {
        /*支持各种格式的文件下载*/

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { /*获取权限通过   ( 当前是分享文件的权限 )*/
            String jsonData = (String) arg1;
            Log.d("gfdgfgfg", "mkm_downloa: " + jsonData);
            DownloadFileBean downloadFileBean = new Gson().fromJson(jsonData, DownloadFileBean.class);
            if (downloadFileBean == null || downloadFileBean.getType() == null || downloadFileBean.getUrl() == null || downloadFileBean.getUrl().isEmpty())
                return;
            isphoto_or_vedio = false;
            // png, jpg, jpeg and mp4 are matched without regard to case and marked as media, which
            // are only saved and never opened automatically.
            if (downloadFileBean.getType().toLowerCase().equals("png") || downloadFileBean.getType().toLowerCase().equals("jpg") || downloadFileBean.getType().toLowerCase().equals("jpeg") || downloadFileBean.getType().toLowerCase().equals("mp4")) {/*点击图片不进行打开处理*/
                isphoto_or_vedio = true;
            }

            DownloadManager mDownloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadFileBean.getUrl()));
            request.setTitle("downloading");
            request.setDescription("下载中.....");
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverRoaming(true);

            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            request.allowScanningByMediaScanner();
            // The name is computed once and captured by the receiver, so the completion handler
            // rebuilds the same path.
            String filename = System.currentTimeMillis() + "." + downloadFileBean.getType();
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/magicbox/" + filename);
            String mimeType = OKhttpMain.getInstance().getMIMEType(file);
            request.setMimeType(mimeType);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/magicbox/" + filename);
            // Only one receiver is registered at a time: a newer download unregisters the older
            // one, whose completion then no longer opens anything.
            if (receiver != null)
                activity.unregisterReceiver(receiver);
            // The id returned by enqueue is what the receiver compares against.
            final long downloadId = mDownloadManager.enqueue(request);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.getInstance(activity).showShortToast("开始下载");
                }
            });
            /*下载成功以后进行打开处理*/
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts arrive for every DownloadManager download, so only the
                    // one whose EXTRA_DOWNLOAD_ID matches this enqueue is handled.
                    if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId) {
                        /*下载成功以后进行打开处理*/
                        ToastUtils.getInstance(context).showShortToast("下载完成");
                        if (!isphoto_or_vedio) {/*这里不对图片的打开做处理只对文档类的做处理*/
                            try {
                                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/magicbox/" + filename);
                                file.exists();
                                Log.d("dfasdfs", "onReceive: " + file.getAbsolutePath());
                                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                // 表示对目标应用临时授权该Uri所代表的文件

                                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // NEW_TASK lets the launch work from the receiver's context even
                                // when that context is not an Activity.
                                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // 依次对应 context，authority，path
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.midevia.magicBox", file);
                                    openIntent.setDataAndType(contentUri, OKhttpMain.getInstance().getMIMEType(file));
                                    context.grantUriPermission(context.getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    openIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                    openIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                } else {
                                    openIntent.setDataAndType(Uri.fromFile(file), OKhttpMain.getInstance().getMIMEType(file));
                                }
                                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The chooser only opens when some app can handle the intent;
                                // otherwise completion ends after the toast.
                                boolean hasApplication = OKhttpMain.getInstance().hasApplication(context, openIntent);
                                if (hasApplication) {
                                    context.startActivity(Intent.createChooser(openIntent, ""));
                                }
                            } catch (ActivityNotFoundException anf) {
                                Log.d("down", "no activity for " + anf.getMessage());
                            }
                        }
                    } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                    }
                }
            };
            // Both completion and notification-click actions are received, but only completion has
            // handling.
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            iFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            activity.registerReceiver(receiver, iFilter);
        } else {
            /*判断权限是否都授权了*/
            OKhttpMain.getInstance().showLocationPermissionDialog(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            return;
        }

    }

    /**
     * Receiver from the latest mkm_downloadFileOrOpen call; it stays null until the first
     * download.
     */
    BroadcastReceiver receiver; /*每次下载都进行注册*/


    @JavascriptInterface
    public void mkm_SaveString(Object arg1) {
        String strarg1 = (String) arg1;
        String key = strarg1.substring(0, strarg1.indexOf(":"));
        String value = strarg1.substring(strarg1.indexOf(":") + 1);
        SharedPreferenceUtil.saveData(activity, key, value);
    }

    @JavascriptInterface
    public String mkm_GetString(Object arg1) {
        // A missing key returns "", and the stored value is turned into text with String.valueOf.
        String key = String.valueOf(arg1);/*arg1为空转为string类型的没有问题*/
        Object data = SharedPreferenceUtil.getData(activity, key, "");
        return String.valueOf(data);
    }

    @JavascriptInterface
    public void mkm_TokenOverdue(Object arg) {
        SharedPreferenceUtil.saveData(activity, "loginstatus", "");
        SharedPreferenceUtil.saveData(activity, "userId", "");
        SharedPreferenceUtil.saveData(activity, "userName", "");
        SharedPreferenceUtil.saveData(activity, "store_id", "");
        SharedPreferenceUtil.saveData(activity, "token", "");
        activity.startActivity(new Intent(activity, Selectloginmode.class));
        activity.finish();
    }


    /*打开外部链接，跳转浏览器*/
    @JavascriptInterface
    public void mkm_OpenUrl(Object arg) {
        // String.valueOf turns a null argument into "null", which then has no handler and leads to
        // the toast below.
        String str = String.valueOf(arg);
        Intent intentopenurl = new Intent();
        intentopenurl.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(str);
        intentopenurl.setData(uri);
        // ACTION_VIEW is only sent when some app resolves it; the user then picks a browser from a
        // chooser.
        if (intentopenurl.resolveActivity(activity.getPackageManager()) != null) {/*手机内已正常安装浏览器*/
            if (intentopenurl.resolveActivity(activity.getPackageManager()) != null) {/*选择浏览器*/
                /*表示有浏览器*/
                activity.startActivity(Intent.createChooser(intentopenurl, "请选择浏览器"));
            }
        } else {
            // The application context is used for the toast, so the message does not depend on the
            // host page.
            Toast toast = Toast.makeText(MyApplication.getInstance().getApplicationContext(), "链接错误或无浏览器", Toast.LENGTH_LONG);
            toast.setText("链接错误或无浏览器");
            toast.show();

        }
    }

    @JavascriptInterface
    public String mkm_GetAllString(Object arg1) {
        Log.d("fffffasdf", "mkm_GetAllString: ");
        // Returns every stored preference as one string built by
        // SharedPreferenceUtil.getAllString.
        return SharedPreferenceUtil.getAllString(activity);
    }



}
