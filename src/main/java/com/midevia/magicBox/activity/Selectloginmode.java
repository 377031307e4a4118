/*
 * Shows the login-mode chooser: a list of six rows, each opening its own login activity, plus a
 * language switcher and a version label. initData starts and binds the download service, asks the
 * server for the latest release, wires up the list, and then jumps straight to a screen if the
 * launching intent carries a "loginfunction" extra. When the server's is_enforce value is "2" or
 * "3", an update dialog either downloads through the bound service or opens a store link. With the
 * download route, a missing storage permission defers the work to onRequestPermissionsResult.
 * Saving a language restarts the process, and back must be pressed twice within two seconds to
 * exit.
 */
package com.midevia.magicBox.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.NewversionBean;
import com.midevia.magicBox.download.DownloadService;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.loginitem.LoginAdapter;
import com.midevia.magicBox.loginitem.oneitem;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.CommomDialog;

import java.util.ArrayList;
import java.util.List;

public class Selectloginmode extends BaseActivity {
    private ConstraintLayout changelanguag;
    private TextView language;
    private AlertDialog alertDialog2;
    /**
     * True for about two seconds after a first back press; a second press while it is set ends the
     * process.
     */
    private boolean isQuit;//onBackPressed中用
    private ListView listView;
    /**
     * Rows for the adapter, filled once by initItemsData; their order fixes which position opens
     * which activity in onItemClick.
     */
    private List<oneitem> list =new ArrayList<>();
    /**
     * Holds an index in the dialog's order (0 automatic, 1 Chinese, 2 English), not the stored
     * order; it is swapped back before saving.
     */
    private int clickindex;//记录选择的语言

    /**
     * Assigned only in onServiceConnected, so it stays null until the bind made in initData has
     * connected.
     */
    private DownloadService.DownloadBinder downloadBinder;  //下载服务
    /**
     * The update dialog and URL are kept while storage permission is requested, so
     * onRequestPermissionsResult can start the download and close the dialog later.
     */
    private Dialog mdialog;         //提示更新对话框
    private String mdownloadUrl;    //下载的连接
    /**
     * Matched against the request code in onRequestPermissionsResult to recognise the storage
     * permission request.
     */
    private final int REQUEST_CODE = 100;
    private String is_update="0";

    /**
     * Kept so onDestroy can stop the same service that initData started.
     */
    private Intent downintent;//开启下载服务

    @Override
    public int initLayout() {
        return R.layout.activity_selectloginmode;
    }

    @Override
    public void initView() {
        listView= findViewById(R.id.list);
        changelanguag= findViewById(R.id.changelanguag);
        language= findViewById(R.id.tv_changelanguag);
        TextView tv= findViewById(R.id.version);
        //获取渠道版本号
        tv.setText(OKhttpMain.getInstance().GetVersionNameWithchannel(this));
        //自动，中文，英文
        int languageindex = Integer.parseInt((String) SharedPreferenceUtil.getData(this,"language","0"));
        String selectlanguage =getString(R.string.auto);
        // The stored preference is a string: "0" automatic, "1" English, "2" Chinese; any other
        // number leaves the label as laid out, and a non-numeric value makes parseInt throw.
        switch (languageindex){
            case 0:
                selectlanguage =getString(R.string.auto);
                language.setText(selectlanguage);//手机默认与界面绑定
                break;
            case 1:
                language.setText("En");
                break;
            case 2:
                language.setText("中文");
                break;
            default:
                break;
        }
    }

