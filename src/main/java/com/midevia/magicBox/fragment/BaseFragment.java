/*
 * Gives fragments a shared setup: apply a saved display language, then build their view through
 * subclass hooks. onCreateView stores the host activity as context, sets the locale from the
 * "language" preference, inflates the subclass layout, then calls initdata, setUpView and
 * setUpData in that order. Subclasses reach the view and context through getters.
 */
package com.midevia.magicBox.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midevia.magicBox.utils.SharedPreferenceUtil;

import java.util.Locale;

public abstract  class BaseFragment extends Fragment {

    private View mContentView;

    private Context mContext;

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initLanguage, which reads resources through mContext.
        mContext=getActivity();
        //设置语言
        initLanguage();
        // Inflated after the locale is set, so strings resolve in the chosen language;
        // attachToRoot is false because the fragment manager adds the returned view.
        mContentView=inflater.inflate(initFragmentLayout(),container,false);
        initdata();
        // Runs after inflation, so subclasses can look up views in mContentView.
        setUpView();
        setUpData();

        return mContentView;
    }
    private void initLanguage() {
        // 语言设置
        Resources resources = mContext.getResources();// 获得res资源对象
        Configuration config = resources.getConfiguration();// 获得设置对象
        DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
        // Default "0" means follow the system when no choice is saved.
        String index_language = (String) SharedPreferenceUtil.getData(mContext, "language", "0");
        switch (index_language) {
            case "0":// 跟随系统
            {
                Locale locale = Locale.getDefault();
                String systemLanguage = locale.getLanguage();
                // A system language other than zh or en leaves config.locale unchanged.
                if (systemLanguage.equals("zh")) {
                    config.locale = Locale.CHINA;
                } else if (systemLanguage.equals("en")) {
                    config.locale = Locale.ENGLISH;
                }
            }
            break;
            case "2": {
                config.locale = Locale.CHINA;// 简体中文
            }
            break;
            case "1": {
                config.locale = Locale.ENGLISH;
            }
            break;
        }
        // Applies the chosen locale to the activity's resources.
        resources.updateConfiguration(config, dm);
    }

    //初始化数据
    protected void initdata() {

    }

    //返回布局文件id
    protected abstract int initFragmentLayout();
    //让子类实现findview
    protected abstract void setUpView();
    //让子类实现setdata
    protected abstract void setUpData();
    //获得contentview
    public View getContentView() {
        return mContentView;
    }
    //获得这个页面的context
    public Context getMContext(){
        return  mContext;
    }

    /**
    *@log   检测网络是否连接
     */
    public boolean isNetWorkConnect() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Null means no default network, so false is returned.
        NetworkInfo networkInfos = connectivityManager.getActiveNetworkInfo();
        if (networkInfos == null) {
            return false;
        } else {

            return true;
        }
    }

}
