/* Stand-in for JiaoZiVideoPlayer (cn.jzvd) 6.x, not the served 6.4.1: only the members the app calls.
 * Jzvd: the player view. It shows the video on a TextureView and plays it through JZMediaManager's
 * android.media.MediaPlayer; its start button starts, pauses and resumes. Views are made in code. */
package cn.jzvd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Toast;

public class Jzvd extends FrameLayout {
    static final String TAG = "JZVD";

    static final int CURRENT_STATE_NORMAL = 0;
    static final int CURRENT_STATE_PREPARING = 1;
    static final int CURRENT_STATE_PLAYING = 3;
    static final int CURRENT_STATE_PAUSE = 5;
    static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    static final int CURRENT_STATE_ERROR = 7;

    /** backPress() does nothing within this many ms of CLICK_QUIT_FULLSCREEN_TIME. */
    static final long FULL_SCREEN_NORMAL_DELAY = 300;

    /** When true, a network url plays off Wi-Fi without asking first. */
    public static boolean WIFI_TIP_DIALOG_SHOWED = false;
    /** Time (ms) of the last switch into or out of full screen; the app sets it when it starts the player. */
    public static long CLICK_QUIT_FULLSCREEN_TIME = 0;

    public ImageView startButton;
    public JZDataSource jzDataSource;

