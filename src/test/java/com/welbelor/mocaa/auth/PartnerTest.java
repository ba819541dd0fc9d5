/*
 * Robolectric tests of partner linking with multi-login on, driven through MocaaUnityPlugin the
 * way the game calls it. setUp fills PlatformServer.startConfig with the multi-login flag and
 * partner credentials before initialize, so the start answer carries them. screen() finds the
 * login activity the SDK started for a result. signInWithLine and signInWithTwitter return a
 * success result to MainActivity, and the pending Unity callback then completes. Ownership is
 * checked through PlatformServer.accountOf, with guests found under PTN007 and their UUID, LINE
 * users under PTN011 and Twitter users under PTN005.
 */
package com.welbelor.mocaa.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.linecorp.linesdk.auth.LineLoginActivity;
import com.linecorp.linesdk.internal.LineTokenStore;
import com.nhn.android.naverlogin.NaverLoginActivity;
import com.twitter.sdk.android.core.identity.TwitterLoginActivity;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import standin.NaverApi;
import standin.PlatformServer;

/**
 * Partners with multi-login on, run from MocaaUnityPlugin as the game calls it. GUEST needs no
 * screen; LINE and Twitter open their login screens, whose results the player's sign-in hands back
 * to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // launch only; initialize runs below, after the start configuration is filled in.
        activity = GameRun.launch();
        // The LINE stand-in keeps its tokens in the prefs of the app it was last given.
        LineTokenStore.attach(RuntimeEnvironment.getApplication());
        // Must be filled in before initialize, because the start call's answer is what passes
        // these credentials to the SDK.
        PlatformServer.startConfig.put("is_multilogin", true)
                .put("line_auth", new JSONObject().put("client_id", "1650000001"))
                .put("twitter_auth", new JSONObject().put("client_id", "tw-key").put("client_secret", "tw-secret"))
                .put("naver_auth", new JSONObject().put("client_id", "nv-id").put("client_secret", "nv-secret")
                        .put("client_callback_url", "mt4naverlogin").put("client_name", "MT4"));
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
    }

    private Intent screen(Class<?> screen) {
        // Runs the main looper so any startActivityForResult the SDK posted has been recorded
        // before it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no login screen", started);
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** The player signs in on the LINE login screen the SDK opened. */
    private void signInWithLine(String userId) {
        // The access token is "line-token-" plus the user id;
        // addPartnerLinksLineToTheGuestsAccount checks it in the request body.
        shadowOf(activity).receiveResult(screen(LineLoginActivity.class), Activity.RESULT_OK,
                LineLoginActivity.createSuccessResult("line-token-" + userId, userId, "Line " + userId));
    }

    /** The player signs in on the Twitter login screen the SDK opened. */
    private void signInWithTwitter(long userId) {
        // Comes with an e-mail; persistLoginGoesOnToTheNextSavedProviderWhenOneFails builds the
        // same result with a null e-mail instead.
        shadowOf(activity).receiveResult(screen(TwitterLoginActivity.class), Activity.RESULT_OK,
                TwitterLoginActivity.createResultIntent("tw-token", "tw-secret", "player" + userId, userId, "player@example.com"));
    }

    private static int accountNo(JSONObject result) throws Exception {
        return result.getJSONObject("Response").getInt("game_account_no");
    }

    private static int guestAccountNo() {
        // Found through the current UUID; if the server has no guest account for it, accountOf
        // returns null and this throws.
        return PlatformServer.accountOf("PTN007", MocaaUnityPlugin.getUUID()).gameAccountNo;
    }

    private int loginWithLine(String userId) throws Exception {
        MocaaUnityPlugin.login("LINE");
        signInWithLine(userId);
        JSONObject result = GameRun.await("ReceivedCallBackLogin");
        assertEquals(1, result.getInt("ResultCode"));
        return accountNo(result);
    }

    private int loginAsGuest() throws Exception {
        MocaaUnityPlugin.login("GUEST");
        JSONObject result = GameRun.await("ReceivedCallBackLogin");
        assertEquals(1, result.getInt("ResultCode"));
        return accountNo(result);
    }

    /**
     * Besides ResultCode 1, checks the server's return_code, which is 1 when the link is added and
     * 90130 when the partner already belongs to another account.
     */
    private static void assertAdded(JSONObject added, int returnCode) throws Exception {
        assertEquals(1, added.getInt("ResultCode"));
        assertEquals(returnCode, added.getJSONObject("Response").getInt("return_code"));
    }

    /**
     * LINE user Ua plays an account of its own; the player then plays as a guest and adds LINE
     * (still signed in to LINE, so no screen): the server answers 90130 with Ua's account.
     */
    private int guestAddsLineOfAnotherAccount() throws Exception {
        int lineAccount = loginWithLine("Ua");
        loginAsGuest();
        // Still signed in to LINE from loginWithLine, so no login screen opens.
        MocaaUnityPlugin.addPartner("LINE");
        JSONObject added = GameRun.await("ReceivedCallBackAddPartner");
        assertAdded(added, 90130);
        assertEquals(lineAccount, accountNo(added));
        return lineAccount;
    }

    @Test
    public void addPartnerLinksLineToTheGuestsAccount() throws Exception {
        int account = loginAsGuest();

        MocaaUnityPlugin.addPartner("LINE");
        signInWithLine("Ua");

        assertAdded(GameRun.await("ReceivedCallBackAddPartner"), 1);
        JSONObject sent = PlatformServer.last("/v2/user/multi-add-partner").json();
        assertEquals("PTN007", sent.getString("partner_code"));
        assertEquals("line-token-Ua", sent.getString("add_partner_user_token"));
        // LINE user "Ua" now points to the guest's account.
        assertEquals(account, PlatformServer.accountOf("PTN011", "Ua").gameAccountNo);
    }

    @Test
    public void changePartnerMovesTheGuestsAccountToTwitter() throws Exception {
        int account = loginAsGuest();
        String guest = MocaaUnityPlugin.getUUID();

        MocaaUnityPlugin.changePartner("TWITTER");
        signInWithTwitter(4242L);
        JSONObject changed = GameRun.await("ReceivedCallBackChangePartner");

        assertEquals(1, changed.getInt("ResultCode"));
        assertEquals("4242", changed.getString("thirdpartyUserId"));
        assertEquals("player4242", changed.getJSONObject("Response").getJSONObject("thirdparty_user_info").getString("display_name"));
        assertEquals(account, PlatformServer.accountOf("PTN005", "4242").gameAccountNo);
        // The guest mapping is removed, so only Twitter reaches this account.
        assertNull(PlatformServer.accountOf("PTN007", guest));
        assertEquals("TWITTER", MocaaUnityPlugin.getLastLoginProvider());
    }

    @Test
    public void overwritePartnerMovesLineToThisAccount() throws Exception {
        guestAddsLineOfAnotherAccount();
        // Read before overwriting; overwritePartner must give LINE "Ua" this account.
        int guestAccount = guestAccountNo();

        MocaaUnityPlugin.overwritePartner();
        JSONObject overwritten = GameRun.await("ReceivedCallBackOverwritePartner");

        assertEquals(1, overwritten.getInt("ResultCode"));
        assertEquals(guestAccount, accountNo(overwritten));
        assertEquals(guestAccount, PlatformServer.accountOf("PTN011", "Ua").gameAccountNo);
        assertEquals("LINE", MocaaUnityPlugin.getLastLoginProvider());
    }

    @Test
    public void loadPartnerSwitchesToTheLineAccount() throws Exception {
        int lineAccount = guestAddsLineOfAnotherAccount();
        int guestAccount = guestAccountNo();

        MocaaUnityPlugin.loadPartner(lineAccount);

        assertEquals(1, GameRun.await("ReceivedCallBackLoadPartner").getInt("ResultCode"));
        // Leaving a guest account sends disconnect-by-load with that account and the guest partner
        // code.
        JSONObject sent = PlatformServer.last("/v2/user/disconnect-by-load").json();
        assertEquals(guestAccount, sent.getInt("game_account_no"));
        assertEquals("PTN007", sent.getString("partner_code"));
        assertNull(PlatformServer.accountOf("PTN007", MocaaUnityPlugin.getUUID()));
        assertEquals("LINE", MocaaUnityPlugin.getLastLoginProvider());
        // The next start logs in to the loaded account.
        MocaaUnityPlugin.persistLogin();
        // The saved login now points to the loaded LINE account.
        assertEquals(lineAccount, accountNo(GameRun.await("ReceivedCallBackPersistLogin")));
    }

    @Test
    public void loadPartnerFromAPartnersSessionSwitchesWithoutTheServer() throws Exception {
        int lineAccount = loginWithLine("Ua");
        // The current session is Twitter's rather than a guest's, so loading must not send
        // disconnect-by-load.
        MocaaUnityPlugin.login("TWITTER");
        signInWithTwitter(4242L);
        assertEquals(1, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        MocaaUnityPlugin.addPartner("LINE");
        assertAdded(GameRun.await("ReceivedCallBackAddPartner"), 90130);

        MocaaUnityPlugin.loadPartner(lineAccount);

        assertEquals(1, GameRun.await("ReceivedCallBackLoadPartner").getInt("ResultCode"));
        assertNull(PlatformServer.last("/v2/user/disconnect-by-load"));
        assertEquals("LINE", MocaaUnityPlugin.getLastLoginProvider());
    }

    @Test
    public void loadPartnerOfTheCurrentAccountKeepsItAndAnswersOnce() throws Exception {
        guestAddsLineOfAnotherAccount();

        // Loads the account already in use.
        MocaaUnityPlugin.loadPartner(guestAccountNo());

        assertEquals(1, GameRun.await("ReceivedCallBackLoadPartner").getInt("ResultCode"));
        // Gives the main looper about half a second to deliver any second callback.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Nothing may arrive after the one LoadPartner callback already awaited.
        assertEquals("[]", UnityPlayer.messages.toString());
    }

    @Test
    public void cancelPartnerSignsTheAddedPartnerOut() throws Exception {
        guestAddsLineOfAnotherAccount();

        MocaaUnityPlugin.cancelPartner();

        assertEquals(1, GameRun.await("ReceivedCallBackCancelPartner").getInt("ResultCode"));
        // Signed out of LINE: adding it again asks the player to sign in.
        MocaaUnityPlugin.addPartner("LINE");
        // screen asserts that a LINE login activity was started, proving the session was cleared.
        screen(LineLoginActivity.class);
    }

    @Test
    public void logoutTypeLogsOutOneProviderAndKeepsTheOther() throws Exception {
        int account = loginWithLine("Ua");
        MocaaUnityPlugin.addPartner("TWITTER");
        signInWithTwitter(4242L);
        assertAdded(GameRun.await("ReceivedCallBackAddPartner"), 1);

        // Logs out only LINE from the account that also has Twitter.
        MocaaUnityPlugin.logoutType(account, "LINE");
        JSONObject out = GameRun.await("ReceivedCallBackLogoutType");

        assertEquals(1, out.getInt("ResultCode"));
        // is_remain_auth is true because Twitter is still linked, and Twitter becomes the last
        // login provider.
        assertTrue(out.getJSONObject("Response").getBoolean("is_remain_auth"));
        assertEquals(account, PlatformServer.last("/v2/user/logout").json().getInt("game_account_no"));
        assertEquals("TWITTER", MocaaUnityPlugin.getLastLoginProvider());
    }

    @Test
    public void persistLoginLogsInWithTheSavedProviders() throws Exception {
        int account = loginWithLine("Ua");
        MocaaUnityPlugin.addPartner("GUEST");
        assertAdded(GameRun.await("ReceivedCallBackAddPartner"), 1);

        MocaaUnityPlugin.persistLogin();
        JSONObject again = GameRun.await("ReceivedCallBackPersistLogin");

        assertEquals(1, again.getInt("ResultCode"));
        assertEquals(1, again.getJSONObject("Response").getInt("return_code"));
        assertEquals(account, accountNo(again));
        JSONArray partners = again.getJSONObject("Response").getJSONArray("add_partner_user_info");
        Set<String> types = new HashSet<String>();
        for (int i = 0; i < partners.length(); i++) {
            types.add(partners.getJSONObject(i).getString("type"));
        }
        // Both providers saved for the account come back, LINE from the login and the guest from
        // addPartner.
        assertEquals(2, partners.length());
        assertEquals(new HashSet<String>(Arrays.asList("line", "guest")), types);
    }

    @Test
    public void persistLoginGoesOnToTheNextSavedProviderWhenOneFails() throws Exception {
        // Twitter, signed in on its screen without an e-mail, can't sign in again from its session.
        MocaaUnityPlugin.login("TWITTER");
        // Built with a null e-mail, so this Twitter login can't be restored later.
        shadowOf(activity).receiveResult(screen(TwitterLoginActivity.class), Activity.RESULT_OK,
                TwitterLoginActivity.createResultIntent("tw-token", "tw-secret", "player7", 7L, null));
        int account = accountNo(GameRun.await("ReceivedCallBackLogin"));
        MocaaUnityPlugin.addPartner("LINE");
        signInWithLine("Ua");
        assertAdded(GameRun.await("ReceivedCallBackAddPartner"), 1);

        MocaaUnityPlugin.persistLogin();
        JSONObject again = GameRun.await("ReceivedCallBackPersistLogin");

        assertEquals(1, again.getJSONObject("Response").getInt("return_code"));
        assertEquals(account, accountNo(again));
        // The login that succeeds last is LINE's, so Twitter's failure moved on to the next saved
        // provider.
        JSONObject sent = PlatformServer.last("/v2/user/login").json();
        assertEquals("PTN011", sent.getString("partner_code"));
        assertEquals("Ua", sent.getString("partner_user_id"));
    }

    /** A second persistLogin, with the server's login down, answers 100207 after a first one succeeded. */
    @Test
    public void persistLoginAnswersAgainWhenEverySavedProviderFails() throws Exception {
        loginAsGuest();
        MocaaUnityPlugin.persistLogin();
        assertEquals(1, GameRun.await("ReceivedCallBackPersistLogin").getInt("ResultCode"));

        // Every later call to the login endpoint fails, so every saved provider fails.
        PlatformServer.outage.add("/v2/user/login");
        MocaaUnityPlugin.persistLogin();
        assertEquals(100207, GameRun.await("ReceivedCallBackPersistLogin").getInt("ResultCode"));
    }

    /** A Naver user without a nickname is saved without a display name; the next start logs it in again. */
    @Test
    public void persistLoginRestoresAPartnerSavedWithoutADisplayName() throws Exception {
        MocaaUnityPlugin.login("NAVER");
        // The third argument is the nickname, left empty here.
        NaverLoginActivity.completeWithAccessToken(NaverApi.signIn("32742776", "hong@example.com", ""));
        int account = accountNo(GameRun.await("ReceivedCallBackLogin"));

        MocaaUnityPlugin.persistLogin();
        JSONObject again = GameRun.await("ReceivedCallBackPersistLogin");
        // On failure, the whole callback is shown in the assertion message.
        assertEquals(again.toString(), 1, again.getInt("ResultCode"));
        assertEquals(account, accountNo(again));
    }

    @Test
    public void partnerCallsOutOfTurnAreRefused() throws Exception {
        // Called before any login, so the expected answer is 100201.
        MocaaUnityPlugin.addPartner("LINE");
        assertEquals(100201, GameRun.await("ReceivedCallBackAddPartner").getInt("ResultCode"));

        loginAsGuest();
        MocaaUnityPlugin.addPartner("GUEST");
        // Adding the provider the account already logs in with is expected to answer 100208.
        assertEquals(100208, GameRun.await("ReceivedCallBackAddPartner").getInt("ResultCode"));
        MocaaUnityPlugin.changePartner("GUEST");
        assertEquals(100201, GameRun.await("ReceivedCallBackChangePartner").getInt("ResultCode"));
        // None of the refused calls may reach the server.
        assertNull(PlatformServer.last("/v2/user/multi-add-partner"));
        assertNull(PlatformServer.last("/v2/user/change-partner"));
    }
}
