/*
 * Launches MainActivity under Robolectric with setup() and checks what the launch wires to that
 * one activity: the application class, the video player's flag, Presto's scan, the Unity player as
 * content with the web panel hidden, GameSDK and the Facebook SDK. It then closes the activity and
 * checks that the scan stops and the player quits.
 */
package com.welbelor.mt.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.bishopsoft.Presto.SDK.Presto;
import com.facebook.FacebookSdk;
import com.unity3d.player.UnityPlayer;
import com.zenranex.mt4.GameSDK;

import cn.jzvd.JzvdStd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsTheShellAndLifecyclePassesThroughWithoutAnSdk() {
        // setup() drives create, start, postCreate, resume and visible, so every check below sees
        // a resumed activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(JzvdStd.WIFI_TIP_DIALOG_SHOWED);
        assertTrue(Presto.getInstance().isScanning());
        assertSame(activity, Presto.getInstance().getActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        // The Unity player is the content, and the web panel is laid over it, hidden.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        UnityPlayer player = (UnityPlayer) content.getChildAt(0);
        assertFalse(player.paused);
        assertEquals(View.GONE, activity.lineLayout.getVisibility());
        assertSame(activity, GameSDK.gameActivity);
        assertTrue(FacebookSdk.isInitialized());
        assertEquals("100000000000001", FacebookSdk.getApplicationId());

        // The chain closes the activity in a device's order, and the checks after it read what
        // destroy leaves: Presto no longer scanning and the player's quit flag set.
        controller.pause().stop().destroy();
        assertFalse(Presto.getInstance().isScanning());
        assertTrue(player.quit);
    }
}
