/*
 * Checks the banner popups the plugin opens from the server's banner list: one browser per banner
 * ordered by priority, which controls each browser shows, the store link leaving for the store
 * app, the platform logs for view, link and close, and the "do not open today" choice. Banners are
 * queued in PlatformServer.banners before showBanner, and PopupRun finds the browsers and works
 * their controls. forgetDoNotOpenChoices runs after each test because a ticked choice would
 * otherwise hide a banner in a later test.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    /**
     * Base of every banner's content and link, so the asserted urls are built from it.
     */
    private static final String WEB = "https://web.platform.example";
    private MainActivity game;

    @After
    public void forgetDoNotOpenChoices() {
        // game is set by each test before the choice can be stored.
        PopupRun.forgetDoNotOpenChoices(game);
    }

    /**
     * Builds one banner as the server sends it: content is the page the browser loads, link the
     * page its link opens, and is_close_checkbox decides whether the second checkbox shows.
     */
    private static JSONObject banner(int id, int priority, boolean closeCheckbox) throws Exception {
        return new JSONObject().put("banner_id", id).put("banner_code", "B" + id).put("banner_type", "BNT001")
                .put("banner_name", "banner" + id).put("content", WEB + "/banner/" + id).put("link", WEB + "/event/" + id)
                .put("is_close_checkbox", closeCheckbox).put("priority", priority);
    }

    /** Waits for the banner platform logs to reach the server; returns "event id code" for each. */
    private static List<String> bannerLogs(int count) throws Exception {
        // Polls up to 4000 rounds of idling the main looper and sleeping 5 ms, about 20 seconds at
        // most, and stops once count logs have arrived.
        for (int wait = 0; wait < 4000 && PlatformServer.requestsTo("/v2/log/platform").size() < count; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        List<String> logs = new ArrayList<String>();
        for (PlatformServer.Request log : PlatformServer.requestsTo("/v2/log/platform")) {
            JSONObject content = log.json().getJSONObject("content");
            logs.add(content.getString("event_type") + " " + content.getInt("banner_id") + " " + content.getString("banner_code"));
        }
        // Sorted because the logs can arrive in any order, and the test compares the sorted list.
        Collections.sort(logs);
        return logs;
    }

    @Test
    public void bannersOpenOneBrowserEachByPriorityAndLogTheirViewLinkAndClose() throws Exception {
        game = GameRun.launchAndInitialize();
        MocaaUnityPlugin.showBanner();
        // With no banners the call still answers with an empty message after asking the server.
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowBanner / "));
        assertNotNull(PlatformServer.last("/v2/contents/banner"));

        // Banner 12 has priority 5 and banner 11 priority 1; the higher one opens first, so first
        // is banner 12.
        PlatformServer.banners.put(banner(11, 1, false)).put(banner(12, 5, true));
        MocaaUnityPlugin.showBanner();
        List<PopupRun.Browser> browsers = PopupRun.browsers(PopupRun.host(game));
        assertEquals(2, browsers.size());
        PopupRun.Browser first = browsers.get(0);
        PopupRun.Browser second = browsers.get(1);
        assertEquals(WEB + "/banner/12", first.url());
        assertEquals(WEB + "/banner/11", second.url());
        for (PopupRun.Browser browser : browsers) {
            assertFalse(browser.shows(R.id.layoutTop));
            assertTrue(browser.shows(R.id.layoutBottom));
            assertFalse(browser.shows(R.id.btnScrollTop));
            assertTrue(browser.shows(R.id.chkDontOpenToday));
            // Every banner page load carries the authorization header.
            assertNotNull(browser.web().getLastAdditionalHttpHeaders().get("X-WELBELOR-Authorization"));
        }
        assertTrue(first.shows(R.id.chkDontOpenNaver));
        // Only banner 12, built with is_close_checkbox true, shows the second checkbox.
        assertFalse(second.shows(R.id.chkDontOpenNaver));

        // Each page finishing loading leads to a view log in the list checked below.
        first.pageFinished(first.url());
        second.pageFinished(second.url());
        // The banner's link to the store leaves the browser for the store app.
        assertTrue(first.client().shouldOverrideUrlLoading(first.webView, "market://details?id=com.welbelor.mt4"));
        Intent store;
        // Skips any other activity the browser started until the ACTION_VIEW intent for the store.
        do {
            store = shadowOf(first.activity).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(store.getAction()));
        assertEquals("market://details?id=com.welbelor.mt4", store.getDataString());

        // Ticking "do not open today" before closing leaves banner 12 out of the next showing.
        first.click(R.id.chkDontOpenToday);
        first.click(R.id.btnCloseWindowBottom);
        first.returnToHost();
        // Closing one browser while another is still open sends no ShowBanner answer.
        assertFalse(UnityPlayer.messages.toString().contains("ShowBanner"));
        second.click(R.id.btnCloseWindowBottom);
        second.returnToHost();
        // Only after the last browser closes does Unity get the ShowBanner answer.
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowBanner / "));
        // Five logs: a view and a close for each banner and one link for banner 12, compared in
        // sorted order.
        assertEquals(Arrays.asList("close 11 B11", "close 12 B12", "link 12 B12", "view 11 B11", "view 12 B12"), bannerLogs(5));

        // The banner ticked "do not open today" is left out of the next showing.
        MocaaUnityPlugin.showBanner();
        browsers = PopupRun.browsers(PopupRun.host(game));
        assertEquals(1, browsers.size());
        assertEquals(WEB + "/banner/11", browsers.get(0).url());
    }

    @Test
    public void aStoreLinkWithoutAStoreAppLeavesTheBannerOpen() throws Exception {
        game = GameRun.launchAndInitialize();
        PlatformServer.banners.put(banner(11, 1, false));
        MocaaUnityPlugin.showBanner();
        PopupRun.Browser browser = PopupRun.browsers(PopupRun.host(game)).get(0);
        // With checkActivities on, startActivity throws when no activity resolves the intent, as
        // when no store app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(browser.client().shouldOverrideUrlLoading(browser.webView, "market://details?id=com.welbelor.mt4"));
        // The link is still taken by the client, but the browser stays open.
        assertFalse(browser.activity.isFinishing());
    }
}
