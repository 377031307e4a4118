/*
 * Hosts a DWebView that loads the address in OKhttpMain.customUrl, wraps it with a loading overlay
 * and a no-network retry panel, and registers a JavaScript bridge object that the page calls. Most
 * bridge methods hand straight off to JsApiUtils. Two scan calls open a capture screen, and an
 * upload call opens a bottom dialog for choosing camera or gallery. Results come back through
 * onActivityResult, keyed by the request-code constants: a scan either answers the stored
 * CompletionHandler or opens a deep link built from the scanned text, and photos go on to
 * UploadPictrueActivity. setUpData and noticeCustomRefresh use the WebView and panels that
 * setUpView looks up, so they depend on it having run first.
 */
package com.midevia.magicBox.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.activity.MultiImageSelectorActivity;
import com.midevia.magicBox.activity.UploadPictrueActivity;
import com.midevia.magicBox.bean.UploadBean;
import com.midevia.magicBox.bean.scanbean;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.JsApiUtils;
import com.midevia.magicBox.utils.MyCaptureActivity;
import com.midevia.magicBox.utils.MyNewCaptureActivity;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.view.CustomeWebViewClient;
import com.yzq.zxinglibrary.bean.ZxingConfig;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

public class CustomFragment extends BaseFragment {



    /**
     * Bridge WebView: set up and loaded in setUpView, stepped back through by the key listener
     * from setUpData, and destroyed in onDestroy.
     */
    private DWebView bwv_custom;
    /**
     * Copied from OKhttpMain.customUrl in setUpView and reused by the retry button, so both loads
     * go to the same address.
     */
    private String customUrl;

    /*****TakePhoto*******/
    // 创建一个以当前时间为名称的文件
    private static File imageFile;
    /**
     * Request codes for startActivityForResult. onActivityResult branches on them, so they must
     * stay distinct: 0 is gallery, 1 is camera, 4 is a scan that opens a deep link, and 5 is a
     * scan answered through the bridge.
     */
    protected static final int TAKE_PICTURE = 1;
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    protected static final int CHOOSE_PICTURE = 0;
    /**
     * Filled from the "select_result" extra when the gallery picker returns, then passed on as the
     * upload list.
     */
    private ArrayList<String> mSelectPath;
    /**
     * 获取到的图片路径
     */
    protected static Uri tempUri;
    /**
     * These three dialog labels are looked up again each time showChoosePicDialog builds a new
     * dialog.
     */
    private TextView tv_take_camera;
    private TextView tv_select_pictrue;
    private TextView tv_cancel;
    /**
     * Root layout from getContentView. showChoosePicDialog declares a local of the same name for
     * the dialog layout, which hides this field inside that method.
     */
    private View contentView;
    // 标记webview是否加载成功
    private boolean isError = false;
    private RelativeLayout error;
    /**
     * Its size caps gallery picks: the picker may return at most 12 minus its size, and gallery
     * results are forwarded only while it holds fewer than 12.
     */
    public List<String> drr = new ArrayList<>();
    /**
     * Holds the single path of the pending camera photo. It is cleared before each capture and
     * again once that photo is handed to the upload screen.
     */
    public ArrayList<String> cameralist = new ArrayList<>();
    private ImageView iv_loading;
    private String userId;
    private Boolean isSuccess = false;
    private ConstraintLayout cl_loading;
    private LinearLayout ll_control_error;
    /**
     * Page callback kept across the capture-activity round trip. mkm_ScanNew sets it, and the
     * NEWSCAN_CODE branch of onActivityResult completes it.
     */
    private CompletionHandler<String> scanhandler;
    /**
     * Panel shown instead of the WebView when there is no connection; tv_load inside it is the
     * retry button.
     */
    private ConstraintLayout cl_network;
    private TextView tv_load;