    @Override
    public void initData() {
        //开启下载服务
        downintent =new Intent(this, DownloadService.class);
        // The service is both started and bound here, and onDestroy undoes both; downloadBinder is
        // only filled once the bind connects, so it is not usable yet at this point.
        startService(downintent);
        bindService(downintent, serviceConnection, BIND_AUTO_CREATE);

        //检查版本
        checkVersion();
        // Sets the shared flag on the singleton as soon as the request is issued; the answer
        // itself arrives later in the listener.
        OKhttpMain.getInstance().hascheckedversion=true;
        changelanguag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changelanguagfunction();
            }
        });

        //最外层的listview
        initItemsData();
        LoginAdapter adapter =new LoginAdapter(this,R.layout.login_one_item,list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.e("position",position+"+"+id);
                // Positions follow the order rows were added in initItemsData: 0 main login, 1 OA,
                // 2 ART, 3 phone, 4 B2B, 5 back account; reordering that list means changing these
                // cases too.
                switch (position) {
                    case 0:
                        Intent loginintent = new Intent(Selectloginmode.this, LoginActivity.class);
                        startActivity(loginintent);
                        SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                        break;
                    case 1:
                        Intent OAloginintent=new Intent(Selectloginmode.this,OaActivity.class);
                        startActivity(OAloginintent);
                        SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                        break;
                    case 2:
                        Intent ARTloginintent = new Intent(Selectloginmode.this, ArtActivity.class);
                        startActivity(ARTloginintent);
                        SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                        break;
                    case 3:
                        Intent phoneloginintent = new Intent(Selectloginmode.this, PhoneActivity.class);
                        startActivity(phoneloginintent);
                        SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                        break;
                    case 4:
                        Intent btobloginintent=new Intent(Selectloginmode.this, BtoBActivity.class);
                        startActivity(btobloginintent);
                        SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                        break;
                    case 5:
                        Intent backloginintent=new Intent(Selectloginmode.this,BackstageActivity.class);
                        startActivity(backloginintent);
                        SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                        break;
                    default:
                        break;
                }
            }
        });
       //有可能需要跳转到相应界面
        String loginfunction=getIntent().getStringExtra("loginfunction");
        // The extra is mapped in two steps, string to index and then index to activity, and this
        // index order differs from the list positions: "1" opens ART and "2" opens OA, while list
        // position 1 is OA. Unknown codes give -1, and nothing opens.
        if(loginfunction!=null){
            int functionindex;
            switch (loginfunction) {
                case "0"://基础
                    functionindex = 0;
                    break;
                case "1"://ART
                    functionindex = 1;
                    break;
                case "2"://OA
                    functionindex = 2;
                    break;
                case "3":
                    functionindex = 3;
                    break;
                case "4"://B2B
                    functionindex = 4;
                    break;
                case "5":
                    functionindex = 5;
                    break;
                default:
                    functionindex=-1;
                    break;
            }
            switch (functionindex) {
                case 0:
                    Intent loginintent = new Intent(Selectloginmode.this, LoginActivity.class);
                    startActivity(loginintent);
                    SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                    break;
                case 1:
                    Intent ARTloginintent = new Intent(Selectloginmode.this, ArtActivity.class);
                    startActivity(ARTloginintent);
                    SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                    break;
                case 2:
                    Intent OAloginintent = new Intent(Selectloginmode.this, OaActivity.class);
                    startActivity(OAloginintent);
                    SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                    break;
                case 3:
                    Intent backloginintent = new Intent(Selectloginmode.this, BackstageActivity.class);
                    startActivity(backloginintent);
                    SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                    break;
                case 4:
                    Intent btobloginintent = new Intent(Selectloginmode.this, BtoBActivity.class);
                    startActivity(btobloginintent);
                    SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                    break;
                case 5:
                    Intent phoneloginintent=new Intent(Selectloginmode.this,PhoneActivity.class);
                    startActivity(phoneloginintent);
                    SwitchPageUtils.switchPageEnter(Selectloginmode.this);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service was both started and bound in initData, so both unbindService and
        // stopService are needed for it to end.
        unbindService(serviceConnection);
        stopService(downintent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // This is the only place downloadBinder is assigned, and both download paths in the
            // update dialog rely on it having run.
            downloadBinder= (DownloadService.DownloadBinder) iBinder;
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    //版本检查更新
    private void checkVersion() {
        //刷新APP版本
        String versionName="";
        PackageManager manager = getPackageManager();
        PackageInfo info = null;
        try {
            // Flag 0 asks only for basic package fields, which is enough for versionName.
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //这里就是我们获取到的版本号
        versionName = info.versionName;

        // The reply is parsed into NewversionBean and handed to onSuccess; failures go only to the
        // base onFailure, so no dialog appears.
        OKhttpMain.getInstance().CheckVersion("https://api.vendor.example:8101/v1/app/getappreleaseversion", Selectloginmode.this,new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                NewversionBean data = (NewversionBean) bean;
                // Only err 200 combined with an is_enforce value of "2" or "3" leads to a dialog;
                // any other response does nothing here.
                if (data.getErr() == 200){
                    String is_enforce = data.getVal().getIs_enforce();
                    if(is_enforce.equals("2")||is_enforce.equals("3")){
                        String channel_name ="";
                        try{
                            PackageManager pm=getPackageManager();
                            ApplicationInfo appInfo=pm.getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
                            // The channelstore meta-data value is later passed to launchAppDetail
                            // as the package that should open the store link; if the lookup fails
                            // it stays empty, and no package is set.
                            channel_name=appInfo.metaData.getString("channelstore");
                        }catch (PackageManager.NameNotFoundException e){}
                        final String finalChannel_name = channel_name;

                        String content = data.getVal().getHints();
                        final String download_url = data.getVal().getUrl();
                        final String channel =data.getVal().getRelease_channel();
                        String version = OKhttpMain.getInstance().GetVersionNameWithchannel(Selectloginmode.this);
                            // The dialog is built inside runOnUiThread, so it is created on the UI
                            // thread whatever thread delivers this callback.
                            Selectloginmode.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //对话框内是下载更新按钮，其他都是1.给_versionName 2.给_title 3.传入downloadurl 4.自己给是否强制更新
                                    new CommomDialog(Selectloginmode.this, R.style.dialog, "", new CommomDialog.OnCloseListener() {
                                        @Override
                                        public void onClick(Dialog dialog, boolean confirm) {
                                            if (confirm) {
                                                // release_channel picks the route: own_channel
                                                // downloads through the service, huawei_official and
                                                // google_play open the link via launchAppDetail, and
                                                // any other value does nothing.
                                                switch (channel){
                                                    case "own_channel"://自己的渠道
                                                        // If either storage permission is missing, the
                                                        // dialog and URL are parked in fields and the
                                                        // download resumes in onRequestPermissionsResult;
                                                        // otherwise the download starts at once and the
                                                        // dialog closes.
                                                        if (ActivityCompat.checkSelfPermission(Selectloginmode.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                != PackageManager.PERMISSION_GRANTED
                                                                || ActivityCompat.checkSelfPermission(Selectloginmode.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                                                != PackageManager.PERMISSION_GRANTED) {
                                                            OKhttpMain.getInstance().showLocationPermissionDialog(Selectloginmode.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
                                                            mdialog = dialog;
                                                            mdownloadUrl = download_url;
                                                        } else {
                                                            downloadBinder.startDownload(download_url);
                                                            dialog.dismiss();
                                                        }
                                                        break;
                                                    case "huawei_official":
                                                        launchAppDetail(download_url, finalChannel_name);
                                                        break;
                                                    case "google_play":
                                                        launchAppDetail(download_url, finalChannel_name);
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }).setVersion(version).setTitle(getString(R.string.title_update)).setenforce(is_enforce).setcontent(content).show();
                                }
                            });
                       }
                    }
            }

            @Override
            public void onFailure(Throwable e, String errMsg) {
                super.onFailure(e, errMsg);
            }
        }, NewversionBean.class);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE:
                // Only the first result is checked, and it matches WRITE_EXTERNAL_STORAGE, which
                // is listed first in the request; on denial the update dialog stays open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadBinder.startDownload(mdownloadUrl);
                    mdialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    public void launchAppDetail(String url, String packageName) {
        try {
            // An empty URL returns at once, and any parse or start error is caught and only
            // printed.
            if (TextUtils.isEmpty(url))
                return;

            // 解析网址
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With a package set, only that app may handle the link, so a channelstore value
            // naming a store app opens the page there; an empty value lets any matching app handle
            // it.
            if (!TextUtils.isEmpty(packageName))
                intent.setPackage(packageName);
            //确定有可处理该intent的应用
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initItemsData(){
        oneitem one1=new oneitem(getString(R.string.select_title_hybrismain),"");
        oneitem one2=new oneitem(getString(R.string.select_title_ART),"");
        oneitem one3=new oneitem(getString(R.string.select_title_OA),"");
        oneitem one4=new oneitem(getString(R.string.backaccount),"");

        oneitem one5=new oneitem(getString(R.string.select_title_b2b),"");
        oneitem one6=new oneitem(getString(R.string.select_title_phone),"");

        // Rows are added in display order, not creation order: main, OA, ART, phone, B2B, back
        // account; onItemClick depends on exactly this order.
        list.add(one1);
        list.add(one3);
        list.add(one2);
        list.add(one6);
        list.add(one5);
        list.add(one4);
    }

    private void changelanguagfunction(){
        int languageindex = Integer.parseInt((String) SharedPreferenceUtil.getData(this,"language","0"));

        final String[] items=new String[]{getString(R.string.auto),"简体中文","English"};
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.language)) ;
        // Stored and dialog orders disagree on 1 and 2, so they are swapped: stored "1" (English)
        // checks dialog row 2, "English".
        if(languageindex==1)
            languageindex=2;
        else if(languageindex==2)
            languageindex=1;
        clickindex=languageindex;//不点选项直接保存时保持当前语言
        builder.setSingleChoiceItems(items, languageindex,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                    clickindex=which;
                }
            });

            builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Converts back to the stored order: picking 简体中文 gives which 1, which is saved as
                // "2", while automatic stays "0".
                String clickindexstr = String.valueOf(clickindex);
                if(clickindexstr.equals("1"))
                    clickindexstr="2";
                else if(clickindexstr.equals("2"))
                    clickindexstr="1";
                SharedPreferenceUtil.saveData(Selectloginmode.this, "language", clickindexstr);

                alertDialog2.dismiss();
                // The screen is restarted so the newly saved language takes effect.
                refresh();
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    alertDialog2.dismiss();
                }
            });
        alertDialog2 = builder.create();
        alertDialog2.show();

    }
    //刷新
    private void refresh() {
        // The activity finishes, then starts a fresh instance with a plain intent that carries no
        // loginfunction extra, so no automatic jump follows. System.exit then ends the process,
        // and initView reads the saved language again when the screen comes back.
        finish();
        Intent localIntent = new Intent(Selectloginmode.this, Selectloginmode.class);//重新启动本界面
        setIntent(localIntent);
        startActivity(localIntent);
        System.exit(0);
    }

    // 双击退出
    @Override
    public void onBackPressed() {
        if (!isQuit) {
            CustomeToast.showText(this, getString(R.string.onemorequit));
            isQuit = true;
            // A background thread clears the flag after 2000 ms, so only a second press inside
            // that window exits; the flag is cleared in finally even if the sleep is interrupted.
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
            // A second press inside the window ends the whole process, not just this activity.
            System.exit(0);
        }
    }
}
