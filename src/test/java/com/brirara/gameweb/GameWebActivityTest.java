/*
 * Robolectric test of MainActivity's in-app web panel and its back-key handling. setUp clears
 * UnityPlayer's recorded messages and takes the UnityPlayer view as the first child of the content
 * view. The single test then walks through opening the panel with a title, closing it with the
 * back button or the back key, the Unity close message, back keys that go to the game, and opening
 * an external URL through an ACTION_VIEW intent.
 */
package com.brirara.gameweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mt.google.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GameWebActivityTest {
    private MainActivity activity;
    private UnityPlayer player;

    @Before
    public void setUp() {
        // messages is static, so it is cleared before each test to keep earlier messages out of
        // the assertions.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void webPanelShowsThePageAndClosesBackToTheGame() {
        TextView title = (TextView) activity.findViewById(R.id.TitleView);
        View backButton = activity.findViewById(R.id.Back_btn);

        activity.LoadUrl("https://example.com/news", "News");
        assertEquals(View.VISIBLE, activity.lineLayout.getVisibility());
        assertEquals("News", title.getText().toString());
        assertEquals("https://example.com/news", shadowOf(activity.webView).getLastLoadedUrl());
        backButton.performClick();
        assertEquals(View.GONE, activity.lineLayout.getVisibility());
        // Closing hides the panel and also loads about:blank into the web view.
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());

        // A held back key (repeat) is not the panel's: it goes to the game and the panel stays.
        activity.LoadUrl("https://example.com/help");
        // Loading without a title shows an empty title rather than keeping News.
        assertEquals("", title.getText().toString());
        KeyEvent held = KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), 0, 1);
        activity.dispatchKeyEvent(held);
        assertEquals(View.VISIBLE, activity.lineLayout.getVisibility());
        assertEquals(Collections.singletonList(held), player.injectedEvents);
        // A fresh back press with no repeat is consumed by the panel and closes it. injectedEvents
        // stays at one, so the game never receives it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, activity.lineLayout.getVisibility());
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(1, player.injectedEvents.size());

        // Unity hears of the close only when both object and function are given.
        activity.LoadUrl("https://example.com/a", "A", "WebBridge", "");
        backButton.performClick();
        activity.LoadUrl("https://example.com/b", "B", "WebBridge", "OnWebClosed");
        backButton.performClick();
        activity.LoadUrl("https://example.com/c", "C", "WebBridge", "OnWebClosed");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the b and c opens set both names, so exactly two messages are expected, each with
        // an empty third part. The a open, with an empty function name, sends nothing.
        assertEquals(Arrays.asList("WebBridge / OnWebClosed / ", "WebBridge / OnWebClosed / "), UnityPlayer.messages);

        // With no panel shown, the back key is the game's.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.dispatchKeyEvent(back));
        assertSame(back, player.injectedEvents.get(player.injectedEvents.size() - 1));

        activity.OpenUrl("https://example.com/store");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/store"), view.getData());
    }
}
