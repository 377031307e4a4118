/*
 * Registers named handlers on a BridgeWebView so the page's JavaScript can call native actions:
 * logging out, wiping web storage, starting the Unity activity, moving between design screens, and
 * reading or writing stored strings through SharedPreferenceUtil. Handlers that answer reply
 * through CallBackFunction.onCallBack; the others act only on the hosting activity. mkm_Upload
 * opens a bottom dialog that starts either the camera or MultiImageSelectorActivity for a result,
 * using the CHOOSE_PICTURE and TAKE_PICTURE request codes. The static tempUri, imageFile,
 * cameralist and drr fields persist across calls and across activities, so whichever activity
 * receives those results can read them.
 */
package com.midevia.magicBox.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebStorage;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.midevia.magicBox.R;
import com.midevia.magicBox.UnityActivity;
import com.midevia.magicBox.activity.LoginActivity;
import com.midevia.magicBox.activity.MultiImageSelectorActivity;
import com.midevia.magicBox.activity.RedesignActivity;
import com.midevia.magicBox.activity.ViewmoreActivity;
import com.midevia.magicBox.view.CommomDialog;
import com.midevia.magicBox.view.QuitAppDialog;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class JsBrigeUtils {
    /**
     * The three dialog options are static and reassigned on every showChoosePicDialog call, so
     * they point at the most recently inflated dialog.
     */
    private static TextView  tv_take_camera ;
    private static TextView  tv_select_pictrue ;
    private static TextView  tv_cancel ;
    /**
     * Request codes for startActivityForResult; the receiving onActivityResult tells a gallery
     * pick (0) from a camera shot (1) by these values.
     */
    protected static final int CHOOSE_PICTURE = 0;
    protected static final int TAKE_PICTURE = 1;
    /**
     * Content URI of the latest camera output file, set just before the capture intent starts.
     */
    protected static Uri tempUri;
    private static File imageFile;
    /**
     * Each file created for a camera shot has its path appended here; nothing in this class
     * removes entries.
     */
    public static ArrayList<String> cameralist = new ArrayList<String>();
    /**
     * Only its size is read here, to lower the picker limit below 12.
     */
    public static List<String> drr = new ArrayList<String>();
    /**
     * Binds every handler to the given web view, each closure capturing activity, so handlers act
     * on the activity that hosts this web view.
     */
    public static void setJsBrige(BridgeWebView bwv,final Activity activity) {

        // Logout asks for confirmation first; only on confirm are loginstatus, userId and userName
        // blanked, the login screen opened and the current activity finished, while a false
        // confirm does nothing here.
        bwv.registerHandler("quitApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                new CommomDialog(activity, R.style.dialog, "您确定退出此账号？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            SharedPreferenceUtil.saveData(activity,"loginstatus","");
                            SharedPreferenceUtil.saveData(activity,"userId","");
                            SharedPreferenceUtil.saveData(activity,"userName","");
                            activity.startActivity(new Intent(activity,LoginActivity.class));
                            activity.finish();
                            dialog.dismiss();
                        }
                    }
                }).setenforce("").setTitle("提示").show();
            }
        });

        // On confirm this clears data held by the JavaScript storage APIs for all origins; the
        // confirmation dialog always appears first.
        bwv.registerHandler("cleanWebCache", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                new CommomDialog(activity, R.style.dialog, "您确定清除缓存？", new CommomDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            WebStorage.getInstance().deleteAllData();
                            dialog.dismiss();
                        }
                    }
                }).setenforce("").setTitle("提示").show();
            }
        });
        // openU3d and editItem differ only in the 场景 extra (3 versus 2); the raw JS payload is
        // forwarded untouched as Info.
        bwv.registerHandler("openU3d", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                Intent intent = new Intent(activity,UnityActivity.class);
                intent.putExtra("场景",3);
                intent.putExtra("Info",data);
                activity.startActivity(intent);
            }
        });
        bwv.registerHandler("editItem", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                Intent intent = new Intent(activity,UnityActivity.class);
                intent.putExtra("场景",2);
                intent.putExtra("Info",data);
                activity.startActivity(intent);
            }
        });
        // Does no navigation itself and ignores the payload; it posts a refresh MessageEvent and
        // leaves the reaction to EventBus subscribers.
        bwv.registerHandler("jumpToDesignScheme", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                EventBus.getDefault().post(new MessageEvent("refresh"));
            }
        });

        // The payload is stored under freshgoods before the event is posted, so a subscriber
        // reacting to freshgood can already read it.
        bwv.registerHandler("jumpToGoodsList", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                SharedPreferenceUtil.saveData(activity,"freshgoods",data);
                EventBus.getDefault().post(new MessageEvent("freshgood"));
            }
        });

        // Hands the payload back with result code 1 to the activity that started this one for a
        // result, then closes; setResult has to come before finish for the caller to receive it.
        bwv.registerHandler("jumpToDesignList", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                SharedPreferenceUtil.saveData(activity,"freshroomdesign",data);
                Intent intent = new Intent();
                intent.putExtra("data", data);
                activity.setResult(1, intent);            //结果返回的值
                activity.finish();
            }
        });

        // Sets the viewmore marker that jumpToDesignSchemDetail checks, then opens
        // ViewmoreActivity with the payload as url.
        bwv.registerHandler("jumpToMyAllDesign", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                SharedPreferenceUtil.saveData(activity,"viewmore","viewmore");
                Intent intent = new Intent(activity,ViewmoreActivity.class);
                intent.putExtra("url",data);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.redesign_open,R.anim.redesign_out);
            }
        });
        // The marker is read before RedesignActivity is started for a result with request code 1;
        // when it is set, the current screen is finished and the marker cleared, so later detail
        // opens from other screens keep their caller open.
        bwv.registerHandler("jumpToDesignSchemDetail", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                String viewmore = (String) SharedPreferenceUtil.getData(activity,"viewmore","");
                Intent intent = new Intent(activity,RedesignActivity.class);
                intent.putExtra("url",data);
                activity.startActivityForResult(intent, 1);
                activity.overridePendingTransition(R.anim.redesign_open,R.anim.redesign_out);
                if(viewmore.equals("viewmore")){
                    activity.finish();
                    SharedPreferenceUtil.saveData(activity,"viewmore","");
                }
            }
        });
        // overridePendingTransition is called right after finish so the
        // redesign_enter/redesign_close pair animates this exit.
        bwv.registerHandler("closeView", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                activity.finish();
                activity.overridePendingTransition(R.anim.redesign_enter,R.anim.redesign_close);
            }
        });
        // mkm_getUserId and mkm_getCk answer with the stored value, or an empty string when the
        // key was never saved; the toast echoes that value on screen.
        bwv.registerHandler("mkm_getUserId", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                final String userId = (String)SharedPreferenceUtil.getData(activity,"userId","");
                CustomeToast.showText(activity,"mkm_getUserId:"+userId);
                function.onCallBack(userId);
            }
        });
        bwv.registerHandler("mkm_getCk", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                final String token = (String)SharedPreferenceUtil.getData(activity,"token","");
                CustomeToast.showText(activity,"mkm_getCk:"+token);
                function.onCallBack(token);
            }
        });
        // Answers -1 while no uploadsum is stored in the app_only file; otherwise (uploadsum -
        // uploadnum) / uploadsum * 100 as a whole number, e.g. sum 8 and num 3 give 62.5, which
        // DecimalFormat's default half-even rounding turns into "62".
        bwv.registerHandler("mkm_getProgress", new BridgeHandler() {
            // Kept on the handler instance, so each call overwrites it before replying.
            private String uploadprogress;
            @Override
            public void handler(final String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                int uploadsum = (int)SharedPreferenceUtil.getData(activity,"uploadsum",-1,"app_only");
                int uploadnum = (int)SharedPreferenceUtil.getData(activity,"uploadnum",-1,"app_only");
                if(uploadsum == -1){
                    uploadprogress = String.valueOf(-1);
                }else{
                    float num = ((float) (uploadsum-uploadnum)/(float) uploadsum)*100 ;
                    DecimalFormat df = new DecimalFormat("0");
                    uploadprogress = df.format(num);
                }
                CustomeToast.showText(activity,"mkm_getProgress:"+uploadprogress);
                function.onCallBack(String.valueOf(uploadprogress));
            }
        });
        // The activity finishes first and the toast is shown afterwards, still using that activity
        // as context.
        bwv.registerHandler("mkm_getBack", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                activity.finish();
                CustomeToast.showText(activity,"mkm_getBack:"+"finish");
            }
        });
        // Only opens the picture source dialog; the image itself arrives later through the
        // activity's onActivityResult, not through function.
        bwv.registerHandler("mkm_Upload", new BridgeHandler() {
            @Override
            public void handler(final String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                showChoosePicDialog(activity);
                CustomeToast.showText(activity,"mkm_Upload:"+"showChoosePicDialog");
            }
        });

        // Same logout steps as quitApp, but confirmed through QuitAppDialog with an empty message
        // and title.
        bwv.registerHandler("mkm_quit", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                new QuitAppDialog(activity, R.style.dialog, "", new QuitAppDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            SharedPreferenceUtil.saveData(activity,"loginstatus","");
                            SharedPreferenceUtil.saveData(activity,"userId","");
                            SharedPreferenceUtil.saveData(activity,"userName","");
                            activity.startActivity(new Intent(activity,LoginActivity.class));
                            activity.finish();
                            dialog.dismiss();
                        }
                    }
                }).setTitle("").show();
            }
        });

        // Only shows a toast; no storage is touched, unlike cleanWebCache.
        bwv.registerHandler("mkm_cleaCache", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                CustomeToast.showText(activity,"mkm_cleaCache:"+"mkm_cleaCache");
            }
        });

        // Stores the payload as updateUrl through setSharedPreference rather than saveData.
        bwv.registerHandler("mkm_FormRefresh", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                SharedPreferenceUtil.setSharedPreference(activity,"updateUrl",data);
                CustomeToast.showText(activity,"mkm_FormRefresh:"+"mkm_FormRefresh");
            }
        });

        // Replies with whatever string is stored under isSupported, empty if absent.
        bwv.registerHandler("mkm_supportAR", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
               String isSupported = (String)SharedPreferenceUtil.getData(activity,"isSupported","");
                CustomeToast.showText(activity,"mkm_supportAR:"+isSupported);
                function.onCallBack(isSupported);
            }
        });
        // versionCode is a field of the handler, so if the package lookup throws it keeps its
        // previous value, 0 on the first call, and that value is returned.
        bwv.registerHandler("mkm_getVersion", new BridgeHandler() {
            private int versionCode;
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                try {
                    versionCode=activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                CustomeToast.showText(activity,"mkm_getVersion:"+versionCode);
                function.onCallBack(String.valueOf(versionCode));
            }
        });
        bwv.registerHandler("mkm_openU3d", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                Intent intent = new Intent(activity,UnityActivity.class);
                intent.putExtra("场景",3);
                intent.putExtra("Info",data);
                activity.startActivity(intent);
                CustomeToast.showText(activity,"mkm_openU3d:"+"mkm_openU3d");
            }
        });

        // Payload format is key:value split at the first colon only: "city:a:b" saves "a:b" under
        // city, and "city" alone saves an empty string.
        bwv.registerHandler("mkm_SaveString", new BridgeHandler() {
            private String key;
            private String value;
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                String keyValue[] = data.split(":", 2);
                SharedPreferenceUtil.saveData(activity,keyValue[0] , keyValue.length > 1 ? keyValue[1] : "");
                CustomeToast.showText(activity,"mkm_SaveString:"+data);
            }
        });
        // Same key:default format; the text after the first colon is the default returned when the
        // key is missing, so "city:none" yields "none" for an unset key.
        bwv.registerHandler("mkm_GetString", new BridgeHandler() {
            private String key;
            private String value;
            @Override
            public void handler(String data, CallBackFunction function) {
                String s = "指定接收到js的数据：" + data;
                String keyValue[] = data.split(":", 2);
                String result = (String)SharedPreferenceUtil.getData(activity,keyValue[0],keyValue.length > 1 ? keyValue[1] : "");
                CustomeToast.showText(activity,"mkm_GetString:"+result);
                function.onCallBack(result);
            }
        });
    }
     /**
      * Shows a bottom sheet with take photo, pick images and cancel options; each option dismisses
      * the dialog after acting.
      */
     private static  void showChoosePicDialog(final Activity activity){


            final Dialog dialog = new Dialog(activity,R.style.BottomDialogStyle);
            View view = LayoutInflater.from(activity).inflate(R.layout.camera_layout, null);
            tv_take_camera = view.findViewById(R.id.tv_take_camera);
            tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
            tv_cancel = view.findViewById(R.id.tv_cancel);
            dialog.setContentView(view);
            //获得dialog的window窗口
            Window window = dialog.getWindow();
            //设置dialog在屏幕底部
            window.setGravity(Gravity.BOTTOM);
            //获得窗口属性
            WindowManager.LayoutParams lp = window.getAttributes();
            // horizontalMargin is a fraction of the screen width, so 0.2f offsets the window by a
            // fifth of it.
            lp.horizontalMargin=0.2f;
            //把属性设置给窗口
            window.setAttributes(lp);
            dialog.show();
            tv_take_camera.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SimpleDateFormat")
                @Override
                public void onClick(View v) {
                    Intent takePicIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //定义文件名格式并创建
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        // The app's external pictures directory needs no storage permission;
                        // mkdirs does nothing when it already exists.
                        String stoageDir= activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File storageDir = new File(stoageDir);
                        storageDir.mkdirs();
                        imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    //将该文件路径加入一个list里
                    cameralist.add(String.valueOf(imageFile));
                    SharedPreferenceUtil.saveData(activity,"imageFile",imageFile);
                    // The authority string must match the FileProvider declared in the manifest,
                    // or getUriForFile throws IllegalArgumentException.
                    tempUri =   FileProvider.getUriForFile(activity, "com.midevia.magicBox", imageFile);
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    activity.startActivityForResult(takePicIntent,TAKE_PICTURE);
                    dialog.dismiss();
                }
            });

            tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The limit is 12 minus the images already held in drr: with 5 stored, up to 7
                    // more may be picked.
                    int maxSelectNum = 12;
                    int num = drr.size();
                    maxSelectNum = 12-num;
                    int MaxNum = maxSelectNum;


                    // MultiImageSelectorActivity reads these extras: show_camera false hides its
                    // own camera tile, and select_count_mode is set to 1.
                    int selectedMode = 1;
                    Intent intent = new Intent(activity, MultiImageSelectorActivity.class);
                    // 是否显示拍照图片
                    intent.putExtra("show_camera", false);
                    // 最大可选择图片数量
                    intent.putExtra("max_select_count", MaxNum);
                    // 选择模式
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


    }

}
