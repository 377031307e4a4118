/*
 * Supplies a ViewPager with zoomable image pages, one PhotoView per entry in the images list. Each
 * page's URL comes from the entry's file name: a name starting with "Newcache" selects the block
 * id embedded in it, and any other name selects block 1. Picasso then loads the image without
 * reading or writing its cache.
 */
package com.midevia.magicBox.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.midevia.magicBox.activity.PicViewActivity;
import com.midevia.magicBox.bean.PicInfoBean;
import com.midevia.magicBox.http.OKhttpMain;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    private final PicViewActivity activity;
    /**
     * The list is shared with the caller, and its size is read on every getCount call.
     */
    private ArrayList<PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean> images;
    private ViewPager viewPager;
    /**
     * Each page overwrites this field, so it holds only the most recent URL.
     */
    private String repUrl;

    public ViewPagerAdapter(PicViewActivity picViewActivity, ArrayList<PicInfoBean.ValBean.SectionitemBean.DataBean.ImagesBean> images, ViewPager viewPager) {
        activity = picViewActivity;
        this.images = images;
        this.viewPager = viewPager;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is its own key object, so identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        final PhotoView imageView = new PhotoView(container.getContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String filesrc = images.get(position).getFilesrc();
                // For "Newcache_7_a.jpg", parts[1] is "7", giving
                // ".../blockid/7/size/1024/filename/Newcache_7_a.jpg".
                String[] parts = filesrc.split("_");

                // "Newcache_<blockid>_..." files are read from their own block, everything else from block 1
                if (parts[0].equals("Newcache")) {
                    repUrl = OKhttpMain.imgHost() + "/page/lemon/NEWreadFile/read/blockid/***/size/1024/filename/".replace("***", parts[1]);
                } else {
                    repUrl = OKhttpMain.imgHost() + "/page/lemon/NEWreadFile/read/blockid/***/size/1024/filename/".replace("***", "1");
                }
                Picasso.get().load(repUrl + filesrc).networkPolicy(NetworkPolicy.NO_STORE, NetworkPolicy.NO_CACHE).into(imageView);
            }
        });
        // The view is added right away, before its image loads, and is returned as the key that
        // destroyItem removes.
        container.addView(imageView);
        return imageView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
