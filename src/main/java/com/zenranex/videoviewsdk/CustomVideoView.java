/*
 * A VideoView whose measured size fills the space its parent offers instead of keeping the video's
 * aspect ratio.
 */
package com.zenranex.videoviewsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

    String TAG = "CustomVideoView";
    private Context mContext;
    private int width;
    private int height;

    public CustomVideoView(Context context) {
        super(context);
        this.mContext = context;
        Log.d(TAG, "CustomVideoView init");
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // getDefaultSize(0, spec) returns the spec size for EXACTLY and AT_MOST and 0 for
        // UNSPECIFIED. A parent offering at most 1080 by 1920 therefore gets 1080 by 1920,
        // replacing the size super.onMeasure set and stretching the video.
        int widthSize = getDefaultSize(0,widthMeasureSpec);
        int heightSize = getDefaultSize(0,heightMeasureSpec);




        Log.d(TAG, "CustomVideoView width:" + widthSize + "  height:" + heightSize);

        this.setMeasuredDimension(widthSize, heightSize);
    }

    public void setMeasure(int w,int h){
        width = w;
        height = h;

    }

}
