/*
 * Runs one scripted session in order: GameRun.launch brings MainActivity up, each plugin call is
 * followed by reached(), and print() dumps and then clears the captured logs and Unity messages.
 * Because of that clearing, each step shows only its own output. Robolectric starts no activity by
 * itself, so the notice step builds HostActivity and InAppBrowserActivity by hand from the intents
 * they send. It also hands the browser's result back by hand. At the end the requests
 * PlatformServer recorded are listed.
 */
package com.welbelor.mt.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.ui.InAppBrowserActivity;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.PlatformServer;

/**
 * The app's start (README): starts the platform stand-in server, launches MainActivity under
 * Robolectric as a device would, then does what a game does first — MocaaUnityPlugin.initialize,
 * login("GUEST"), showNotice — and prints every message that reaches the game. Not part of the test
 * run: start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Handed as one JSON string to MocaaUnityPlugin.initialize.
     */
    private static final String CONFIG = "{\"CLIENT_ID\":\"mt4-client\",\"CLIENT_SECRET\":\"mt4-secret\","
            + "\"SERVICE_CODE\":\"MT4\",\"SERVER_MODE\":\"SERVER_ALPHA\",\"STORE_TYPE\":\"playstore\"}";

    @Test
    public void start() throws Exception {
        MainActivity activity = GameRun.launch();
        print("platform stand-in server started; MainActivity launched");

        MocaaUnityPlugin.initialize(CONFIG);
        reached("ReceivedCallBackInitialize");

        MocaaUnityPlugin.login("GUEST");
        reached("ReceivedCallBackLogin");

        MocaaUnityPlugin.showNotice();
        // Takes the intent MainActivity sent and builds HostActivity from it, and then builds
        // InAppBrowserActivity from the intent HostActivity started for a result.
        Intent host = shadowOf(activity).getNextStartedActivity();
        ActivityController<HostActivity> hostController = Robolectric.buildActivity(HostActivity.class, host).setup();
        Intent browser = shadowOf(hostController.get()).getNextStartedActivityForResult().intent;
        InAppBrowserActivity page = Robolectric.buildActivity(InAppBrowserActivity.class, browser).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webContentView);
        print("notice page open: " + shadowOf(webView).getLastLoadedUrl());
        // The player closes the notice.
        page.findViewById(R.id.btnCloseWindow).performClick();
        // The canceled result is given to HostActivity by hand, after the close button, and only
        // then is the ShowNotice callback awaited.
        shadowOf(hostController.get()).receiveResult(browser, Activity.RESULT_CANCELED, null);
        reached("ReceivedCallBackShowNotice");

        System.out.println("== the stand-in server got:");
        // Prints only the host and path of each request PlatformServer recorded during the run.
        for (PlatformServer.Request request : PlatformServer.requests) {
            System.out.println("   " + request.host + request.path);
        }
    }

    private static void reached(String method) throws Exception {
        // The object and method form the message's prefix, and whatever awaitMessage returns for
        // it is printed as the payload after that prefix.
        String json = GameRun.awaitMessage("MocaaGameObject / " + method + " / ");
        print("game called MocaaUnityPlugin; to Unity: MocaaGameObject / " + method + " / " + json);
    }

    private static void print(String step) {
        System.out.println("== " + step);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these two tags are printed, but logs under every tag are cleared below.
            if (item.tag.equals("MT4-KR") || item.tag.equals("unity-android")) {
                System.out.println("   log " + item.tag + ": " + item.msg);
            }
        }
        for (String message : UnityPlayer.messages) {
            System.out.println("   to Unity: " + message);
        }
        // Clearing both lists after each step keeps the next step's output apart from this one's.
        ShadowLog.clear();
        UnityPlayer.messages.clear();
    }
}
