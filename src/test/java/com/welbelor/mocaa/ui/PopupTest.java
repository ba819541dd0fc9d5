/*
 * Checks every popup form the Unity plugin offers. Each Kind pairs an opener with its callback
 * name, its page path and the names of the controls its browser shows. The main test runs the
 * kinds in turn, comparing the loaded URL, the control visibility and the extra headers with the
 * headers of the start request, then closes each popup and reads its Unity callback. The other
 * tests cover a popup whose configured URL is empty and the do-not-open lists, whose stored
 * choices are cleared after each test through the game field.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    private static final String WEB = "https://web.platform.example";

    /** The browser's frames and controls that a popup shows or hides, by name. */
    private static final String[] CONTROLS = {"top", "bottom", "scroll", "again", "today"};
    /**
     * CONTROLS and CONTROL_IDS are parallel arrays: index c names and locates the same control, so
     * both must keep the same length and order.
     */
    private static final int[] CONTROL_IDS = {R.id.layoutTop, R.id.layoutBottom, R.id.btnScrollTop, R.id.chkDontOpenNaver,
        R.id.chkDontOpenToday};

    /** A popup as the game opens it: its Unity callback, its page and the controls its browser shows. */
    private static final class Kind {
        final Runnable open;
        /**
         * The WithResult forms answer with a JSON ResultCode, the others with an empty message.
         */
        final boolean withResult;
        /**
         * controls is a space-separated list checked with contains, so no control name may occur
         * inside another; none of the five does.
         */
        final String callback, page, controls;

        Kind(Runnable open, boolean withResult, String callback, String page, String controls) {
            this.open = open;
            this.withResult = withResult;
            this.callback = callback;
            this.page = page;
            this.controls = controls;
        }
    }

    /**
     * Kept in a field so the After method can clear the do-not-open lists of the activity this
     * test launched; it stays null if the launch failed.
     */
    private MainActivity game;

    @After
    public void forgetDoNotOpenChoices() {
        PopupRun.forgetDoNotOpenChoices(game);
    }

    @Test
    public void eachPopupOpensItsPageWithItsFramesAndHeadersAndClosesToUnity() throws Exception {
        game = GameRun.launchAndInitialize();
        Kind[] kinds = {
            new Kind(MocaaUnityPlugin::showNotice, false, "ShowNotice", "/notice", "top scroll"),
            new Kind(MocaaUnityPlugin::showNoticeWithResult, true, "ShowNotice", "/notice", "top scroll"),
            new Kind(MocaaUnityPlugin::showEvent, false, "ShowEvent", "/event", "bottom"),
            new Kind(MocaaUnityPlugin::showEventWithResult, true, "ShowEvent", "/event", "bottom"),
            new Kind(() -> MocaaUnityPlugin.showEventWithOpenOptions(true, false), false, "ShowEvent", "/event", "bottom again"),
            new Kind(() -> MocaaUnityPlugin.showEventWithOpenOptionsWithResult(false, true), true, "ShowEvent", "/event", "bottom today"),
            new Kind(MocaaUnityPlugin::showCS, false, "ShowCS", "/cs", "top scroll"),
            new Kind(MocaaUnityPlugin::showCSWithResult, true, "ShowCS", "/cs", "top scroll"),
            new Kind(MocaaUnityPlugin::showFAQ, false, "ShowFAQ", "/faq", "top scroll"),
            new Kind(MocaaUnityPlugin::showFAQWithResult, true, "ShowFAQ", "/faq", "top scroll"),
            new Kind(MocaaUnityPlugin::showPostBox, false, "ShowPostBox", "/post", "top scroll"),
            new Kind(MocaaUnityPlugin::showPostBoxWithResult, true, "ShowPostBox", "/post", "top scroll"),
            // The community page is the notice page with the game's properties as its query.
            new Kind(() -> MocaaUnityPlugin.showCommunity("{\"board\":\"guild\"}"), false, "ShowCommunity", "/notice?board=guild", "top"),
        };
        // Case-insensitive, so the header names match whatever case the start request used.
        Map<String, String> server = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // The start request's headers supply the UUID and authorization that each popup must
        // repeat.
        server.putAll(PlatformServer.last("/v2/contents/start").headers);

        for (int i = 0; i < kinds.length; i++) {
            Kind kind = kinds[i];
            // For example "ShowEvent #4" names the failing kind in every assertion message.
            String what = kind.callback + " #" + i;
            kind.open.run();
            PopupRun.Browser browser = PopupRun.browser(game);

            assertEquals(what, WEB + kind.page, browser.url());
            for (int c = 0; c < CONTROLS.length; c++) {
                // A control must be visible exactly when its name is in the kind's list; for
                // "bottom again", bottom and again are visible while top, scroll and today are
                // hidden.
                assertEquals(what + " " + CONTROLS[c], kind.controls.contains(CONTROLS[c]), browser.shows(CONTROL_IDS[c]));
            }
            Map<String, String> headers = browser.web().getLastAdditionalHttpHeaders();
            assertEquals(what, "MT4", headers.get("X-WELBELOR-ServiceCode"));
            assertEquals(what, server.get("X-WELBELOR-UUID"), headers.get("X-WELBELOR-UUID"));
            assertEquals(what, server.get("X-WELBELOR-Authorization"), headers.get("X-WELBELOR-Authorization"));
            assertEquals(what, "playstore", headers.get("X-WELBELOR-StoreType"));
            // PinId is sent even when it is empty.
            assertEquals(what, "", headers.get("X-WELBELOR-PinId"));
            // and the encrypted GameAccountNo, ProviderCode and ProviderId.
            assertEquals(what, 8, headers.size());
            // The callback must not arrive while the browser is still open; it comes only on
            // close.
            assertFalse(what, UnityPlayer.messages.toString().contains(kind.callback));

            // Closed with the frame's close button, or with the device's back key.
            if (i % 2 == 0) {
                // Event popups have their close button in the bottom frame, the others in the top
                // frame.
                browser.click(kind.controls.contains("bottom") ? R.id.btnCloseWindowBottom : R.id.btnCloseWindow);
            } else {
                browser.activity.onBackPressed();
            }
            browser.returnToHost();
            String closed = GameRun.awaitMessage("MocaaGameObject / ReceivedCallBack" + kind.callback + " / ");
            if (kind.withResult) {
                // Closing with back still gives the WithResult forms ResultCode 1.
                assertEquals(what, 1, new JSONObject(closed).getInt("ResultCode"));
            } else {
                assertEquals(what, "", closed);
            }
            // The host finishes together with its browser.
            assertTrue(what, browser.host.isFinishing());
        }
    }

    @Test
    public void aPopupWithoutAPageClosesAtOnce() throws Exception {
        game = GameRun.launch();
        // The empty notice URL is set in the start configuration before initialize, so the SDK
        // starts with it.
        PlatformServer.startConfig.getJSONObject("url").put("notice_url", "");
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        GameRun.await("ReceivedCallBackInitialize");

        MocaaUnityPlugin.showNotice();
        // The notice, and the community page built on it, both close at once with an empty
        // callback.
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowNotice / "));
        MocaaUnityPlugin.showCommunity("{\"board\":\"guild\"}");
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowCommunity / "));
        // No host activity was started for either of them.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * A day passes for the "do not open today" list. It reads System.currentTimeMillis(), which
     * Robolectric's clock doesn't drive in the app's classes, so its entries are dated a day earlier.
     */
    private void aDayPasses() {
        SharedPreferences today = MocaaDoNotOpenTodayList.getInstance(game).mPreferences;
        for (Map.Entry<String, ?> entry : today.getAll().entrySet()) {
            // Each stored value is a time in milliseconds; subtracting 24*3600*1000 + 1000 =
            // 86,401,000 moves it one day and one second earlier, so a one-day hold has passed.
            today.edit().putLong(entry.getKey(), (Long) entry.getValue() - 24 * 3600 * 1000L - 1000).commit();
        }
    }

    @Test
    public void doNotOpenTodayHoldsThePageForADayAndDoNotOpenAgainForGood() throws Exception {
        game = GameRun.launchAndInitialize();

        // Going by the Kind table, (true, false) shows "again" and (false, true) shows "today", so
        // this popup offers only the today checkbox.
        MocaaUnityPlugin.showEventWithOpenOptions(false, true);
        PopupRun.Browser browser = PopupRun.browser(game);
        // Ticking the box before closing is what stores the event in the today list.
        browser.click(R.id.chkDontOpenToday);
        browser.click(R.id.btnCloseWindowBottom);
        browser.returnToHost();
        GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowEvent / ");

        // The same day, the event closes without a page, whichever form opens it.
        MocaaUnityPlugin.showEvent();
        // The host is still started but starts no browser, and the callback is empty, as on a
        // normal close.
        assertTrue(PopupRun.browsers(PopupRun.host(game)).isEmpty());
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowEvent / "));

        // Once the day has passed the event opens again, this time with both options, and "again"
        // is ticked.
        aDayPasses();
        MocaaUnityPlugin.showEventWithOpenOptions(true, true);
        browser = PopupRun.browser(game);
        browser.click(R.id.chkDontOpenNaver);
        browser.click(R.id.btnCloseWindowBottom);
        browser.returnToHost();
        GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowEvent / ");

        // A day later the event is still held, because the never list has no date to pass.
        aDayPasses();
        MocaaUnityPlugin.showEvent();
        assertTrue(PopupRun.browsers(PopupRun.host(game)).isEmpty());
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowEvent / "));
        // Other pages are not held.
        MocaaUnityPlugin.showNotice();
        // The holds apply per page, so the notice still opens.
        assertEquals(WEB + "/notice", PopupRun.browser(game).url());
    }

    @Test
    public void doNotOpenChoicesHoldAPageOpenedWithProperties() throws Exception {
        game = GameRun.launchAndInitialize();
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("board", "guild");
        // The host as MocaaCore.openPopup starts it for a page with properties and "do not open today".
        Intent popup = new Intent(game, HostActivity.class)
                .putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP)
                .putExtra("kKEY_URL", WEB + "/notice")
                .putExtra("kKEY_USE_TOP_FRAME", true)
                .putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", true)
                .putExtra("kKEY_PROPERTY", properties);

        // Built straight from this intent, the host appends the properties to the page as its
        // query.
        HostActivity host = Robolectric.buildActivity(HostActivity.class, popup).setup().get();
        PopupRun.Browser browser = PopupRun.browsers(host).get(0);
        assertEquals(WEB + "/notice?board=guild", browser.url());
        browser.click(R.id.chkDontOpenToday);
        browser.close();

        // The same intent again: the today hold covers the page opened with properties, so no
        // browser starts and the host finishes at once.
        host = Robolectric.buildActivity(HostActivity.class, popup).setup().get();
        assertTrue(PopupRun.browsers(host).isEmpty());
        assertTrue(host.isFinishing());
    }
}
