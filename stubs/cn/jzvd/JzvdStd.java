/* Stand-in for JiaoZiVideoPlayer (cn.jzvd) 6.x, not the served 6.4.1: only the members the app calls.
 * JzvdStd: the standard player view, Jzvd plus its plain controls (made in code) and the callback the
 * app's changed copy of 6.4.0 added: PlayerCallback.complete(true) when the video has played to its end,
 * complete(false) when it cannot be played. */
package cn.jzvd;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JzvdStd extends Jzvd {

    /** Told how the video ended: true when it played to its end, false when it could not be played. */
    public interface PlayerCallback {
        void complete(Boolean isPlayerFinish);
    }

    public ImageView tinyBackImageView;
    public ProgressBar loadingProgressBar;
    public LinearLayout batteryTimeLayout;
    public TextView clarity;

    LinearLayout topContainer;
    LinearLayout bottomContainer;
    ImageView thumbImageView;
    ProgressBar bottomProgressBar;
    TextView retryLayout;
    TextView videoCurrentTime;
    PlayerCallback playerCallback;

    public JzvdStd(Context context) {
        super(context);
    }

    public JzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void init(Context context) {
        super.init(context);
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(thumbImageView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        topContainer = new LinearLayout(context);
        topContainer.setOrientation(LinearLayout.HORIZONTAL);
        topContainer.setGravity(Gravity.CENTER_VERTICAL);
        tinyBackImageView = new ImageView(context);
        tinyBackImageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        tinyBackImageView.setVisibility(View.GONE);
        topContainer.addView(tinyBackImageView);
        View spacer = new View(context);
        topContainer.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        clarity = new TextView(context);
        clarity.setTextColor(Color.WHITE);
        clarity.setVisibility(View.GONE);
        topContainer.addView(clarity);
        batteryTimeLayout = new LinearLayout(context);
        batteryTimeLayout.setOrientation(LinearLayout.VERTICAL);
        videoCurrentTime = new TextView(context);
        videoCurrentTime.setTextColor(Color.WHITE);
        batteryTimeLayout.addView(videoCurrentTime);
        batteryTimeLayout.setVisibility(View.GONE);
        topContainer.addView(batteryTimeLayout);
        addView(topContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottomContainer = new LinearLayout(context);
        bottomContainer.setOrientation(LinearLayout.HORIZONTAL);
        bottomContainer.setVisibility(View.INVISIBLE);
        addView(bottomContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        bottomProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bottomProgressBar.setVisibility(View.INVISIBLE);
        addView(bottomProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        loadingProgressBar = new ProgressBar(context);
        loadingProgressBar.setVisibility(View.INVISIBLE);
        addView(loadingProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        retryLayout = new TextView(context);
        retryLayout.setText("Retry");
        retryLayout.setTextColor(Color.WHITE);
        retryLayout.setVisibility(View.INVISIBLE);
        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideo();
            }
        });
        addView(retryLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The start button stays above the other controls.
        startButton.bringToFront();
    }

    @Override
    public void setUp(JZDataSource jzDataSource, int screen) {
        super.setUp(jzDataSource, screen);
        videoCurrentTime.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
    }

    /** Sets the visibility (View.VISIBLE, INVISIBLE or GONE) of each of the seven controls. */
    public void setAllControlsVisiblity(int topCon, int bottomCon, int startBtn, int loadingPro,
                                        int thumbImg, int bottomPro, int retryLayout) {
        topContainer.setVisibility(topCon);
        bottomContainer.setVisibility(bottomCon);
        startButton.setVisibility(startBtn);
        loadingProgressBar.setVisibility(loadingPro);
        thumbImageView.setVisibility(thumbImg);
        bottomProgressBar.setVisibility(bottomPro);
        this.retryLayout.setVisibility(retryLayout);
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    @Override
    void onStateAutoComplete() {
        Log.d(TAG, "complete(true), callback " + (playerCallback != null));
        if (playerCallback != null) {
            playerCallback.complete(Boolean.TRUE);
        }
    }

    @Override
    void onStateError(int what, int extra) {
        Log.d(TAG, "complete(false) after error " + what + ", callback " + (playerCallback != null));
        if (playerCallback != null) {
            playerCallback.complete(Boolean.FALSE);
        }
    }
}
