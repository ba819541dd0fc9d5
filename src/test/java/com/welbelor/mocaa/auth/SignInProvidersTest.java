/*
 * Drives each outside provider's sign-in through MocaaUnityPlugin.login and checks two things: the
 * Unity login callback, and the body the SDK posts to /v2/user/login. Every test starts from the
 * same @Before, which launches the game, resets NaverApi and GraphApi, puts the providers' clients
 * into the server's start config and waits for initialize to succeed. A test then waits for the
 * provider's screen with assertStarted or startedForResult and answers it through the activity's
 * shadow. It checks the outcome with assertLoggedIn or a failure code. The waiting helpers idle
 * the main looper between checks, because the screen may be started only once queued work has run.
 */
package com.welbelor.mocaa.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.auth.api.signin.internal.zzp;
import com.linecorp.linesdk.auth.LineLoginActivity;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import standin.GraphApi;
import standin.NaverApi;
import standin.PlatformServer;

/**
 * Sign-in with the outside providers, each run from MocaaUnityPlugin.login to what reaches Unity and
 * /user/login. The services' parts are played as a device would get them: the login screen's result
 * (delivered to MainActivity) or callback, and the profile APIs on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInProvidersTest {
    /**
     * The game's activity from GameRun.launch. Screens the SDK starts are popped from its shadow,
     * and screen results are delivered to it.
     */
    private MainActivity activity;

    /**
     * Runs before every test, so each test starts with freshly reset Naver and Graph users and an
     * initialized SDK.
     */
    @Before
    public void launchWithTheProvidersConfigured() throws Exception {
        activity = GameRun.launch();
        NaverApi.reset();
        GraphApi.reset();
        // The provider clients go into startConfig before initialize is called, so they are in
        // place by the time initialize reports ResultCode 1.
        PlatformServer.startConfig
                .put("naver_auth", new JSONObject().put("client_id", "mt4-naver-id").put("client_secret", "mt4-naver-secret")
                        .put("client_callback_url", "mt4naverlogin").put("client_name", "MT4"))
                .put("line_auth", new JSONObject().put("client_id", "1650000001"))
                .put("twitter_auth", new JSONObject().put("client_id", "mt4-twitter-key").put("client_secret", "mt4-twitter-secret"))
                .put("google_play_game_service", new JSONObject().put("client_id", "100000000001-mt4.apps.googleusercontent.com"));
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
        // getNextStartedActivity pops one intent per call, so this empty loop drains everything
        // launch started. The next screen the tests see is then the login's own.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // screens started at launch are not the login's
        }
    }

    @Test
    public void naverLogsInWithTheHandlerAndTheProfileXml() throws Exception {
        // The first round is cancelled on the Naver screen and must answer 100202.
        MocaaUnityPlugin.login("NAVER");
        assertStarted(NaverLoginActivity.class);
        NaverLoginActivity.completeWithUserCancel();
        assertEquals(100202, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));

        MocaaUnityPlugin.login("NAVER");
        assertStarted(NaverLoginActivity.class);
        // Registers the Naver user and returns a token that the profile endpoint will accept.
        String token = NaverApi.signIn("32742776", "hong@naver.example", "Hong");
        NaverLoginActivity.completeWithAccessToken(token);
        JSONObject result = assertLoggedIn("PTN003", "32742776", token);
        assertEquals("hong@naver.example", result.getString("thirdpartyEmail"));
        assertEquals("Hong", result.getJSONObject("Response").getJSONObject("thirdparty_user_info").getString("display_name"));
        // The profile XML was fetched with the token in a Bearer header.
        assertEquals("Bearer " + token, PlatformServer.last("/nidlogin/nid/getUserProfile.xml").headers.get("Authorization"));

        // The kept token is used without the screen; once Naver no longer knows it, the profile fails.
        NaverApi.reset();
        // The token kept from the previous login is tried directly, so no screen opens. After the
        // reset the profile call fails with 100203.
        MocaaUnityPlugin.login("NAVER");
        assertEquals(100203, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lineLogsInThroughTheLoginScreenResult() throws Exception {
        MocaaUnityPlugin.login("LINE");
        // LINE's screen is started for a result with request code 1, and its answer comes back as
        // that activity result.
        IntentForResult screen = startedForResult(LineLoginActivity.class, 1);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, LineLoginActivity.createCancelResult());
        assertEquals(100202, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));

        MocaaUnityPlugin.login("LINE");
        screen = startedForResult(LineLoginActivity.class, 1);
        // A success result carries the access token, user id and display name. These surface as
        // partner_user_token, partner_user_id and the display_name in the callback.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                LineLoginActivity.createSuccessResult("line-access-token", "U4af4980629", "Sally"));
        JSONObject result = assertLoggedIn("PTN011", "U4af4980629", "line-access-token");
        assertEquals("Sally", result.getJSONObject("Response").getJSONObject("thirdparty_user_info").getString("display_name"));
    }

    @Test
    public void twitterLogsInWithTheButtonThenAsksTheEmailOnTheSession() throws Exception {
        MocaaUnityPlugin.login("TWITTER");
        // Twitter's screen uses request code 140.
        IntentForResult screen = startedForResult(TwitterLoginActivity.class, 140);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                TwitterLoginActivity.createResultIntent("tw-token", "tw-secret", "jack", 12L, "jack@twitter.example"));
        assertEquals("", assertLoggedIn("PTN005", "12", "tw-token\u2227tw-secret").getString("thirdpartyEmail"));

        // With the session kept, the second login starts no screen and reports the email.
        MocaaUnityPlugin.login("TWITTER");
        JSONObject result = assertLoggedIn("PTN005", "12", "tw-token\u2227tw-secret");
        assertEquals("jack@twitter.example", result.getString("thirdpartyEmail"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void facebookCancelsThenReadsTheSignedInUserFromTheGraphApi() throws Exception {
        MocaaUnityPlugin.login("FACEBOOK");
        // Facebook's screen uses request code 64206. A cancel with no data answers 100202.
        IntentForResult screen = startedForResult(FacebookActivity.class, 64206);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(100202, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));

        GraphApi.User user = GraphApi.logIn("Kim Minsu", "minsu@facebook.example");
        // With a current access token set, the next login starts no screen. It reads the user from
        // the Graph API, whose connections go through ShadowGraphRequest.
        AccessToken.setCurrentAccessToken(new AccessToken(user.token, "100000000000001", user.id,
                Arrays.asList("email", "public_profile"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        MocaaUnityPlugin.login("FACEBOOK");
        // The user id sent and reported is the Graph id and the other app id joined by a comma.
        JSONObject result = assertLoggedIn("PTN002", user.id + "," + user.otherAppId, user.token);
        assertEquals("minsu@facebook.example", result.getString("thirdpartyEmail"));
    }

    @Test
    public void googleSignsInWithTheAccountOfTheSignInScreenButGetsNoTokenWithoutPlayServices() throws Exception {
        // Google's sign-in screen is started with request code 2141.
        MocaaUnityPlugin.login("GOOGLE");
        IntentForResult screen = startedForResult(SignInHubActivity.class, 2141);
        // What the sign-in screen does on a device: keeps the account as the last signed-in one and
        // returns it (GoogleSignInAccount.zaa is play-services-auth 17's account-from-JSON).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "108000000000000000001")
                .put("email", "dev@gmail.example").put("displayName", "Dev Kim").put("obfuscatedIdentifier", "dev")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("profile").put("email")).toString());
        zzp.zzd(activity).zzc(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // The account goes back in the result under the googleSignInAccount extra.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));

        // GoogleAuthUtil.getToken needs Google Play services: it throws, and the sign-in goes on with no token.
        assertEquals("dev@gmail.example", assertLoggedIn("PTN004", "108000000000000000001", "").getString("thirdpartyEmail"));
        boolean tokenCallFailed = false;
        // Every MocaaPGS log entry is checked with |=, so any one entry mentioning both TokenTask
        // and GoogleAuthException is enough.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MocaaPGS")) {
            tokenCallFailed |= log.msg.contains("TokenTask") && log.msg.contains("GoogleAuthException");
        }
        assertTrue(tokenCallFailed);
    }

    @Test
    public void kakaoHasNoProviderAndTheFactoryThrowsOutOfTheLogin() throws Exception {
        try {
            // The unsupported type throws straight out of login on the calling thread, so fail is
            // reached only if login returns normally.
            MocaaUnityPlugin.login("KAKAO");
            fail("KAKAO login returned");
        } catch (RuntimeException e) {
            assertEquals("Not support 3rdpaty Login:KAKAO", e.getMessage());
        }
        // The looper is idled first, so anything posted after the throw would already have reached
        // Unity or the server before these checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
        assertTrue(PlatformServer.requestsTo("/v2/user/login").isEmpty());
    }

    /** Unity got a successful login for the partner user, sent to /user/login with the provider's token. */
    private static JSONObject assertLoggedIn(String partnerCode, String userId, String token) throws Exception {
        // The whole callback is used as the assertion message, so a failed ResultCode shows what
        // Unity got.
        JSONObject result = GameRun.await("ReceivedCallBackLogin");
        assertEquals(result.toString(), 1, result.getInt("ResultCode"));
        assertEquals(userId, result.getString("thirdpartyUserId"));
        // The user id and token are checked against the body of the most recent /v2/user/login
        // request.
        JSONObject sent = PlatformServer.last("/v2/user/login").json();
        assertEquals(partnerCode, sent.getString("partner_code"));
        assertEquals(userId, sent.getString("partner_user_id"));
        assertEquals(token, sent.getString("partner_user_token"));
        // game_account_no must match the account the server holds for this partner code and user
        // id, so a wrong account fails here.
        assertEquals(PlatformServer.accountOf(partnerCode, userId).gameAccountNo,
                result.getJSONObject("Response").getInt("game_account_no"));
        return result;
    }

    /**
     * Waits for the next plain startActivity from the game's activity and checks it opened the
     * given class.
     */
    private void assertStarted(Class<? extends Activity> screen) throws Exception {
        Intent started = null;
        // Up to 1000 rounds of idling the main looper and sleeping 5 ms, about five seconds at
        // least, before giving up with "no screen started".
        for (int i = 0; i < 1000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(5);
        }
        assertNotNull("no screen started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /**
     * Same wait as assertStarted, but for startActivityForResult. It also checks the request code,
     * and it returns the IntentForResult so its intent can be passed to receiveResult.
     */
    private IntentForResult startedForResult(Class<? extends Activity> screen, int requestCode) throws Exception {
        IntentForResult started = null;
        for (int i = 0; i < 1000 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(5);
        }
        assertNotNull("no screen started for a result", started);
        // Matches on the component's class name, so a screen started by implicit intent would fail
        // here.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }
}
