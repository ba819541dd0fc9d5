/*
 * Checks the platform's own account sign-ins end to end. login opens either the SDK's
 * InAppBrowserActivity or a CustomTabsActivity relay, depending on the WELBELOR_THIRDPARTY flag
 * given to initialize and on the account type. AccountHosts turns the page's authorize URL into a
 * redirect, and the test feeds that redirect back the way a WebView or browser would. Each test
 * first calls launch. After every login that shows a page, one of the sign-in helpers takes the
 * next activity MainActivity started for a result. The result reaches MainActivity through
 * returnResult, and the test reads the Unity callback and the requests PlatformServer recorded.
 */
package com.welbelor.mocaa.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.welbelor.mocaa.CustomTabsActivity;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.ui.InAppBrowserActivity;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.AccountHosts;
import standin.PlatformServer;

/**
 * Sign-in with the platform's own accounts (WELBELOR, WELBELOR_JP, WELBELOR_GLOBAL) from the game's
 * MocaaUnityPlugin.login: the SDK's browser or a Custom Tab opens the provider's sign-in page, the
 * page's redirect brings the code back, the SDK exchanges it at the stand-in (AccountHosts) and logs
 * the account in at /user/login.
 */
@RunWith(RobolectricTestRunner.class)
public class WelbelorSignInTest {

    /**
     * Clears AccountHosts before every test, so no account, token or session carries over from
     * another test.
     */
    @Before
    public void setUp() {
        AccountHosts.reset();
    }

    @Test
    public void welbelorLoginSignsInOnThePageAndLogsTheAccountNoIn() throws Exception {
        // false selects the SDK's in-app browser for this login.
        MainActivity main = launch(false);

        MocaaUnityPlugin.login("WELBELOR");
        String authorize = signInThroughBrowser(main, "kim@example.com");
        JSONObject login = GameRun.await("ReceivedCallBackLogin");

        assertTrue(authorize, authorize.startsWith("https://alpha-apis.auth-provider.example/OAuth/Authorize?"));
        // In browser mode the redirect_uri is the app's package name as a scheme with host mocaa.
        assertEquals(main.getPackageName() + "://mocaa", Uri.parse(authorize).getQueryParameter("redirect_uri"));
        assertEquals(login.toString(), 1, login.getInt("ResultCode"));
        assertEquals("7000001", login.getString("thirdpartyUserId"));
        assertEquals("kim@example.com", login.getString("thirdpartyEmail"));
        JSONObject sent = PlatformServer.last("/v2/user/login").json();
        assertEquals("PTN001", sent.getString("partner_code"));
        assertEquals("7000001", sent.getString("partner_user_id"));
        // The token sent as partner_user_token is the one the SDK used as a Bearer token on
        // /Account/GetInfo, on the account host.
        assertEquals("Bearer " + sent.getString("partner_user_token"), PlatformServer.last("/Account/GetInfo").headers.get("Authorization"));
        assertEquals("alpha-account.auth-provider.example", PlatformServer.last("/Account/GetInfo").host);
    }