    @Override
    protected int initFragmentLayout() {
        // Layout inflated by BaseFragment; every view id looked up in setUpView must exist in it.
        return  R.layout.fragment_custom;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void setUpView() {

        // Falls back to an empty string when no userId has been stored yet.
        userId = (String) SharedPreferenceUtil.getData(getActivity(), "userId", "");
        contentView = getContentView();

        cl_network = contentView.findViewById(R.id.cl_network);
        tv_load = contentView.findViewById(R.id.tv_load);
        cl_loading = contentView.findViewById(R.id.cl_loading);
        iv_loading = contentView.findViewById(R.id.iv_loading);

        customUrl = OKhttpMain.customUrl;
        bwv_custom = contentView.findViewById(R.id.bwv_custom);
        DWebView.setWebContentsDebuggingEnabled(false);
        // A null namespace registers the JsApiInner methods so the page can call them by their
        // plain names.
        bwv_custom.addJavascriptObject(new JsApiInner(getActivity()), null);
        // When offline, the loading overlay and WebView are hidden and the retry panel is shown,
        // and no load is attempted.
        if(!OKhttpMain.isNetworkConnected(getActivity())){
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_custom.setVisibility(View.GONE);
        }else{
            bwv_custom.loadUrl(customUrl);//加载web地址
        }

        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry only acts when a connection is found; otherwise the tap does nothing and
                // the panel stays up.
                if(OKhttpMain.isNetworkConnected(getActivity())){
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_custom.setVisibility(View.VISIBLE);
                    bwv_custom.loadUrl(customUrl);//加载web地址
                }
            }
        });

        WebSettings settings = bwv_custom.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // LOAD_DEFAULT lets the WebView use its cache according to the HTTP cache headers.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);//提高渲染的优先级
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture( false ) ;//允许音频自动播放
        settings.setPluginState(WebSettings.PluginState.ON);
        // setMixedContentMode exists only from API 21, so the call is guarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //设置客户端类
        bwv_custom.setWebViewClient(new CustomeWebViewClient(bwv_custom, getActivity()) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including in-page navigations, shows the overlay again with
                // the animated loading drawable, whose source is disk-cached by Glide.
                cl_loading.setVisibility(View.VISIBLE);
                Glide.with(getActivity()).load(R.drawable.loading).diskCacheStrategy( DiskCacheStrategy.SOURCE).into(iv_loading);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire before progress reaches 100, for example during
                // redirects. The overlay is hidden and the WebView shown only once the load is
                // complete.
                if(bwv_custom.getProgress()>=100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_custom.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                return;
                            }


            }

            //这个方法在6.0才出现
            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            }

            }

        });

        bwv_custom.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The title check ignores case, so a title such as "Error 500" matches; a match is
                // only logged.
                if (!TextUtils.isEmpty(title) && title.toLowerCase().contains("error")) {
                    Log.e("onReceivedTitle", "onReceivedTitle: ");
                }
            }
        });
    }

    @Override
    protected void setUpData() {

        // Routes the hardware back key to the WebView's own history while it has pages to go back
        // to.
        bwv_custom.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only ACTION_DOWN is handled, so one press moves back one page. With no history
                // it returns false, and the key falls through to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && bwv_custom.canGoBack()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bwv_custom.goBack(); //goBack()表示返回WebView的上一页面
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
            // Child views are removed before destroy so the WebView releases its content after the
            // fragment ends.
            bwv_custom.removeAllViews();
            bwv_custom.destroy();
    }

    /**
     * Called from outside to refresh the page: it reloads when online and shows the retry panel
     * when offline.
     */
    public void noticeCustomRefresh(CallBackCustom callback){
        // The refresh is posted to the UI thread because WebView and view calls must run there, so
        // the caller may be on any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!OKhttpMain.isNetworkConnected(getActivity())){
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.VISIBLE);
                    bwv_custom.setVisibility(View.GONE);
                }else{
                    bwv_custom.reload();
                }
            }
        });

        // The callback gets "success" right away, before the posted refresh has run or the page
        // has reloaded.
        callback.getResultCustom("success");
    }

    public interface CallBackCustom{
        public void getResultCustom(String result);
    }


    /**
     * Shows a bottom-anchored dialog offering camera capture or gallery pick. Each choice checks
     * its permission first; if the permission is missing, it shows the permission dialog and
     * leaves this dialog open.
     */
    public void showChoosePicDialog(){
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialogStyle);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.camera_layout, null);

        tv_take_camera = contentView.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = contentView.findViewById(R.id.tv_select_pictrue);
        tv_cancel = contentView.findViewById(R.id.tv_cancel);

        dialog.setContentView(contentView);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();  //获取对话框当前的参数值
        // horizontalMargin is a fraction of the container width, so 0.2f asks for a margin of 20%
        // of the width.
        lp.horizontalMargin = 0.2f;
        dialogWindow.setAttributes(lp);
        dialog.show();

        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //检查摄像头权限开启状态
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    //跳转到调用系统相机
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Timestamp prefix in yyyyMMdd_HHmmss form. createTempFile adds random digits
                    // between the prefix and ".jpg", so two captures in the same second still get
                    // different names.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    try {
                        // Writes into the app-specific pictures folder; mkdirs makes it if needed
                        // and is harmless when it already exists.
                        String absolutePath = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File absoluteFile = new File(absolutePath);
                        absoluteFile.mkdirs();
                        imageFile = File.createTempFile(timeStamp, ".jpg", absoluteFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the file cannot be created, the camera is not launched and the dialog
                        // stays open.
                        return;
                    }
                    // Later, the TAKE_PICTURE branch sends this one-entry list to the upload
                    // screen.
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The camera app gets a FileProvider content URI to write into. The authority
                    // string must match a provider declared for this app, or getUriForFile throws.
                    tempUri = FileProvider.getUriForFile(getActivity(), "com.midevia.magicBox", imageFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    //启动拍照Activity
                    startActivityForResult(intent, TAKE_PICTURE);
                    // The dialog is dismissed only after the camera activity has been started.
                    dialog.dismiss();
                }
            }
        });

        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {

                    // Remaining slots: if drr held 3 paths, num is 9 and the picker allows at most
                    // 9 selections.
                    int num = 12-drr.size();
                    final Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
                    // 是否显示调用相机拍照
                    intent.putExtra("show_camera", false);
                    // 最大图片选择数量
                    intent.putExtra("max_select_count", num);
                    // 设置模式（多选）
                    intent.putExtra("select_count_mode", 1);
                    startActivityForResult(intent, CHOOSE_PICTURE);
                    dialog.dismiss();
                }
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * 获取屏幕宽度
     */
    private int getScreenWidth() {
        WindowManager wm = getActivity().getWindowManager();
        int width = wm.getDefaultDisplay().getWidth();
        return width;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the bridge scan, RESULT_OK with data returns the decoded text. Any other result,
        // such as a cancel, completes the handler with "" so the page still gets an answer.
        if (requestCode == NEWSCAN_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.e("scan:",content);
                scanhandler.complete(content);
            }
        } else if (requestCode == NEWSCAN_CODE && scanhandler != null) {
            scanhandler.complete("");
        }

        // For the plain scan, a fixed site prefix is removed in both its http and https forms, and
        // the rest is split on "/". A scanned "abc/42" becomes
        // "materialsDetail.html?id=42&type=abc", opened through ACTION_VIEW on the app's custom
        // scheme. Any other segment count opens nothing.
        if (requestCode == SCAN_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.e("scan:",content);
                content = content.replace("http://v.designapp.example/","")
                        .replace("https://v.designapp.example/","");
                Log.e("scan:",content);
                String[] datas = content.split("/");
                if (datas.length==2){
                    content = "materialsDetail.html?id="+datas[1] + "&type="+datas[0];

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/"+content));
                    startActivity(intent);

                }
            }
        }

        // This switch is separate from the scan checks above; scan request codes fall to the
        // default case here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // 如果是直接从相册获取（相册）
                case CHOOSE_PICTURE:
                    // Selected gallery paths go to UploadPictrueActivity only while drr holds
                    // fewer than 12 entries.
                    if(drr.size()<12){//图片少于12张可以继续上传
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null) {
                                mSelectPath = data.getStringArrayListExtra("select_result");

                                Intent intent = new Intent(getActivity(), UploadPictrueActivity.class);
                                intent.putExtra("TextureBytes",mSelectPath);
                                startActivity(intent);
                            }
                        }
                    }
                    break;

                // 照相
                case TAKE_PICTURE:
                    // The media-scanner broadcast makes the new photo visible to gallery apps.
                    // imageFile is static, so it still names the photo if this fragment instance
                    // was recreated while the camera ran, as long as the process stayed alive.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(mediaScanIntent);
                    Intent intent = new Intent(getActivity(), UploadPictrueActivity.class);
                    intent.putExtra("TextureBytes",cameralist);
                    startActivity(intent);
                    // The list is cleared once the upload screen has been started, ready for the
                    // next capture.
                    cameralist.clear();
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * js接口类
     */
    private class JsApiInner extends JsApiUtils {

        /**
         * The activity passed here is the one the bridge uses for its permission checks and
         * dialogs.
         */
        public JsApiInner(Activity activity) {
            super(activity);
        }


        /**
         * The overrides from here to mkm_downloadFileOrOpen add no behaviour of their own; each
         * page call runs the JsApiUtils version through them.
         */
        @Override
        @JavascriptInterface
        public void mkm_picmaxormin(Object msg, CompletionHandler<String> handler) {
            super.mkm_picmaxormin(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_TestNetSpeed(Object msg) {
            super.mkm_TestNetSpeed(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_ShareWeChat(Object msg) {
            super.mkm_ShareWeChat(msg);
        }

        @Override
        @JavascriptInterface
        public boolean isWeixinAvilible(Context context) {
            return super.isWeixinAvilible(context);
        }

        @Override
        @JavascriptInterface
        public void mkm_DownLoadPic(Object msg) {
            super.mkm_DownLoadPic(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_DownLoadPicTwo(Object msg) {
            super.mkm_DownLoadPicTwo(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_ShowToast(Object msg) {
            super.mkm_ShowToast(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetIsLoading(Object msg) {
            return super.mkm_GetIsLoading(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetPermissionOfOriginPic(Object msg) {
            return super.mkm_GetPermissionOfOriginPic(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_Getlanguage(Object msg) {
            return super.mkm_Getlanguage(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_StartGPS(Object msg, CompletionHandler<String> handler) {
            super.mkm_StartGPS(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetGPS(Object msg, CompletionHandler<String> handler) {
            super.mkm_GetGPS(msg, handler);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg, CompletionHandler<String> handler) {
            super.mkm_GetNetWorkState(msg, handler);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetIP(Object msg) {
            return super.mkm_GetIP(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getUserId(Object msg) {
            return super.mkm_getUserId(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getChannel_id(Object msg) {
            return super.mkm_getChannel_id(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getCk(Object msg) {
            return super.mkm_getCk(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getStoreId(Object msg) {
            return super.mkm_getStoreId(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getPhoneUserInfo(Object msg) {
            return super.mkm_getPhoneUserInfo(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getProgress(Object msg) {
            return super.mkm_getProgress(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_getBack(Object msg) {
            super.mkm_getBack(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_quit(Object msg) {
            super.mkm_quit(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_cleanCache(Object msg) {
            super.mkm_cleanCache(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_FormRefresh(Object msg) {
            super.mkm_FormRefresh(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_supportAR(Object msg) {
            return super.mkm_supportAR(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_LoginType(Object msg) {
            return super.mkm_LoginType(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_getVersion(Object msg) {
            return super.mkm_getVersion(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_openU3d(Object msg) {
            super.mkm_openU3d(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_SaveString(Object msg) {
            super.mkm_SaveString(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetString(Object msg) {
            return super.mkm_GetString(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_TokenOverdue(Object msg) {
            super.mkm_TokenOverdue(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_OpenUrl(Object msg) {
            super.mkm_OpenUrl(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_playVedio(Object msg) {
            super.mkm_playVedio(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_downloadFileWithDownloadManager(Object msg) {
            super.mkm_downloadFileWithDownloadManager(msg);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetAllString(Object msg) {
            return super.mkm_GetAllString(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_downloadFileOrOpen(Object msg) {
            super.mkm_downloadFileOrOpen(msg);
        }

        /**
         * Starts a barcode scan whose result is handled under SCAN_CODE and opened as a deep link;
         * nothing is returned to the page. Both CAMERA and READ_EXTERNAL_STORAGE must be granted,
         * or only the permission dialog is shown.
         */
        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            //检查摄像头权限开启状态
            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)) {
                //有权限，正常打开相机
                Intent intent = new Intent(CustomFragment.this.getActivity(), MyCaptureActivity.class);
                // Scanner options: beep and vibrate on a hit, decode barcodes as well as QR codes,
                // and use a framed rather than full-screen scan area.
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                // Started from the fragment, not the activity, so the result comes back to this
                // fragment's onActivityResult.
                CustomFragment.this.startActivityForResult(intent, SCAN_CODE);
            } else {
                //请求权限
                OKhttpMain.getInstance().showLocationPermissionDialog(activity,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }

        }

        @JavascriptInterface
        public void mkm_ScanNew(Object msg,CompletionHandler<String> handler) {

            // msg must be a JSON string, since the cast fails for any other type. The parsed
            // options go into the shared static field OKhttpMain.scbean.
            String json = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean = gson.fromJson(json,scanbean.class);
            // The handler is stored before the permission check, so onActivityResult can answer it
            // when the capture screen returns.
            CustomFragment.this.scanhandler = handler;
            //检查摄像头权限开启状态
            if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)) {
                //有权限，正常打开相机
                Intent intent = new Intent(CustomFragment.this.getActivity(), MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);
                config.setShake(true);
                config.setDecodeBarCode(true);
                config.setFullScreenScan(false);
                intent.putExtra("zxingConfig", config);
                CustomFragment.this.startActivityForResult(intent, NEWSCAN_CODE);
            } else {
                //请求权限
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(activity,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            }

        }

        /**
         * Parses the page's JSON upload request, keeps its diskId on the OKhttpMain instance, and
         * opens the picture-source dialog.
         */
        @JavascriptInterface
        public void mkm_Upload(Object msg,CompletionHandler<String> handler) {

            String json = (String) msg;
            UploadBean uploadBean = UploadBean.objectFromData(json);

            uploadBean.getType();

            // diskId is stored on the shared OKhttpMain instance, where later upload steps can
            // read it after the dialog and activities have run.
            OKhttpMain.getInstance().diskId = uploadBean.getDiskId();
            // Bridge calls arrive on the WebView's JavaScript thread, and the dialog must be built
            // and shown on the UI thread, so the call is posted there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomFragment.this.showChoosePicDialog();
                }
            });

        }

    }

}
