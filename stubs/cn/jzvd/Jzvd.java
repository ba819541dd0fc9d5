/* Stand-in for JiaoZiVideoPlayer (cn.jzvd) 6.x, not the served 6.4.1: only the members the app calls.
 * Jzvd: the player view. It shows the video on a TextureView and plays it through JZMediaManager's
 * android.media.MediaPlayer; its start button starts playing. Views are made in code. */
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Jzvd extends FrameLayout {
    static final String TAG = "JZVD";

    static final int CURRENT_STATE_NORMAL = 0;
    static final int CURRENT_STATE_PREPARING = 1;
    static final int CURRENT_STATE_PLAYING = 3;

    /** Set by the app so a network video plays off Wi-Fi without asking; this stand-in never asks. */
    public static boolean WIFI_TIP_DIALOG_SHOWED = false;
    /** Time (ms) of the last switch into or out of full screen; the app sets it when it starts the player. */
    public static long CLICK_QUIT_FULLSCREEN_TIME = 0;

    public ImageView startButton;
    public JZDataSource jzDataSource;

    int currentState = CURRENT_STATE_NORMAL;

    public Jzvd(Context context) {
        super(context);
        init(context);
    }

    public Jzvd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        setBackgroundColor(Color.BLACK);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                JZMediaManager.instance().setSurfaceTexture(surface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (JZMediaManager.instance().surfaceTexture == surface) {
                    JZMediaManager.instance().setSurfaceTexture(null);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentState == CURRENT_STATE_NORMAL) {
                    startVideo();
                }
            }
        });
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Sets what to play; screen 0 is the normal (in-layout) window, the only one here. Stops it if it plays. */
    public void setUp(JZDataSource jzDataSource, int screen) {
        Log.d(TAG, "setUp " + jzDataSource + " screen " + screen);
        if (JZMediaManager.instance().jzvd == this) {
            JZMediaManager.instance().releaseMediaPlayer();
        }
        this.jzDataSource = jzDataSource;
        currentState = CURRENT_STATE_NORMAL;
    }

    /** Opens the data source on the shared MediaPlayer and prepares it; playing starts once it is prepared. */
    void startVideo() {
        if (jzDataSource == null || jzDataSource.getCurrentUrl() == null) {
            Log.e(TAG, "startVideo: no url, nothing to play");
            return;
        }
        currentState = CURRENT_STATE_PREPARING;
        try {
            JZMediaManager.instance().prepare(this, jzDataSource);
        } catch (Exception e) {
            Log.e(TAG, "startVideo: cannot open " + jzDataSource, e);
            JZMediaManager.instance().releaseMediaPlayer();
        }
    }

    /** The MediaPlayer is prepared: seek to the saved position of this url, if any, and play. */
    void onPrepared(MediaPlayer mp) {
        long saved = JZUtils.getSavedProgress(getContext(), jzDataSource.getCurrentUrl());
        Log.d(TAG, "onPrepared duration " + mp.getDuration() + " saved position " + saved);
        if (saved > 0 && saved < mp.getDuration()) {
            mp.seekTo((int) saved);
        }
        mp.start();
        currentState = CURRENT_STATE_PLAYING;
    }

    /** The MediaPlayer played to the end: it is released and the player is told. */
    void onAutoCompletion() {
        // The library's onAutoCompletion also saves position 0 for the url and leaves the view in
        // its auto-complete state. This stub does neither, so a position kept earlier stays, and
        // the state ends as normal.
        Log.d(TAG, "onAutoCompletion " + jzDataSource);
        JZMediaManager.instance().releaseMediaPlayer();
        onStateAutoComplete();
    }

    /** JZMediaManager let go of the MediaPlayer that played for this view. */
    void onMediaReleased() {
        currentState = CURRENT_STATE_NORMAL;
    }

    /** Called once the video has played to its end. */
    void onStateAutoComplete() {
    }

    /** Hides the support action bar of the activity and makes its window full screen. */
    public static void hideSupportActionBar(Context context) {
        Activity activity = JZUtils.scanForActivity(context);
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setShowHideAnimationEnabled(false);
                ab.hide();
            }
        }
        if (activity != null) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Back key: a player would leave a full-screen or tiny window here and return true. This stand-in
     * plays only in the window it is laid out in, so there is none to leave and back is the caller's.
     */
    public static boolean backPress() {
        return false;
    }

    /** Stops whatever plays, keeping a playing video's position for the next start of the same url. */
    public static void releaseAllVideos() {
        // The library's releaseAllVideos does nothing within a short delay after
        // CLICK_QUIT_FULLSCREEN_TIME. This stub ignores that time and always releases, so setting
        // it when the player starts changes nothing here.
        Log.d(TAG, "releaseAllVideos");
        JZMediaManager m = JZMediaManager.instance();
        if (m.jzvd != null && m.jzvd.currentState == CURRENT_STATE_PLAYING) {
            JZUtils.saveProgress(m.jzvd.getContext(), m.jzvd.jzDataSource.getCurrentUrl(), m.getCurrentPosition());
        }
        m.releaseMediaPlayer();
    }
}
