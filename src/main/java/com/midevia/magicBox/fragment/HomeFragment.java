/*
 * Hosts a DSBridge web page as the home screen and lets that page drive native features.
 * JsApiInner receives the bridge calls: most are forwarded to JsApiUtils, while scanning and
 * uploading are handled in this class. An upload call stores its record fields, then shows a
 * bottom dialog; the camera or gallery choice starts an activity with a request code picked by the
 * upload type. onActivityResult sends the returned images to UploadPictrueActivity or, through
 * OpenU3d, to UnityActivity as JSON, and turns scan results into a deep link or a bridge reply.
 * Fields such as imageFile, cameralist and scanhandler carry state between these steps.
 */
package com.midevia.magicBox.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.util.DisplayMetrics;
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.UnityActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

/**
 * Three overlapping views share the screen: the bwv_home web view, the cl_loading overlay and the
 * cl_network retry panel. Network checks and page callbacks switch their visibility.
 */
public class HomeFragment extends BaseFragment {
    private static final String APP_CACAHE_DIRNAME = "/webcache";
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. The
     * ONE codes serve upload type "1", whose results go to UploadPictrueActivity, and the TWO
     * codes serve type "2", whose results go to OpenU3d. Codes 4 and 5 match none of the switch
     * cases, so scan results are handled only by their own blocks.
     */
    protected static final int CHOOSE_PICTURE_ONE = 0;
    protected static final int TAKE_PICTURE_ONE = 1;
    protected static final int CHOOSE_PICTURE_TWO = 2;
    protected static final int TAKE_PICTURE_TWO = 3;
    protected static final int SCAN_CODE = 4;
    protected static final int NEWSCAN_CODE = 5;
    private DWebView bwv_home;
    private String homeUrl;

    /**
     * Camera output file, created by the camera button just before the capture activity starts and
     * read back when the result arrives. Being static, it is one slot shared by all instances, so
     * a second capture started before the first returns replaces it.
     */
    private static File imageFile;
    /**
     * FileProvider content URI for imageFile, handed to the camera app as EXTRA_OUTPUT so it
     * writes the photo into that file.
     */
    protected static Uri tempUri;

    private boolean isError = false;
    private Intent sendBroadcastIntent;
    /**
     * Paths returned by MultiImageSelectorActivity under "select_result", forwarded unchanged to
     * the upload screen.
     */
    private ArrayList<String> mSelectPath;
    /**
     * Read once in setUpView with "" as the fallback. OpenU3d sends these as uid and token, so
     * later changes to the stored values are not seen until the view is set up again.
     */
    private String userId;
    private String token;
    private TextView tv_take_camera;
    private TextView tv_select_pictrue;
    private TextView tv_cancel;
    /**
     * Copied from the record of the most recent mkm_Upload call and sent by OpenU3d under
     * "record". They stay null until a call arrives with a record, and a call without one leaves
     * the previous values in place.
     */
    private String is_own;
    private String scheme_edit_from;
    private String scheme_edit_type;
    private ImageView iv_loading;
    private ConstraintLayout cl_loading;
    private ConstraintLayout cl_network;
    private TextView tv_load;
    private Boolean isSuccess = false;
    private View contentView;
    /**
     * The initial "false" is replaced in setUpView by the stored value, which falls back to ""
     * when nothing is stored.
     */
    private String isSupported="false";
    /**
     * Bridge callback saved by mkm_ScanNew and answered in onActivityResult under NEWSCAN_CODE.
     * Only the handler from the latest call is kept.
     */
    private CompletionHandler<String> scanhandler;
    /**
     * Its size sets the gallery cap to 12 minus size. At 12 or more entries, CHOOSE_PICTURE_ONE
     * does not use the selection result.
     */
    public List<String> drr = new ArrayList<>();
    /**
     * Holds the single path of the pending camera file, sent as "TextureBytes" for
     * TAKE_PICTURE_ONE and cleared afterwards.
     */
    public ArrayList<String> cameralist = new ArrayList<>();



