/*
 * Shows one photo from a browsable series, opened from a link whose query parameters name the
 * photo and the filters the server uses to pick its neighbours. Each load asks the server for a
 * photo's details and fills the caption panel. It then fetches the previous and next photos so
 * that list holds a window of up to three picture urls, [previous, current, next], which InitPic
 * installs in the pager with a fresh adapter. Reaching an edge page detaches the page listener and
 * loads that neighbour through getUserPhotoForword or getUserPhotoBack; these move the current
 * photo's fields into the next or previous fields and rebuild the window, and backToLeftPhoto puts
 * the old window back when such a load fails. Network callbacks write the shared fields off the UI
 * thread and post view changes with runOnUiThread, while view_pager.scrollable is set false when a
 * load starts and true again once a window is installed.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.DownLoadBean;
import com.midevia.magicBox.bean.PicDetailBean;
import com.midevia.magicBox.download.DonwloadSaveImg;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.HackyViewPager;
import com.midevia.magicBox.view.LineBreakLayout;
import com.midevia.magicBox.view.OnScaleChangedListener;
import com.midevia.magicBox.view.PhotoView;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own page listener: InitPic attaches it to the pager, and onPageSelected
 * detaches it while a neighbour load runs.
 */
public class PicDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ImageView iv_back;
    private RelativeLayout rl_back,rl_download;
    private HackyViewPager view_pager;
    private MyPagerAdapter myPagerAdapter;
    private boolean first=true;
    /**
     * Picture urls of the pager window in order, [previous, current, next], with either end left
     * out when that neighbour has no id or its load failed. It is rebuilt off the UI thread, which
     * is why the adapter keeps its own copy.
     */
    private ArrayList<String> list = new ArrayList<>();
    private String address;
    private String cmd;
    private String subcmd;
    private String diskId;
    private String token;
    /**
     * Id of the photo being shown. The download button puts it in its source url, and a successful
     * swipe load moves it into pre_user_photo_id or nex_user_photo_id.
     */
    private String user_photo_id_cur;
    /**
     * Neighbour ids. An empty string means there is no photo on that side, and every branch that
     * builds a window tests for it with equals("").
     */
    private String pre_user_photo_id;
    private String nex_user_photo_id;
    private String first_user_photo_id;
    /**
     * Taken from the link. When the loaded photo has this id, nex_user_photo_id is emptied, so
     * browsing forward stops at that photo.
     */
    private String last_user_photo_id;
    /**
     * ll_pic_detail and cl_pic_detail take turns: tapping ll_pic_detail hides it and shows
     * cl_pic_detail, and tapping the photo does the reverse.
     */
    private LinearLayout ll_pic_detail;
    private ConstraintLayout cl_pic_detail;
    private LineBreakLayout lineBreakLayout;
    private LinearLayout ll_author;
    private ImageView iv_author_head;
    private TextView tv_auther_name;
    private LinearLayout ll_store;
    private TextView tv_store_name;
    private TextView tv_titile;
    private TextView tv_content;
    private String author_username;
   private String store_name;
   private String title_name;
   private String content;
   private String path;
   /**
    * Starts as "" and is reset to "" for null, "null" or "undefined", so GetUserPhoto can call
    * equals on it. A value of "1" makes requests carry the stored userId.
    */
   private String ismine = "";
    private String pre_pre_filesrc;
    private String pre_filesrc;
    /**
     * Raw file name from the server, kept for the download request. filesrc holds the read url
     * that getPicurl builds from that name.
     */
    private String filesrc_NEWCACHE;
    private String filesrc;
    private String nex_filesrc;
    private String pre_search;
    private String search;
    private String nex_search;
    private String pre_brand;
    private String brand;
    private String nex_brand;
    private String pre_brand_name;
    private String brand_name;
    private String nex_brand_name;
    private String lifestyle;
    private String function;
    private String store_id;
    /**
     * Tags of the current photo, brand first, then style, then application. It is refilled on each
     * load and read by setPicDetailVisibalility.
     */
    private ArrayList<String> lable = new ArrayList<>();
    /**
     * Read urls of the neighbour pictures. A swipe load reuses the old current photo's filesrc for
     * one of them instead of fetching it again.
     */
    private String pre_src;
    private String nex_src;
    private ArrayList<String> pre_lable = new ArrayList<>();
    private ArrayList<String> nex_lable = new ArrayList<>();
    private PicDetailBean.ValBean.ProductListBean productListBean;
    private ConstraintLayout cl_group_view;
    /**
     * Product hot spots of the current photo, replaced on every successful load; hotCreate takes a
     * list of this kind.
     */
    private List<PicDetailBean.ValBean.ProductListBean> d_hot = new ArrayList<>();
    private List<PicDetailBean.ValBean.ProductListBean> pre_d_hot = new ArrayList<>();
    private List<PicDetailBean.ValBean.ProductListBean> nex_d_hot = new ArrayList<>();
    private Boolean isCurrentItem = false;
    private String pre_title_name;
    private String pre_content;
    private String nex_content;
    private String nex_title_name;
    private String pre_store_name;
    private String nex_store_name;
    private String pre_author_username;
    private String nex_author_username;
    /**
     * Spinner shown while a load runs. InitPic hides it, and so does the deleted-photo path in
     * GetUserPhoto.
     */
    private ProgressBar loadingView_1;

    private boolean isFirst=true;
    /**
     * Pixel size of the current picture as the server reports it, parsed on each load. hotCreate
     * uses their ratio to place markers. Both stay 0 until the first load.
     */
    private int curpic_height=0;
    private int curpic_width=0;
    /**
     * Page index given to the latest InitPic. onPageSelected does not update it, so
     * backToLeftPhoto can return to the page the user left.
     */
    private int cur_position;

    @Override
    public boolean isSupportSwipeBack() {
        return false;
    }

    @Override
    public int initLayout() {
        return R.layout.activity_picdetail;
    }

    @Override
    public void initView() {
        Log.e("BPL---------", "1");
        cl_group_view = findViewById(R.id.cl_group_view);
        iv_back = findViewById(R.id.iv_back);
        rl_back = findViewById(R.id.rl_back);
        rl_download = findViewById(R.id.rl_download);
        view_pager = findViewById(R.id.view_pager);
        ll_pic_detail = findViewById(R.id.ll_pic_detail);
        cl_pic_detail = findViewById(R.id.cl_pic_detail);
        // cl_pic_detail starts hidden, so the screen opens with ll_pic_detail showing.
        cl_pic_detail.setVisibility(View.GONE);
        lineBreakLayout = findViewById(R.id.lineBreakLayout);
        ll_author = findViewById(R.id.ll_author);
        iv_author_head = findViewById(R.id.iv_author_head);
        tv_auther_name = findViewById(R.id.tv_auther_name);
        ll_store = findViewById(R.id.ll_store);
        tv_store_name = findViewById(R.id.tv_store_name);
        tv_titile = findViewById(R.id.tv_titile);
        tv_content = findViewById(R.id.tv_content);
        // The download button stays hidden until a load has set filesrc_NEWCACHE. Each swipe load
        // hides it again until the new file name arrives.
        rl_download.setVisibility(View.GONE);
        loadingView_1 = findViewById(R.id.loadingView_1);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initData() {
        // Stored login token, or "" when none is stored; it is sent with the photo and download
        // requests.
        token = (String) SharedPreferenceUtil.getData(PicDetailActivity.this, "token", "");
        // Without a link, every field read below stays null except ismine, which keeps its initial
        // "".
        Uri uri = getIntent().getData();
        Log.e("wzcuri", uri + "");
        if (uri != null) {
            address = uri.getQueryParameter("address");
            cmd = uri.getQueryParameter("cmd");
            subcmd = uri.getQueryParameter("subcmd");
            user_photo_id_cur = uri.getQueryParameter("user_photo_id");
            diskId = uri.getQueryParameter("diskId");
            brand = uri.getQueryParameter("brand");
            search = uri.getQueryParameter("search");
            brand_name = uri.getQueryParameter("brand_name");
            lifestyle = uri.getQueryParameter("lifestyle");
            function = uri.getQueryParameter("function");
            store_id = uri.getQueryParameter("store_id");
            last_user_photo_id = uri.getQueryParameter("last_user_photo_id");

            ismine = uri.getQueryParameter("ismine");
            // The literal strings "null" and "undefined" count as an absent parameter, so each of
            // these filters ends as either a real value or "".
            if (ismine == null || ismine.equals("null") || ismine.equals("undefined")) {
                ismine = "";
            }
            if (brand == null || brand.equals("null") || brand.equals("undefined")) {
                brand = "";
            }
            if (diskId == null || diskId.equals("null") || diskId.equals("undefined")) {
                diskId = "";
            }
            if (search == null || search.equals("null") || search.equals("undefined")) {
                search = "";
            }
            if (brand_name == null || brand_name.equals("null") || brand_name.equals("undefined")) {
                brand_name = "";
            }
            if (lifestyle == null || lifestyle.equals("null") || lifestyle.equals("undefined")) {
                lifestyle = "";
            }
            if (function == null || function.equals("null") || function.equals("undefined")) {
                function = "";
            }
            if (store_id == null || store_id.equals("null") || store_id.equals("undefined")) {
                store_id = "";
            }

        }

        // Loads the photo the link names, together with both neighbours; all later navigation
        // starts from the fields this call fills.
        getUserPhoto(user_photo_id_cur);

                // Download asks the server to prepare the current photo's file and then saves what
                // it returns. The toast appears as soon as the tap is handled, before any reply.
                rl_download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The source url uses user_photo_id_cur as it stands at tap time, so it
                        // follows the photo that swipes have moved to.
                        String sourceUrl = "https://www.photoshare.example/preview_photo/" + user_photo_id_cur;
                        Log.e("sourceUrl",sourceUrl);
                        CustomeToast.showText(PicDetailActivity.this,getString(R.string.download),Toast.LENGTH_LONG);
                        OKhttpMain.getInstance().getDownloadurl(filesrc_NEWCACHE, sourceUrl, token, mContext, new GetDataListener<Object>() {
                            @Override
                            public void onSuccess(String msg, Object bean) {
                                super.onSuccess(msg, bean);
                                DownLoadBean data = (DownLoadBean) bean;
                                // Only err 200 yields a file. Its name goes through
                                // OKhttpMain.getPicUrl to become a url, and the save itself runs
                                // on the UI thread.
                                if (data.getErr() == 200) {
                                    String downloadfilesrc = data.getVal().getFilesrc();
                                    String downloadURL = OKhttpMain.getInstance().getPicUrl(downloadfilesrc);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //下载
                                            DonwloadSaveImg donwloadSaveImg = new DonwloadSaveImg();
                                            donwloadSaveImg.donwloadImg(PicDetailActivity.this,downloadURL);
                                        }
                                    });

                                } else {
                                    // Any code other than 200, and a network failure below, show
                                    // the same download-failed toast.
                                    CustomeToast.showText(PicDetailActivity.this,getString(R.string.downloadfail),Toast.LENGTH_LONG);
                                }
                            }

                            @Override
                            public void onFailure(Throwable e, String errorNo) {
                                CustomeToast.showText(PicDetailActivity.this,getString(R.string.downloadfail),Toast.LENGTH_LONG);
                                super.onFailure(e, errorNo);
                            }
                        }, DownLoadBean.class);

                    }
                });

        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                SwitchPageUtils.switchPageOut(PicDetailActivity.this);
            }
        });

        // The empty listener makes the panel clickable, so taps on it are consumed instead of
        // passing to the views behind it.
        cl_pic_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        ll_pic_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_pic_detail.setVisibility(View.GONE);
                cl_pic_detail.setVisibility(View.VISIBLE);
            }
        });
        tv_store_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }


        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.e("wzcposition", position + "");
    }

    @SuppressLint("ResourceType")
    @Override
    public void onPageSelected(int position) {
        Log.e("onPageSelected", "onPageSelected: ");
        // Indexes follow the window in list: 0 is the previous photo and 2 the next. The listener
        // is detached before each load, so page changes made while the load runs start no second
        // load; InitPic attaches it again.
        if(position==0){
            view_pager.clearOnPageChangeListeners();
            getUserPhotoForword(pre_user_photo_id);

        }else if(position==2){
            view_pager.clearOnPageChangeListeners();
            getUserPhotoBack(nex_user_photo_id);
        }else if(position==1){
            // A two-item list with a non-empty next id is [current, next], the window built when
            // there is no previous photo, so reaching index 1 means the user moved to the next
            // photo. Every [previous, current] list is built with an empty next id, so it never
            // loads here.
            if(nex_user_photo_id!=null&&!nex_user_photo_id.equals("")){
                if(list.size()==2){
                    view_pager.clearOnPageChangeListeners();
                    getUserPhotoBack(nex_user_photo_id);
                }
            }else{
                // Index 1 with no next id: the current photo is the last one, nothing is loaded
                // and the listener stays attached.
                Log.e("zuihou", "最后一张");

            }
        }
    }

    /**
     * Opens the product page. The same four values go in as intent extras and also inside a
     * JSON-shaped object appended to the mkbox data uri, where code is sent as sku_number and
     * third_classify, searchModule and has_Obj are left empty.
     */
    private void jumpShare(String id, String type, String code, String brand_id) {
        Intent intent = new Intent(this, SkuDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("code", code);
        intent.putExtra("brand_id", brand_id);

        Uri url = Uri.parse("mkbox://skudetail/skudetail/" + "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"sku_number\":\"" + code + "\",\"third_classify\":\"\",\"searchModule\":\"\",\"has_Obj\":\"\",\"brand_id\":\"" + brand_id + "\"}");
        intent.setData(url);
        startActivity(intent);
    }

    /**
     * Places a 16 dp marker and a code bubble for each of the first num products over the picture
     * shown in layout. Markers get ids 2000+i and bubbles 2500+i, and each bubble's tag holds i,
     * so the one shared listener can read which product was tapped. num must not exceed the list's
     * size, and curpic_width and curpic_height must come from the photo being shown.
     */
    @SuppressLint("ResourceType")
    public void hotCreate(int num, ConstraintLayout layout, final List<PicDetailBean.ValBean.ProductListBean> d_hot, View.OnClickListener listener) {
        List<PicDetailBean.ValBean.ProductListBean> finalD_hot = d_hot;
        // hot spot markers and bubbles use ids 2000-2999
        for (int k = 0; k < cl_group_view.getChildCount(); k++) {
            View childView = cl_group_view.getChildAt(k);
            // k is reset after each removal, because removing a child shifts the later children
            // down one index.
            if (childView.getId() > 1999 && childView.getId() < 3000) {
                cl_group_view.removeView(childView);
                k = 0;
            }
        }
        ImageView Hot[];
        TextView HotPress[];
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Size of the view the picture is drawn in, in pixels. It is 0 until the view has been
        // laid out, and every position below is scaled by it.
        int picControlWidth=layout.getWidth();
        int picControlHeight=layout.getHeight();
        // Width-over-height ratios of the picture area and of the picture; comparing them tells
        // which side the fitted picture fills.
        double scale_screen=picControlWidth*1.0f/picControlHeight;
        double scale_pic = curpic_width*1.0f/curpic_height;
        double scale;
        Hot = new ImageView[num];
        HotPress = new TextView[num];
        for (int i = 0; i < num; i++) {
            Hot[i] = new ImageView(this);
            Hot[i].setId(2000 + i);
            // The marker is 16 dp square. The viewSize/2 offsets below move its centre onto the
            // hot spot.
            int viewSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp_img = new RelativeLayout.LayoutParams(viewSize, viewSize);
            Hot[i].setBackgroundResource(R.drawable.shape_hot_bg);
            // getX and getY divided by 100 are used as fractions of the picture's width and
            // height, measured from its left and top edges.
            double xpos = finalD_hot.get(i).getX()/100;
            double ypos = d_hot.get(i).getY()/100;
            // A picture whose ratio is at least the area's fills the width and leaves equal bands
            // above and below; scale is the share of the height it covers. Example: area 1080x1920
            // (0.5625) and picture 1000x1000 (1.0) give scale 0.5625 and bands of 0.21875 each, so
            // ypos 0.5 lands at (0.21875+0.28125)*1920 = 960 px, minus half the marker.
            if(scale_pic>=scale_screen){
//应该按照图片的x来乘，并增加空白的y计算
                Hot[i].setX((float) (picControlWidth*xpos-viewSize/2));
                scale=scale_screen/scale_pic;
                Hot[i].setY((float) ((1-scale)/2 +   scale*ypos)*picControlHeight-viewSize/2.0f);

            }else{
//应该按照图片的y来乘，并增加空白的x
                scale = scale_pic/scale_screen;
                // A taller picture fills the height and leaves bands left and right. Example: area
                // 1080x1920 (0.5625) and picture 500x1000 (0.5) give scale about 0.889 and bands
                // of about 0.056 each, so xpos 0.5 lands at 0.5*1080 = 540 px, minus half the
                // marker.
                Hot[i].setX((float) ((1-scale)/2 +   scale*xpos)*picControlWidth-viewSize/2.0f);
                Hot[i].setY((float) (picControlHeight*ypos));
            }

            HotPress[i] = new TextView(this);
            // Bubble ids start at 2500. Marker and bubble ids stay apart, and inside the 2000-2999
            // range that removal and the zoom listener scan, only while num is at most 500.
            HotPress[i].setId(2500 + i);
            HotPress[i].setTag(i);
            int viewSize_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
            int viewSize_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            RelativeLayout.LayoutParams lp_tv = new RelativeLayout.LayoutParams(viewSize_width, viewSize_height);

            HotPress[i].setBackgroundResource(R.drawable.shape_bubble_bg);
            // The bubble sits one and a half marker widths right of the marker's left edge, on the
            // same top line.
            HotPress[i].setX(Hot[i].getX() + viewSize * 1.5f);
            HotPress[i].setY(Hot[i].getY());
            HotPress[i].setText(finalD_hot.get(i).getCode());
            HotPress[i].setTextColor(Color.parseColor("#FFFFFF"));
            HotPress[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            Log.e("hotpress:", "" + HotPress[i].getWidth());
            // Views are added to layout, but removal above and the adapter's zoom listener look
            // for them in cl_group_view, so layout is expected to be that view.
            layout.addView(Hot[i], lp_img);
            layout.addView(HotPress[i], lp_tv);
        }
        for (int k = 0; k <= HotPress.length - 1; k++) {
            HotPress[k].setOnClickListener(listener);
        }
    }

    /**
     * Fills the caption panel from one photo's values, hiding each view whose value is null or
     * empty, so an earlier photo's text never shows with a later photo. It touches views, so the
     * loaders post it with runOnUiThread.
     */
    private void setPicDetailVisibalility(ArrayList<String> lable, String author_username, String store_name, String title_name, String content) {
        if (lable != null && lable.size() != 0) {
            lineBreakLayout.setVisibility(View.VISIBLE);
            lineBreakLayout.setLables(lable, false, this);
        } else
            lineBreakLayout.setVisibility(View.GONE);
        if (TextUtils.isEmpty(author_username)) {
            tv_auther_name.setVisibility(View.GONE);
        } else {
            tv_auther_name.setVisibility(View.VISIBLE);
            tv_auther_name.setText(author_username);
        }
        if (TextUtils.isEmpty(store_name)) {
            tv_store_name.setVisibility(View.GONE);
        } else {
            tv_store_name.setVisibility(View.VISIBLE);
            tv_store_name.setText(store_name);
        }
        if (TextUtils.isEmpty(title_name)) {
            tv_titile.setVisibility(View.GONE);
        } else {
            tv_titile.setVisibility(View.VISIBLE);
            tv_titile.setText(title_name);
        }
        if (TextUtils.isEmpty(content)) {
            tv_content.setVisibility(View.GONE);
        } else {
            tv_content.setVisibility(View.VISIBLE);
            tv_content.setText(content);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Requests one photo's details using the filter values from the link, and passes err 200 on to
     * listener's onSuccess. err 2 means the photo is gone: the screen is emptied and closed after
     * 2 s. Any other code, or a network failure, goes to listener's onFailure. All view changes
     * are posted with runOnUiThread.
     */
    private void GetUserPhoto(String user_photo_id,GetDataListener<?> listener) {
        // The user id is sent only when the link sets ismine to "1"; otherwise "" goes in its
        // place.
        String useUserId = "";
        if (ismine.equals("1")) {
            useUserId = (String) SharedPreferenceUtil.getData(this, "userId", "");
        }
        OKhttpMain.getInstance().getUserphotoInfo(useUserId, address, cmd, subcmd, user_photo_id, diskId,
                brand, search, brand_name, lifestyle, function, store_id, token, PicDetailActivity.this, new GetDataListener<Object>() {

                    @Override
                    public void onSuccess(String msg, Object bean) {
                        super.onSuccess(msg, bean);

                        PicDetailBean data = (PicDetailBean) bean;
                        int err = data.getErr();
                        if (err == 200) {
                            // Only err 200 reaches the caller's onSuccess, so the loaders read
                            // getVal() without checking the code again.
                            listener.onSuccess("",data);
                        } else if (err == 2) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomeToast.showText(PicDetailActivity.this,getString(R.string.warning_photodel),Toast.LENGTH_SHORT);
                                    ll_pic_detail.setVisibility(View.GONE);
                                    view_pager.setVisibility(View.GONE);
                                    loadingView_1.setVisibility(View.GONE);
                                    // The Handler is created inside the UI-thread runnable, so it
                                    // binds to the main looper and the delayed finish runs there.
                                    Handler handler = new Handler();
                                    Runnable r = new Runnable (){
                                        public void run() {
                                            finish();
                                            SwitchPageUtils.switchPageOut(PicDetailActivity.this);
                                        }
                                    };
                                    handler.postDelayed(r, 2000);
                                }

                            });
                        } else {
                            // Server-side codes are passed as the error number, with a null
                            // Throwable.
                            listener.onFailure(null, err + "");
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorNo) {
                        super.onFailure(e, errorNo);
                        listener.onFailure(e, errorNo);
                    }
                }, PicDetailBean.class);
    }

    /**
     * Builds the read url for a stored file name. A name of the form "Newcache_<block>_..." reads
     * from the block given by its second segment: "Newcache_7_a.jpg" gives
     * .../blockid/7/size/1024/filename/Newcache_7_a.jpg. Any other name reads from block 1. A name
     * whose first segment is "Newcache" must have a second segment, or parts[1] throws.
     */
    private String getPicurl(String file) {
        String[] parts = file.split("_");
        if (parts[0].equals("Newcache")) {
            return OKhttpMain.imgHost() + "/page/lemon/NEWreadFile/read/blockid/***/size/1024/filename/".replace("***", parts[1]) + file;
        } else {
            return OKhttpMain.imgHost() + "/page/lemon/NEWreadFile/read/blockid/***/size/1024/filename/".replace("***", "1") + file;
        }
    }

    /**
     * Installs list as the pager's content and shows the page at initPic_position. A toast follows
     * when that page is an end: index 0 means there is no earlier photo (first), and index 1 of a
     * two-item list means there is no later one (last). The first flag suppresses both for the
     * screen's first window and after a failed neighbour load.
     */
    void InitPic(int initPic_position){
        // Callers are network callbacks, so every pager change and the cur_position update happen
        // later, on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView_1.setVisibility(View.GONE);
                // A new adapter replaces the old one instead of notifying it, so the pager drops
                // every old page and builds new ones from the fresh copy of list.
                myPagerAdapter = new MyPagerAdapter(list, view_pager);
                view_pager.setAdapter(myPagerAdapter);
                view_pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.space_size_pic));
                view_pager.addOnPageChangeListener(PicDetailActivity.this);
                // Recorded before the page is set, so backToLeftPhoto can return here if the next
                // swipe load fails.
                cur_position = initPic_position;
                view_pager.setCurrentItem(initPic_position);
                if(initPic_position==0){
                    if(first) {
                        first=false;
                    }else{
                        CustomeToast.showText(PicDetailActivity.this,getString(R.string.first),Toast.LENGTH_SHORT,true);
                    }
                }else {
                    // Example: after getUserPhotoBack reaches a photo with no next id, list is
                    // [previous, current] and InitPic(1) shows the last toast, while a three-item
                    // window at index 1 shows none.
                    if (list.size() == 2 && initPic_position == 1) {
                        if(first) {
                            first=false;
                        }else{
                                CustomeToast.showText(PicDetailActivity.this, getString(R.string.last), true);
                            }
                    }else{
                        first=false;
                    }
                }
            }
        });
    }

    @SuppressLint("ResourceType")
    private void getUserPhotoForword(String user_photo_id){
        rl_download.setVisibility(View.GONE);
        loadingView_1.setVisibility(View.VISIBLE);
        Log.e("scrollable","false");
        view_pager.scrollable = false;
        GetUserPhoto(user_photo_id, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                // These shifts must happen before filesrc, brand and the current id are
                // overwritten, and only once the photo has come, so that a failed load leaves the
                // window as it was.
                nex_user_photo_id = user_photo_id_cur;
                nex_brand = brand;
                nex_search = search;
                nex_brand_name = brand_name;
                // The old current photo's read url becomes nex_src, so the next picture is not
                // fetched again.
                nex_src = filesrc;
                // The response's own next id is never read here: the next photo is the one just
                // left, already in nex_user_photo_id.
                user_photo_id_cur = user_photo_id;
                PicDetailBean data = (PicDetailBean) bean;
                String userId = (String) SharedPreferenceUtil.getData(PicDetailActivity.this, "userId", "");
                String mbrands = "";
                // The view is reported with the brand tags in ArrayList.toString form, such as [a,
                // b], or "" when there are none; the empty listener ignores the reply.
                if(data.getVal().getTags().getBrand()!=null) {
                    mbrands = data.getVal().getTags().getBrand().toString();
                }
                OKhttpMain.getInstance().RecordForPicDetail("", userId, "hickory.userPhoto.show", "", user_photo_id, "" , mbrands , "app", "android", mContext, new GetDataListener<Object>() {
                });
                curpic_height = Integer.parseInt(data.getVal().getHeight());
                curpic_width = Integer.parseInt(data.getVal().getWidth());
                pre_user_photo_id =data.getVal().getPrepic().getUser_photo_id();
                pre_brand = data.getVal().getPrepic().getData().getBrand();
                pre_search = data.getVal().getPrepic().getData().getSearch();
                pre_brand_name = data.getVal().getPrepic().getData().getBrand_name();
                filesrc = getPicurl(data.getVal().getFilesrc());
                filesrc_NEWCACHE = data.getVal().getFilesrc();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rl_download.setVisibility(View.VISIBLE);
                    }
                });
                ArrayList<String> tag_brand = (ArrayList<String>) data.getVal().getTags().getBrand();
                ArrayList<String> tag_style = (ArrayList<String>) data.getVal().getTags().getStyle();
                ArrayList<String> tag_application = (ArrayList<String>) data.getVal().getTags().getApplication();
                lable.clear();
                if (tag_brand != null) {
                    lable.addAll(tag_brand);
                }
                if (tag_style != null) {
                    lable.addAll(tag_style);
                }
                if (tag_application != null) {
                    lable.addAll(tag_application);
                }
                author_username = data.getVal().getAuthor().getUsername();
                store_name = data.getVal().getStore().getStore_name();
                title_name = data.getVal().getTitle().getName();
                content = data.getVal().getDesc().getContent();
                d_hot = data.getVal().getProductList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPicDetailVisibalility(lable,author_username,store_name,title_name,content);
                    }
                });
                // With a previous id, that photo's details are fetched only for its picture url,
                // giving [previous, current, next] at index 1. Without one, the window is
                // [current, next] at index 0, where InitPic shows the first toast.
                if(!pre_user_photo_id.equals("")){
                    GetUserPhoto(pre_user_photo_id, new GetDataListener<Object>() {
                        @Override
                        public void onSuccess(String msg, Object prebean) {
                            PicDetailBean data = (PicDetailBean) prebean;
                            pre_src = getPicurl(data.getVal().getFilesrc());
                            list.clear();
                            list.add(pre_src);
                            list.add(filesrc);
                            list.add(nex_src);
                            InitPic(1);
                            view_pager.scrollable = true;
                            Log.e("scrollable","true");
                        }

                        @Override
                        public void onFailure(Throwable e, String errorNo) {
                            // Without the previous photo's picture the window is [current, next];
                            // first is set so that InitPic shows no "first" toast.
                            list.clear();
                            list.add(filesrc);
                            list.add(nex_src);
                            first = true;
                            InitPic(0);
                            view_pager.scrollable = true;
                        }
                    });
                }else{
                    list.clear();
                    list.add(filesrc);
                    list.add(nex_src);
                    InitPic(0);
                            view_pager.scrollable = true;
                            Log.e("scrollable","true");
                }
            }

            @Override
            public void onFailure(Throwable e, String errorNo) {
                backToLeftPhoto();
            }
        });
    }

    /**
     * First load from the link. Unlike the swipe loaders, it takes both neighbour ids from the
     * response and fetches both pictures before showing anything. The possible windows are
     * [previous, current, next] at 1, [previous, current] at 1, [current, next] at 0 and [current]
     * at 0.
     */
    private void getUserPhoto(String user_photo_id) {
        Log.e("scrollable","false");
        loadingView_1.setVisibility(View.VISIBLE);
        // Set before the request, so the download source url and later swipe moves use this id.
        user_photo_id_cur = user_photo_id;
        view_pager.scrollable = false;
        GetUserPhoto(user_photo_id, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                PicDetailBean data = (PicDetailBean) bean;
                String userId = (String) SharedPreferenceUtil.getData(PicDetailActivity.this, "userId", "");
                String mbrands = "";
                //record
                if(data.getVal().getTags().getBrand()!=null){
                    mbrands= data.getVal().getTags().getBrand().toString();
                }
                OKhttpMain.getInstance().RecordForPicDetail("", userId, "hickory.userPhoto.show", "", user_photo_id, "", mbrands, "app", "android", mContext, new GetDataListener<Object>() {
                });
                pre_user_photo_id = data.getVal().getPrepic().getUser_photo_id();
                // parseInt throws NumberFormatException if the server sends a non-numeric height
                // or width.
                curpic_height = Integer.parseInt(data.getVal().getHeight());
                curpic_width = Integer.parseInt(data.getVal().getWidth());
                pre_brand = data.getVal().getPrepic().getData().getBrand();
                pre_search = data.getVal().getPrepic().getData().getSearch();
                pre_brand_name = data.getVal().getPrepic().getData().getBrand_name();
                nex_user_photo_id = data.getVal().getNextpic().getUser_photo_id();
                nex_brand = data.getVal().getNextpic().getData().getBrand();
                nex_search = data.getVal().getNextpic().getData().getSearch();
                nex_brand_name = data.getVal().getNextpic().getData().getBrand_name();
                filesrc = getPicurl(data.getVal().getFilesrc());
                filesrc_NEWCACHE = data.getVal().getFilesrc();
                // last_user_photo_id stops forward browsing at the photo the link named; a null
                // last id never matches.
                if(user_photo_id.equals(last_user_photo_id)){
                    nex_user_photo_id="";
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rl_download.setVisibility(View.VISIBLE);
                    }
                });
                ArrayList<String> tag_brand = (ArrayList<String>) data.getVal().getTags().getBrand();
                ArrayList<String> tag_style = (ArrayList<String>) data.getVal().getTags().getStyle();
                ArrayList<String> tag_application = (ArrayList<String>) data.getVal().getTags().getApplication();
                // Tags are copied in brand, style, application order, and any null group is
                // skipped.
                lable.clear();
                if (tag_brand != null) {
                    lable.addAll(tag_brand);
                }
                if (tag_style != null) {
                    lable.addAll(tag_style);
                }
                if (tag_application != null) {
                    lable.addAll(tag_application);
                }
                author_username = data.getVal().getAuthor().getUsername();
                store_name = data.getVal().getStore().getStore_name();
                title_name = data.getVal().getTitle().getName();
                content = data.getVal().getDesc().getContent();
                d_hot = data.getVal().getProductList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPicDetailVisibalility(lable,author_username,store_name,title_name,content);
                    }
                });
                if(!pre_user_photo_id.equals("")){
                    GetUserPhoto(pre_user_photo_id, new GetDataListener<Object>() {
                        @Override
                        public void onSuccess(String msg, Object prebean) {
                            PicDetailBean data = (PicDetailBean) prebean;
                            pre_src = getPicurl(data.getVal().getFilesrc());
                            // The next picture is fetched only after the previous one has arrived,
                            // so the window is built once with both urls.
                            if(!nex_user_photo_id.equals("")){
                                GetUserPhoto(nex_user_photo_id, new GetDataListener<Object>() {
                                    @Override
                                    public void onSuccess(String msg, Object nexbean) {
                                        PicDetailBean data = (PicDetailBean) nexbean;
                                        nex_src = getPicurl(data.getVal().getFilesrc());
                                        list.clear();
                                        list.add(pre_src);
                                        list.add(filesrc);
                                        list.add(nex_src);
                                        InitPic(1);
                                        view_pager.scrollable = true;
                                        Log.e("scrollable","true");
                                    }
                                });

                            }else{
                                list.clear();
                                list.add(pre_src);
                                list.add(filesrc);
                                InitPic(1);
                                view_pager.scrollable = true;
                                Log.e("scrollable","true");
                            }
                        }
                    });
                }else if(!nex_user_photo_id.equals("")){
                    GetUserPhoto(nex_user_photo_id, new GetDataListener<Object>() {
                        @Override
                        public void onSuccess(String msg, Object nexbean) {
                            PicDetailBean data = (PicDetailBean) nexbean;
                            nex_src = getPicurl(data.getVal().getFilesrc());
                            list.clear();
                            list.add(filesrc);
                            list.add(nex_src);
                            InitPic(0);
                            view_pager.scrollable = true;
                            Log.e("scrollable","true");
                        }
                    });
                }else{
                    list.clear();
                    list.add(filesrc);
                    InitPic(0);
                    view_pager.scrollable = true;
                    Log.e("scrollable","true");
                }
            }
        });
    }

    @SuppressLint("ResourceType")
    private void getUserPhotoBack(String user_photo_id) {
        rl_download.setVisibility(View.GONE);
        loadingView_1.setVisibility(View.VISIBLE);
        Log.e("scrollable","false");
        view_pager.scrollable = false;
        GetUserPhoto(user_photo_id, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                // Shifted only once the photo has come, so that a failed load leaves the window
                // as it was.
                pre_user_photo_id = user_photo_id_cur;
                pre_brand = brand;
                pre_search = search;
                pre_brand_name = brand_name;
                pre_src = filesrc;
                // The response's previous id is never read here: the previous photo is the one
                // just left, and pre_src reuses its url.
                user_photo_id_cur = user_photo_id;
                PicDetailBean data = (PicDetailBean) bean;
                String userId = (String) SharedPreferenceUtil.getData(PicDetailActivity.this, "userId", "");
                String mbrands = "";
                if(data.getVal().getTags().getBrand()!=null) {
                    mbrands = data.getVal().getTags().getBrand().toString();
                }
                OKhttpMain.getInstance().RecordForPicDetail("", userId, "hickory.userPhoto.show", "", user_photo_id, "" , mbrands , "app", "android", mContext, new GetDataListener<Object>() {
                });
                curpic_height = Integer.parseInt(data.getVal().getHeight());
                curpic_width = Integer.parseInt(data.getVal().getWidth());
                nex_user_photo_id = data.getVal().getNextpic().getUser_photo_id();
                nex_brand = data.getVal().getNextpic().getData().getBrand();
                nex_search = data.getVal().getNextpic().getData().getSearch();
                nex_brand_name = data.getVal().getNextpic().getData().getBrand_name();
                filesrc = getPicurl(data.getVal().getFilesrc());
                filesrc_NEWCACHE = data.getVal().getFilesrc();
                if(user_photo_id.equals(last_user_photo_id)){
                    nex_user_photo_id="";
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rl_download.setVisibility(View.VISIBLE);
                    }
                });
                ArrayList<String> tag_brand = (ArrayList<String>) data.getVal().getTags().getBrand();
                ArrayList<String> tag_style = (ArrayList<String>) data.getVal().getTags().getStyle();
                ArrayList<String> tag_application = (ArrayList<String>) data.getVal().getTags().getApplication();
                lable.clear();
                if (tag_brand != null) {
                    lable.addAll(tag_brand);
                }
                if (tag_style != null) {
                    lable.addAll(tag_style);
                }
                if (tag_application != null) {
                    lable.addAll(tag_application);
                }
                author_username = data.getVal().getAuthor().getUsername();
                store_name = data.getVal().getStore().getStore_name();
                title_name = data.getVal().getTitle().getName();
                content = data.getVal().getDesc().getContent();
                d_hot = data.getVal().getProductList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPicDetailVisibalility(lable,author_username,store_name,title_name,content);
                    }
                });
                // With a next id, its picture url is fetched for [previous, current, next] at
                // index 1. Without one, the window is [previous, current] at index 1, where
                // InitPic shows the last toast.
                if(!nex_user_photo_id.equals("")){
                    GetUserPhoto(nex_user_photo_id, new GetDataListener<Object>() {
                        @Override
                        public void onSuccess(String msg, Object nexbean) {
                            PicDetailBean data = (PicDetailBean) nexbean;
                            nex_src = getPicurl(data.getVal().getFilesrc());
                            list.clear();
                            list.add(pre_src);
                            list.add(filesrc);
                            list.add(nex_src);
                            InitPic(1);
                            view_pager.scrollable = true;
                            Log.e("scrollable","true");
                        }

                        @Override
                        public void onFailure(Throwable e, String errorNo) {
                            // Without the next photo's picture the window is [previous, current]
                            // with no next id, as InitPic and onPageSelected read such a list;
                            // first is set so that InitPic shows no "last" toast.
                            nex_user_photo_id = "";
                            list.clear();
                            list.add(pre_src);
                            list.add(filesrc);
                            first = true;
                            InitPic(1);
                            view_pager.scrollable = true;
                        }
                    });
                }else{
                    list.clear();
                    list.add(pre_src);
                    list.add(filesrc);
                    InitPic(1);
                            view_pager.scrollable = true;
                            Log.e("scrollable","true");
                }
            }

            @Override
            public void onFailure(Throwable e, String errorNo) {
                backToLeftPhoto();
            }
        });
    }

    /** After a failed swipe load: back to the photo the user left, with the window as it was before the swipe. */
    private void backToLeftPhoto() {
        // The swipe hid the download button, and filesrc_NEWCACHE still names the photo being
        // returned to, so the button can be shown again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rl_download.setVisibility(View.VISIBLE);
            }
        });
        // list and the id fields are unchanged, because the loaders move them only on success, so
        // InitPic rebuilds the same window at the page the user left.
        InitPic(cur_position);
        view_pager.scrollable = true;
    }

    @Override
    public void onBackPressed() {
        // super is not called; the screen closes the same way as with the back button, by finish
        // followed by SwitchPageUtils.switchPageOut.
        finish();
        SwitchPageUtils.switchPageOut(this);
    }

    /**
     * Shows one zoomable photo per url. It keeps its own copy of the list, because the activity
     * rebuilds its list off the UI thread while this adapter is still installed; InitPic installs
     * a fresh adapter after each rebuild.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private int i = 1;
        private ArrayList<String> list;
        private HackyViewPager view_pager;

        public MyPagerAdapter(ArrayList<String> list, HackyViewPager view_pager) {
            this.list = new ArrayList<>(list);
            this.view_pager = view_pager;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the PhotoView itself, because instantiateItem returns the view.
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // NO_CACHE and NO_STORE make Picasso neither read these pictures from its disk cache
            // nor save them there.
            Picasso.get().load(list.get(position)).networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE).into(photoView);
            photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @SuppressLint("ResourceType")
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY, float scale) {
                    // hide the hot spot views while zoomed in, show them again otherwise
                    if (scale > 1.05) {
                        // The scale must pass 1.05 to hide them: 1.03 keeps them shown and 1.2
                        // hides them. Only ids 2000-2999, the range hotCreate assigns, are
                        // touched.
                        for (int k = 0; k < cl_group_view.getChildCount(); k++) {
                            View childView = cl_group_view.getChildAt(k);
                            if (childView.getId() > 1999 && childView.getId() < 3000) {
                                childView.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Log.e("onScaleChange", "onScaleChange: <=" + scale);
                        for (int k = 0; k < cl_group_view.getChildCount(); k++) {
                            View childView = cl_group_view.getChildAt(k);
                            if (childView.getId() > 1999 && childView.getId() < 3000) {
                                childView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the photo hides the opened panel and shows ll_pic_detail again.
                    ll_pic_detail.setVisibility(View.VISIBLE);
                    cl_pic_detail.setVisibility(View.GONE);
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

}
