/*
 * Plays one video full screen and reports the outcome to its caller. onCreate hides the system
 * bars and reads the source and skip flag from the launching intent through initData. onResume
 * calls init, which sets up JzvdStd, starts playback and registers a completion callback.
 * Completion, a tap when skipping is allowed, and back press all report through setResult(), which
 * releases the media player and finishes. onPause releases all videos, and the next onResume sets
 * playback up again.
 */
package com.zenranex.videoviewsdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import cn.jzvd.JZDataSource;
import cn.jzvd.JZMediaManager;
import cn.jzvd.JZUtils;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;

/**
 * Full-screen activity that plays one video with JzvdStd. It returns VIDEO_RESULT_CODE with an
 * "isPlayerFinish" extra, then closes.
 */
public class StartActivity extends AppCompatActivity {
    Object videoSource;
    /**
     * GameSDK compares the result code against this value, and VideoViewControler uses the same
     * number.
     */
    public static final int VIDEO_RESULT_CODE = 800036;
    String TAG = "ShowActivity";

    Context context;
    long firstClick;
    long secondClick;
    /**
     * Set in initData; when false, taps and back press do not end playback.
     */
    Boolean isAllowed = true;
    Boolean isPlayerFinish = false;
    int count = 0;
    int index; // 1: path 2: assets/file

    // 播放器
    JzvdStd jzVideoPlayerStandard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("StartActivity", "onCreate");
        //隐藏虚拟按键
        hideSystemNavigationBar();
        setContentView(R.layout.custom_video_view);
        jzVideoPlayerStandard = findViewById(R.id.lj_custom_video_view);
        this.context = this;
        // 设置播放资源
        initData();

    }

    /**
     * 隐藏虚拟按键
     */
    private void hideSystemNavigationBar() {
        // From API 12 to 18 only the navigation bar is hidden; from KitKat on, immersive sticky
        // also hides the status bar and keeps both hidden after a swipe briefly shows them. Older
        // versions change nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }


    }

    /**
     * 设置播放地址；action 为 "1" 时允许跳过播放。
     */
    public void initData() {
        Intent intent = getIntent();
        // A null action compares as not equal, so a missing action means the video can't be
        // skipped.
        isAllowed = "1".equals(intent.getAction());
        index = intent.getIntExtra("INDEX", 0);
        String uri = intent.getStringExtra("TEXT");
        Log.d("StartActivity", "uri：" + uri);
        // Index 1 passes the uri string to the player, and index 2 opens an asset descriptor. Any
        // other index leaves videoSource null.
        if (index == 1) {
            this.videoSource = uri;
        } else if (index == 2) {
            try {
                videoSource = getAssets().openFd(uri);
            } catch (Exception e) {
                Log.e("StartActivity", "getAssets is null,请检查Assets文件夹");
            }
        } else {
            Log.e("StartActivity", "index is 0,请设置index参数");
        }
    }

    /**
     * Runs on every onResume, so coming back to the activity sets the player up and starts it
     * again.
     */
    public void init() {
        try {
            // 全屏
            Jzvd.hideSupportActionBar(context);
            jzVideoPlayerStandard.setUp(new JZDataSource(videoSource, index), 0);
            //隐藏视频播放器上所有控件
            jzVideoPlayerStandard.setAllControlsVisiblity(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE, View.GONE);
            jzVideoPlayerStandard.tinyBackImageView.setVisibility(View.GONE);
            //隐藏视频播放器加载条
            jzVideoPlayerStandard.loadingProgressBar.setVisibility(View.GONE);
            //隐藏视频播放器电池电量时间等布局
            jzVideoPlayerStandard.batteryTimeLayout.setVisibility(View.GONE);
            //隐藏清晰度按钮
            jzVideoPlayerStandard.clarity.setVisibility(View.GONE);
            //保证视频播放时间与Jzvd.backPress（）方法的时间对比
            JzvdStd.CLICK_QUIT_FULLSCREEN_TIME = System.currentTimeMillis();
            // Clicking the start button begins playback without user input.
            jzVideoPlayerStandard.startButton.performClick();
            // The callback passes on the player's own finished flag and ends the activity through
            // setResult().
            jzVideoPlayerStandard.setPlayerCallback(new JzvdStd.PlayerCallback() {
                @Override
                public void complete(Boolean isPlayerFinish) {
                    StartActivity.this.isPlayerFinish = isPlayerFinish;
                    setResult();
                }
            });
        } catch (Exception e) {
            // Playback can't start: the caller gets the unfinished result instead of waiting.
            setResult(VIDEO_RESULT_CODE, new Intent().putExtra("isPlayerFinish", false));
            finish();
        }

    }

    void setResult() {
        // Releases the shared media player before finishing, stores progress 0 for the current
        // URL, then returns the flag with VIDEO_RESULT_CODE.
        JZMediaManager.instance().releaseMediaPlayer();
        JZUtils.saveProgress(context, jzVideoPlayerStandard.jzDataSource.getCurrentUrl(), 0);
        Intent intent = new Intent();
        intent.putExtra("isPlayerFinish", isPlayerFinish);
        setResult(VIDEO_RESULT_CODE, intent);
        finish();
    }

    public void skipIfAllowed() {
        if (isAllowed) {
            isPlayerFinish = false;
            setResult();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before normal dispatch, so the activity may already be finishing when the touched
        // view gets the event.
        skipOnTouchUp(ev);
        return super.dispatchTouchEvent(ev);
    }

    Boolean skipOnTouchUp(MotionEvent event) {
        // Any ACTION_UP calls skipIfAllowed, so a single tap ends the video when skipping is
        // allowed.
        if (MotionEvent.ACTION_UP == event.getAction()) {
            skipIfAllowed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // With skipping disallowed, back does nothing at all.
        if (!isAllowed) {
            return;
        }
        isPlayerFinish = false;
        // setResult() already finishes the activity; Jzvd.backPress only decides whether the
        // default back handling also runs.
        this.setResult();
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "StartActivity =======>> onPause:" + getRequestedOrientation() + "===" + getResources().getConfiguration().orientation);
        // Stops playback whenever the activity leaves the foreground, and init in onResume starts
        // it again.
        Jzvd.releaseAllVideos();
    }

    @Override
    public void finish() {
        // Skipping the transition after super.finish removes the exit animation on every close,
        // including those from setResult().
        super.finish();
        //定义Activity销毁动画的方法
        overridePendingTransition(0, 0);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes without setting a result, so the caller gets the default result code and
            // GameSDK sends nothing to Unity.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e(TAG, "StartActivity =======>> onConfigurationChanged:" + getRequestedOrientation() + "===" + getResources().getConfiguration().orientation);
        // Both orientations are only logged, and the layout is left unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
        } else {//竖屏
            Log.e(TAG, "ShowActivity =======>>getRequestedOrientation:" + getRequestedOrientation());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "StartActivity =======>> onResume:" + getRequestedOrientation() + "===" + getResources().getConfiguration().orientation);
        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e(TAG, "StartActivity =======>> onStart:" + getRequestedOrientation() + "===" + getResources().getConfiguration().orientation);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.e(TAG, "StartActivity =======>> onRestart:" + getRequestedOrientation() + "===" + getResources().getConfiguration().orientation);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "StartActivity =======>> onStop:" + getRequestedOrientation() + "===" + getResources().getConfiguration().orientation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "StartActivity =======>> onDestroy:" + getRequestedOrientation() + getResources().getConfiguration().orientation);
    }

}