    int currentState = CURRENT_STATE_NORMAL;
    int currentScreen = 0;
    FrameLayout textureViewContainer;
    TextureView textureView;
    int videoWidth;
    int videoHeight;
    /** Counts startVideo() calls, so a late error report from an older start is dropped. */
    int startCount;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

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
        textureViewContainer = new FrameLayout(context);
        addView(textureViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textureView = new TextureView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Fit the video's aspect ratio inside the space given.
                int w = getDefaultSize(videoWidth, widthMeasureSpec);
                int h = getDefaultSize(videoHeight, heightMeasureSpec);
                if (videoWidth > 0 && videoHeight > 0 && w > 0 && h > 0) {
                    if ((long) videoWidth * h > (long) w * videoHeight) {
                        h = (int) ((long) w * videoHeight / videoWidth);
                    } else {
                        w = (int) ((long) h * videoWidth / videoHeight);
                    }
                }
                setMeasuredDimension(w, h);
            }
        };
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
                JZMediaManager m = JZMediaManager.instance();
                if (m.surfaceTexture == surface) {
                    m.setSurfaceTexture(null);
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        textureViewContainer.addView(textureView,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartButtonClick();
            }
        });
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Sets what to play; screen 0 is the normal (in-layout) window. Stops this player if it was playing. */
    public void setUp(JZDataSource jzDataSource, int screen) {
        Log.d(TAG, "setUp " + jzDataSource + " screen " + screen);
        if (JZMediaManager.instance().jzvd == this) {
            JZMediaManager.instance().releaseMediaPlayer();
        }
        this.jzDataSource = jzDataSource;
        this.currentScreen = screen;
        setState(CURRENT_STATE_NORMAL);
    }

    /** Start button: starts (or restarts) from the normal, completed or error state; pauses and resumes. */
    void onStartButtonClick() {
        Log.d(TAG, "startButton clicked in state " + currentState);
        switch (currentState) {
            case CURRENT_STATE_PLAYING:
                JZMediaManager.instance().pause();
                setState(CURRENT_STATE_PAUSE);
                break;
            case CURRENT_STATE_PAUSE:
                JZMediaManager.instance().start();
                setState(CURRENT_STATE_PLAYING);
                break;
            case CURRENT_STATE_PREPARING:
                break;
            default:
                if (needsWifiTip()) {
                    showWifiDialog();
                } else {
                    startVideo();
                }
        }
    }

    boolean needsWifiTip() {
        if (WIFI_TIP_DIALOG_SHOWED || jzDataSource == null || !(jzDataSource.getCurrentUrl() instanceof String)) {
            return false;
        }
        String url = (String) jzDataSource.getCurrentUrl();
        return (url.startsWith("http:") || url.startsWith("https:")) && !JZUtils.isWifiConnected(getContext());
    }

    void showWifiDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage("You are not on Wi-Fi. Play the video anyway?")
                .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WIFI_TIP_DIALOG_SHOWED = true;
                        startVideo();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Opens the data source on the shared MediaPlayer and prepares it; playing starts once it is prepared. */
    void startVideo() {
        final int myStart = ++startCount;
        if (jzDataSource == null || jzDataSource.getCurrentUrl() == null) {
            Log.e(TAG, "startVideo: no url");
            Toast.makeText(getContext(), "No url", Toast.LENGTH_SHORT).show();
            failLater(myStart, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            return;
        }
        setState(CURRENT_STATE_PREPARING);
        try {
            JZMediaManager.instance().prepare(this, jzDataSource);
        } catch (Exception e) {
            Log.e(TAG, "startVideo: cannot open " + jzDataSource, e);
            failLater(myStart, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** A start that failed at once is reported like a MediaPlayer error, after the caller's current work. */
    void failLater(final int myStart, final int what) {
        if (JZMediaManager.instance().jzvd == this) {
            JZMediaManager.instance().releaseMediaPlayer();
        }
        setState(CURRENT_STATE_ERROR);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (startCount == myStart && currentState == CURRENT_STATE_ERROR) {
                    onStateError(what, 0);
                }
            }
        });
    }

    /** The MediaPlayer is prepared: seek to the saved position of this url, if any, and play. */
    void onPrepared() {
        JZMediaManager m = JZMediaManager.instance();
        long saved = JZUtils.getSavedProgress(getContext(), jzDataSource.getCurrentUrl());
        long duration = m.getDuration();
        Log.d(TAG, "onPrepared duration " + duration + " saved position " + saved);
        if (saved > 0 && (duration <= 0 || saved < duration)) {
            m.seekTo(saved);
        }
        m.start();
        setState(CURRENT_STATE_PLAYING);
    }

    /** The MediaPlayer played to the end: the saved position goes back to 0 and the player is released. */
    void onAutoCompletion() {
        Log.d(TAG, "onAutoCompletion " + jzDataSource);
        setState(CURRENT_STATE_AUTO_COMPLETE);
        JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(), 0);
        JZMediaManager.instance().releaseMediaPlayer();
        onStateAutoComplete();
    }

    void onError(int what, int extra) {
        Log.e(TAG, "onError " + what + "," + extra + " " + jzDataSource);
        setState(CURRENT_STATE_ERROR);
        JZMediaManager.instance().releaseMediaPlayer();
        onStateError(what, extra);
    }

    /** JZMediaManager let go of the MediaPlayer that played for this view. */
    void onMediaReleased() {
        if (currentState == CURRENT_STATE_PREPARING || currentState == CURRENT_STATE_PLAYING
                || currentState == CURRENT_STATE_PAUSE) {
            setState(CURRENT_STATE_NORMAL);
        }
    }

    void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        textureView.requestLayout();
    }

    /** Keeps the position of a playing or paused video, so that the next start of this url goes on from there. */
    void saveProgressIfPlaying() {
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
            JZUtils.saveProgress(getContext(), jzDataSource.getCurrentUrl(),
                    JZMediaManager.instance().getCurrentPosition());
        }
    }

    void setState(int state) {
        currentState = state;
        startButton.setImageResource(state == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    /** Called once the video has played to its end. */
    void onStateAutoComplete() {
    }

    /** Called once the video cannot be played. */
    void onStateError(int what, int extra) {
    }

    /** Hides the support (or framework) action bar of the activity and makes its window full screen. */
    public static void hideSupportActionBar(Context context) {
        Activity activity = JZUtils.scanForActivity(context);
        if (activity == null) {
            return;
        }
        if (activity instanceof AppCompatActivity) {
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setShowHideAnimationEnabled(false);
                ab.hide();
            }
        } else if (activity.getActionBar() != null) {
            activity.getActionBar().hide();
        }
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Back key: a player would leave a full-screen or tiny window here and return true. This stand-in
     * plays only in the window it is laid out in, so there is none to leave and back is the caller's.
     */
    public static boolean backPress() {
        if (System.currentTimeMillis() - CLICK_QUIT_FULLSCREEN_TIME < FULL_SCREEN_NORMAL_DELAY) {
            Log.d(TAG, "backPress within " + FULL_SCREEN_NORMAL_DELAY + " ms of a screen switch");
            return false;
        }
        return false;
    }

    /** Stops whatever plays, keeping its position for the next start of the same url. */
    public static void releaseAllVideos() {
        Log.d(TAG, "releaseAllVideos");
        JZMediaManager m = JZMediaManager.instance();
        if (m.jzvd != null) {
            m.jzvd.saveProgressIfPlaying();
        }
        m.releaseMediaPlayer();
    }
}
