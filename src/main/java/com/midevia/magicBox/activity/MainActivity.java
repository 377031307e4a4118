/*
 * Hosts the app's main screen, a five-tab bar whose taps, deep-link paths and activity results
 * choose which of five lazily created fragments is shown in one container. initView prepares two
 * ConstraintSets for the content height, which OKhttpMain's callbacks switch between. initData
 * fetches role permissions, checks the app version, starts and binds the download service,
 * registers a refresh receiver, and then opens the tab named by the launch path. A shared
 * "updateUrl" preference set works as a queue of pending refreshes: the receiver adds tab URIs to
 * it, and setTabSelection and onRestart refresh the matching fragments and remove their entries.
 * Each tab switch also records a browsing event, using enter and previous times kept in the static
 * URL_Time map.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.UnityActivity;
import com.midevia.magicBox.bean.NewversionBean;
import com.midevia.magicBox.bean.PacaBean;
import com.midevia.magicBox.bean.RolePermissionsBean;
import com.midevia.magicBox.download.DownloadService;
import com.midevia.magicBox.fragment.CustomFragment;
import com.midevia.magicBox.fragment.GoodsFragment;
import com.midevia.magicBox.fragment.HomeFragment;
import com.midevia.magicBox.fragment.MyFragment;
import com.midevia.magicBox.fragment.RoomdesignFragment;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.view.CommomDialog;
import com.sbingo.guide.GuideView;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {

    /**
     * Tab buttons in bar order; their click listeners in initData pass indices 1 to 5 to
     * setTabSelection, so position and index must stay aligned.
     */
    private ConstraintLayout rl_1, rl_2, rl_3, rl_4, rl_5;
    private ImageView iv_home, iv_roomdesign, iv_custom, iv_goods, iv_my;
    private TextView tv_home, tv_roomdesign, tv_custom, tv_goods, tv_my,cl_know,cl_know_mine;
    private HomeFragment homeFragment;
    private RoomdesignFragment roomdesignFragment;
    private CustomFragment customFragment;
    private GoodsFragment goodsFragment;
    private MyFragment myFragment;
    /**
     * Read from preferences only in onActivityResult for request 1. When non-empty, it replaces
     * the second tab's URL and is passed to a newly created RoomdesignFragment as its "url"
     * argument.
     */
    private String freshroomdesign;
    /**
     * Set by the first back press and cleared by a background thread after 2000 ms; a second press
     * while it is still true exits the process.
     */
    private boolean isQuit;
    /**
     * Static, so it outlives this activity instance. It maps each tab URI to the millisecond
     * timestamp string of its last opening, which becomes the previous time in the next browsing
     * record for that tab.
     */
    public static HashMap<String,String> URL_Time = new HashMap<>();
    private String token,time,userId;
    private Intent downintent;
    /**
     * Null until onServiceConnected runs; both the update dialog and onRequestPermissionsResult
     * start downloads through it.
     */
    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Holds the pending download URL while storage permission is requested, so
     * onRequestPermissionsResult can resume the download.
     */
    private String mdownloadUrl;
    private ConstraintLayout constraintLayout;
    /**
     * Updated on every tab switch; MyBroadcastReceiver checks whether it contains "share" or "my"
     * to decide which tabs to queue for a later refresh.
     */
    private String currentUrl = OKhttpMain.homeUrl;
    /**
     * Reloaded from the "updateUrl" preference set on every setTabSelection call, before the
     * chosen tab scans it for its own digit.
     */
    private String[] updateUrls;
    /**
     * Defaults to "/1", so a launch without intent data opens the first tab. After a match it is
     * rewritten to a page name, so it only matches again when a new intent supplies a fresh path.
     */
    private String path = "/1";
    private String is_update = "0";
    private final int REQUEST_CODE = 100;
    /**
     * Keeps the update dialog open while permission is requested; onRequestPermissionsResult
     * dismisses it once the download starts.
     */
    private Dialog mdialog;
    /**
     * Stays "0" until the role-permission response arrives; the guide on the fifth tab is shown
     * only when this is "1".
     */
    private String shareDiskPermission = "0";
    /**
     * The two sets differ only in fl_view's percent height: 0.9999 of the parent in the first set
     * and 0.92654 in the second.
     */
    private ConstraintSet firstconstraintSet, secondconstraintSet;
    private FrameLayout first_view;
    private MyBroadcastReceiver myBroadcastReceiver;
    /**
     * Captures the binder when the bound DownloadService connects. onServiceDisconnected does
     * nothing, so downloadBinder keeps its last value.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public boolean isSupportSwipeBack() {
        return false;
    }

    @Override
    public int initLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        // Both sets clone the current constraints of main_content. Applying either set therefore
        // changes only fl_view's height and leaves the rest of the layout as inflated.
        firstconstraintSet =new ConstraintSet();
        secondconstraintSet = new ConstraintSet();
        constraintLayout = findViewById(R.id.main_content);
        firstconstraintSet.clone(constraintLayout);
        firstconstraintSet.constrainPercentHeight(R.id.fl_view, 0.9999f);
        secondconstraintSet.clone(constraintLayout);
        secondconstraintSet.constrainPercentHeight(R.id.fl_view, 0.92654f);

        // OKhttpMain invokes this to expand the content view. The work is posted with
        // runOnUiThread because applyTo changes views, which must happen on the UI thread. Setting
        // flag makes the next back press shrink the view instead of starting the quit sequence.
        OKhttpMain.getInstance().maxpichandler = new OKhttpMain.CustemCallBack() {
            @Override
            public void handler() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flag = true;
                        firstconstraintSet.applyTo(constraintLayout);
                    }
                });

            }
        };
        // This is the reverse of the expand callback: it clears flag and applies the shorter set.
        // onBackPressed also calls it directly to undo an expansion.
        OKhttpMain.getInstance().minpichandler =new OKhttpMain.CustemCallBack() {
            @Override
            public void handler() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        flag = false;
                        secondconstraintSet.applyTo(constraintLayout);
                    }
                });

            }
        };
        // Both counters are reset to -1 in the "app_only" store each time this activity's views
        // are set up.
        SharedPreferenceUtil.saveData(MainActivity.this, "uploadsum", -1,"app_only");
        SharedPreferenceUtil.saveData(MainActivity.this, "uploadnum", -1,"app_only");

        rl_1 = findViewById(R.id.rl_1);
        rl_2 = findViewById(R.id.rl_2);
        rl_3 = findViewById(R.id.rl_3);
        rl_4 = findViewById(R.id.rl_4);
        rl_5 = findViewById(R.id.rl_5);
        first_view = findViewById(R.id.first_view);
        cl_know = findViewById(R.id.cl_know);
        iv_home = findViewById(R.id.iv_home);
        iv_roomdesign = findViewById(R.id.iv_roomdesign);
        iv_custom = findViewById(R.id.iv_custom);
        iv_goods = findViewById(R.id.iv_goods);
        iv_my = findViewById(R.id.iv_my);

        tv_home = findViewById(R.id.tv_home);
        tv_roomdesign = findViewById(R.id.tv_roomdesign);
        tv_custom = findViewById(R.id.tv_custom);
        tv_goods = findViewById(R.id.tv_goods);
        tv_my = findViewById(R.id.tv_my);


        // A deep-link path such as "/3" is kept here and used to choose the tab at the end of
        // initData; a launch with data also stores "version" as "1".
        Uri uri = getIntent().getData();
        if (uri != null) {
            path = uri.getPath();
            SharedPreferenceUtil.saveData(MainActivity.this, "version", "1");
        }

        // When OKhttpMain holds this URL, it is opened in whatever app handles ACTION_VIEW for it,
        // on top of this screen.
        if (OKhttpMain.getInstance().mk_url!="") {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OKhttpMain.getInstance().mk_url));
            startActivity(intent);
        }


    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
        Uri uri = getIntent().getData();
        if (uri != null) {
            path = uri.getPath();
        }
        // Maps a deep-link path to a tab. For example, "/4" becomes "/goods.html" and selects tab
        // 4, and any unlisted path selects no tab.
        if (path.equals("/1")) {
            path = "/home.html";
            setTabSelection(1);
        }else if (path.equals("/2")){
            path = "/share.html";
            setTabSelection(2);
        }else if (path.equals("/3")){
            path = "/design.html" ;
            setTabSelection(3);
        }else if (path.equals("/4")){
            path = "/goods.html";
            setTabSelection(4);
        }else if (path.equals("/5")){
            path = "/my.html";
            setTabSelection(5);
        }
    }
    @Override
    public void initData() {
        userId = (String) SharedPreferenceUtil.getData(MainActivity.this,"userId","");
        token = (String) SharedPreferenceUtil.getData(MainActivity.this,"token","");
        // Only a response with err 200 is used: it stores the share-disk flag for the guide check
        // and saves "yuantuPer", with a null value stored as an empty string. A failure leaves
        // shareDiskPermission at "0".
        OKhttpMain.getInstance().getRolePermissions(token, MainActivity.this,new GetDataListener<Object>(){
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                RolePermissionsBean data =(RolePermissionsBean)bean;
                if (data.getErr()==200){
                    shareDiskPermission =data.getVal().getShareDisk();

                    String yuantu = data.getVal().getIs_download_pic()==null?"" :data.getVal().getIs_download_pic();
                    SharedPreferenceUtil.saveData(MainActivity.this,"yuantuPer", yuantu);
                }
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
            }
        }, RolePermissionsBean.class);//是否有分享的权限

        OKhttpMain.getInstance().checktoken(token, MainActivity.this);

        // The version check runs only while OKhttpMain's hascheckedversion is false.
        if (!OKhttpMain.getInstance().hascheckedversion) {
            checkVersion();
        }
        // The stored login tag goes into both startup records; if it was never saved, an empty
        // string is sent.
        String tag = (String)SharedPreferenceUtil.getData(MainActivity.this,"LoginTag","");
        OKhttpMain.getInstance().RecordForLogin(userId,tag,"",null,new GetDataListener<Object>(){});
        OKhttpMain.getInstance().RecordGinkgo("",tag,"",null, mContext,new GetDataListener<Object>(){});

        // Hides the overlay that RoomdesignFragment's close listener shows.
        cl_know.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                first_view.setVisibility(View.GONE);
            }
        });

        rl_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(1);
            }
        });
        rl_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(2);
            }
        });
        rl_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(3);
            }
        });
        rl_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(4);
            }
        });
        rl_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(5);
                // The guide counter lives in the "app_only" store. It is raised from 0 to 1 and
                // saved before the guide is built, so the guide appears at most once, and only
                // when share-disk permission is "1" at the moment of the tap.
                int index = (int)SharedPreferenceUtil.getData(MainActivity.this,"guide_mine",0,"app_only");
                if (index==0&&shareDiskPermission.equals("1")) {
                    index++;
                    SharedPreferenceUtil.saveData(MainActivity.this,"guide_mine",index,"app_only");
                    // The hint view is anchored above the second tab button (rl_2) with offsets 50
                    // and -30. Tapping its cl_know_mine button advances the builder with showNext.
                    GuideView.Builder builder = new GuideView.Builder(MainActivity.this,"1.0.8",true);
                    View hintView = LayoutInflater.from(MainActivity.this).inflate(R.layout.guide_mine,null);
                    cl_know_mine = hintView.findViewById(R.id.cl_know_mine);
                    cl_know_mine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            builder.showNext();
                        }
                    });
                    builder.setTextSize(20);
                    builder.addHintView(rl_2,hintView, GuideView.Direction.TOP, GuideView.MyShape.RECTANGULAR,50,-30);
                    builder.show();
                }

            }
        });

        // Starting the service before binding keeps it running independently of the binding;
        // onDestroy both unbinds and stops it.
        downintent = new Intent(this, DownloadService.class);
        startService(downintent);//启动服务
        bindService(downintent, serviceConnection, BIND_AUTO_CREATE);//绑定服务

        // UnityActivity sends ACTION_UPDATE when the 3D designer closes; unregistered in onDestroy.
        myBroadcastReceiver = new MyBroadcastReceiver();
        registerReceiver(myBroadcastReceiver, new IntentFilter(UnityActivity.ACTION_UPDATE));

        // Same mapping as onNewIntent, applied to the launch path. With no launch data, the
        // default "/1" selects the home tab.
        if (path.equals("/1")) {
            path = "/home.html";
            setTabSelection(1);
        }else if (path.equals("/2")){
            path = "/share.html";
            setTabSelection(2);
        }else if (path.equals("/3")){
            path = "/design.html" ;
            setTabSelection(3);
        }else if (path.equals("/4")){
            path = "/goods.html";
            setTabSelection(4);
        }else if (path.equals("/5")){
            path = "/my.html";
            setTabSelection(5);
        }

    }

    /**
     * Asks the server for the latest release and shows an update dialog only when is_enforce is
     * "2" or "3". The dialog receives that value through setenforce together with the hint text
     * and the version name.
     */
    private void checkVersion() {
        String url = "https://api.vendor.example:8101/v1/app/getappreleaseversion";
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String versionName = packInfo.versionName;
        OKhttpMain.getInstance().CheckVersion(url, MainActivity.this, new GetDataListener<Object>() {

            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                NewversionBean data = (NewversionBean) bean;
                // Responses other than err 200, and any other is_enforce value, produce no dialog.
                if (data.getErr() == 200) {
                    final String is_enforce = data.getVal().getIs_enforce();
                    if (is_enforce.equals("2") || is_enforce.equals("3")) {
                        String channelstore = "";
                        try {
                            PackageManager pm = getPackageManager();
                            // The target store package comes from the "channelstore" manifest
                            // meta-data. It stays an empty string if the package lookup fails, and
                            // then launchAppDetail does not restrict the intent to a package.
                            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                            channelstore = appInfo.metaData.getString("channelstore");
                        } catch (PackageManager.NameNotFoundException e) {

                        }
                        final String cur_channelstore = channelstore;
                        final String content = data.getVal().getHints();
                        final String downloadUrl = data.getVal().getUrl();
                        final String channel = data.getVal().getRelease_channel();
                        final String versionname = OKhttpMain.getInstance().GetVersionNameWithchannel(MainActivity.this);
                        // The dialog is posted to the UI thread because it must be shown there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new CommomDialog(MainActivity.this, R.style.dialog, "",
                                        new CommomDialog.OnCloseListener() {
                                            @Override
                                            public void onClick(Dialog dialog, boolean confirm) {
                                                if (confirm) {
                                                    // The server's release channel decides what
                                                    // confirming does: "own_channel" downloads through
                                                    // DownloadService, the two store channels open the
                                                    // URL in the store app, and any other value does
                                                    // nothing.
                                                    switch (channel) {
                                                        case "own_channel":
                                                            // The download starts at once only if both storage
                                                            // permissions are already granted. Otherwise write
                                                            // permission is requested with OKhttpMain's
                                                            // REQUEST_CODE, and the dialog and URL are saved for
                                                            // onRequestPermissionsResult.
                                                            if (ActivityCompat.checkSelfPermission(MainActivity.this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                                                    ActivityCompat.checkSelfPermission(MainActivity.this,
                                                                            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                                                downloadBinder.startDownload(downloadUrl);
                                                                dialog.dismiss();
                                                            } else {
                                                                OKhttpMain.getInstance().showLocationPermissionDialog(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},OKhttpMain.getInstance().REQUEST_CODE);
                                                                mdialog = dialog;
                                                                mdownloadUrl = downloadUrl;
                                                            }
                                                            break;
                                                        case "google_play":
                                                        case "huawei_official":
                                                            launchAppDetail(downloadUrl, cur_channelstore);
                                                            break;
                                                    }
                                                }
                                            }
                                        }).setVersion(versionname).setTitle(getString(R.string.title_update))
                                        .setenforce(is_enforce).setcontent(content).show();
                            }
                        });

                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
            }
        }, NewversionBean.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                              @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a result for OKhttpMain's request code with at least one entry is handled, and only
        // the first grant is checked. A denial leaves the dialog open and starts nothing.
        if (requestCode == OKhttpMain.getInstance().REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                downloadBinder.startDownload(mdownloadUrl);
                mdialog.dismiss();

            }
        }
    }

    /**
     * Opens appPkg as a URI and, when marketPkg is non-empty, restricts the intent to that
     * package. It starts the intent only if some activity resolves it, so with no match nothing
     * visible happens. An empty appPkg returns at once, and any exception is printed and
     * swallowed.
     */
    public void launchAppDetail(String appPkg, String marketPkg) {
        try {
            if (TextUtils.isEmpty(appPkg))
                return;

            Uri uri = Uri.parse(appPkg);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPkg))
                intent.setPackage(marketPkg);

            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request 1 reloads freshroomdesign and, when it is non-empty, switches to tab 2. For request
     * 10, result codes 10, 20 and 30 each store a "tag" int in the "app_only" store and their
     * matching extra, then ask the room-design fragment to refresh its JS. Any other code is
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            freshroomdesign = (String) SharedPreferenceUtil.getData(MainActivity.this, "freshroomdesign", "");
            if (!TextUtils.isEmpty(freshroomdesign)) {
                setTabSelection(2);
            }
        } else if (requestCode == 10) {
            if (resultCode == 10) {
                String store_name = data.getStringExtra("store_name");
                SharedPreferenceUtil.saveData(MainActivity.this, "tag", 10, "app_only");
                SharedPreferenceUtil.saveData(MainActivity.this, "store_name", store_name);
                roomdesignFragment.noticeJsRefresh(new RoomdesignFragment.CallBackJs() {
                    @Override
                    public void getResultJs(String tag) {

                    }
                });
            } else if (resultCode == 20) {
                String taglist = data.getStringExtra("taglist");
                SharedPreferenceUtil.saveData(MainActivity.this, "tag", 20, "app_only");
                SharedPreferenceUtil.saveData(MainActivity.this, "taglist", taglist);
                roomdesignFragment.noticeJsRefresh(new RoomdesignFragment.CallBackJs() {
                    @Override
                    public void getResultJs(String tag) {

                    }
                });
            }else if (resultCode == 30) {
                String title = data.getStringExtra("title");
                SharedPreferenceUtil.saveData(MainActivity.this, "tag", 30, "app_only");
                SharedPreferenceUtil.saveData(MainActivity.this, "title", title);
                roomdesignFragment.noticeJsRefresh(new RoomdesignFragment.CallBackJs() {
                    @Override
                    public void getResultJs(String tag) {

                    }
                });
            }
        }
    }

    /**
     * Resets every tab to unselected, hides every created fragment, logs the visit, then shows or
     * creates the chosen fragment and commits once. A reused fragment also consumes its queued
     * entries from the "updateUrl" set.
     */
    private void setTabSelection(int index) {
        clearSelection();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        hideFragments(transaction);

        updateUrls = SharedPreferenceUtil.getSharedPreference(MainActivity.this, "updateUrl");

        // On a tab's first visit, lastTime equals currentTime. For example, opening tab 3 at 1000
        // records 1000 and 1000; reopening it at 5000 records 5000 with lastTime 1000, and 5000 is
        // stored for the next visit.
        String currentTime = System.currentTimeMillis() + "";
        String lastTime = URL_Time.get("mkbox://home/"+index)==null?currentTime:URL_Time.get("mkbox://home/"+index);
        URL_Time.put("mkbox://home/"+index,currentTime);
        OKhttpMain.getInstance().RecordForChangeMkbox(userId,token,"hickory.user.browsing","","mkbox://home/"+index,currentTime,lastTime,
                "app","android",mContext,new GetDataListener<Object>(){});
        Map<String, Object> map_data = new HashMap<>();
        map_data.put("enterTime",currentTime);
        map_data.put("endTime",lastTime);
        map_data.put("url","mkbox://home/"+index);
        try {
            // If the intent has no data, the resulting exception is caught and last_url is left
            // out of the record.
            map_data.put("last_url",getIntent().getData().toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        OKhttpMain.getInstance().RecordGinkgo("","hickory.view.app", "",map_data, mContext,new GetDataListener<Object>(){});
        // Overwrites the intent data with this tab's URI, so the next switch reports this tab as
        // last_url.
        getIntent().setData(Uri.parse("mkbox://home/"+index));
        switch (index) {
            case 1:
                currentUrl = OKhttpMain.homeUrl;
                iv_home.setBackgroundResource(R.mipmap.home_press);
                tv_home.setTextColor(Color.parseColor("#409EFF"));
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    transaction.add(R.id.fl_view, homeFragment);
                } else {
                    transaction.show(homeFragment);
                    // Each queued entry containing the tab's digit triggers one refresh and is
                    // removed from the set; a newly added fragment skips this and leaves its
                    // entries queued.
                    for (String s : updateUrls) {
                        if (s.contains("1")) {
                            homeFragment.noticeHomeRefresh(new HomeFragment.CallBackHome() {
                                @Override
                                public void getResultHome(String home) {

                                }
                            });
                            SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                        }
                    }
                }
                break;
            case 2:

                // A non-empty freshroomdesign replaces the default room-design URL for this tab.
                if (!TextUtils.isEmpty(freshroomdesign)) {
                    currentUrl = freshroomdesign;
                } else {
                    currentUrl = OKhttpMain.roomdesignUrl;
                }
                iv_roomdesign.setBackgroundResource(R.mipmap.roomdesign_press);
                tv_roomdesign.setTextColor(Color.parseColor("#409EFF"));

                if (roomdesignFragment == null) {
                    roomdesignFragment = new RoomdesignFragment();
                    // The fragment may call this off the UI thread, so showing the overlay is
                    // posted with runOnUiThread; cl_know hides it again.
                    roomdesignFragment.listener = new RoomdesignFragment.OnCloseListener() {
                        @Override
                        public void onClick() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    first_view.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    };
                    Bundle bundle = new Bundle();
                    bundle.putString("url", freshroomdesign);
                    roomdesignFragment.setArguments(bundle);
                    transaction.add(R.id.fl_view, roomdesignFragment);
                } else {
                    transaction.show(roomdesignFragment);
                    // Reshowing tab 2 always triggers a JS refresh. It also refreshes the room
                    // design when an entry is queued or freshroomdesign is set, so both refreshes
                    // can run on one switch.
                    roomdesignFragment.noticeJsRefresh(new RoomdesignFragment.CallBackJs() {
                        @Override
                        public void getResultJs(String tag) {

                        }
                    });
                    for (String s : updateUrls) {
                        if (s.contains("2")) {
                            roomdesignFragment.noticeRoomdesignRefresh(new RoomdesignFragment.CallBackRoomdesign() {
                                @Override
                                public void getResultRoomdesign(String home) {

                                }
                            });
                            SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                        }
                    }
                    if (!TextUtils.isEmpty(freshroomdesign)) {
                        roomdesignFragment.noticeRoomdesignRefresh(new RoomdesignFragment.CallBackRoomdesign() {
                            @Override
                            public void getResultRoomdesign(String home) {

                            }
                        });
                    }
                }
                break;
            case 3:
                currentUrl = OKhttpMain.customUrl;
                iv_custom.setBackgroundResource(R.mipmap.custom_press);
                tv_custom.setTextColor(Color.parseColor("#409EFF"));
                if (customFragment == null) {
                    customFragment = new CustomFragment();
                    transaction.add(R.id.fl_view, customFragment);
                } else {
                    transaction.show(customFragment);
                    for (String s : updateUrls) {
                        if (s.contains("3")) {
                            customFragment.noticeCustomRefresh(new CustomFragment.CallBackCustom() {
                                @Override
                                public void getResultCustom(String custom) {

                                }
                            });
                            SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                        }
                    }
                }
                break;
            case 4:
                iv_goods.setBackgroundResource(R.mipmap.goods_press);
                tv_goods.setTextColor(Color.parseColor("#409EFF"));
                // Unlike freshroomdesign, freshgoods is read from preferences on every switch to
                // tab 4; when non-empty it replaces the goods URL, and it is passed as the "url"
                // argument on first creation.
                String freshgoods = (String) SharedPreferenceUtil.getData(MainActivity.this, "freshgoods", "");
                if (!TextUtils.isEmpty(freshgoods)) {
                    currentUrl = freshgoods;
                } else {
                    currentUrl = OKhttpMain.goodsUrl;
                }
                if (goodsFragment == null) {
                    goodsFragment = new GoodsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", freshgoods);
                    goodsFragment.setArguments(bundle);
                    transaction.add(R.id.fl_view, goodsFragment);
                } else {
                    transaction.show(goodsFragment);
                    for (String s : updateUrls) {
                        if (s.contains("4")) {
                            goodsFragment.noticeGoodsRefresh(new GoodsFragment.CallBackGoods() {
                                @Override
                                public void getResultGoods(String goods) {

                                }
                            });
                            SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                        }
                    }
                    if (!TextUtils.isEmpty(freshgoods)) {
                        goodsFragment.noticeGoodsRefresh(new GoodsFragment.CallBackGoods() {
                            @Override
                            public void getResultGoods(String goods) {

                            }
                        });
                    }
                }
                break;
            case 5:
                currentUrl = OKhttpMain.myUrl;
                iv_my.setBackgroundResource(R.mipmap.my_press);
                tv_my.setTextColor(Color.parseColor("#409EFF"));
                if (myFragment == null) {
                    myFragment = new MyFragment();
                    transaction.add(R.id.fl_view, myFragment);
                    // Creation time in seconds, sent as the reference time to CheckUpdate on later
                    // visits. It is advanced only when the server reports an update.
                    time = System.currentTimeMillis() / 1000 + "";
                } else {
                    transaction.show(myFragment);
                    for (String s : updateUrls) {
                        if (s.contains("5")) {
                            myFragment.noticeMyRefresh(new MyFragment.CallBackMy() {
                                @Override
                                public void getResultMy(String my) {

                                }
                            });
                            SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                        }
                    }
                    // Asks the server whether data changed since time. When err is 200 or 199 and
                    // is_update is "true", it refreshes the fragment and sets time to now, so the
                    // next check starts from this moment.
                    OKhttpMain.getInstance().CheckUpdate("bdesignphoto", "getIsUpdate", userId, time, mContext, new GetDataListener<Object>() {

                        @Override
                        public void onSuccess(String msg, Object bean) {
                            super.onSuccess(msg, bean);

                            PacaBean data = (PacaBean) bean;
                            int isSuccess = data.getErr();
                            if (isSuccess == 200 || isSuccess == 199) {
                                if (data.getVal().getIs_update().equals("true")) {
                                    myFragment.noticeMyRefresh(new MyFragment.CallBackMy() {
                                        @Override
                                        public void getResultMy(String my) {

                                        }
                                    });
                                    time = System.currentTimeMillis() / 1000 + "";
                                }
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String message) {
                            super.onFailure(e, message);

                        }
                    }, PacaBean.class);
                }
                break;
        }
        // A single commit applies the hides and the add or show together.
        transaction.commit();
    }

    /**
     * Hides every fragment created so far; setTabSelection then shows or adds the chosen one in
     * the same transaction.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (roomdesignFragment != null) {
            transaction.hide(roomdesignFragment);
        }
        if (customFragment != null) {
            transaction.hide(customFragment);
        }
        if (goodsFragment != null) {
            transaction.hide(goodsFragment);
        }
        if (myFragment != null) {
            transaction.hide(myFragment);
        }
    }

    /**
     * Puts all five tabs in the unselected look: default icons and #333333 text. The selected tab
     * then gets its pressed icon and #409EFF text.
     */
    private void clearSelection() {
        iv_home.setBackgroundResource(R.mipmap.home);
        tv_home.setTextColor(Color.parseColor("#333333"));
        iv_roomdesign.setBackgroundResource(R.mipmap.roomdesign);
        tv_roomdesign.setTextColor(Color.parseColor("#333333"));
        iv_custom.setBackgroundResource(R.mipmap.custom);
        tv_custom.setTextColor(Color.parseColor("#333333"));
        iv_goods.setBackgroundResource(R.mipmap.goods);
        tv_goods.setTextColor(Color.parseColor("#333333"));
        iv_my.setBackgroundResource(R.mipmap.my);
        tv_my.setTextColor(Color.parseColor("#333333"));
    }

    /**
     * Handles the update broadcast registered in initData: when the "update" extra equals
     * "update", the room-design and my fragments that exist are refreshed at once. Tabs are then
     * queued in "updateUrl" based on currentUrl: "share" queues tab 5, "my" queues tab 2, and
     * anything else queues both.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String update = intent.getStringExtra("update");
            if(update.equals("update")){
                if(roomdesignFragment!=null){
                    roomdesignFragment.noticeRoomdesignRefresh(new RoomdesignFragment.CallBackRoomdesign() {
                        @Override
                        public void getResultRoomdesign(String home) {

                        }
                    });
                }
                if(myFragment!=null){
                    myFragment.noticeMyRefresh(new MyFragment.CallBackMy() {
                        @Override
                        public void getResultMy(String my) {

                        }
                    });
                }

                if(currentUrl.contains("share")){
                    SharedPreferenceUtil.setSharedPreference(MainActivity.this, "updateUrl", "mkbox://home/5");
                }else if (currentUrl.contains("my")){
                    SharedPreferenceUtil.setSharedPreference(MainActivity.this, "updateUrl", "mkbox://home/2");
                }else {
                    SharedPreferenceUtil.setSharedPreference(MainActivity.this, "updateUrl", "mkbox://home/2");
                    SharedPreferenceUtil.setSharedPreference(MainActivity.this, "updateUrl", "mkbox://home/5");
                }
            }

        }
    }
    // true while the content view is expanded to full height
    boolean flag = false;
    /**
     * While the content view is expanded, a back press completes OKhttpMain's backpressedhandler
     * if one is set and shrinks the view through minpichandler, which clears flag. Otherwise two
     * presses within 2000 ms exit.
     */
    @Override
    public void onBackPressed() {
        if(flag){
            if (OKhttpMain.getInstance().backpressedhandler!=null)
                OKhttpMain.getInstance().backpressedhandler.complete();
            OKhttpMain.getInstance().minpichandler.handler();
        }else{
            if (!isQuit) {
                CustomeToast.showText(MainActivity.this, getString(R.string.onemorequit));
                isQuit = true;
                // The reset runs in finally, so isQuit returns to false even if the sleep is
                // interrupted.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            isQuit = false;
                        }
                    }
                }).start();
            } else {
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        stopService(downintent);
        unregisterReceiver(myBroadcastReceiver);
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // This local updateUrls shadows the field of the same name.
        String[] updateUrls=SharedPreferenceUtil.getSharedPreference(MainActivity.this, "updateUrl");

        for(String s:updateUrls){
            if(s.contains("1")){
                if(homeFragment!=null){
                    homeFragment.noticeHomeRefresh(new HomeFragment.CallBackHome() {
                        @Override
                        public void getResultHome(String home) {

                        }
                    });
                    SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                }
            }else if(s.contains("2")){
                if(roomdesignFragment!=null){
                    roomdesignFragment.noticeRoomdesignRefresh(new RoomdesignFragment.CallBackRoomdesign() {
                        @Override
                        public void getResultRoomdesign(String home) {

                        }
                    });
                    SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                }
            }else if(s.contains("3")){
                if(customFragment!=null){
                    customFragment.noticeCustomRefresh(new CustomFragment.CallBackCustom() {
                        @Override
                        public void getResultCustom(String custom) {

                        }
                    });
                    SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                }
            }else if(s.contains("4")){
                if(goodsFragment!=null){
                    goodsFragment.noticeGoodsRefresh(new GoodsFragment.CallBackGoods() {
                        @Override
                        public void getResultGoods(String goods) {

                        }
                    });
                    SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                }
            }else if(s.contains("5")){
                if(myFragment!=null){
                    myFragment.noticeMyRefresh(new MyFragment.CallBackMy() {
                        @Override
                        public void getResultMy(String my) {

                        }
                    });
                    SharedPreferenceUtil.removeSharedPreference(MainActivity.this, "updateUrl",s);
                }
            }
        }
    }

}