    @Test
    public void welbelorLoginReusesTheStoredTokenRefreshesItAndSignsInAgainWhenRefused() throws Exception {
        MainActivity main = launch(false);
        MocaaUnityPlugin.login("WELBELOR");
        signInThroughBrowser(main, "lee@example.com");
        // The game account number is kept so every later sign-in can be checked to land on the
        // same account.
        int account = GameRun.await("ReceivedCallBackLogin").getJSONObject("Response").getInt("game_account_no");

        // A stored valid token goes straight to the account API.
        MocaaUnityPlugin.login("WELBELOR");
        assertEquals(account, GameRun.await("ReceivedCallBackLogin").getJSONObject("Response").getInt("game_account_no"));
        // Only one /OAuth/Token request exists, from the first sign-in, so the second login used
        // the stored token without any exchange.
        assertEquals(1, PlatformServer.requestsTo("/OAuth/Token").size());

        // The provider expired the token: the account API answers 401 and the refresh token renews it.
        AccountHosts.expireTokens();
        MocaaUnityPlugin.login("WELBELOR");
        assertEquals(account, GameRun.await("ReceivedCallBackLogin").getJSONObject("Response").getInt("game_account_no"));
        // After expiry the last token request is a refresh_token grant, and no page opens for it.
        assertEquals("refresh_token", PlatformServer.last("/OAuth/Token").form().get("grant_type"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // The provider forgot the session and refuses the refresh token: the sign-in page opens again.
        AccountHosts.reset();
        MocaaUnityPlugin.login("WELBELOR");
        signInThroughBrowser(main, "lee@example.com");
        assertEquals(account, GameRun.await("ReceivedCallBackLogin").getJSONObject("Response").getInt("game_account_no"));
    }

    @Test
    public void thirdpartyLoginsRunThroughCustomTabsEveryTimeInAProcess() throws Exception {
        // true selects Custom Tabs for this login.
        MainActivity main = launch(true);
        // No Chrome here: its tab service doesn't bind (a device with Chrome connects and warms it up),
        // and the tab opens in whatever browser handles the page.
        shadowOf(main.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");

        MocaaUnityPlugin.login("WELBELOR");
        String authorize = signInThroughCustomTab(main, "park@example.com");
        JSONObject first = GameRun.await("ReceivedCallBackLogin");
        assertEquals(first.toString(), 1, first.getInt("ResultCode"));
        // In Custom Tab mode the redirect_uri is the fixed customtabs scheme, not the
        // package-based one used by the browser.
        assertEquals("com.welbelor.mocaa.customtabs://mocaa", Uri.parse(authorize).getQueryParameter("redirect_uri"));

        // The player logs out and signs in again, now with the Japanese accounts.
        MocaaUnityPlugin.logout(first.getJSONObject("Response").getInt("game_account_no"));
        assertEquals(1, GameRun.await("ReceivedCallBackLogout").getInt("ResultCode"));
        MocaaUnityPlugin.login("WELBELOR_JP");
        authorize = signInThroughCustomTab(main, "park@example.jp");
        JSONObject second = GameRun.await("ReceivedCallBackLogin");
        assertEquals(second.toString(), 1, second.getInt("ResultCode"));
        assertTrue(authorize, authorize.startsWith("https://alpha-apis.platform-jp.example/OAuth/Authorize?"));
        // The JP sign-in reaches /v2/user/login with partner code PTN012.
        assertEquals("PTN012", PlatformServer.last("/v2/user/login").json().getString("partner_code"));
    }

    @Test
    public void welbelorJpLoginsInWithItsOwnPartnerCodeAndRefreshes() throws Exception {
        MainActivity main = launch(false);

        MocaaUnityPlugin.login("WELBELOR_JP");
        String authorize = signInThroughBrowser(main, "sato@example.jp");
        JSONObject login = GameRun.await("ReceivedCallBackLogin");

        assertTrue(authorize, authorize.startsWith("https://alpha-apis.platform-jp.example/OAuth/Authorize?"));
        assertEquals(login.toString(), 1, login.getInt("ResultCode"));
        JSONObject sent = PlatformServer.last("/v2/user/login").json();
        assertEquals("PTN012", sent.getString("partner_code"));
        assertEquals(login.getString("thirdpartyUserId"), sent.getString("partner_user_id"));
        // JP account info comes from its own account host.
        assertEquals("alpha-account.platform-jp.example", PlatformServer.last("/Account/GetInfo").host);

        AccountHosts.expireTokens();
        // Refreshes like WELBELOR: a refresh grant and no page.
        MocaaUnityPlugin.login("WELBELOR_JP");
        assertEquals(1, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        assertEquals("refresh_token", PlatformServer.last("/OAuth/Token").form().get("grant_type"));
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void welbelorGlobalLoginsInOnItsOneHostAndReusesTheStoredToken() throws Exception {
        MainActivity main = launch(true); // GLOBAL always signs in in the SDK's browser, even with WELBELOR_THIRDPARTY

        MocaaUnityPlugin.login("WELBELOR_GLOBAL");
        String authorize = signInThroughBrowser(main, "jones@example.com");
        JSONObject login = GameRun.await("ReceivedCallBackLogin");

        // The authorize page and /Account/GetInfo are both on the one host.
        assertTrue(authorize, authorize.startsWith("https://one-alpha-apis.platform.example/OAuth/Authorize?"));
        assertEquals(login.toString(), 1, login.getInt("ResultCode"));
        assertEquals("PTN008", PlatformServer.last("/v2/user/login").json().getString("partner_code"));
        assertEquals("one-alpha-apis.platform.example", PlatformServer.last("/Account/GetInfo").host);

        MocaaUnityPlugin.login("WELBELOR_GLOBAL");
        assertEquals(1, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        // One token exchange but two account lookups: the second login went straight to the
        // account API with the stored token.
        assertEquals(1, PlatformServer.requestsTo("/OAuth/Token").size());
        assertEquals(2, PlatformServer.requestsTo("/Account/GetInfo").size());
    }

    /** The page redirects with a code but not the state it was sent: no code exchange, the login answers 100202. */
    @Test
    public void aCodeReturnedWithAnotherStateIsNotExchanged() throws Exception {
        MainActivity main = launch(false);
        // All three account types get a redirect whose state is replaced with "other", and each
        // login must answer 100202.
        for (String type : new String[] {"WELBELOR_JP", "WELBELOR", "WELBELOR_GLOBAL"}) {
            MocaaUnityPlugin.login(type);
            signInThroughBrowser(main, "sato@example.jp", "other");
            assertEquals(type, 100202, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        }
        // No /OAuth/Token request was recorded across the three logins, so no code was exchanged.
        assertNull(PlatformServer.last("/OAuth/Token"));
    }

    /**
     * The player closes the tab without signing in and logs in again before the finished relay is
     * destroyed: the new relay opens the page itself and the login completes.
     */
    @Test
    public void aNewLoginsRelayTakesOverFromAFinishingOne() throws Exception {
        MainActivity main = launch(true);
        shadowOf(main.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        MocaaUnityPlugin.login("WELBELOR");
        // The first relay is built from the started intent and taken through pause, stop, restart
        // and resume. This plays a tab closed without a redirect.
        ShadowActivity.IntentForResult opened = nextStartedForResult(main);
        ActivityController<CustomTabsActivity> closed = Robolectric.buildActivity(CustomTabsActivity.class, opened.intent).setup();
        closed.pause().stop().restart().resume();
        // The closed relay's result gives 100202. It is not destroyed yet, so it still exists when
        // the next login starts.
        returnResult(main, opened, closed.get());
        assertEquals(100202, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));

        MocaaUnityPlugin.login("WELBELOR");
        // The second login's relay must open the page itself: signInThroughCustomTab returns null
        // if the relay finishes during setup.
        assertNotNull("the new relay opened no page", signInThroughCustomTab(main, "park@example.com"));
        assertEquals(1, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        // The first relay is destroyed only after the new login has completed.
        closed.destroy();
    }

    /** Launches the game and initializes the SDK with the providers' clients in the server's config. */
    private static MainActivity launch(boolean thirdparty) throws Exception {
        MainActivity main = GameRun.launch();
        PlatformServer.startConfig
                .put("welbelor_kr_auth", client("mt4-kr"))
                .put("welbelor_jp_auth", client("mt4-jp"))
                .put("welbelor_global_auth", client("mt4-global"));
        // GameRun.CONFIG is parsed into a new JSONObject and WELBELOR_THIRDPARTY is added, so the
        // CONFIG string itself is not changed.
        MocaaUnityPlugin.initialize(new JSONObject(GameRun.CONFIG).put("WELBELOR_THIRDPARTY", thirdparty).toString());
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
        return main;
    }

    private static JSONObject client(String id) throws Exception {
        return new JSONObject().put("client_id", id).put("client_secret", id + "-secret")
                .put("client_callback_url", "https://game.example/" + id);
    }

    /**
     * The SDK's browser in login mode shows the sign-in page; the user signs in and the page
     * redirects with its code. Returns the authorize URL the browser loaded.
     */
    public static String signInThroughBrowser(MainActivity main, String email) throws Exception {
        // A null otherState leaves the redirect's state as the page sent it.
        return signInThroughBrowser(main, email, null);
    }

    /** The same, but the redirect carries otherState, when given, instead of the state sent. */
    static String signInThroughBrowser(MainActivity main, String email, String otherState) throws Exception {
        ShadowActivity.IntentForResult opened = nextStartedForResult(main);
        assertEquals(InAppBrowserActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The browser must be started with activity type 1, and 0 is read when the extra is
        // missing.
        assertEquals(1, opened.intent.getIntExtra(InAppBrowserActivity.kKEY_ACTIVITY_TYPE, 0));
        // setup runs create, start and resume, which makes the browser load the authorize URL into
        // its WebView.
        InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, opened.intent).setup().get();
        WebView page = browser.findViewById(R.id.webContentView);
        String authorize = shadowOf(page).getLastLoadedUrl();
        // AccountHosts signs the user in for this authorize URL and returns the page's redirect
        // with its code and state.
        String redirect = AccountHosts.signIn(authorize, email, "nick");
        if (otherState != null) {
            // Only the first state value is replaced, up to the next &. For example "state=s1&x=1"
            // becomes "state=other&x=1".
            redirect = redirect.replaceFirst("state=[^&]*", "state=" + otherState);
        }
        // The WebView's client is called directly with the redirect, as the WebView would call it
        // when the page navigates.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
        returnResult(main, opened, browser);
        return authorize;
    }

    /**
     * CustomTabsActivity opens the sign-in page in a Custom Tab; the page's redirect to the fixed
     * scheme starts a second CustomTabsActivity, which hands the code to the first; the first
     * returns it and is destroyed, as a finished activity is. Returns the authorize URL.
     */
    private static String signInThroughCustomTab(MainActivity main, String email) throws Exception {
        ShadowActivity.IntentForResult opened = nextStartedForResult(main);
        assertEquals(CustomTabsActivity.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<CustomTabsActivity> relay = Robolectric.buildActivity(CustomTabsActivity.class, opened.intent).setup();
        String authorize = null;
        // A relay that finished during setup opened no tab: authorize stays null, and its result
        // is still returned to the game.
        if (!relay.get().isFinishing()) {
            // The relay's started activity is the Custom Tab, and its data is the authorize URL.
            authorize = shadowOf(relay.get()).getNextStartedActivity().getDataString();
            // The relay is paused and stopped as the tab covers it.
            relay.pause().stop();
            // The redirect arrives as a browsable VIEW intent, which is how a browser hands the
            // fixed scheme back to the app.
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(AccountHosts.signIn(authorize, email, "nick")))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            CustomTabsActivity second = Robolectric.buildActivity(CustomTabsActivity.class, redirect).setup().get();
            // The second relay's started intent carries the code. It is delivered to the first
            // relay through newIntent, and the first relay then returns to the foreground.
            relay.newIntent(shadowOf(second).getNextStartedActivity()).restart().resume();
        }
        returnResult(main, opened, relay.get());
        // The relay is destroyed only after its result has been read by returnResult.
        relay.pause().stop().destroy();
        return authorize;
    }

    /**
     * Hands a finished activity's result to the game's activity, as the system does. (Robolectric's
     * receiveResult finds the request code by intent, and the relay's forwarding start of its own
     * intent overwrites that entry.)
     */
    private static void returnResult(MainActivity main, ShadowActivity.IntentForResult opened, Activity finished) {
        // The request code comes from the original IntentForResult, not from the shadow's intent
        // lookup, which the relay's forwarding start overwrites.
        main.onActivityResult(opened.requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static ShadowActivity.IntentForResult nextStartedForResult(final MainActivity main) throws Exception {
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        // idleUntil repeats the check until an activity started for a result appears.
        final ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        GameRun.idleUntil(() -> (opened[0] = shadowOf(main).getNextStartedActivityForResult()) != null,
                () -> "no sign-in page opened");
        return opened[0];
    }
}
