/*
 * A background job that uploads a list of texts one at a time through
 * OKhttpMain.Upload_share_Pic_go and tracks progress in the "app_only" preferences. onRun sends
 * the first item. Each reply with err 200 sends the next item by index i and decrements the stored
 * "uploadnum", and reaching zero resets "uploadsum", "uploadnum" and "upload_tag" to -1. Any other
 * err, or a failure, stops the chain, resets both counters to -1 and sets "upload_tag" to -2.
 */
package com.midevia.magicBox.application;

import android.support.annotation.Nullable;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.midevia.magicBox.bean.PacaBean;
import com.midevia.magicBox.http.GetDataListener;
import com.midevia.magicBox.http.OKhttpMain;
import com.midevia.magicBox.utils.SharedPreferenceUtil;

import java.util.ArrayList;

public class MyJob extends Job {
    public static final int PRIORITY = 1;
    /**
     * The job holds its own list, filled from the constructor argument, so later changes to the
     * caller's list do not affect it.
     */
    private ArrayList<String> texts = new ArrayList<>();

    String TAG = "Myjob";
    int sleepTime;
    /**
     * Counts uploads started, and is incremented before each send, so it always points at the next
     * item. With three texts, onRun sends index 0 and i becomes 1. Two successes send indexes 1
     * and 2, leaving i at 3, and the third success stops the chain because 3 < 3 is false.
     */
    private int i = 0;


    public MyJob( ArrayList<String> text) {
        // persist() has the job queue store the job so it survives process restarts.
        super(new Params(PRIORITY).persist());
        texts.addAll(text);

        sleepTime = 0;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        uploadPictrue(texts.get(0));
    }


    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Retries only for throwables that escape onRun, waiting exponentially longer each run,
        // starting from 10 ms.
        return RetryConstraint.createExponentialBackoff(runCount, 10);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {

    }

    /**
     * 上传图片
     */
    private void uploadPictrue(String text) {
        i++;
        Log.e("uploadPictrueTCB","uploadPictrue: ");
        OKhttpMain.getInstance().Upload_share_Pic_go(text, getApplicationContext(), new GetDataListener<Object>() {
            @Override
            public void onSuccess(String url, Object calssBean) {
                super.onSuccess(url, calssBean);
                PacaBean bean = (PacaBean) calssBean;
                int err = bean.getErr();
                if (err == 200) {
                    // The next upload is requested before the counter below is updated.
                    if (i < texts.size()) {
                        uploadPictrue(texts.get(i));
                    }

                    int sum = (int) SharedPreferenceUtil.getData(getApplicationContext(), "uploadsum", -1, "app_only");
                    // If "uploadnum" was never set, the default -1 is decremented to -2 and the
                    // reset at zero is never reached. Starting from 3, it goes 3 → 2 → 1 → 0 and
                    // then resets.
                    int num = (int) SharedPreferenceUtil.getData(getApplicationContext(), "uploadnum", -1, "app_only");
                    SharedPreferenceUtil.saveData(getApplicationContext(), "uploadnum", num - 1, "app_only");
                    if (num - 1 == 0) {
                        SharedPreferenceUtil.saveData(getApplicationContext(), "uploadsum", -1, "app_only");
                        SharedPreferenceUtil.saveData(getApplicationContext(), "uploadnum", -1, "app_only");
                        SharedPreferenceUtil.saveData(getApplicationContext(), "upload_tag", -1, "app_only");
                    }
                } else {
                    // A reply other than 200 stops the chain, because no further upload is
                    // started.
                    SharedPreferenceUtil.saveData(getApplicationContext(), "uploadsum", -1, "app_only");
                    SharedPreferenceUtil.saveData(getApplicationContext(), "uploadnum", -1, "app_only");
                    SharedPreferenceUtil.saveData(getApplicationContext(), "upload_tag", -2, "app_only");
                }
            }

            @Override
            public void onFailure(Throwable e, String errorMsg) {
                super.onFailure(e, errorMsg);
                SharedPreferenceUtil.saveData(getApplicationContext(), "uploadsum", -1, "app_only");
                SharedPreferenceUtil.saveData(getApplicationContext(), "uploadnum", -1, "app_only");
                SharedPreferenceUtil.saveData(getApplicationContext(), "upload_tag", -2, "app_only");

            }
        }, PacaBean.class);
    }
}
