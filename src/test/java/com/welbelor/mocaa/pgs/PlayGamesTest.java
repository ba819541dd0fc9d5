/*
 * Runs the plugin's Play Games jobs under Robolectric, connecting through Google sign-in,
 * disconnecting, loading and changing achievements, submitting scores and opening the Play Games
 * screens. Each test checks the Unity callbacks, the plugin's connection state and the requests
 * the platform server received. Setup resets the static sign-in state and PlayGamesStandIn,
 * launches the game and prepares push and server config before initialize. signInOnGoogleScreen
 * walks a started sign-in through SignInHubActivity and back to the game, and
 * finishPlayGamesScreen does the same for a Play Games screen, so each test drives the activities
 * by hand in the order the game starts them.
 */
package com.welbelor.mocaa.pgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.PlayGamesStandInActivity;
import com.google.android.gms.games.achievement.Achievement;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.FcmService;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.GameSignInManager;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import standin.PlatformServer;

/** Play Games jobs (PGSManager) run from MocaaUnityPlugin, with Google sign-in through play-services-auth. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * The client id the server config gives the game; the sign-in request has to send it back as
     * app_id.
     */
    private static final String CLIENT_ID = "480000000001-mt4.apps.googleusercontent.com";
    private static final String GOOGLE_ID = "108000000000000000007";
    /**
     * The Play Games player id is the Google id with a g prefix, here "g108000000000000000007".
     */
    private static final String PLAYER_ID = "g" + GOOGLE_ID;

    private MainActivity activity;

    @Before
    public void launchWithPlayGames() throws Exception {
        // A new process starts with no signed-in Google account and both GameSignInManager modes
        // signed out; both are static, so a test starts from there.
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // The reflection follows the field names exactly; renaming connectionState or states in
        // GameSignInManager makes setup fail with NoSuchFieldException.
        Field connection = GameSignInManager.class.getDeclaredField("connectionState");
        connection.setAccessible(true);
        Field states = connection.getType().getDeclaredField("states");
        states.setAccessible(true);
        // get(null) reads the static field, and the fresh boolean[2] holds one false flag per
        // mode, so flags from an earlier test in the same process don't carry over.
        states.set(connection.get(null), new boolean[2]);
        // Resets PlayGamesStandIn so achievements and scores defined by one test don't reach the
        // next.
        PlayGamesStandIn.reset();

        // Launch without initialize, because the token and the client id have to be in place
        // before initialize runs.
        activity = GameRun.launch();
        // PGSManager is made only when push registration gave a token and the server config names
        // the Google client id.
        Robolectric.buildService(FcmService.class).create().get().onNewToken("fcm-token-pgs");
        // Put into the start config before initialize so the config the game receives names the
        // client id.
        PlatformServer.startConfig.put("google_play_game_service", new JSONObject().put("client_id", CLIENT_ID));
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
    }

    @Test
    public void connectSignsInThePlayerAndDisconnectSignsOut() throws Exception {
        // Before any sign-in the plugin reports no connection.
        assertFalse(MocaaUnityPlugin.isConnectedPlayGameService());
        MocaaUnityPlugin.connectPlayGameService();
        // connectPlayGameService starts the sign-in screen; the helper answers it with the account
        // from pickedAccount.
        signInOnGoogleScreen(Activity.RESULT_OK, pickedAccount());

        JSONObject result = GameRun.await("ReceivedCallBackConnectPlayGameService");
        assertEquals(1, result.getInt("ResultCode"));
        JSONObject response = result.getJSONObject("Response");
        // player_id carries the g prefix while partner_user_id is the bare Google id.
        assertEquals(PLAYER_ID, response.getString("player_id"));
        assertEquals(GOOGLE_ID, response.getString("partner_user_id"));
        assertEquals("Minji Park", response.getString("display_name"));
        // GoogleAuthUtil.getToken first checks for Google Play services: here it throws
        // GoogleAuthException and the sign-in goes on with no token (a device gets the OAuth token).
        assertEquals("", response.getString("access_token"));
        assertTrue(ShadowLog.getLogsForTag("MocaaPGS").stream().anyMatch(l -> l.msg.contains("GoogleAuthException")));
        assertEquals(GetPlayGameServiceType.Using.toValue(), MocaaUnityPlugin.getPlayGameService());
        assertTrue(MocaaUnityPlugin.isConnectedPlayGameService());
        // The sign-in is also sent to the platform server with the client id as app_id, the
        // prefixed player id and the server auth code from the picked account.
        JSONObject sent = GameRun.awaitRequest("/v2/game/google-play-game-service-sign-in").json();
        assertEquals(CLIENT_ID, sent.getString("app_id"));
        assertEquals(PLAYER_ID, sent.getString("player_id"));
        assertEquals("4/server-auth-code", sent.getString("auth_code"));

        // GoogleSignInClient.signOut forgets the account at once; its Task then waits for Google Play
        // services. A device without them has play-services-auth's fallback mode (3), where the Task
        // completes at once: the client is put in that mode for the sign-out.
        Field mode = GoogleSignInClient.class.getDeclaredField("zzas");
        mode.setAccessible(true);
        mode.set(null, 3);
        try {
            MocaaUnityPlugin.disconnectPlayGameService();
            assertEquals(1, GameRun.await("ReceivedCallBackDisconnectPlayGameService").getInt("ResultCode"));
        } finally {
            // Put back to 1 even if the disconnect fails, because the field is static and later
            // tests would otherwise run in the fallback mode.
            mode.set(null, 1);
        }
        assertEquals(GetPlayGameServiceType.NotUsing.toValue(), MocaaUnityPlugin.getPlayGameService());
        assertFalse(MocaaUnityPlugin.isConnectedPlayGameService());
        // This disconnect signs the Google account out too, unlike the case below where the game
        // login still uses it.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        sent = GameRun.awaitRequest("/v2/game/google-play-game-service-sign-out").json();
        assertEquals(PLAYER_ID, sent.getString("player_id"));
        assertEquals(GOOGLE_ID, sent.getString("partner_user_id"));
    }

    @Test
    public void disconnectWhileSignedInWithGoogleKeepsTheAccountAndReportsNotUsing() throws Exception {
        // Logging in with Google first makes the same account serve both the game login and Play
        // Games.
        MocaaUnityPlugin.login("GOOGLE");
        signInOnGoogleScreen(Activity.RESULT_OK, pickedAccount());
        assertEquals(1, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        connect();

        MocaaUnityPlugin.disconnectPlayGameService();
        assertEquals(1, GameRun.await("ReceivedCallBackDisconnectPlayGameService").getInt("ResultCode"));
        assertEquals(GetPlayGameServiceType.NotUsing.toValue(), MocaaUnityPlugin.getPlayGameService());
        assertFalse(MocaaUnityPlugin.isConnectedPlayGameService());
        // The Google account survives the Play Games disconnect because the game login still uses
        // it; only the Play Games state becomes NotUsing.
        assertEquals(GOOGLE_ID, GoogleSignIn.getLastSignedInAccount(activity).getId());
        JSONObject sent = GameRun.awaitRequest("/v2/game/google-play-game-service-sign-out").json();
        assertEquals(PLAYER_ID, sent.getString("player_id"));
        assertEquals(GOOGLE_ID, sent.getString("partner_user_id"));
    }

    @Test
    public void achievementsLoadWithTheirFieldsChangeAndOpenTheirScreen() throws Exception {
        // Three achievements, a revealed standard one, a hidden standard one and an incremental
        // one of 10 steps; they come back in the order defined, which the indexes below rely on.
        PlayGamesStandIn.defineAchievement("first_win", "First win", "Win a match",
                Achievement.TYPE_STANDARD, 0, Achievement.STATE_REVEALED, 50);
        PlayGamesStandIn.defineAchievement("secret_room", "Secret room", "Find the room",
                Achievement.TYPE_STANDARD, 0, Achievement.STATE_HIDDEN, 10);
        PlayGamesStandIn.defineAchievement("veteran", "Veteran", "Play 10 matches",
                Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_REVEALED, 100);
        connect();

        JSONArray list = loadAchievements();
        assertEquals(3, list.length());
        JSONObject firstWin = list.getJSONObject(0);
        assertEquals("first_win", firstWin.getString("achievement_id"));
        assertEquals("Win a match", firstWin.getString("description"));
        assertEquals(PLAYER_ID, firstWin.getString("player_id"));
        assertEquals(50, firstWin.getLong("xp_value"));
        assertEquals(Achievement.TYPE_STANDARD, firstWin.getInt("type"));
        assertEquals(Achievement.STATE_REVEALED, firstWin.getInt("state"));
        // An achievement that was never updated reports -1 as its time stamp.
        assertEquals(-1, firstWin.getLong("last_updated_time_stamp"));
        JSONObject veteran = list.getJSONObject(2);
        assertEquals(Achievement.TYPE_INCREMENTAL, veteran.getInt("type"));
        assertEquals(0, veteran.getInt("current_steps"));
        assertEquals(10, veteran.getInt("total_steps"));

        // Steps trace as +3, then set to 5, then +2, ending at 7; had setAchievement added
        // instead, the count would be 3 + 5 + 2 = 10.
        MocaaUnityPlugin.unlockAchievement("first_win");
        MocaaUnityPlugin.incrementAchievement("veteran", 3);
        MocaaUnityPlugin.setAchievement("veteran", 5);
        MocaaUnityPlugin.incrementAchievement("veteran", 2);
        list = loadAchievements();
        assertEquals(Achievement.STATE_UNLOCKED, list.getJSONObject(0).getInt("state"));
        // Unlocking stamps the achievement with a positive update time.
        assertTrue(list.getJSONObject(0).getLong("last_updated_time_stamp") > 0);
        // Unlocking another achievement leaves the hidden one hidden.
        assertEquals(Achievement.STATE_HIDDEN, list.getJSONObject(1).getInt("state"));
        assertEquals(7, list.getJSONObject(2).getInt("current_steps"));
        // 7 of 10 steps doesn't complete it, so veteran stays revealed rather than unlocked.
        assertEquals(Achievement.STATE_REVEALED, list.getJSONObject(2).getInt("state"));

        MocaaUnityPlugin.displayAchievements();
        // The achievements screen is started with request code 2142 and closing it must leave the
        // player connected.
        closePlayGamesScreen(2142);
    }

    @Test
    public void scoresReachTheLeaderboardAndItsScreenOpens() throws Exception {
        connect();
        MocaaUnityPlugin.submitLeaderboardScore("weekly_score", 1200L);
        // Idles the main looper so the submit reaches PlayGamesStandIn before the best score is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Long.valueOf(1200L), PlayGamesStandIn.getBestScore(PLAYER_ID, "weekly_score"));

        MocaaUnityPlugin.displayLeaderboard("weekly_score");
        // The leaderboard screen is started with 2143 and names the leaderboard in its intent
        // extra.
        assertEquals("weekly_score", closePlayGamesScreen(2143).getStringExtra(PlayGamesStandIn.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void withoutAConnectedAccountLoadAnswers100602AndTheCallsWithoutListenerDoNothing() throws Exception {
        MocaaUnityPlugin.loadAchievements();
        JSONObject result = GameRun.await("ReceivedCallBackLoadAchievements");
        // Without a connected account, loading answers 100602 with an empty list instead of
        // failing.
        assertEquals(100602, result.getInt("ResultCode"));
        assertEquals(0, result.getJSONArray("achievement_list").length());

        MocaaUnityPlugin.unlockAchievement("first_win");
        MocaaUnityPlugin.setAchievement("veteran", 5);
        MocaaUnityPlugin.incrementAchievement("veteran", 2);
        MocaaUnityPlugin.submitLeaderboardScore("weekly_score", 1200L);
        MocaaUnityPlugin.displayAchievements();
        MocaaUnityPlugin.displayLeaderboard("weekly_score");
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, none of the calls that have no listener opened a screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // No Play Games client was made, and nothing reached the game.
        assertTrue(ShadowLog.getLogsForTag("PlayGamesStandIn").isEmpty());
        // Those calls sent nothing to Unity, neither an answer nor an error.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void cancellingTheGoogleSignInIsStoredAsUserCanceled() throws Exception {
        MocaaUnityPlugin.connectPlayGameService();
        // The player backs out of Google's screen: Play services answers errorCode 13 (CANCELED),
        // which SignInHubActivity returns as status 12501.
        signInOnGoogleScreen(Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", 13));

        // A cancelled sign-in answers 100601, and the state is kept as UserCanceled rather than
        // NotUsing.
        assertEquals(100601, GameRun.await("ReceivedCallBackConnectPlayGameService").getInt("ResultCode"));
        assertEquals(GetPlayGameServiceType.UserCanceled.toValue(), MocaaUnityPlugin.getPlayGameService());
        assertFalse(MocaaUnityPlugin.isConnectedPlayGameService());
    }

    @Test
    public void signingOutOnThePlayGamesScreenKeepsPlayGamesSignedOutAfterAGoogleLogin() throws Exception {
        connect();
        MocaaUnityPlugin.displayAchievements();
        GameRun.idle();
        // The player signs out on the screen: the Google account is forgotten.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        finishPlayGamesScreen(2142);
        // NotUsing rather than UserCanceled, since the player signed out instead of cancelling.
        assertEquals(GetPlayGameServiceType.NotUsing.toValue(), MocaaUnityPlugin.getPlayGameService());

        MocaaUnityPlugin.login("GOOGLE");
        signInOnGoogleScreen(Activity.RESULT_OK, pickedAccount());
        assertEquals(1, GameRun.await("ReceivedCallBackLogin").getInt("ResultCode"));
        // A later Google login doesn't reconnect Play Games on its own; the player has to connect
        // again, and that still works.
        assertFalse(MocaaUnityPlugin.isConnectedPlayGameService());
        connect();
    }

    @Test
    public void aScoreAfterACancelledSignInKeepsUserCanceled() throws Exception {
        MocaaUnityPlugin.connectPlayGameService();
        signInOnGoogleScreen(Activity.RESULT_CANCELED, new Intent().putExtra("errorCode", 13));
        assertEquals(100601, GameRun.await("ReceivedCallBackConnectPlayGameService").getInt("ResultCode"));

        // Without Play Games the score is dropped; no sign-out is recorded.
        MocaaUnityPlugin.submitLeaderboardScore("weekly_score", 1200L);
        // The dropped score must not turn UserCanceled into NotUsing.
        assertEquals(GetPlayGameServiceType.UserCanceled.toValue(), MocaaUnityPlugin.getPlayGameService());
    }

    /**
     * Connects with the picked account and requires result 1; most tests start from here.
     */
    private void connect() throws Exception {
        MocaaUnityPlugin.connectPlayGameService();
        signInOnGoogleScreen(Activity.RESULT_OK, pickedAccount());
        assertEquals(1, GameRun.await("ReceivedCallBackConnectPlayGameService").getInt("ResultCode"));
    }

    /**
     * The sign-in the game started (request code 2141) runs through play-services-auth's
     * SignInHubActivity: it opens Google's own sign-in screen (part of Google Play services, not
     * here), gets that screen's answer, keeps the signed-in account (GoogleSignIn's last signed-in
     * account) and returns its result to the game's activity.
     */
    private void signInOnGoogleScreen(int screenResultCode, Intent screenResult) throws Exception {
        // Idles first so the sign-in intent the game queued has been started.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2141, signIn.requestCode);
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // Without Google Play services getSignInIntent picks the hub's NO_IMPL action; on a device it
        // is GOOGLE_SIGN_IN, with the same sign-in options.
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class,
                new Intent(signIn.intent).setAction("com.google.android.gms.auth.GOOGLE_SIGN_IN")).setup().get();
        // The hub starts Google's screen in turn, and that intent targets the Play services
        // package.
        IntentForResult screen = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms", screen.intent.getPackage());
        // The screen's answer goes to the hub, which turns it into its own result code and data.
        shadowOf(hub).receiveResult(screen.intent, screenResultCode, screenResult);
        // The hub finishes through the main looper, so the looper is run until it does, failing
        // with the message otherwise.
        GameRun.idleUntil(hub::isFinishing, () -> "the sign-in hub didn't finish");
        // Returning under the original sign-in intent lets Robolectric match the result to request
        // code 2141 in the game.
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
    }

    /** What Google's sign-in screen answers when the player picks an account. */
    private static Intent pickedAccount() throws Exception {
        // GoogleSignInAccount.zaa is play-services-auth 17's account-from-JSON (its stored form).
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", GOOGLE_ID)
                .put("email", "minji@gmail.example").put("displayName", "Minji Park")
                .put("serverAuthCode", "4/server-auth-code").put("obfuscatedIdentifier", "minji")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("profile").put("email")
                        .put("https://www.googleapis.com/auth/games_lite")).toString());
        // The account above expires one hour ahead in epoch seconds, now / 1000 + 3600, and grants
        // games_lite besides profile and email; it is wrapped here with its email and the Google
        // id and passed in the signInAccount extra.
        Constructor<SignInAccount> signInAccount =
                SignInAccount.class.getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
        signInAccount.setAccessible(true);
        return new Intent().putExtra("signInAccount", signInAccount.newInstance(account.getEmail(), account, GOOGLE_ID));
    }

    /**
     * The Play Games screen the game started with the request code opens and the player closes it;
     * its result goes back to the game's activity and the player stays signed in. Returns the
     * screen's intent.
     */
    private Intent closePlayGamesScreen(int requestCode) throws Exception {
        Intent intent = finishPlayGamesScreen(requestCode);
        // Checked after the result arrives, so a screen that merely closes must not sign the
        // player out; the sign-out test calls finishPlayGamesScreen directly because there the
        // connection is lost.
        assertTrue(MocaaUnityPlugin.isConnectedPlayGameService());
        assertEquals(GetPlayGameServiceType.Using.toValue(), MocaaUnityPlugin.getPlayGameService());
        return intent;
    }

    /** The Play Games screen the game started with the request code opens and closes; returns its intent. */
    private Intent finishPlayGamesScreen(int requestCode) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // The started screen must be PlayGamesStandInActivity; a different component fails here
        // before its result is delivered.
        assertEquals(PlayGamesStandInActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the exact intent the game started, and its result is fed back
        // under that same intent.
        Activity screen = Robolectric.buildActivity(PlayGamesStandInActivity.class, started.intent).setup().get();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return started.intent;
    }

    /**
     * Requires ResultCode 1, so it only suits a connected account; the unconnected case reads the
     * callback itself.
     */
    private static JSONArray loadAchievements() throws Exception {
        MocaaUnityPlugin.loadAchievements();
        JSONObject result = GameRun.await("ReceivedCallBackLoadAchievements");
        assertEquals(1, result.getInt("ResultCode"));
        return result.getJSONArray("achievement_list");
    }
}
