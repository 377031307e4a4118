/*
 * Shows a server's images for one item as a swipeable gallery with a page counter, one dot per
 * image and a download button. initData reads the token and user id from preferences, takes the
 * query from the opening URI, builds sourceUrl for downloads and asks getSectionPic for the
 * images. Its success callback fills imageList, adds the dots, sets the adapter and then calls
 * setFirstLocation, which needs both the list and the dots. filesrc is shared state:
 * setFirstLocation and onPageSelected set it to the shown image, and the download click sends it.
 * Before the images arrive, filesrc is still null.
 */
package com.midevia.magicBox.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.DownLoadBean;
import com.midevia.magicBox.bean.PicInfoBean;
import com.midevia.magicBox.download.DonwloadSaveImg;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicViewActivity extends BaseActivity {

    private ViewPager viewPager;
    private List<View> mDots;
    private LinearLayout linearLayoutDots, lineLayout_dot;
    private ImageView iv_back;
    private RelativeLayout rl_back;
    private String source;
    private TextView tv_num;
    private String path, cmd, subcmd, id, address, user_id, sourceUrl, type, product_type, brand_id, filesrc;
    /**
     * onPageSelected resets the dot at this index to the normal drawable, then stores the new
     * position here.
     */
    private int previousPosition = 0; //上一个点
    private RelativeLayout rl_download;
    /**
     * Filled only by appending in getSectionPic's success callback. The counter, the dots, the
     * adapter and filesrc all index into it.
     */
    private ArrayList<PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean> imageList = new ArrayList<>();
    /**
     * Start page as a decimal string, parsed again at each use in setFirstLocation.
     */
    private String index;
    private ProgressBar loadingView_1;


    @Override
    public boolean isSupportSwipeBack() {
        return false;
    }

    @Override
    public int initLayout() {

        return R.layout.activity_picview;
    }

    @Override
    public void initView() {


        iv_back = findViewById(R.id.iv_back);
        rl_back = findViewById(R.id.rl_back);
        viewPager = findViewById(R.id.viewPager);

        lineLayout_dot = findViewById(R.id.lineLayout_dot);
        tv_num = findViewById(R.id.tv_num);
        rl_download = findViewById(R.id.rl_download);
        loadingView_1 = findViewById(R.id.loadingView_1);


    }

    @Override
    public void initData() {
        // The token goes with both the image request and the download request. userId replaces any
        // user_id from the URI before the images are requested.
        String token = (String) SharedPreferenceUtil.getData(this, "token", "");
        String userId = (String) SharedPreferenceUtil.getData(this, "userId", "");

        Uri uri = getIntent().getData();
        Log.e("wzcuri", String.valueOf(uri));


        if (uri != null) {
            cmd = uri.getQueryParameter("cmd");
            subcmd = uri.getQueryParameter("subcmd");
            id = uri.getQueryParameter("id");
            source = uri.getQueryParameter("source");
            type = uri.getQueryParameter("type");
            user_id = uri.getQueryParameter("user_id");
            index = uri.getQueryParameter("index");
            // A link without index opens on the first image.
            if (index == null) {
                index = "0";
            }
            product_type = uri.getQueryParameter("product_type");
            brand_id = uri.getQueryParameter("brand_id");
            // sourceUrl stays null when source is missing or neither "detail" nor
            // "preview_project", and that null is passed on to the download request.
            if ("detail".equals(source)) {
                // The JSON object maps "i", "t" and "b" to id, type and brand_id, and the whole
                // JSON text becomes the last path segment of sourceUrl.
                Map<String, String> mapurl = new HashMap<>();
                mapurl.put("i", id);
                mapurl.put("t", type);
                mapurl.put("b", brand_id);
                Gson gson = new Gson();
                String stringUrl = gson.toJson(mapurl);
                sourceUrl = "https://www.vendor.example/" + source + "/" + stringUrl;
                Log.e("sourceUrl:", sourceUrl);
            } else if ("preview_project".equals(source)) {
                // For a project preview, the raw id is the last path segment instead.
                sourceUrl = "https://www.vendor.example/" + source + "/" + id;
                Log.e("sourceUrl:", sourceUrl);
            }

            Log.e("wzccmd", address + "/" + cmd + "/" + subcmd + "/" + id + "/" + type + "/" + user_id + "/" + index + "/" + brand_id);
        }

        rl_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomeToast.showText(PicViewActivity.this, getString(R.string.download), Toast.LENGTH_LONG);
                // Sends the path of the image on screen together with the page URL built above.
                // The response names the file to fetch.
                OKhttpMain.getInstance().getDownloadurl(filesrc, sourceUrl, token, mContext, new GetDataListener<Object>() {
                    @Override
                    public void onSuccess(String msg, Object bean) {
                        super.onSuccess(msg, bean);
                        DownLoadBean data = (DownLoadBean) bean;
                        // Only err 200 counts as success. The returned path is turned into a full
                        // address by getPicUrl, and the saving is handed to the main thread.
                        if (data.getErr() == 200) {
                            String downloadfilesrc = data.getVal().getFilesrc();
                            String downloadURL = OKhttpMain.getInstance().getPicUrl(downloadfilesrc);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DonwloadSaveImg donwloadSaveImg = new DonwloadSaveImg();
                                    donwloadSaveImg.donwloadImg(PicViewActivity.this, downloadURL);
                                }
                            });

                        } else {
                            CustomeToast.showText(PicViewActivity.this, getString(R.string.downloadfail), Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String errorNo) {
                        // A network failure shows the same message as a non-200 reply.
                        CustomeToast.showText(PicViewActivity.this, getString(R.string.downloadfail), Toast.LENGTH_LONG);
                        super.onFailure(e, errorNo);
                    }
                }, DownLoadBean.class);
            }
        });


        // The stored user id wins over the one from the URI, and the request's address argument is
        // always empty.
        user_id = userId;
        getSectionPic("", cmd, subcmd, id, user_id, type, token);


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {


                // The counter is 1-based: page 2 of 6 images shows "3/6".
                tv_num.setText(position + 1 + "/" + imageList.size());

              // Keeps the download button in step with the swiped page.
              filesrc = imageList.get(position).getFilesrc();

                Log.e("bpladsf", "onPageSelected: ");
                // Reports each page view as a "hickory.photo.show" record. The empty listener
                // ignores the reply.
                OKhttpMain.getInstance().RecordForPicDetail("", userId, "hickory.photo.show", "", "", product_type, "app", "app", "android", mContext, new GetDataListener<Object>() {
                });


                position %= imageList.size();


                // Selects the new dot, then clears the one stored in previousPosition. This relies
                // on one dot per image, as added by addDots.
                View newDot = lineLayout_dot.getChildAt(position);
                newDot.setBackground(fromResToDrawable(PicViewActivity.this, R.drawable.ic_dot_select));


                //取消原位置的原点
                View previousDot = lineLayout_dot.getChildAt(previousPosition);
                previousDot.setBackground(fromResToDrawable(PicViewActivity.this, R.drawable.ic_dot_normal));

                previousPosition = position;

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                SwitchPageUtils.switchPageOut(PicViewActivity.this);
            }
        });
    }


    /**
     * 设置开始位置
     */
    private void setFirstLocation() {
        // index comes from the URI ("0" when it has none) and must be a decimal integer in
        // [0, imageList.size()). Otherwise parseInt or get throws. For example, index "2" with 6
        // images shows "3/6".
        tv_num.setText(Integer.parseInt(index) + 1 + "/" + imageList.size());
        // All three lookups reuse the parsed index, so the pager, filesrc and the selected dot
        // point at the same image.
        viewPager.setCurrentItem(Integer.parseInt(index));
        filesrc = imageList.get(Integer.parseInt(index)).getFilesrc();
        lineLayout_dot.getChildAt(Integer.parseInt(index)).setBackground(fromResToDrawable(PicViewActivity.this, R.drawable.ic_dot_select));

    }


    /**
     * Requests the image sections. The UI is built only after a reply with err 200; any other
     * reply or a failure leaves the loading view showing and the gallery empty.
     */
    private void getSectionPic(String address, String cmd, String subcmd, String id, String uid, String type, String token) {


        OKhttpMain.getInstance().getSectionPicInfo(address, cmd, subcmd, id, uid, type, token, mContext, new GetDataListener<Object>() {
            @Override
            public void onSuccess(String msg, Object bean) {
                super.onSuccess(msg, bean);

                PicInfoBean data = (PicInfoBean) bean;

                if (data.getErr() == 200) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Download becomes usable and the spinner goes away once a valid reply
                            // is in.
                            rl_download.setVisibility(View.VISIBLE);
                            loadingView_1.setVisibility(View.GONE);

                        }
                    });


                    List<PicInfoBean.ValBean.SectionitemBean> sectionitem = data.getVal().getSectionitem();


                    // Collects images from sections whose identify is "sku_angle",
                    // "sku_combination", "sku_size" or "max_pic", in the order the sections
                    // arrive. Other sections are skipped, and each identify must be non-null. A
                    // second successful load would append to the existing list.
                    for (int i = 0; i < sectionitem.size(); i++) {
                        String identify = sectionitem.get(i).getIdentify();
                        if (identify.equals("sku_angle")) {
                            List<PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean> images = sectionitem.get(i).getData().getImages();
                            imageList.addAll(images);
                        }

                        if (identify.equals("sku_combination")) {

                            List<PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean> images = sectionitem.get(i).getData().getImages();
                            imageList.addAll(images);
                        }

                        if (identify.equals("sku_size")) {
                            List<PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean> images = sectionitem.get(i).getData().getImages();
                            imageList.addAll(images);


                        }
                        if (identify.equals("max_pic")) {
                            List<PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean> images = sectionitem.get(i).getData().getImages();
                            imageList.addAll(images);

                        }

                    }


                    // Runs on the main thread after the list is complete. The dots are added
                    // before setFirstLocation because that method reads the dot at the start
                    // index.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            linearLayoutDots = findViewById(R.id.lineLayout_dot);
                            // One dot per image; with no images no dots are added, and
                            // setFirstLocation then fails on the empty list.
                            mDots = addDots(linearLayoutDots, fromResToDrawable(PicViewActivity.this, R.drawable.ic_dot_normal), imageList.size());
                            ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(PicViewActivity.this, imageList, viewPager);

                            viewPager.setAdapter(viewPagerAdapter);

                            setFirstLocation();

                        }
                    });


                }


            }

            @Override
            public void onFailure(Throwable e, String errorNo) {
                super.onFailure(e, errorNo);
            }
        }, PicInfoBean.class);


    }


    /**
     * 从资源图片id获取一个drawable对象
     *
     * @param context
     * @param id      资源图片id
     * @return drawable对象
     */
    public Drawable fromResToDrawable(Context context, int id) {
        // Resources.getDrawable(int) resolves the drawable with the context's current theme-less
        // lookup.
        return context.getResources().getDrawable(id);
    }

    /**
     * 向容器添加一个儿点儿
     *
     * @param linearLayout 容器
     * @param backgount    儿点儿的图像
     * @return 点儿的id
     */
    public int addDot(LinearLayout linearLayout, Drawable backgount) {
        View dot = new View(this);
        // view的布局参数对象
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The MATCH_PARENT/WRAP_CONTENT values are replaced by a fixed 16×16 pixel size with 4
        // pixels on each side.
        layoutParams.width = 16;
        layoutParams.height = 16;
        layoutParams.setMargins(4, 0, 4, 0);

        dot.setLayoutParams(layoutParams);
        dot.setBackground(backgount);
        // The generated id is returned so addDots can look the view up again after it is attached.
        dot.setId(View.generateViewId());// 自动生成一个id
        linearLayout.addView(dot);
        return dot.getId();
    }

    /**
     * 向容器一次性添加多个儿点
     *
     * @param linearLayout 容器
     * @param backgount    儿点儿的图像
     * @param number       添加的点儿的个数
     * @return 点儿的集合
     */
    public List<View> addDots(LinearLayout linearLayout, Drawable backgount, int number) {
        // Returns the dots in the order they were added, so list index i matches page i. A number
        // of 0 returns an empty list.
        List<View> dots = new ArrayList<>();
        for (int i = 0; i < number; i++) {
            int dotId = addDot(linearLayout, backgount); // 每添加一个点儿，就获得一个id,找到添加的view
            View view = findViewById(dotId);
            dots.add(view);
        }
        return dots;
    }


}
