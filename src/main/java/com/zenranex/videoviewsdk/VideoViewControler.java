/*
 * Drives a CustomVideoView inside a host activity and ends that activity with a result.
 * startPlayer sets a completion listener and a double-tap listener, both of which call setResult,
 * then starts playback. The result carries the same code and extra key that StartActivity returns.
 * The host forwards onConfigurationChanged and onKeyDown, and the playback methods act only once
 * startPlayer has set videoView.
 */
package com.zenranex.videoviewsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;

public class VideoViewControler {
    public static final String RESULT_IS_PLAYER_FINISH="isPlayerFinish";
    String TAG="VideoViewControler";
    public static final int VIDEO_RESULT_CODE = 800036;
    Activity context;

    /**
     * Set by startPlayer, and only "1" lets a double tap or onKeyDown end playback early.
     */
    Boolean isAllowed=true;
    Boolean isPlayerFinish=false;
    CustomVideoView videoView;



    public VideoViewControler(Activity activity){
        this.context=activity;
    }

    public void startPlayer(String uri,String skippable,CustomVideoView videoView){
        startPlayer(Uri.parse(uri), skippable, videoView);
    }

    public void startPlayer(Uri uri, String skippable, CustomVideoView videoView) {
        Log.d(TAG,"VideoViewControler startPlayer");
        this.videoView=videoView;
        isAllowed = "1".equals(skippable);

        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end is the only path that reports true.
                isPlayerFinish = true;
                setResult();
            }
        });
        this.videoView.setOnTouchListener(new DoubleTouch(mOnDoubleTouchClickListener));
        // The listeners are attached before setVideoURI and start, so completion and taps are
        // caught from the start of playback.
        this.videoView.setVideoURI(uri);
        this.videoView.start();
        this.videoView.requestFocus();
    }

    void setResult(){
        Intent intent = new Intent();
        intent.putExtra(RESULT_IS_PLAYER_FINISH, isPlayerFinish);
        context.setResult(VIDEO_RESULT_CODE, intent);
        context.finish();

    }




    //双击,1秒之内
    DoubleTouch.DoubleTouchListener mOnDoubleTouchClickListener
            = new DoubleTouch.DoubleTouchListener() {
        @Override
        public void onDoubleTouch() {
            if (isAllowed) {
                isPlayerFinish=false;
                setResult();
            }
        }
    };


    //让VideoView  全屏
    public void setVideoScreenSize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        videoView.setLayoutParams(layoutParams);

    }


    //衡屏 竖屏 设置划VideoView的宽度
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the activity's current orientation, not newConfig. Both branches reset the view to
        // WRAP_CONTENT; landscape switches the window to fullscreen and portrait leaves
        // fullscreen.
        if (this.context.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setVideoScreenSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.setVideoScreenSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    //点击虚拟影藏按钮   影藏视频源，是退出Activity
    public boolean onKeyDown() {
        // Returns true after finishing so the host can treat the key as handled, and false when
        // skipping is disallowed, leaving the key to the host.
        if (isAllowed) {
            isPlayerFinish = false;
            this.setResult();
            return true;
        }

        return false;
    }




    public void onDestroy() {
    }


    public  void start() {
        if (videoView != null) {
            videoView.start();
        }
    }



    public  void stopPlayer() {
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }


    public  void pausePlayer() {
        if (videoView != null) {
            videoView.pause();
        }
    }


    public void resumePlayer() {
        if (videoView != null) {
            videoView.resume();
        }
    }

    public void startPlayer() {
        if (videoView != null) {
            videoView.start();
        }
    }

    /**
     * Returns null, not false, before startPlayer has been called.
     */
    public Boolean isPlaying() {
        if (videoView != null) {
            return videoView.isPlaying();
        }
        return null;
    }


    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5 px.
     */
    static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


}
