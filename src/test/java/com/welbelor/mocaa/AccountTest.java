/*
 * Tests the account flows of MocaaUnityPlugin against the PlatformServer test server. It covers
 * token handling under every API call, guest login, account info, logout, disconnect and
 * persistLogin, with and without the server's multi-login. Each test starts through GameRun, which
 * restarts the server and launches the app, then drives the plugin and waits for the matching
 * callback that reaches Unity. Results are JSON with a ResultCode and a Response object. The tests
 * also count and inspect the requests the server recorded, so the order and number of API calls
 * are part of what is checked.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.PlatformServer;

/** The access token under every API call, and the account jobs of a guest. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Sends a guest login and waits for its callback; each wait consumes the next
     * ReceivedCallBackLogin message, so calling this several times in one test reads each answer
     * in turn.
     */
    private static JSONObject login() throws Exception {
        MocaaUnityPlugin.login("GUEST");
        return GameRun.await("ReceivedCallBackLogin");
    }

    /**
     * getInt throws if the Response or its key is missing, which fails the test.
     */
    private static int accountNo(JSONObject result) throws Exception {
        return result.getJSONObject("Response").getInt("game_account_no");
    }

    /** Starts the game with the server's multi-login (several providers on one account) on. */
    private static void launchWithMultiAuth() throws Exception {
        GameRun.launch();
        // The flag is set after launch, which restarts the server with its initial state, and
        // before initialize, which reads the start config; in the other order the flag would be
        // reset or read too late.
        PlatformServer.startConfig.put("is_multilogin", true);
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
    }

    @Test
    public void everyCallGetsATokenRenewsAnExpiredOneAndRetriesARefusedOne() throws Exception {
        GameRun.launchAndInitialize();
        List<PlatformServer.Request> requests = PlatformServer.requests;
        // The token request is recorded before the start request, so the SDK holds a token before
        // its first contents call.
        assertTrue(requests.indexOf(PlatformServer.last("/v2/oauth/token"))
                < requests.indexOf(PlatformServer.last("/v2/contents/start")));
        int no = accountNo(login());
        // The number of token requests after launch and login; the later checks count up from it.
        int tokens = PlatformServer.requestsTo("/v2/oauth/token").size();

        // Expired on the device: a new token, the game account's token update, then the call.
        MocaaSDK.getSdk().getConfig().setExpireAt(System.currentTimeMillis() - 1);
        MocaaUnityPlugin.getAccountInfo(no);
        assertEquals(1, GameRun.await("ReceivedCallBackGetAccountInfo").getInt("ResultCode"));
        // One new token request (tokens + 1), then a token update naming this account and the
        // device UUID, then a single /v2/user/me call.
        assertEquals(tokens + 1, PlatformServer.requestsTo("/v2/oauth/token").size());
        JSONObject update = PlatformServer.last("/v2/user/update-gameaccount-token").json();
        assertEquals(no, update.getInt("game_account_no"));
        assertEquals(MocaaSDK.getUUID(), update.getString("partner_user_token"));
        assertEquals(1, PlatformServer.requestsTo("/v2/user/me").size());

        // Refused by the server (401): the token is dropped, a new one fetched and the call repeated.
        PlatformServer.expireTokens();
        MocaaUnityPlugin.getAccountInfo(no);
        JSONObject me = GameRun.await("ReceivedCallBackGetAccountInfo");
        assertEquals(1, me.getJSONObject("Response").getInt("return_code"));
        // After the refusal there are tokens + 2 token requests and 2 token updates, one per new
        // token. There are 3 /v2/user/me calls: one from the expiry step, then the refused call
        // and its repeat.
        assertEquals(tokens + 2, PlatformServer.requestsTo("/v2/oauth/token").size());
        assertEquals(2, PlatformServer.requestsTo("/v2/user/update-gameaccount-token").size());
        assertEquals(3, PlatformServer.requestsTo("/v2/user/me").size());
    }

    @Test
    public void guestLoginGivesTheDevicesGameAccount() throws Exception {
        GameRun.launchAndInitialize();
        String uuid = MocaaSDK.getUUID();

        JSONObject result = login();

        // The server's account is looked up by "PTN007" and the device UUID, the same partner_type
        // that getAccountInfo reports for a guest.
        PlatformServer.Account account = PlatformServer.accountOf("PTN007", uuid);
        assertEquals(1, result.getInt("ResultCode"));
        assertEquals(account.gameAccountNo, accountNo(result));
        assertEquals(account.pinId, result.getJSONObject("Response").getString("pin_id"));
        // For a guest, the third-party user id and the partner user token sent to /v2/user/login
        // are both the device UUID.
        assertEquals(uuid, result.getString("thirdpartyUserId"));
        assertEquals(uuid, PlatformServer.last("/v2/user/login").json().getString("partner_user_token"));
        assertEquals("GUEST", MocaaUnityPlugin.getLastLoginProvider());
    }

    @Test
    public void getAccountInfoAnswersForTheAccount() throws Exception {
        GameRun.launchAndInitialize();
        JSONObject login = login();

        MocaaUnityPlugin.getAccountInfo(accountNo(login));

        JSONObject me = GameRun.await("ReceivedCallBackGetAccountInfo").getJSONObject("Response");
        assertEquals(accountNo(login), me.getInt("game_account_no"));
        assertEquals(login.getJSONObject("Response").getString("pin_id"), me.getString("pin_id"));
        assertEquals("PTN007", me.getString("partner_type"));
        // A plain guest login has no linked providers, so this list is empty.
        assertEquals(0, me.getJSONArray("add_partner_user_info").length());
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        GameRun.launchAndInitialize();
        int no = accountNo(login());

        MocaaUnityPlugin.logout(no);

        JSONObject result = GameRun.await("ReceivedCallBackLogout");
        assertEquals(1, result.getJSONObject("Response").getInt("return_code"));
        assertEquals(no, PlatformServer.last("/v2/user/logout").json().getInt("game_account_no"));
        // Logout clears the last provider, so persistLogin has nothing to sign in with and answers
        // with ResultCode 100204 instead of a login.
        assertEquals("", MocaaUnityPlugin.getLastLoginProvider());
        MocaaUnityPlugin.persistLogin();
        assertEquals(100204, GameRun.await("ReceivedCallBackPersistLogin").getInt("ResultCode"));
    }

    @Test
    public void disconnectGivesUpTheGameAccount() throws Exception {
        GameRun.launchAndInitialize();
        int no = accountNo(login());

        MocaaUnityPlugin.disconnect(no);

        JSONObject result = GameRun.await("ReceivedCallBackDisconnect");
        assertEquals(1, result.getJSONObject("Response").getInt("return_code"));
        // Disconnect deletes the server's account for this device, so the next login is given a
        // different account number.
        assertNull(PlatformServer.accountOf("PTN007", MocaaSDK.getUUID()));
        assertEquals("", MocaaUnityPlugin.getLastLoginProvider());
        assertNotEquals(no, accountNo(login()));
    }

    @Test
    public void persistLoginSignsInAgainWithTheLastProvider() throws Exception {
        GameRun.launchAndInitialize();
        int no = accountNo(login());

        MocaaUnityPlugin.persistLogin();

        JSONObject result = GameRun.await("ReceivedCallBackPersistLogin");
        assertEquals(no, accountNo(result));
        // Two login requests, the first login and this one, show that persistLogin signs in again
        // through the API rather than reusing the earlier answer.
        assertEquals(2, PlatformServer.requestsTo("/v2/user/login").size());
    }

    @Test
    public void persistLoginWithMultiAuthSignsInTheSavedProviders() throws Exception {
        launchWithMultiAuth();
        int no = accountNo(login());

        MocaaUnityPlugin.persistLogin();

        JSONObject result = GameRun.await("ReceivedCallBackPersistLogin");
        assertEquals(no, accountNo(result));
        // With multi-login on, the answer lists the saved providers; the guest is saved as type
        // "guest" with the device UUID as user id.
        JSONObject saved = result.getJSONObject("Response").getJSONArray("add_partner_user_info").getJSONObject(0);
        assertEquals("guest", saved.getString("type"));
        assertEquals(MocaaSDK.getUUID(), saved.getString("user_id"));
    }

    @Test
    public void persistLoginAfterAFullLogoutWithMultiAuthTellsThePlayerHadLoggedIn() throws Exception {
        launchWithMultiAuth();
        MocaaUnityPlugin.logout(accountNo(login()));
        assertEquals(1, GameRun.await("ReceivedCallBackLogout").getInt("ResultCode"));

        MocaaUnityPlugin.persistLogin();

        // After the logout, persistLogin answers 100207 rather than signing in.
        assertEquals(100207, GameRun.await("ReceivedCallBackPersistLogin").getInt("ResultCode"));
    }

    @Test
    public void aLoginTheServerFailsWithMultiAuthReportsTheHttpError() throws Exception {
        launchWithMultiAuth();
        // Adding a path to outage makes the server fail requests to it; this first failing login
        // comes before any guest has been saved.
        PlatformServer.outage.add("/v2/user/login");
        assertEquals(100105, login().getInt("ResultCode"));

        // Again with the guest saved from a good login.
        PlatformServer.outage.clear();
        assertEquals(1, login().getInt("ResultCode"));
        PlatformServer.outage.add("/v2/user/login");
        // This failure comes after a good login has saved the guest, so both cases are shown to
        // report the same 100105.
        assertEquals(100105, login().getInt("ResultCode"));
    }

    @Test
    public void aProviderLogoutTheServerFailsWithMultiAuthReportsTheHttpError() throws Exception {
        launchWithMultiAuth();
        int no = accountNo(login());
        PlatformServer.outage.add("/v2/user/logout");

        // logoutType names the provider to sign out; with /v2/user/logout failing, its callback
        // carries 100105.
        MocaaUnityPlugin.logoutType(no, "GUEST");

        assertEquals(100105, GameRun.await("ReceivedCallBackLogoutType").getInt("ResultCode"));
    }
}
