/*
 * Plays the media at the "vediourl" query parameter of the opening URI on a SurfaceView, with
 * play/pause, a seek bar and a portrait/landscape toggle. Setup is driven by callbacks. When the
 * surface is created, the data source is set and prepareAsync starts. onPrepared fits the surface
 * to the video size, starts looping playback and starts a thread that posts to mHandler once a
 * second so the seek bar follows the position. isplaying, duration, width and height are shared
 * between these callbacks and the buttons. onPause pauses the player, and onDestroy stops the
 * ticker thread before releasing the player.
 */
package com.midevia.magicBox.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.midevia.magicBox.R;
import com.midevia.magicBox.utils.CustomeToast;
import com.midevia.magicBox.utils.ScreenUtils;
import com.midevia.magicBox.utils.StatusBarUtil;

import java.io.IOException;

public class PlayAudioActivity extends BaseActivity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
    private SurfaceView surfaceView;
    private ImageView btn_opt;
    private ImageView btn_back;
    private ImageView btn_resize;
    private MediaPlayer mediaPlayer;
    private ProgressBar loading;
    private String path;
    protected SeekBar seekBar;
    /**
     * Length in milliseconds, set in onPrepared. Until then it is 0, so a seek lands at 0.
     */
    public int duration;
    /**
     * Tracks whether this screen started or paused the player, and decides which way the play
     * button toggles.
     */
    public boolean isplaying;


    @Override
    public int initLayout() {
        return R.layout.activity_play_audio;
    }

    @Override
    public void initView() {
        // Without a URI, path stays null and setDataSource fails in surfaceCreated, which shows
        // the error message.
        Uri uri = getIntent().getData();
        if (uri != null) {
            path = uri.getQueryParameter("vediourl");
            Log.d("initView", "" + path);
        }


        surfaceView = findViewById(R.id.vv_player);
        btn_opt = findViewById(R.id.btn_opt);
        btn_back = findViewById(R.id.btn_back);
        btn_resize = findViewById(R.id.btn_resize);
        loading = findViewById(R.id.loadingView_1);
        findViewById(R.id.ERR).setVisibility(View.GONE);


        btn_opt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isplaying) {//开始播放
                    btn_opt.setImageResource(R.drawable.pause);
                    mediaPlayer.start();
                    isplaying = true;

                } else {//暂停
                    btn_opt.setImageResource(R.drawable.play);
                    mediaPlayer.pause();
                    isplaying = false;
                }

            }
        });
        btn_resize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an orientation this button requested as sensor-landscape counts as full
                // screen. Going back restores the system bars and the white status bar. Going full
                // screen hides the bars with the immersive sticky flag.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {//全屏切小屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    StatusBarUtil.setStatusBarMode(PlayAudioActivity.this, true, R.color.colorWhite);

                } else {//小屏切全屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }

            }


        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        seekBar = findViewById(R.id.sb_progress);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Treats progress as a percentage: progress 25 with a 200000 ms duration seeks to
                // 50000 ms. The product is an int, so it stays exact only while progress ×
                // duration is below Integer.MAX_VALUE.
                mediaPlayer.seekTo(seekBar.getProgress() * duration / 100);//当进度条停止修改的时候触发
            }
        });
        // The player and its listeners are set up before the surface callback is registered, so
        // surfaceCreated always finds a player.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                Log.d("fffff", "surfaceCreated: ");
                // Preparation starts only when the data source was taken. A missing or refused
                // address is reported as a player error. A surface made again on return finds the
                // player already set up (IllegalStateException) and only gets the new surface.
                try {
                    mediaPlayer.setDataSource(path);
                    //缓冲准备
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                } catch (IllegalArgumentException | NullPointerException e) {
                    e.printStackTrace();
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
                // Runs whether or not preparation started, so a surface created again on return is
                // attached to the existing player.
                mediaPlayer.setSurface(surfaceView.getHolder().getSurface());
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                Log.d("fffff", "surfaceChanged: ");

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                Log.d("fffff", "surfaceDestroyed: ");

            }
        });
    }

    @Override
    public void initData() {
        isplaying = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is not resumed on return; the user presses play again.
        if (mediaPlayer.isPlaying()) {
            btn_opt.setImageResource(R.drawable.play);
            mediaPlayer.pause();
            isplaying = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("fffffff", "onDestroy: ");
        // Interrupting the ticker makes its sleep throw, which ends its loop before the player is
        // released.
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
        mediaPlayer.pause();
        mediaPlayer.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The surface is refitted, and the icon is chosen from the current screen shape: wider
        // than tall shows the small-screen icon.
        reSizeSurface();
        Point size = ScreenUtils.getScreenSize(this);
        if (size.x > size.y)//是横屏，图标显示小屏
            btn_resize.setImageResource(R.drawable.xiaoping);
        else//竖屏显示全屏图标
            btn_resize.setImageResource(R.drawable.quanping);

    }

    void reSizeSurface() {
        // Width and height stay 0 until onPrepared, so nothing is resized before the video size is
        // known.
        if (width == 0 || height == 0) return;
        Log.e("FHT", "onConfigurationChanged:");
        Point size = ScreenUtils.getScreenSize(this);
        Log.d("bplfff", "sizex:" + size.x);
        Log.d("bplfff", "sizey:" + size.y);

        // The surface is fitted inside the screen at the video's aspect ratio. With a 1080×1920
        // screen (0.5625) and a 1920×1080 video (1.78), the else branch gives 1080 wide and 607
        // high. With a 1920×1080 landscape screen the ratios are equal, so it takes the else
        // branch and fills 1920×1080.
        float scale_screen = size.x * 1.0f / size.y;
        float scale_vedio = width * 1.0f / height;
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        if (scale_screen > scale_vedio) {
            layoutParams.height = size.y;
            layoutParams.width = (int) (size.y * scale_vedio);
        } else {
            layoutParams.width = size.x;
            layoutParams.height = (int) (size.x / scale_vedio);
        }
        surfaceView.setLayoutParams(layoutParams);

    }


    Thread thread;

    @Override
    public void onPrepared(MediaPlayer mp) {
        loading.setVisibility(View.GONE);
        // The video size is stored before reSizeSurface reads it.
        width = mp.getVideoWidth();
        height = mp.getVideoHeight();
        reSizeSurface();
        duration = mediaPlayer.getDuration();
        mediaPlayer.start();
        // With looping on, playback restarts at the end instead of stopping.
        mediaPlayer.setLooping(true);
        isplaying = true;
        btn_opt.setImageResource(R.drawable.pause);
        // The ticker sleeps one second, then posts message 0. An interrupt ends it.
        thread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    mHandler.sendEmptyMessage(0);
                }
            }
        };
        thread.start();
    }

//按时播放器信息触发进度条更新
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 0) {

                    if (!mediaPlayer.isPlaying())
                        return;
                    int position = mediaPlayer.getCurrentPosition();
                    int time = mediaPlayer.getDuration();
                    int max = seekBar.getMax();
                    seekBar.setProgress(position * max / time);
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }
    };

    int width, height;

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {



    }

    @Override
    public void onCompletion(MediaPlayer mp) {


    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The loading spinner shows while the player buffers and hides when buffering ends.
        // Returning false leaves the event unhandled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                loading.setVisibility(View.VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                loading.setVisibility(View.GONE);

                break;

        }
        return false;
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("onError", "onError: " + what + ",eee:" + extra);
        // Returning false lets MediaPlayer go on to call onCompletion, which does nothing here.
        CustomeToast.showText(this, "ERROR:" + what);

        return false;
    }


}