    @Override
    protected int initFragmentLayout() {
        return R.layout.fragment_home;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void setUpView() {
        // getData's third argument is the value used when nothing has been stored under that key.
        userId = (String) SharedPreferenceUtil.getData(getActivity(), "userId", "");
        token = (String) SharedPreferenceUtil.getData(getActivity(), "token", "");
        isSupported = (String) SharedPreferenceUtil.getData(getActivity(), "isSupported", "");
        contentView = getContentView();
        cl_network = contentView.findViewById(R.id.cl_network);
        tv_load = contentView.findViewById(R.id.tv_load);
        cl_loading = contentView.findViewById(R.id.cl_loading);
        iv_loading = contentView.findViewById(R.id.iv_loading);
        // The URL is copied once, and both the first load and the retry button use this copy.
        homeUrl = OKhttpMain.homeUrl;
        bwv_home = contentView.findViewById(R.id.bwv_home);
        TextView textView = contentView.findViewById(R.id.loading_text);
        // The language is applied before the loading text is fetched, so getString resolves
        // against the stored language choice.
        initLanguage();
        getString(R.string.loading);
        textView.setText(getString(R.string.loading));
        DWebView.setWebContentsDebuggingEnabled(false);
        // A null namespace lets the page call the bridge methods by their plain names.
        bwv_home.addJavascriptObject(new JsApiInner(getActivity()),null);
        // When there is no network at start, nothing is loaded: the web view and overlay are
        // hidden and the retry panel is shown. homeUrl is loaded only after tv_load is tapped
        // while connected.
        if (!OKhttpMain.isNetworkConnected(getActivity())) {
            cl_loading.setVisibility(View.GONE);
            cl_network.setVisibility(View.VISIBLE);
            bwv_home.setVisibility(View.GONE);
        } else {
            bwv_home.loadUrl(homeUrl);
        }
        tv_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while still offline does nothing, and the retry panel stays visible.
                if (OKhttpMain.isNetworkConnected(getActivity())) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.GONE);
                    bwv_home.setVisibility(View.VISIBLE);
                    bwv_home.loadUrl(homeUrl);
                }
            }
        });

        // These settings are applied after the first loadUrl call above. They turn on JavaScript,
        // DOM storage, the app cache, file access and media playback without a user gesture.
        WebSettings webSettings = bwv_home.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // The mixed-content constant exists only from Lollipop, hence the version check.
        // Compatibility mode lets an HTTPS page load some plain HTTP content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // CustomeWebViewClient does the base handling. Each override calls super first, and only
        // the start and finish overrides add their own overlay handling.
        bwv_home.setWebViewClient(new CustomeWebViewClient(bwv_home, getActivity()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //eg.加载loading页面
                cl_loading.setVisibility(View.VISIBLE);
                // Each page start shows the overlay again and reloads the loading drawable into
                // iv_loading through Glide, with the source data kept in the disk cache.
                Glide.with(getActivity()).load(R.drawable.loading).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(iv_loading);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //eg.可移除loading页面
                if (bwv_home.getProgress() >= 100) {
                    cl_loading.setVisibility(View.GONE);
                    bwv_home.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        bwv_home.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The title check only logs. It does not change which view is shown.
                if (!TextUtils.isEmpty(title)) {
                    if (title.toLowerCase().contains("error")) {//避免出现404这类错误
                        Log.e("onReceivedTitle", "onReceivedTitle: ");
                    }
                }
            }
        });

    }

    @Override
    protected void setUpData() {
        // Back presses step through the web history first. With history, the key-down event goes
        // back, clears the stored "freshroomdesign" value and is consumed. With no history, or on
        // key-up, returning false lets the host handle back.
        bwv_home.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN && bwv_home.canGoBack()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bwv_home.goBack();
                            SharedPreferenceUtil.saveData(getActivity(), "freshroomdesign", "");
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
        // Runs after the base teardown: the web view's child views are removed before destroy is
        // called on it.
        super.onDestroy();
        bwv_home.removeAllViews();
        bwv_home.destroy();
    }


    /**
     * Reloads the page on the UI thread, or shows the offline panel when there is no network. The
     * callback gets "success" right after the work is posted, so it neither waits for the reload
     * nor reports the offline case.
     */
    public void noticeHomeRefresh(CallBackHome callback) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!OKhttpMain.isNetworkConnected(getActivity())) {
                    cl_loading.setVisibility(View.GONE);
                    cl_network.setVisibility(View.VISIBLE);
                    bwv_home.setVisibility(View.GONE);
                } else {
                    bwv_home.reload();
                }
            }
        });
        callback.getResultHome("success");
    }

    /**
     * Receives the outcome string of noticeHomeRefresh. The only caller shown passes "success".
     */
    public interface CallBackHome {
        void getResultHome(String result);
    }

    /**
     * Sets the app locale from the stored "language" value, which defaults to "0", through two
     * switches. "0" follows the system language, "1" maps to choice 2 (English) and "2" to choice
     * 1 (China). For example, a stored "1" gives languageChoice 2 and config.locale
     * Locale.ENGLISH.
     */
    private void initLanguage() {
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        String index_language = (String) SharedPreferenceUtil.getData(getActivity(), "language", "0");
        // -1 stands for any stored value other than "0", "1" or "2". No case in the second switch
        // matches it, so the current locale is kept.
        int languageChoice=-1;
        switch (index_language) {
            case "0":
                languageChoice = 0;
                break;
            case "1":
                languageChoice = 2;
                break;
            case "2":
                languageChoice = 1;
                break;
        }

        switch (languageChoice) {
            case 0:
                // The system language is used only when it is zh (Locale.CHINA) or en
                // (Locale.ENGLISH). Any other system language keeps the current locale.
                Locale locale = Locale.getDefault();
                String systemLanguage = locale.getLanguage();
                if (systemLanguage.equals("zh")) {
                    config.locale = Locale.CHINA;
                } else if (systemLanguage.equals("en")) {
                    config.locale = Locale.ENGLISH;
                }
                break;
            case 1:
                config.locale = Locale.CHINA;
                break;
            case 2:
                config.locale = Locale.ENGLISH;
                break;
        }
        // updateConfiguration changes this Resources object in place, so strings fetched
        // afterwards, including those in the picker dialog, use the chosen locale.
        resources.updateConfiguration(config, dm);
    }

    /**
     * Shows the bottom picker dialog for an upload. data is the upload type from mkm_Upload and
     * picks the request codes below. Dialogs must be built on the UI thread, which is why
     * mkm_Upload posts this call.
     */
    public void showChoosePicDialog(final String data) {
        // Reapplies the stored language so the inflated dialog shows matching strings.
        initLanguage();
        final Dialog dialog = new Dialog(getActivity(), R.style.BottomDialogStyle);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.camera_layout, null);
        tv_take_camera = view.findViewById(R.id.tv_take_camera);
        tv_select_pictrue = view.findViewById(R.id.tv_select_pictrue);
        tv_cancel = view.findViewById(R.id.tv_cancel);

        dialog.setContentView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // With BOTTOM gravity, y is an offset in pixels from the bottom edge, so the dialog sits
        // 20 pixels above it.
        lp.y = 20; // 新位置Y坐标
        dialogWindow.setAttributes(lp);
        dialog.show();
        tv_take_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without camera permission, the click only asks for it through OKhttpMain's
                // dialog with request code 1. It starts no camera and leaves the picker open.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(), new String[]{Manifest.permission.CAMERA}, 1);
                } else {
                    // 调用系统的拍照功能
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 指定调用相机拍照后照片的储存路径
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    // The file goes in the app's external Pictures directory, named with a
                    // yyyyMMdd_HHmmss prefix, a random part added by createTempFile, and .jpg.
                    // mkdirs creates the directory if it is missing. On IOException the click ends
                    // and the dialog stays open.
                    try {
                        String storagePath = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                        File storageDir = new File(storagePath);
                        storageDir.mkdirs();
                        imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The list is reset so it holds exactly this one path, which the
                    // TAKE_PICTURE_ONE result forwards.
                    cameralist.clear();
                    cameralist.add(String.valueOf(imageFile));
                    // The camera app gets a content URI rather than a file path. The authority
                    // string must match the FileProvider the app declares, or getUriForFile
                    // throws.
                    tempUri = FileProvider.getUriForFile(getActivity(), "com.midevia.magicBox", imageFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    // Types "1" and "2" pick the request code. Any other type starts nothing, but
                    // the dialog still closes.
                    if (data.equals("1")) {
                        startActivityForResult(intent, TAKE_PICTURE_ONE);
                    }else if(data.equals("2")){
                        startActivityForResult(intent, TAKE_PICTURE_TWO);
                    }
                    dialog.dismiss();
                }
            }
        });

        tv_select_pictrue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gallery access depends on write-storage permission. When it is missing, the
                // click only asks for it and the dialog stays open.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    OKhttpMain.getInstance().showLocationPermissionDialog(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    // Type "1" opens the in-app multi-image picker and type "2" the system picker.
                    // For any other type nothing happens and the dialog stays open.
                    if (data.equals("1")) {
                        int selectedMode = 1;
                        // The cap is 12 minus the entries in drr. With drr empty the picker allows
                        // 12 images; with 5 entries it allows 7.
                        int maxNum = 12 - drr.size();
                        Intent intent = new Intent(getActivity(), MultiImageSelectorActivity.class);
                        intent.putExtra("show_camera", false);
                        intent.putExtra("max_select_count", maxNum);
                        intent.putExtra("select_count_mode", selectedMode);
                        startActivityForResult(intent, CHOOSE_PICTURE_ONE);
                        dialog.dismiss();
                    } else if (data.equals("2")) {
                        // The system picker returns a single content URI. onActivityResult later
                        // resolves it to a file path.
                        Intent inPic = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(inPic, CHOOSE_PICTURE_TWO);
                        dialog.dismiss();
                    }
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go through three independent steps: the new-scan block, the old-scan block, then
        // the picture switch. The switch runs only for RESULT_OK and covers codes 0 to 3.
        super.onActivityResult(requestCode, resultCode, data);
        // Answers the pending mkm_ScanNew call with the decoded text under "codedContent" on
        // success. A scan that does not return RESULT_OK is answered with an empty string.
        if (requestCode == NEWSCAN_CODE) {
            //处理扫描结果
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String content = data.getStringExtra("codedContent");
                    Log.e("scan:", content);
                    scanhandler.complete(content);
                }
            } else if (scanhandler != null) {
                scanhandler.complete("");
            }
        }
        if (requestCode == SCAN_CODE) {
            //处理扫描结果
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String content = data.getStringExtra("codedContent");
                    String[] datas=null;
                    Log.e("scan:", content);
                    content=content.replace("http://v.designapp.example/","");
                    content=content.replace("https://v.designapp.example/","");
                    Log.e("scan:", content);
                    datas=content.split("/");
                    if (datas!=null){
                        if (datas.length==2){
                            content="materialsDetail.html?id="+datas[1]+"&type="+datas[0];
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mkbox://form/"+content));
                            startActivity(intent);
                        }
                    }
                }
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The selection list is used only while drr holds fewer than 12 entries and data
                // is present. It then goes to UploadPictrueActivity under "TextureBytes".
                case CHOOSE_PICTURE_ONE:
                    if (drr.size() < 12) {
                        if (resultCode == Activity.RESULT_OK) {
                            if (data != null) {
                                mSelectPath = data.getStringArrayListExtra("select_result");
                                Intent toFillBase = new Intent(getActivity(), UploadPictrueActivity.class);
                                toFillBase.putExtra("TextureBytes", mSelectPath);
                                startActivity(toFillBase);
                                break;
                            }
                        }
                    }
                    // 没有选择结果时按拍照结果处理
                    Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    // When the selection is not used, the camera file in imageFile is announced to
                    // the media scanner and passed to OpenU3d.
                    scanFileIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(scanFileIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
                case TAKE_PICTURE_ONE:
                    // Announces the new photo to the media scanner, then forwards cameralist,
                    // which holds the single camera path, to UploadPictrueActivity and clears it
                    // for the next capture.
                    sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(sendBroadcastIntent);
                    Intent toFillBase = new Intent(getActivity(), UploadPictrueActivity.class);
                    toFillBase.putExtra("TextureBytes", cameralist);
                    startActivity(toFillBase);
                    cameralist.clear();
                    return;
                case CHOOSE_PICTURE_TWO:
                    // Resolves the picked URI to a file path by reading the MediaStore DATA column
                    // of the first row. If the query returns no cursor or no row, nothing is
                    // opened.
                    Uri selectedImage = data.getData(); //获取系统返回的照片的Uri
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            null, null, null, null);//从系统表中查询指定Uri对应的照片
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            String path = cursor.getString(columnIndex);  //获取照片路径
                            OpenU3d(path);
                        }
                        cursor.close();
                    }
                    break;
                case TAKE_PICTURE_TWO:
                    // Same media-scanner step as TAKE_PICTURE_ONE, but the photo path goes to
                    // OpenU3d instead of the upload screen.
                    Intent sendBroadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    sendBroadcastIntent.setData(Uri.fromFile(imageFile));
                    getActivity().sendBroadcast(sendBroadcastIntent);
                    OpenU3d(String.valueOf(imageFile));
                    break;
            }
        }
    }

    /**
     * Packs one image path and the session into the JSON string of UnityActivity's "Info" extra.
     * For path "/x/a.jpg" the object holds SceneIndex "1", uid, token, type "add", TextureBytes
     * "/x/a.jpg", and a nested record with is_own, scheme_edit_from and scheme_edit_type from the
     * last mkm_Upload.
     */
    private void OpenU3d(String path) {
        Map<String, Object> map = new HashMap<>();
        map.put("SceneIndex", "1");
        map.put("uid", userId);
        map.put("token", token);
        map.put("type", "add");
        map.put("TextureBytes", path);
        Map<String, String> maprecord = new HashMap<>();
        maprecord.put("scheme_edit_type", scheme_edit_type);
        maprecord.put("is_own", is_own);
        maprecord.put("scheme_edit_from", scheme_edit_from);
        map.put("record", maprecord);
        Gson gson = new Gson();
        String U3dIfon = gson.toJson(map);
        Intent intent = new Intent(getActivity(), UnityActivity.class);
        intent.putExtra("Info", U3dIfon);
        startActivity(intent);
    }


    private class JsApiInner extends JsApiUtils {
        public JsApiInner(Activity activity) {
            super(activity);
        }
        /**
         * Methods that take a CompletionHandler answer the page later through that handler. The
         * others return their value directly or return nothing.
         */
        @Override
        @JavascriptInterface
        public void mkm_picmaxormin(Object msg, CompletionHandler<String> handle) {
            super.mkm_picmaxormin(msg, handle);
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
        public  boolean isWeixinAvilible(Context context) {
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
        public void mkm_ShowToast(Object str) {
            super.mkm_ShowToast(str);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetIsLoading(Object str) {
            return super.mkm_GetIsLoading(str);
        }

        @Override
        @JavascriptInterface
        public String mkm_GetPermissionOfOriginPic(Object str) {
            return super.mkm_GetPermissionOfOriginPic(str);
        }

        @Override
        @JavascriptInterface
        public String mkm_Getlanguage(Object str) {
            return super.mkm_Getlanguage(str);
        }

        @Override
        @JavascriptInterface
        public void mkm_StartGPS(Object msg, CompletionHandler<String> completionHandler) {
            super.mkm_StartGPS(msg, completionHandler);
        }

        @Override
        @JavascriptInterface
        public void mkm_StopGPS(Object msg) {
            super.mkm_StopGPS(msg);
        }

        @Override
        @JavascriptInterface
        public void mkm_GetGPS(Object msg, CompletionHandler<String> completionHandler) {
            super.mkm_GetGPS(msg,completionHandler);

        }

        @Override
        @JavascriptInterface
        public void mkm_GetNetWorkState(Object msg, CompletionHandler<String> completionHandler) {
            super.mkm_GetNetWorkState(msg, completionHandler);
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

        @JavascriptInterface
        public void mkm_Scan(Object msg) {
            // If either permission is missing, only the permission dialog is shown and no scanner
            // is started.
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                OKhttpMain.getInstance().showLocationPermissionDialog(HomeFragment.this.getActivity(),
                        new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }else {
                Intent intent = new Intent(HomeFragment.this.getActivity(), MyCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音
                config.setShake(true);//是否震动
                config.setDecodeBarCode(true);//是否扫描条形码
                config.setFullScreenScan(false);//是否全屏扫描
                intent.putExtra("zxingConfig", config);
                // The scanner is started through the fragment, so its result comes back to this
                // fragment's onActivityResult under SCAN_CODE. The page gets no reply from this
                // call.
                HomeFragment.this.startActivityForResult(intent, SCAN_CODE);
            }
        }

        @JavascriptInterface
        public void mkm_ScanNew(Object msg,CompletionHandler<String> handler) {
            // msg is cast to String, so the page must pass the options as a JSON string. They are
            // parsed into the shared OKhttpMain.scbean field.
            String data = (String) msg;
            Gson gson = new Gson();
            OKhttpMain.scbean=gson.fromJson(data, scanbean.class);
            // The handler is saved before the permission check so that onActivityResult can answer
            // it under NEWSCAN_CODE.
            scanhandler=handler;
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // Without permission, the page is answered at once with an empty string, the same
                // reply a cancelled scan gets, and then the permission dialog is shown.
                handler.complete("");
                OKhttpMain.getInstance().showLocationPermissionDialog(HomeFragment.this.getActivity(),
                        new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE},1);
            }else {
                Intent intent = new Intent(HomeFragment.this.getActivity(), MyNewCaptureActivity.class);
                ZxingConfig config = new ZxingConfig();
                config.setPlayBeep(true);//是否播放扫描声音
                config.setShake(true);//是否震动
                config.setDecodeBarCode(true);//是否扫描条形码
                config.setFullScreenScan(false);//是否全屏扫描
                intent.putExtra("zxingConfig", config);
                HomeFragment.this.startActivityForResult(intent, NEWSCAN_CODE);
            }
        }

        @JavascriptInterface
        public void mkm_Upload(Object msg,CompletionHandler<String> handler) {
            // Parses the page's JSON into UploadBean. diskId goes to the OKhttpMain singleton, the
            // record fields go to this fragment for OpenU3d, and type selects the picker flow.
            String data = (String) msg;
            UploadBean uploadBean = UploadBean.objectFromData(data);
            final String type = uploadBean.getType();
            OKhttpMain.getInstance().diskId=uploadBean.getDiskId();
            UploadBean.RecordBean record = uploadBean.getRecord();
            if (record != null) {
                is_own = record.getIs_own();
                scheme_edit_from = record.getScheme_edit_from();
                scheme_edit_type = record.getScheme_edit_type();
            }
            // The dialog is posted to the UI thread because bridge calls arrive on another thread.
            // The handler is neither stored nor completed in this method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showChoosePicDialog(type);
                }
            });
        }
    }
}
