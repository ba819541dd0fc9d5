/*
 * Checks that with SSO enabled, opening CS first signs in at the SSO portal and then opens the CS
 * page carrying the portal's cookie. The test configures the platform's auth client before
 * initializing, signs in through the browser flow, and takes the partner token from the login
 * request. It then checks the SSO request, the cookie stored in CookieManager, the browser's URL,
 * extra headers and frames, and the empty ShowCS callback after the browser is closed.
 */
package com.welbelor.mocaa.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.auth.WelbelorSignInTest;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class PopupSsoTest {

    @Test
    public void csWithWelbelorSsoSignsInAtTheSsoPortalSetsItsCookieAndOpensThePage() throws Exception {
        MainActivity game = GameRun.launch();
        // The auth client settings go into the start configuration before initialize, so the start
        // response already carries them.
        PlatformServer.startConfig.put("welbelor_kr_auth", new JSONObject().put("client_id", "mt4-welbelor")
                .put("client_secret", "mt4-welbelor-secret").put("client_callback_url", "com.welbelor.mt.google://mocaa"));
        MocaaUnityPlugin.initialize(new JSONObject(GameRun.CONFIG).put("WELBELOR_SSO_USE", true).toString());
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
        MocaaUnityPlugin.login("WELBELOR");
        WelbelorSignInTest.signInThroughBrowser(game, "kim@example.com");
        assertEquals(1, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        // The token the login returned is what the SSO request must send as Authorization.
        String token = PlatformServer.last("/v2/user/login").json().getString("partner_user_token");

        MocaaUnityPlugin.showCS();
        // By the time the host is built, the SSO request has been made and its cookie stored, so
        // both are checked before any browser is built.
        HostActivity host = PopupRun.host(game);
        PlatformServer.Request sso = PlatformServer.last("/login/MobileOauth");
        assertEquals("alpha-member.sso-portal.example", sso.host);
        assertEquals(token, sso.header("Authorization"));
        assertEquals("PRC001", sso.form().get("providerCode"));
        assertEquals(PlatformServer.ssoCookie,
                CookieManager.getInstance().getCookie("https://alpha-member.sso-portal.example/login/MobileOauth"));

        PopupRun.Browser browser = PopupRun.browsers(host).get(0);
        assertEquals("https://web.platform.example/cs", browser.url());
        // The portal's cookie is the first load's only extra header.
        assertEquals(Collections.singletonMap("Cookie", PlatformServer.ssoCookie), browser.web().getLastAdditionalHttpHeaders());
        // With SSO, CS shows the top frame without the scroll-to-top button, whereas PopupTest's
        // plain CS row shows both.
        assertTrue(browser.shows(R.id.layoutTop));
        assertFalse(browser.shows(R.id.btnScrollTop));

        browser.close();
        assertEquals("", GameRun.awaitMessage("MocaaGameObject / ReceivedCallBackShowCS / "));
    }
}
