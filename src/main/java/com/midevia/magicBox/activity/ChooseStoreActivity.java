/*
 * Lets a user pick one store after login, using the userId and token read from shared preferences.
 * The store names, ids, channel ids and location statuses arrive as four Serializable lists in the
 * starting Intent and are read by one shared index, mCurrentItem, which is set when a name is
 * picked from a SpinerPopWindow drop-down sized to tv_stores. The login button then sends two
 * requests in a row: UpdateStoreInfo records the choice, and only after its 200 reply is
 * getHybrisStoreId called, whose own 200 reply supplies the store_id and channel_id saved before
 * MainActivity opens. Transport failures and non-200 replies are shown as toasts on the UI thread.
 */
package com.midevia.magicBox.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevia.magicBox.R;
import com.midevia.magicBox.bean.PacaBean;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.SharedPreferenceUtil;
import com.midevia.magicBox.utils.SwitchPageUtils;
import com.midevia.magicBox.view.SpinerPopWindow;

import java.util.List;

/*
* 登录时选择门店
* */

public class ChooseStoreActivity extends  BaseActivity {

    private RelativeLayout rl_back;
    private TextView tv_stores;
    private TextView tv_login_stores;
    private ImageView iv_back;

    /**
     * A new popup is built on every tap, so this field always holds the most recently shown one;
     * its item listener uses it to close itself.
     */
    private SpinerPopWindow<Object> spinerPopWindow;
    private String userId;
    private String token;

    /**
     * Index into all four Intent lists. It is -1 until a store is picked, and the picked index is
     * also passed to each new popup.
     */
    private int mCurrentItem = -1;
    private int measuredWidth ;		//spinner宽度
    private int measuredHeight ;		//spinner高度

    @Override
    public int initLayout() {
        return R.layout.activity_store;
    }

    @Override
    public void initView() {
        iv_back= findViewById(R.id.iv_back);
        rl_back= findViewById(R.id.rl_back);
        tv_stores= findViewById(R.id.tv_stores);
        tv_login_stores= findViewById(R.id.tv_login_stores);
    }

