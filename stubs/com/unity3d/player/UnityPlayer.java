/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). Unity is the host of
 * this app and is not rebuilt: this plain view takes what the activity hands the engine (lifecycle,
 * input, focus, configuration) and keeps it, and UnitySendMessage logs and keeps every message the
 * Java side sends to the game, so a run shows what reached it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    /** The activity hosting the player; plug-ins reach the game's activity through it. */
    public static Activity currentActivity;

    /** Every message sent to the game, as "object / method / message", in order. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public final List<InputEvent> injectedEvents = new ArrayList<InputEvent>();
    public boolean paused = true;
    public boolean quit;
    public boolean windowFocused;
    public Configuration configuration;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * In Unity this calls the named method on the game object in the running game; this stub only
     * logs the line and adds it to messages.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " / " + method + " / " + message;
        Log.i(TAG, "UnitySendMessage: " + line);
        messages.add(line);
    }

    /**
     * Unity pauses and resumes the engine here; this stub only sets the flag.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void quit() {
        quit = true;
        paused = true;
    }

    public void configurationChanged(Configuration newConfig) {
        configuration = newConfig;
    }

    public void windowFocusChanged(boolean hasFocus) {
        windowFocused = hasFocus;
    }

    /** The engine consumes every input event it is given. */
    public boolean injectEvent(InputEvent event) {
        injectedEvents.add(event);
        return true;
    }
}
