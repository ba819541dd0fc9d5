/* Stand-in for JiaoZiVideoPlayer (cn.jzvd) 6.x, not the served 6.4.1: only the members the app calls.
 * JzvdStd: the standard player view, Jzvd plus its plain controls (made in code) and the callback the
 * app's changed copy of 6.4.0 added: PlayerCallback.complete(true) when the video has played to its end. */
package cn.jzvd;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class JzvdStd extends Jzvd {

    /** Told that the video has played to its end (true). */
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
        addView(thumbImageView, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        topContainer = new LinearLayout(context);
        tinyBackImageView = new ImageView(context);
        tinyBackImageView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        topContainer.addView(tinyBackImageView);
        clarity = new TextView(context);
        topContainer.addView(clarity);
        batteryTimeLayout = new LinearLayout(context);
        topContainer.addView(batteryTimeLayout);
        addView(topContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        bottomContainer = new LinearLayout(context);
        addView(bottomContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        bottomProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(bottomProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        loadingProgressBar = new ProgressBar(context);
        addView(loadingProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        retryLayout = new TextView(context);
        retryLayout.setText("Retry");
        retryLayout.setVisibility(View.INVISIBLE);
        addView(retryLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The start button stays above the other controls.
        startButton.bringToFront();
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
        // The library's JzvdStd also calls super and switches its controls to the completed look,
        // with the start button as replay and the bottom bar full. This stub only calls the
        // callback and leaves the controls as they were.
        Log.d(TAG, "complete(true), callback " + (playerCallback != null));
        if (playerCallback != null) {
            playerCallback.complete(Boolean.TRUE);
        }
    }
}
