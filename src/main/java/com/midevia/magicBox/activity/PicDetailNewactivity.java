/*
 * Shows a swipeable full-screen gallery of photos, opened by a link whose query parameters choose
 * the photo list, a starting position and a page size, and loads that list from the server one
 * page at a time. The starting page is placed at its absolute position behind filler slots.
 * Further pages are fetched as the user nears either end of what is loaded: later pages are
 * appended and earlier pages overwrite their filler slots. Three parallel lists hold the display
 * URL, id and raw source name for every pager position. Each selected photo triggers a detail
 * request whose texts fill a collapsible info panel, and the download button saves the current
 * photo.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.DownLoadBean;
import com.midevia.magicBox.bean.PhotoListBean;
import com.midevia.magicBox.bean.UserPhotoinfoBean;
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
import com.midevia.magicBox.view.PhotoViewAttacher;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is also the pager's page-change listener, registered in InitList once the first
 * page has arrived.
 */
public class PicDetailNewactivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Parent whose children with ids above 1999 and below 3000 are the hot-spot markers and
     * bubbles; they are hidden while a photo is zoomed and removed each time a new photo is
     * selected.
     */
    private ConstraintLayout cl_group_view;
    private RelativeLayout rl_back;
    private RelativeLayout rl_download;
    private HackyViewPager view_pager;
    private LinearLayout ll_pic_detail;
    private ConstraintLayout cl_pic_detail;
    private LineBreakLayout lineBreakLayout;
    private TextView tv_auther_name, tv_store_name, tv_titile, tv_content;
    private ProgressBar loadingView_1;
    private MyPagerAdapter myPagerAdapter;

    private String storeId, my_store_id;
    /**
     * While false, a link that is present supplies the parameters; when true, initData uses the
     * fixed defaults of its else branch instead.
     */
    private boolean test = false;
    //参数
    private String maxPhotos, userid, search, brand_id, function, store_id, lifestyle, is_photo_list, diskId;
    /**
     * limit is the page size, page the zero-based page loaded first, pagetotal the zero-based
     * index of the last page, cur_position the absolute pager position, and pagemin to pagemax the
     * range of pages loaded so far; pushlimit is how close to a loaded end a new load starts.
     */
    private int limit, index, page, total, pagetotal, cur_position, pagemax, pagemin, pushlimit = 5;
    /**
     * The two flags mark a load in flight in each direction so that a second one is not started;
     * first keeps the end-of-list toast from showing on the first selection.
     */
    private boolean ispushforwording = false, ispushbacking = false, first = true;
    /**
     * list, srclist and idlist stay parallel: slot p of each describes pager position p, including
     * the filler slots placed before the first loaded page.
     */
    private ArrayList<String> list = new ArrayList<>();
    private ArrayList<String> srclist = new ArrayList<>();
    private ArrayList<String> idlist = new ArrayList<>();
    private List<UserPhotoinfoBean.ValBean.ProductListBean> productList = new ArrayList<>();
    UserPhotoinfoBean.ValBean.ProductListBean productListBean;
    List<UserPhotoinfoBean.ValBean.ProductListBean> productListBeans = new ArrayList<>();

    private String token, userId_self, cmd, subcmd, author_username, store_name, title_name, content;

    private ArrayList<String> lable = new ArrayList<String>();
    /**
     * Size of the photo last described by the server; hotCreate uses it to place markers on the
     * letterboxed image.
     */
    private int curpic_height = 0, curpic_width = 0;
    private String lower_platform = "app";
    private String enter = "android";
    private String is_product, start_time, end_time;

    @Override
    public int initLayout() {
        return R.layout.activity_picdetail_new;
    }

    /**
     * The download button and the detail panel stay hidden, and the spinner stays visible, until
     * InitList puts the first page on screen.
     */
    @Override
    public void initView() {
        cl_group_view = findViewById(R.id.cl_group_view);
        rl_back = findViewById(R.id.rl_back);
        rl_download = findViewById(R.id.rl_download);
        rl_download.setVisibility(View.GONE);
        view_pager = findViewById(R.id.view_pager);

        ll_pic_detail = findViewById(R.id.ll_pic_detail);
        cl_pic_detail = findViewById(R.id.cl_pic_detail);
        cl_pic_detail.setVisibility(View.GONE);

        lineBreakLayout = findViewById(R.id.lineBreakLayout);
        tv_auther_name = findViewById(R.id.tv_auther_name);
        tv_store_name = findViewById(R.id.tv_store_name);
        tv_titile = findViewById(R.id.tv_titile);
        tv_content = findViewById(R.id.tv_content);
        loadingView_1 = findViewById(R.id.loadingView_1);
        loadingView_1.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the saved login values, parses the link, picks the list command, loads the first page
     * and wires the buttons; parsing must come first because GetUserPhoto reads every parameter
     * set here.
     */
    @Override
    public void initData() {
        //获取当前用户的ID
        token = (String) SharedPreferenceUtil.getData(this, "token", "");
        userId_self = (String) SharedPreferenceUtil.getData(this, "userId", "");
        my_store_id = (String) SharedPreferenceUtil.getData(this, "store_id", "");
        storeId = my_store_id;
        //获取参数
        Uri uri = getIntent().getData();
        Log.e("wzcuri", String.valueOf(uri));
        // Without a link, or with test set, the else branch below fills fixed defaults instead.
        if (uri != null && (!test)) {
            maxPhotos = uri.getQueryParameter("maxPhotos");
            userid = uri.getQueryParameter("userid");
            search = uri.getQueryParameter("search");
            brand_id = uri.getQueryParameter("brand_id");
            function = uri.getQueryParameter("function");
            store_id = uri.getQueryParameter("store_id");
            lifestyle = uri.getQueryParameter("lifestyle_name");
            // A missing, non-numeric or too-small limit becomes 10, and index falls back to 0; for
            // example limit=0 or limit=abc gives 10, and index=-3 gives 0.
            limit = parseQueryInt(uri.getQueryParameter("limit"), 10, 1);
            index = parseQueryInt(uri.getQueryParameter("index"), 0, 0);
            is_photo_list = uri.getQueryParameter("is_photo_list");
            diskId = uri.getQueryParameter("diskId");
            is_product = uri.getQueryParameter("is_product");
            start_time = uri.getQueryParameter("start_time");
            end_time = uri.getQueryParameter("end_time");
            // The literal strings "null" and "undefined" are treated the same as a missing
            // parameter, and so is a maxPhotos that is not a count.
            if (maxPhotos == null || maxPhotos.equals("null") || maxPhotos.equals("undefined") || parseQueryInt(maxPhotos, -1, 0) < 0) {
                maxPhotos = "";
            }
            if (userid == null || userid.equals("null") || userid.equals("undefined")) {
                userid = "";
            }
            if (search == null || search.equals("null") || search.equals("undefined")) {
                search = "";
            }
            if (brand_id == null || brand_id.equals("null") || brand_id.equals("undefined")) {
                brand_id = "";
            }
            if (function == null || function.equals("null") || function.equals("undefined")) {
                function = "";
            }
            if (store_id == null || store_id.equals("null") || store_id.equals("undefined")) {
                store_id = "";
            }

            if (lifestyle == null || lifestyle.equals("null") || lifestyle.equals("undefined")) {
                lifestyle = "";
            }
            if (is_photo_list == null || is_photo_list.equals("null") || is_photo_list.equals("undefined")) {
                is_photo_list = "";
            }
            if (diskId == null || diskId.equals("null") || diskId.equals("undefined")) {
                diskId = "";
            }
            // Unlike the other parameters, a missing is_product becomes "0" rather than empty.
            if (is_product == null || is_product.equals("null") || is_product.equals("undefined")) {
                is_product = "0";
            }
            if (start_time == null || start_time.equals("null") || start_time.equals("undefined")) {
                start_time = "";
            }
            if (end_time == null || end_time.equals("null") || end_time.equals("undefined")) {
                end_time = "";
            }

        } else {
            maxPhotos = "";
            userid = "";
            search = "";
            brand_id = "";
            function = "";
            store_id = "";
            lifestyle = "";
            limit = 3;
            index = 0;
            is_photo_list = "brand_photo";
            diskId = "";
        }

        // A disk id switches the list request to a different command pair; without one, the shared
        // photo list is requested.
        if (diskId.equals("")) {
            cmd = "bsharephoto";
            subcmd = "userPhotoList";
        } else {
            cmd = "userphoto";
            subcmd = "photodisk";
        }
        //初始化显示
        cur_position = index;
        page = index / limit;
        index = index % limit;
        pagemax = pagemin = page;
        GetUserPhoto();
        //返回键
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(PicDetailNewactivity.this);
            }
        });
        //下载按钮
        rl_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current photo is looked up by cur_position in the parallel lists, which is
                // why the button stays hidden until those lists are filled.
                String sourceUrl = "https://www.vendor.example/preview_photo/" + idlist.get(cur_position);
                Log.e("sourceUrl", sourceUrl);
                CustomeToast.showText(PicDetailNewactivity.this, getString(R.string.download), Toast.LENGTH_LONG);
                // The raw source name, not the display URL, goes to the download request; the
                // filesrc in the answer is then turned into a full URL.
                OKhttpMain.getInstance().getDownloadurl(srclist.get(cur_position), sourceUrl, token, mContext, new GetDataListener<Object>() {
                    @Override
                    public void onSuccess(String msg, Object bean) {
                        super.onSuccess(msg, bean);
                        final DownLoadBean data = (DownLoadBean) bean;
                        if (data.getErr() == 200) {
                            String downloadfilesrc = data.getVal().getFilesrc();
                            final String downloadURL = OKhttpMain.getInstance().getPicUrl(downloadfilesrc);
                            // Saving is posted to the UI thread because the network callback may
                            // arrive on another thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DonwloadSaveImg.donwloadImg(PicDetailNewactivity.this, downloadURL);
                                }
                            });

                        } else {
                            CustomeToast.showText(PicDetailNewactivity.this, getString(R.string.downloadfail), Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorNo) {
                        CustomeToast.showText(PicDetailNewactivity.this, getString(R.string.downloadfail), Toast.LENGTH_LONG);
                        super.onFailure(e, errorNo);
                    }
                }, DownLoadBean.class);
            }
        });
        // Tapping the collapsed bar expands the detail panel; tapping a photo, as set in
        // instantiateItem, collapses it again.
        ll_pic_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_pic_detail.setVisibility(View.GONE);
                cl_pic_detail.setVisibility(View.VISIBLE);
            }
        });
        // Kept unclickable until InitList runs, so the panel cannot open before any photo is
        // shown.
        ll_pic_detail.setClickable(false);
        // The empty listener still makes the expanded panel clickable, so taps on it are consumed
        // instead of reaching the pager beneath.
        cl_pic_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        tv_store_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Parses an integer query value and returns fallback when the value is null, not a number, or
     * below min; for example ("5", 10, 1) gives 5 and ("0", 10, 1) gives 10.
     */
    private static int parseQueryInt(String value, int fallback, int min) {
        if (value == null) {
            return fallback;
        }
        try {
            int parsed = Integer.parseInt(value);
            return parsed < min ? fallback : parsed;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Builds the display URL for each item of a page, preferring filesrc over src, in server order
     * so that it lines up with GetIdFromData and GetSrcListFromData.
     */
    private ArrayList<String> GetListFromData(PhotoListBean data) {
        ArrayList<String> _list = new ArrayList<>();
        List<PhotoListBean.ValBean.ListBean> listBeans = data.getVal().getList();
        for (PhotoListBean.ValBean.ListBean listBean : listBeans) {
            String filesrc = listBean.getFilesrc();
            String src = listBean.getSrc();
            if (filesrc != null) {
                _list.add(getPicurl(filesrc));
            } else {
                _list.add(getPicurl(src));
            }
        }
        return _list;
    }

    private ArrayList<String> GetIdFromData(PhotoListBean data) {
        ArrayList<String> _idlist = new ArrayList<>();
        List<PhotoListBean.ValBean.ListBean> listBeans = data.getVal().getList();
        for (PhotoListBean.ValBean.ListBean listBean : listBeans) {
            String id = listBean.getId();
            _idlist.add(id);
        }
        return _idlist;
    }

    /**
     * Makes the same choice of filesrc over src as GetListFromData, but keeps the raw name that
     * the download request needs.
     */
    private ArrayList<String> GetSrcListFromData(PhotoListBean data) {
        ArrayList<String> _list = new ArrayList<>();
        List<PhotoListBean.ValBean.ListBean> listBeans = data.getVal().getList();
        for (PhotoListBean.ValBean.ListBean listBean : listBeans) {
            String filesrc = listBean.getFilesrc();
            String src = listBean.getSrc();
            if (filesrc != null) {
                _list.add(filesrc);
            } else {
                _list.add(src);
            }
        }
        return _list;
    }

    /**
     * True once the highest loaded page is the last one; with total 45 and limit 10, pagetotal is
     * 4, so reaching page 4 ends backward loading.
     */
    private boolean Islastpage() {
        return pagemax == pagetotal;
    }

    //设置成前后的列表
    void InitList(ArrayList<String> newlist, ArrayList<String> newidlist, ArrayList<String> newsrclist, final int position) {
        // An empty page returns here and leaves the spinner showing. Otherwise page*limit filler
        // copies of the page's first item go in before its own items, so every later slot equals
        // its absolute position: with page 2 and limit 10, slots 0-19 are filler and the page
        // fills slots 20-29.
        if (newidlist.size() == 0) {
            return;
        }
        synchronized (this) {
            //填补前向
            for (int j = 0; j < page * limit; j++) {
                list.add(newlist.get(0));
                idlist.add(newidlist.get(0));
                srclist.add(newsrclist.get(0));
            }
            //基本设置
            for (int i = 0; i < newlist.size(); i++) {
                list.add(newlist.get(i));
                idlist.add(newidlist.get(i));
                srclist.add(newsrclist.get(i));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView_1.setVisibility(View.GONE);
                    rl_download.setVisibility(View.VISIBLE);
                    ll_pic_detail.setClickable(true);
                    // The adapter shares the activity's list object, so pages that Changelist
                    // appends or overwrites show up after notifyDataSetChanged.
                    myPagerAdapter = new MyPagerAdapter(list, view_pager);
                    view_pager.setAdapter(myPagerAdapter);
                    view_pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.space_size_pic));
                    view_pager.setOffscreenPageLimit(3);
                    // Removing the listener before adding it keeps a single registration if this
                    // runs again.
                    view_pager.removeOnPageChangeListener(PicDetailNewactivity.this);
                    view_pager.addOnPageChangeListener(PicDetailNewactivity.this);
                    view_pager.setCurrentItem(position, false);
                    // ViewPager reports no selection when the item stays 0, so the detail for the
                    // very first photo is requested here directly.
                    if (position == 0 && page == 0) {
                        RequestPicDetail();
                        first = false;
                    }
                }
            });
        }
    }

    /**
     * Merges a newly loaded page on the UI thread: type 0 overwrites the filler slots of page
     * pagemin and type 1 appends a later page. The overwrite reads the new items by their offset
     * from the page start, so with limit 10 and pagemin 1, slots 10-19 take items 0-9. It also
     * hides the spinner, lifts the scroll lock set in onPageSelected, and reselects the current
     * position.
     */
    void Changelist(final ArrayList<String> newlist, final ArrayList<String> newidlist, final ArrayList<String> newsrclist, final int type) {
        // An earlier page belongs at the pagemin of its own request: read it now, because a page
        // selection (a swipe, or the refresh of another load) may start the next earlier load, and
        // lower pagemin, before the UI thread runs the copy below.
        final int pagemin = this.pagemin;
        synchronized (this) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView_1.setVisibility(View.GONE);
                    rl_download.setVisibility(View.VISIBLE);
                    ll_pic_detail.setClickable(true);
                    if (type == 0) {
                        //向前
                        for (int j = pagemin * limit; j < (pagemin + 1) * limit; j++) {
                            list.set(j, newlist.get(j - pagemin * limit));
                            idlist.set(j, newidlist.get(j - pagemin * limit));
                            srclist.set(j, newsrclist.get(j - pagemin * limit));
                        }
                    } else if (type == 1) {
                        //向后
                        list.addAll(newlist);
                        idlist.addAll(newidlist);
                        srclist.addAll(newsrclist);
                    }
                    myPagerAdapter.notifyDataSetChanged();
                    // cur_position is saved first because the step to item 1 makes onPageSelected
                    // overwrite it.
                    int current = cur_position;
                    // notifyDataSetChanged rebuilt every page from its slot (getItemPosition). The
                    // step to item 1 and back selects pages again, which also starts the next
                    // earlier load when it is needed.
                    view_pager.setCurrentItem(1, false);
                    view_pager.setCurrentItem(current, false);
                    view_pager.scrollable = true;
                }
            });
        }
    }

    /**
     * Loads the starting page and sets pagetotal to the zero-based index of the last page (total
     * 45 and limit 10 give ceil(4.5)-1 = 4). It then applies the same edge checks as
     * onPageSelected, because a start near either end of the page needs a neighbour at once: with
     * limit 10 and a start at 27, the list holds 30 slots and 27 >= 30-5 asks for page 3.
     */
    private void GetUserPhoto() {
        GetOnePageUserPhoto(page, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                PhotoListBean data = (PhotoListBean) bean;
                if (data.getErr() == 200) {
                    total = data.getVal().getTotal();
                    pagetotal = (int) Math.ceil(total * 1.0 / limit) - 1;
                    InitList(GetListFromData(data), GetIdFromData(data), GetSrcListFromData(data), cur_position);
                    // A non-empty maxPhotos caps how far loading goes; initData cleared one that
                    // is not a count.
                    if (maxPhotos.equals("") || Integer.parseInt(maxPhotos) > list.size()) {
                        if (NeedpushForword() && !ispushforwording) {
                            PushForword();
                        }
                        if (NeedpushBack() && !Islastpage() && !ispushbacking) {
                            Pushback();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String errorNo) {
                super.onFailure(e, errorNo);
            }
        });
    }

    /**
     * Runs for every selection, including the ones Changelist makes itself. Every attached page is
     * reset to its minimum scale, so no photo stays zoomed when it comes back into view.
     */
    @Override
    public void onPageSelected(int position) {
        int childCount = view_pager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View curItem = view_pager.getChildAt(i);
            if (curItem != null) {
                PhotoView photoView = (PhotoView) curItem;
                PhotoViewAttacher attacher = photoView.getAttacher();
                attacher.setScale(attacher.getMinimumScale(), 0, 0, true);
            }
        }
        cur_position = position;
        //检查是否需要加载前/后一页
        if (maxPhotos.equals("") || Integer.parseInt(maxPhotos) > list.size()) {
            if (NeedpushForword() && !ispushforwording) {
                PushForword();
            }
            if (NeedpushBack() && !Islastpage() && !ispushbacking) {
                Log.e("onPageSelected", "back: ");
                Pushback();
            }
        }
        // Each selection asks for the detail of the photo now at cur_position.
        if (list.size() > 0) {
            RequestPicDetail();
        }
        Log.e("onPageSelected:", "" + position);
        // The end toasts show only at slot 0 or at the last slot, and not while a load in that
        // direction may still add slots.
        if (!first) {
            if (cur_position == 0 && !ispushforwording) {
                CustomeToast.showText(PicDetailNewactivity.this, getString(R.string.first), Toast.LENGTH_SHORT, true);
            } else if (cur_position == list.size() - 1 && !ispushbacking) {
                CustomeToast.showText(PicDetailNewactivity.this, getString(R.string.last), Toast.LENGTH_SHORT, true);
            }
        }
        first = false;
        // While an earlier page loads, pagemin has already been lowered, so (pagemin+1)*limit is
        // the first slot holding a real photo. With limit 10 and pagemin now 1, reaching slot 20
        // locks swiping and keeps the user out of filler slots until Changelist or a failed load
        // unlocks it.
        if (ispushforwording && (position == (pagemin + 1) * limit)) {
            view_pager.scrollable = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position 表示当前页，positionOffset 表示偏移百分比，positionOffsetPixels 表示相对于当前页偏移的像素值
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * An earlier page is needed when one exists below pagemin and the position is fewer than
     * pushlimit slots past the first slot of pagemin; with pagemin 2 and limit 10, this holds for
     * positions below 25.
     */
    private boolean NeedpushForword() {
        return (pagemin != 0) && (cur_position < pushlimit + pagemin * limit);
    }

    //列表向前追加一页图片,以下做了PagerAdapter刷新UI
    private void PushForword() {
        ispushforwording = true;
        // pagemin is lowered before the request, so the next call targets the page below it; a
        // failed request raises it again and lifts the scroll lock. The flag keeps forward loads
        // from overlapping.
        pagemin--;
        GetOnePageUserPhoto(pagemin, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                PhotoListBean data = (PhotoListBean) bean;
                if (data.getErr() == 200) {
                    total = data.getVal().getTotal();
                    pagetotal = (int) Math.ceil(total * 1.0 / limit) - 1;
                    Changelist(GetListFromData(data), GetIdFromData(data), GetSrcListFromData(data), 0);
                }
                // Cleared on every reply that reaches onSuccess; only a failure undoes the change
                // to pagemin.
                ispushforwording = false;
            }

            @Override
            public void onFailure(Throwable e, String errorNo) {
                super.onFailure(e, errorNo);
                pagemin++;
                view_pager.scrollable = true;
                ispushforwording = false;
            }
        });
    }

    /**
     * A later page is needed within pushlimit slots of the end: with 30 slots, positions 25 and
     * above qualify. Callers also check Islastpage, so no request goes past the last page.
     */
    private boolean NeedpushBack() {
        return cur_position >= list.size() - pushlimit;
    }

    //列表向后追加一页图片,以下做了PagerAdapter刷新UI
    private void Pushback() {
        ispushbacking = true;
        // pagemax is raised before the request, and lowered again if it fails. The flag keeps
        // backward loads from overlapping.
        pagemax++;
        GetOnePageUserPhoto(pagemax, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                PhotoListBean data = (PhotoListBean) bean;
                if (data.getErr() == 200) {
                    total = data.getVal().getTotal();
                    pagetotal = (int) Math.ceil(total * 1.0 / limit) - 1;
                    Changelist(GetListFromData(data), GetIdFromData(data), GetSrcListFromData(data), 1);
                }
                // Cleared on every reply that reaches onSuccess; only a failure brings pagemax
                // back down.
                ispushbacking = false;
            }

            @Override
            public void onFailure(Throwable e, String errorNo) {
                super.onFailure(e, errorNo);
                pagemax--;
                ispushbacking = false;
            }
        });
    }

    /**
     * Requests one page of the list with every filter parsed in initData; page is zero-based,
     * matching the page*limit offsets used in InitList and Changelist.
     */
    private void GetOnePageUserPhoto(int page, final GetDataListener<?> listener) {
        OKhttpMain.getInstance().GetPhotoList(cmd, subcmd, token, userid, search, brand_id, function, store_id, my_store_id,
                page, limit, lower_platform, enter, is_photo_list, diskId, storeId, lifestyle, is_product, start_time, end_time,
                PicDetailNewactivity.this, new GetDataListener<Object>() {
                    @Override
                    public void onSuccess(String msg, Object bean) {
                        super.onSuccess(msg, bean);
                        PhotoListBean data = (PhotoListBean) bean;
                        // Replies with err 200 reach the caller's onSuccess; any other code, like
                        // a network failure, reaches its onFailure.
                        if (data.getErr() == 200) {
                            listener.onSuccess("", data);
                        } else {
                            listener.onFailure(null, data.getErr() + "");
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorNo) {
                        super.onFailure(e, errorNo);
                        listener.onFailure(e, errorNo);
                    }
                }, PhotoListBean.class);
    }

    //通过file_src获取图片地址
    private String getPicurl(String file) {
        // Turns a stored file name into a readable image URL. The name is split on underscores:
        // when its first part is Newcache, the second part fills the blockid segment, and
        // otherwise blockid is 1. The whole name is then appended as the filename, so
        // Newcache_7_x.jpg gives blockid 7.
        String[] parts = file.split("_");
        if (parts[0].equals("Newcache")) {
            return OKhttpMain.imgHost()
                    + "/page/lemon/NEWreadFile/read/blockid/***/size/1024/filename/".replace("***", parts[1]) + file;
        } else {
            return OKhttpMain.imgHost()
                    + "/page/lemon/NEWreadFile/read/blockid/***/size/1024/filename/".replace("***", "1") + file;
        }
    }

    /**
     * 图片翻页适配器
     */
    private class MyPagerAdapter extends PagerAdapter {
        /**
         * Each page is a PhotoView built from the shared URL list; getCount follows that list, so
         * appended slots appear after notifyDataSetChanged.
         */
        private int i = 1;
        private ArrayList<String> list;
        private HackyViewPager view_pager;

        public MyPagerAdapter(ArrayList<String> list, HackyViewPager view_pager) {
            this.list = list;
            this.view_pager = view_pager;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged rebuilds the pages whose slot
            // a load replaced.
            return POSITION_NONE;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            // The two network policies skip reading and writing the disk cache, so each page loads
            // its image through the network.
            Picasso.get().load(list.get(position)).networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE).into(photoView);
            //放大时隐藏热点,还原时显示热点
            photoView.setOnScaleChangeListener(new OnScaleChangedListener() {
                @Override
                public void onScaleChange(float scaleFactor, float focusX, float focusY, float scale) {
                    // Above a scale of 1.05 the photo counts as zoomed and every hot-spot view in
                    // cl_group_view is hidden; at or below that scale they show again.
                    if (scale > 1.05) {
                        for (int k = 0; k < cl_group_view.getChildCount(); k++) {
                            View view = cl_group_view.getChildAt(k);
                            if (view.getId() > 1999 && view.getId() < 3000) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        Log.e("onScaleChange", "onScaleChange: <=" + scale);
                        for (int k = 0; k < cl_group_view.getChildCount(); k++) {
                            View view = cl_group_view.getChildAt(k);
                            if (view.getId() > 1999 && view.getId() < 3000) {
                                view.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any tap on a photo collapses the detail panel back to its bar.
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

    /**
     * 请求图片详情
     */
    private void RequestPicDetail() {
        // Clears the info panel and the hot-spot views on the UI thread, then asks the server for
        // the detail of the photo at cur_position. cur_position may move before the answer
        // arrives, so the panel is filled only when the answer's id still matches the id in the
        // current slot.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPicDetailVisibalility(null, "", "", "", "");
                //移除热点视图
                for (int k = 0; k < cl_group_view.getChildCount(); k++) {
                    View view = cl_group_view.getChildAt(k);
                    if (view.getId() > 1999 && view.getId() < 3000) {
                        cl_group_view.removeView(view);
                        // k is reset after a removal because removeView shifts down the indexes of
                        // the children after it.
                        k = 0;
                    }
                }
            }
        });
        OKhttpMain.getInstance().GetPhotoinfo("bsharephoto", "userPhotoDetail", token, idlist.get(cur_position), "-1", PicDetailNewactivity.this, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);
                UserPhotoinfoBean data = (UserPhotoinfoBean) bean;
                if (data.getErr() == 200) {
                    // Local to this answer: answers for several photos arrive on OkHttp's threads at once.
                    final ArrayList<String> lable = new ArrayList<>();
                    ArrayList<String> brand_ids = new ArrayList<>();
                    curpic_height = data.getVal().getHeight();
                    curpic_width = data.getVal().getWidth();
                    List<UserPhotoinfoBean.ValBean.TagsBean> tagsBeans = data.getVal().getTags();
                    // Only tags with exist 1 are kept. Their names from all groups go to the label
                    // list, and the ids from the group whose id is brand are also collected, then
                    // joined with commas, as in a,b.
                    for (UserPhotoinfoBean.ValBean.TagsBean tagsBean : tagsBeans) {
                        List<UserPhotoinfoBean.ValBean.TagsBean.TagListBean> tagList = tagsBean.getTagList();
                        boolean isbrand = false;
                        if (tagsBean.getId().equals("brand")) {
                            isbrand = true;
                        }
                        for (UserPhotoinfoBean.ValBean.TagsBean.TagListBean tagListBean : tagList) {

                            if (tagListBean.getExist() == 1) {
                                lable.add(tagListBean.getName());
                                if (isbrand) {
                                    brand_ids.add(tagListBean.getId());
                                }
                            }
                        }
                    }
                    String brand_listtostring = "";
                    if (brand_ids.size() > 0) {
                        brand_listtostring = brand_ids.get(0);
                        for (int i = 1; i < brand_ids.size(); i++) {
                            brand_listtostring += "," + brand_ids.get(i);
                        }
                    }
                    // Reports the shown photo together with the joined brand ids; the empty
                    // listener ignores the result.
                    OKhttpMain.getInstance().RecordForPicDetail("", userId_self, "hickory.userPhoto.show", "", data.getVal().getId(), "", brand_listtostring, "app", "android", mContext, new GetDataListener<Object>() {
                    });
                    productList = data.getVal().getProductList();
                    author_username = data.getVal().getUsername();
                    store_name = data.getVal().getStore_name();
                    title_name = data.getVal().getName();
                    content = data.getVal().getDesc();
                    productListBeans = data.getVal().getProductList();
                    // The stored fields above are overwritten by every answer, whether or not it
                    // still matches the current slot.
                    if (data.getVal().getId().equals(idlist.get(cur_position))) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This answer's own texts: the fields may hold a later answer's by now.
                                setPicDetailVisibalility(lable, data.getVal().getUsername(), data.getVal().getStore_name(), data.getVal().getName(), data.getVal().getDesc());
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String errorNo) {
                super.onFailure(e, errorNo);
            }
        }, UserPhotoinfoBean.class);
    }

    /**
     * Opens SkuDetailActivity with the product values passed both as extras and as query
     * parameters of a custom-scheme link; the values are concatenated into the link as given.
     */
    private void jumpShare(final String id, final String type, String code, String brand_id) {
        Intent intent = new Intent(this, SkuDetailActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("type", type);
        intent.putExtra("code", code);
        intent.putExtra("brand_id", brand_id);
        Uri url = Uri.parse("mkbox://skudetail/skudetail.html?id=" + id + "&type=" + type +
                "&sku_number=" + code + "&brand_id=" + brand_id);
        intent.setData(url);
        startActivity(intent);
    }

    /**
     * 设置中热点
     */
    @SuppressLint("ResourceType")
    public void hotCreate(int num, ConstraintLayout layout, List<UserPhotoinfoBean.ValBean.ProductListBean> d_hot, View.OnClickListener listener) {
        //获取显示屏的实际参数
        DisplayMetrics dm = new DisplayMetrics();
        // Adds num hot-spot markers, each with a code bubble, to layout and positions them by the
        // server's x and y percentages of the photo. The photo is treated as letterboxed inside
        // layout: when its width/height ratio is at least the layout's, it fills the width and y
        // is squeezed into the middle band; otherwise x is. With a 1080x1920 layout (0.5625) and a
        // square photo, the band is 0.5625 tall and starts at 0.21875, so y 50 stays 0.5 and y 0
        // becomes 0.21875. layout must already be measured, and curpic_width and curpic_height
        // set.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //宽度
        int widthPixels = dm.widthPixels;
        //高度
        int heightPixels = dm.heightPixels;
        //布局宽度
        int width = layout.getWidth();
        //布局高度
        int height = layout.getHeight();
        //布局宽度/高度
        double scale_screen = width * 1.0f / height;
        double scale_pic;
        //代入返回值的图片宽度/高度
        scale_pic = curpic_width * 1.0f / curpic_height;
        ImageView Hot[] = new ImageView[num];
        TextView HotPress[] = new TextView[num];
        for (int i = 0; i < num; i++) {
            //基本设置
            Hot[i] = new ImageView(this);
            //设置基础热点VIEWID为2000
            Hot[i].setId(2000 + i);
            //基础热点大小
            int viewsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewsize, viewsize);
            Hot[i].setBackgroundResource(R.drawable.shape_hot_bg);
            //热点的位置应在json中获取
            double xpos = d_hot.get(i).getX() / 100.0;
            double ypos = d_hot.get(i).getY() / 100.0;
            if (scale_pic >= scale_screen) {
                ypos = ((1 - scale_screen / scale_pic) / 2) + (scale_screen / scale_pic) * ypos;
            } else {
                xpos = ((1 - scale_pic / scale_screen) / 2) + (scale_pic / scale_screen) * xpos;
            }
            //预订一个气泡框
            HotPress[i] = new TextView(this);
            // Bubble ids start at 2500 and marker ids at 2000, so both fall in the 1999-3000 range
            // that the scale listener and RequestPicDetail look for.
            HotPress[i].setId(2500 + i);
            HotPress[i].setTag(i);
            RelativeLayout.LayoutParams text_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            HotPress[i].setBackgroundResource(R.drawable.shape_bubble_bg);
            HotPress[i].setText(d_hot.get(i).getCode());
            HotPress[i].setTextColor(Color.WHITE);
            HotPress[i].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            Log.e("hotpress:", "" + HotPress[i].getWidth());
            //添加到父包
            layout.addView(Hot[i]);
            layout.addView(HotPress[i]);
            // The set is cloned after the two views are added so that it includes them, and it is
            // applied once for each marker.
            ConstraintSet set = new ConstraintSet();
            set.clone(layout);
            //hot
            set.constrainWidth(Hot[i].getId(), viewsize);
            set.constrainHeight(Hot[i].getId(), viewsize);
            set.setHorizontalBias(Hot[i].getId(), (float) xpos);
            set.connect(Hot[i].getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            set.connect(Hot[i].getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.setVerticalBias(Hot[i].getId(), (float) ypos);
            set.connect(Hot[i].getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(Hot[i].getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            //hotpress
            set.constrainWidth(HotPress[i].getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
            set.constrainHeight(HotPress[i].getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // A marker right of centre gets its bubble on its left and any other marker gets it on
            // its right, keeping the bubble toward the middle.
            if (xpos > 0.5) {
                set.connect(HotPress[i].getId(), ConstraintSet.RIGHT, Hot[i].getId(), ConstraintSet.LEFT);
            } else {
                set.connect(HotPress[i].getId(), ConstraintSet.LEFT, Hot[i].getId(), ConstraintSet.RIGHT);
            }
            set.setVerticalBias(HotPress[i].getId(), (float) ypos);
            set.connect(HotPress[i].getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            set.connect(HotPress[i].getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            set.applyTo(layout);
        }
        // Every bubble shares the one listener; the tag set above holds each bubble's index into
        // d_hot.
        for (int k = 0; k <= HotPress.length - 1; k++) {
            HotPress[k].setOnClickListener(listener);
        }
    }

    /**
     * Shows each text view only when its value is non-empty, so the empty strings RequestPicDetail
     * passes before a request hide all of them; lineBreakLayout is hidden on every call.
     */
    private void setPicDetailVisibalility(ArrayList<String> lable, String author_username, String store_name, String title_name, String content) {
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

}