    @Override
    public void initData() {
        // Both values default to an empty string when nothing was saved. userId is sent with both
        // requests, and token only with the second.
        userId= (String) SharedPreferenceUtil.getData(this,"userId","");
        token= (String) SharedPreferenceUtil.getData(this,"token","");

        Intent intent=getIntent();
        // The four lists are read as parallel: entry i of each describes the same store, so they
        // must have the same order and length for mCurrentItem to pick matching values.
        final List<Object>list= (List<Object>) intent.getSerializableExtra("stores");
        final List<Object>storeIdlist= (List<Object>) intent.getSerializableExtra("storeIdlist");
        final List<Object>channelIdlist= (List<Object>) intent.getSerializableExtra("channelIdlist");
        final List<Object>locationStatuslist= (List<Object>) intent.getSerializableExtra("locationStatuslist");

        // Measures tv_stores after its first layout so the popup can take its width and height.
        // The listener removes itself on the first call, so it runs only once.
        ViewTreeObserver vto = tv_stores.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tv_stores.getViewTreeObserver().removeGlobalOnLayoutListener(this); //移除监听器

                measuredWidth = tv_stores.getMeasuredWidth(); //获取宽度
                measuredHeight =tv_stores.getMeasuredHeight();
            }
        });
        tv_stores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Turns the arrow from 0 to 180 degrees around its centre over 300 ms.
                // setFillAfter keeps it turned after the animation ends, until the dismiss
                // listener turns it back.
                Animation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setFillAfter(true);
                rotate.setDuration(300);
                rotate.setInterpolator(new AccelerateInterpolator());
                rotate.setFillAfter(true);
                findViewById(R.id.arrow).startAnimation(rotate);

                // Uses the width and height captured by the layout listener; before the first
                // layout pass both are still 0.
                spinerPopWindow = new SpinerPopWindow<Object>(ChooseStoreActivity.this, list,measuredWidth,measuredHeight,mCurrentItem, new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,int position, long id)
                    {
                        spinerPopWindow.dismiss();
                        // Stores the picked index, shows that store's name, and switches the login
                        // button on. The button stays on for all later picks.
                        mCurrentItem = position;
                        tv_stores.setText((CharSequence) list.get(position));
                        tv_login_stores.setEnabled(true);
                        tv_login_stores.setBackground(getResources().getDrawable(R.color.loginpress));

                    }});
                spinerPopWindow.showAsDropDown(tv_stores);
                // Whenever the popup closes, whether by a pick or by a tap outside it, the arrow
                // turns from 180 back to 0 degrees.
                spinerPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Animation rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setFillAfter(true);
                        rotate.setDuration(300);
                        rotate.setInterpolator(new AccelerateInterpolator());
                        rotate.setFillAfter(true);
                        findViewById(R.id.arrow).startAnimation(rotate);
                    }
                });

            }
        });
        // The back arrow and the system back key both finish this screen with the same exit
        // transition.
        rl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SwitchPageUtils.switchPageOut(ChooseStoreActivity.this);
            }
        });

        /*
        * 立即登陆
        * 选择之后获取storeId
        * */
        tv_login_stores.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the name, store id, channel id and location status found at the picked
                // index in the four lists, together with the saved userId. The reply is parsed as
                // PacaBean.
                OKhttpMain.getInstance().UpdateStoreInfo("bacount", "userRecordStoreInfo", userId,(String) list.get(mCurrentItem),(String) storeIdlist.get(mCurrentItem)
                        ,(String) channelIdlist.get(mCurrentItem),(String) locationStatuslist.get(mCurrentItem),mContext, new GetDataListener<Object>() {
                    @Override
                    public void onSuccess(String msg, Object o) {
                        super.onSuccess(msg, o);
                        PacaBean pacaBean= (PacaBean) o;
                        int err = pacaBean.getErr();
                        // Only err 200 moves on to the second request. The picked store's values
                        // are copied into final locals so that the inner callback can use them.
                        if (err == 200) {
                            final String channel_id= (String) channelIdlist.get(mCurrentItem);
                            final  String locationStatus= (String) locationStatuslist.get(mCurrentItem);
                            final String storeId= (String) storeIdlist.get(mCurrentItem);
                            final String storeName= (String) list.get(mCurrentItem);
                            // Second request: fetches the Hybris store id and marketing id.
                            // store_id and channel_id are saved, and MainActivity opened, only if
                            // this request returns 200.
                            OKhttpMain.getInstance().getHybrisStoreId("bacount","userRecordStoreInfo",channel_id,locationStatus,storeId,storeName,userId,token,mContext, new GetDataListener<Object>() {
                                @Override
                                public void onSuccess(String msg, Object o) {
                                    super.onSuccess(msg, o);
                                    PacaBean pacaBean= (PacaBean) o;
                                    int err=pacaBean.getErr();
                                    if (err==200){
                                        // The saved store_id and channel_id come from the second
                                        // reply's Hybris store id and marketing id, not from
                                        // storeIdlist or channelIdlist.
                                        SharedPreferenceUtil.saveData(ChooseStoreActivity.this,"store_id",pacaBean.getVal().getHybris_store_id());
                                        SharedPreferenceUtil.saveData(ChooseStoreActivity.this,"channel_id",pacaBean.getVal().getMarketing_id());
                                        // loginstatus is written, and the main screen opened, only
                                        // once the store's ids are saved.
                                        SharedPreferenceUtil.saveData(ChooseStoreActivity.this, "loginstatus", "login");

                                        Intent mainIntent = new Intent(ChooseStoreActivity.this, MainActivity.class);
                                        startActivity(mainIntent);
                                        finish();
                                        SwitchPageUtils.switchPageEnter(ChooseStoreActivity.this);
                                    } else {
                                        // Told the same way as a refused first request.
                                        final String errmsg = getString(R.string.loginfail) + err;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                CustomeToast.showText(ChooseStoreActivity.this, errmsg);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(Throwable e, String errorMsg) {
                                    // A transport failure in the second request shows the same
                                    // long server-error toast as a failure in the first.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CustomeToast.showText(ChooseStoreActivity.this, getString(R.string.ServerException),Toast.LENGTH_LONG,true);
                                        }
                                    });
                                    super.onFailure(e, errorMsg);
                                }
                            }, PacaBean.class);
                        } else {
                            // A non-200 first reply shows the generic failure text followed by the
                            // code, and nothing is saved.
                            final String errmsg = getString(R.string.loginfail) + err;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CustomeToast.showText(ChooseStoreActivity.this, errmsg);
                                }
                            });
                        }

                    }

                    @Override
                    public void onFailure(Throwable e, String errorMsg) {
                        // The toast is posted to the UI thread before the superclass handler runs.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomeToast.showText(ChooseStoreActivity.this, getString(R.string.ServerException),Toast.LENGTH_LONG,true);
                            }
                        });
                        super.onFailure(e, errorMsg);
                    }
                },PacaBean.class);

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Leaves this screen the same way as the back arrow, with the exit transition played after
        // finish.
        finish();
        SwitchPageUtils.switchPageOut(ChooseStoreActivity.this);
    }
}
