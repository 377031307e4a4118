/*
 * Measures download speed from the URL passed in the intent extra "url" by reading the stream on a
 * worker thread, started and stopped with one button. The worker writes its result text into the
 * shared `speed` field and posts an empty message, and the handler copies that text into the view
 * on the thread that built the activity. The `click` flag is shared by the button, the read loop
 * and onDestroy, and clearing it ends the loop after the current read. Net_Service is started when
 * a test begins and stopped when the test ends, fails, is cancelled or the activity is destroyed.
 */
package com.midevia.magicBox.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.midevia.magicBox.R;
import com.midevia.magicBox.download.Net_Service;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class NetSpeedTest extends BaseActivity {
    Intent intent;
    InputStream is;
    String murl;
    Thread thread;
    private TextView tv_speed, tv_btn;
    boolean click = false;
    private String speed = "";
    /**
     * Messages carry no data: the handler reads `speed` and `click` when it runs, so it shows
     * whatever was written last. Created with the no-argument constructor during construction, so
     * it runs on the thread that builds the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            tv_speed.setText(speed);
            if (!click) {
                tv_btn.setText(getString(R.string.begin));
                // Level 1 is the idle background and level 2 the running one.
                tv_btn.getBackground().setLevel(1);
            }
        }
    };

    @Override
    public int initLayout() {
        return R.layout.activity_net_speed_test;
    }

    @Override
    public void initView() {
        murl = getIntent().getStringExtra("url");
        tv_speed = findViewById(R.id.speed);
        tv_btn = findViewById(R.id.btn);
    }

    @Override
    public void initData() {

        intent = new Intent(this, Net_Service.class);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping only clears the flag. The worker leaves its loop after its current read
                // returns, then posts the summary for the data read so far.
                if (click) {
                    click = false;
                    stopService(intent);
                    tv_btn.setText(getString(R.string.begin));
                    tv_btn.getBackground().setLevel(1);
                } else {
                    tv_btn.getBackground().setLevel(2);
                    startService(intent);
                    click = true;
                    tv_btn.setText(getString(R.string.stop));

                    thread = new Thread() {
                        public void run() {
                            super.run();
                            try {
                                // "Connecting" is shown before the URL is opened, so it stays
                                // visible while openStream blocks.
                                speed = getString(R.string.connecting);
                                messageHandler.sendMessage(messageHandler.obtainMessage());
                                URL url = new URL(murl);
                                is = url.openStream();
                                // `start` is taken after openStream returns, so connection time is
                                // not counted in the summary.
                                long start = System.currentTimeMillis();
                                Log.e("bpl", start + "-------");
                                byte[] buf = new byte[2048];
                                int len = 0;
                                // 总共读取的大小
                                long total = 0;
                                // 这次读取的总大小
                                long temp = 0;
                                long last = System.currentTimeMillis();
                                // The flag is tested only after each read returns, so a read that
                                // is already blocked finishes before a stop takes effect.
                                while ((len = is.read(buf)) != -1 && click) {
                                    total += len;
                                    temp += len;
                                    // The rate is reported about once a second. For example,
                                    // 307200 bytes read over 1200 ms gives 307200*1000/1024/1200 =
                                    // 250 kb/s, and long division drops any fraction. The window
                                    // counter and timestamp are then reset.
                                    if (System.currentTimeMillis() - last > 1000) {
                                        Log.e("bpl", temp + "--gggggg-" + (temp
                                                * 1000) / 1024 / (System.currentTimeMillis() - last));
                                        speed = String.valueOf((temp
                                                * 1000) / 1024 / (System.currentTimeMillis() - last)) + " kb/s";
                                        messageHandler.sendMessage(messageHandler.obtainMessage());
                                        last = System.currentTimeMillis();
                                        temp = 0;
                                    }
                                }
                                Log.e("bpl", "total:---" + total / 1024);

                                // For example, 1048576 bytes over 4000 ms gives "speed:256 kb/s",
                                // "total:1024 kb" and "time:4.0 s".
                                speed = String.format("speed:%s kb/s,\ntotal:%s kb,\ntime:%s s",
                                        String.valueOf((total * 1000) / 1024 / (System.currentTimeMillis() - start)),
                                        total / 1024, String.valueOf(
                                                (float) (System.currentTimeMillis() - start) / 1000));
                                messageHandler.sendMessage(messageHandler.obtainMessage());
                                Log.e("bpl", (total * 1000) / 1024 / (System.currentTimeMillis()
                                        - start) + "------------");
                                is.close();
                                // Cleared so that the handler, which checks the flag when it runs,
                                // puts the button back to its start state.
                                click = false;
                                stopService(intent);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                click = false;
                                stopService(intent);
                                speed = e.getMessage();
                                messageHandler.sendMessage(messageHandler.obtainMessage());
                            } catch (IOException e) {
                                e.printStackTrace();
                                click = false;
                                stopService(intent);
                                speed = e.getMessage();
                                messageHandler.sendMessage(messageHandler.obtainMessage());
                            } catch (Exception e) {
                                e.printStackTrace();
                                click = false;
                                stopService(intent);
                                speed = e.getMessage();
                                messageHandler.sendMessage(messageHandler.obtainMessage());
                            }
                        }
                    };
                    thread.start();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a running worker leave its loop after its next read. The service is stopped whether
        // or not a test was running.
        click = false;
        stopService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
