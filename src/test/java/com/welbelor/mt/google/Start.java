package com.welbelor.mt.google;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start (README): launches MainActivity under Robolectric as a device would, and prints
 * what the shell logged and every message that reached the game. Not part of the test run: start it
 * with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        print("MainActivity started: " + controller.get());
        controller.pause().stop().destroy();
    }

    private static void print(String step) {
        System.out.println("== " + step);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("MT4-KR") || item.tag.equals("unity-android") || item.tag.equals("Unity")) {
                System.out.println("   log " + item.tag + ": " + item.msg);
            }
        }
        for (String message : UnityPlayer.messages) {
            System.out.println("   to Unity: " + message);
        }
        ShadowLog.clear();
        UnityPlayer.messages.clear();
    }
}
