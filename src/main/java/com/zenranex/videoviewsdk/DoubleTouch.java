/*
 * A touch listener that calls its DoubleTouchListener when two presses land less than a second
 * apart.
 */
package com.zenranex.videoviewsdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * 双击
 */
public class DoubleTouch implements View.OnTouchListener {
    int count = 0;
    long firstClick;
    long secondClick;
    DoubleTouchListener listener;

    public DoubleTouch(DoubleTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN counts. Presses at 0 ms and 700 ms fire and reset; with 0 and 1500 the
        // second becomes the new first, so another press at 2200 fires.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            count++;
            if (1 == count) {
                firstClick = System.currentTimeMillis();
            } else if (2 == count) {
                secondClick = System.currentTimeMillis();
                if (secondClick - firstClick < 1000) {
                    if (listener != null) {
                        listener.onDoubleTouch();
                    }
                    count = 0;
                    firstClick = 0;
                } else {
                    firstClick = secondClick;
                    count = 1;
                }
                secondClick = 0;
            }
        }
        // Returning true consumes every event, so the view's own touch handling never sees them.
        return true;
    }

    public interface DoubleTouchListener {
        void onDoubleTouch();
    }


}
