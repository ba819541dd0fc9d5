package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class CouponTest {

    @Test
    public void theCouponPageGetsTheNonceAndPropertiesAndItsAnswerReachesUnity() throws Exception {
        MainActivity game = GameRun.launchAndInitialize();
        // Each key of the properties JSON becomes a query parameter next to the nonce.
        MocaaUnityPlugin.showCoupon(100001, "{\"server\":\"s1\",\"character\":\"kim\"}");
        PopupRun.Browser browser = PopupRun.browser(game);

        Uri page = Uri.parse(browser.url());
        assertEquals("https://web.platform.example/coupon", page.getScheme() + "://" + page.getHost() + page.getPath());
        // No query parameter is added beyond the nonce and the property keys.
        assertEquals(new HashSet<String>(Arrays.asList("nonce", "server", "character")), page.getQueryParameterNames());
        assertEquals("100001", page.getQueryParameter("nonce"));
        assertEquals("s1", page.getQueryParameter("server"));
        assertEquals("kim", page.getQueryParameter("character"));
        // The coupon browser shows the top bar and scroll button, the opposite of a banner's
        // bottom bar.
        assertTrue(browser.shows(R.id.layoutTop));
        assertFalse(browser.shows(R.id.layoutBottom));
        assertTrue(browser.shows(R.id.btnScrollTop));
        assertNotNull(browser.web().getLastAdditionalHttpHeaders().get("X-WELBELOR-Authorization"));

        // The page answers by navigating to wmp://Coupon#<json>; the browser stays open.
        String answer = "{\"coupon_code\":\"SUMMER-2024\",\"reward\":\"Gold x500\"}";
        // The answer is url-encoded after the # mark; returning true means the client handles the
        // url and the WebView doesn't load it.
        assertTrue(browser.client().shouldOverrideUrlLoading(browser.webView, "wmp://Coupon#" + Uri.encode(answer)));
        JSONObject result = GameRun.await("ReceivedCallBackShowCouponProperty");
        assertEquals(1, result.getInt("ResultCode"));
        // closed stays false while the page is open.
        assertFalse(result.getBoolean("closed"));
        assertEquals("SUMMER-2024", result.getJSONObject("Response").getString("coupon_code"));
        assertEquals("Gold x500", result.getJSONObject("Response").getString("reward"));
        assertFalse(browser.activity.isFinishing());

        // An answer that is not JSON comes through as an error.
        browser.client().shouldOverrideUrlLoading(browser.webView, "wmp://Coupon#used");
        result = GameRun.await("ReceivedCallBackShowCouponProperty");
        // A fragment that doesn't parse as JSON gives ResultCode -1 and no Response.
        assertEquals(-1, result.getInt("ResultCode"));
        assertFalse(result.has("Response"));

        browser.close();
        result = GameRun.await("ReceivedCallBackShowCouponProperty");
        // Closing sends one more callback, with closed true.
        assertTrue(result.getBoolean("closed"));
    }

    @Test
    public void aCouponOpenedWithoutAListenerTakesTheAnswerAndCloses() throws Exception {
        MainActivity game = GameRun.launchAndInitialize();
        // With a null listener the page's answer is still taken, and closing the browser finishes
        // the host activity.
        MocaaSDK.showCoupon(game, 100001, null);
        PopupRun.Browser browser = PopupRun.browser(game);
        assertTrue(browser.client().shouldOverrideUrlLoading(browser.webView, "wmp://Coupon#" + Uri.encode("{\"coupon_code\":\"SUMMER-2024\"}")));
        browser.close();
        assertTrue(browser.host.isFinishing());
    }

    @Test
    public void withoutACouponPageTheCouponAnswers100106() throws Exception {
        MainActivity game = GameRun.launch();
        // Removing coupon_url before initialize leaves the game with no coupon page to open.
        PlatformServer.startConfig.getJSONObject("url").remove("coupon_url");
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        GameRun.await("ReceivedCallBackInitialize");

        MocaaUnityPlugin.showCoupon(100001);
        JSONObject result = GameRun.await("ReceivedCallBackShowCoupon");
        assertEquals(100106, result.getInt("ResultCode"));
        assertFalse(result.getBoolean("closed"));
        // No browser activity is started.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
