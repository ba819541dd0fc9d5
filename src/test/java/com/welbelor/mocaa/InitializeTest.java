/*
 * Tests SDK start-up through MocaaUnityPlugin.initialize and the maintenance checks against the
 * PlatformServer. Between launch, which restarts the server, and initialize, which reads the
 * server's data, the tests change the start config and the maintenance file. They then check both
 * the callback that reaches Unity and the requests the server recorded. Maintenance entries come
 * from PlatformServer.maintenanceEntry, built from a flag, a start and end in epoch milliseconds
 * and a message. Windows are placed around the current wall-clock time using HOUR.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;

/** SDK start-up and the maintenance checks. */
@RunWith(RobolectricTestRunner.class)
public class InitializeTest {
    /**
     * 60 × 60 × 1000 ms, for maintenance windows measured against System.currentTimeMillis.
     */
    private static final long HOUR = 3_600_000L;

    @Test
    public void initializeAppliesTheServerConfigRegistersTheDeviceAndReportsTheNotice() throws Exception {
        // Firebase has handed the app its token; the game has been played before, so the device
        // holds an access token, and now it is opened from a push notification.
        Robolectric.setupService(FcmService.class).onNewToken("fcm-token-1");
        // The first launch and initialize leave the device holding an access token; the config
        // changes below come afterwards, so only the second initialize reads them.
        GameRun.launchAndInitialize();
        // JSONObject.put returns the same object, so the chain ends by setting fields inside
        // startConfig's own maintenance object.
        PlatformServer.startConfig.put("is_multilogin", true)
                .put("welbelor_global_auth", new JSONObject().put("client_id", "wg-client")
                        .put("client_secret", "wg-secret").put("client_callback_url", "wmp://welbelor"))
                .getJSONObject("maintenance").put("is_open", true).put("message", "Welcome back");
        Bundle push = new Bundle();
        push.putInt("push_no", 77);
        Intent fromPush = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE", push);
        // Building the activity with this intent hands the SDK the push extras; push_no 77 is what
        // /v2/push/open must carry.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, fromPush).setup().get();

        MocaaUnityPlugin.initialize(GameRun.CONFIG);

        JSONObject result = GameRun.await("ReceivedCallBackInitialize");
        assertEquals(1, result.getInt("ResultCode"));
        // is_open and the message come from the start config's maintenance object that was set
        // above.
        assertTrue(result.getBoolean("is_open"));
        assertEquals("Welcome back", result.getString("message"));
        assertNotNull(PlatformServer.last("/maintenance/configuration.json"));
        assertEquals("MT4", PlatformServer.last("/v2/contents/start").json().getString("service_code"));
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        assertTrue(config.getAllowMultiAuth());
        // The server's client_id is stored under the config's own key name for that provider type.
        assertEquals("wg-client", config.get3rdPartyAuthInfo(LoginProviderType.WELBELOR_GLOBAL).getString("WELBELOR_CLIENT_ID"));
        assertEquals("fcm-token-1", config.getDeviceToken());
        // Push open and the device log may go out after the initialize callback, so the test waits
        // for those requests rather than reading them at once.
        assertEquals(77, GameRun.awaitRequest("/v2/push/open").json().getInt("push_no"));
        assertEquals("fcm-token-1", GameRun.awaitRequest("/v2/log/device").json().getString("device_token"));
        MocaaUnityPlugin.showNotice();
        // showNotice starts an activity whose kKEY_URL extra is the notice_url from the start
        // config.
        assertEquals(PlatformServer.startConfig.getJSONObject("url").getString("notice_url"),
                shadowOf(activity).getNextStartedActivity().getStringExtra("kKEY_URL"));

        // Session monitoring: once 15 s have passed since the last API answer, a check (every 5 s)
        // sends the session. The SDK reads the wall clock, so the last answer is moved back.
        long end = System.nanoTime() + 20_000_000_000L;
        while (PlatformServer.last("/session/on") == null && System.nanoTime() < end) {
            // The last-sent time is moved back on every round, so an answer arriving during the
            // loop cannot leave it less than 15 s old.
            config.setLastSentSessionTime(System.currentTimeMillis() - 15_000);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        PlatformServer.Request session = PlatformServer.last("/session/on");
        assertTrue(session.host.endsWith("sapi.platform.example"));
        assertTrue("the session goes over HTTPS", session.secure);
        assertEquals(MocaaSDK.getUUID(), session.json().getString("uuid"));
    }

    @Test
    public void initializeWithoutARequiredKeyReportsTheError() throws Exception {
        GameRun.launch();

        // The CONFIG string is edited by exact text, so this depends on the pair's form in
        // GameRun.
        MocaaUnityPlugin.initialize(GameRun.CONFIG.replace("\"SERVER_MODE\":\"SERVER_ALPHA\",", ""));

        JSONObject result = GameRun.await("ReceivedCallBackInitialize");
        assertEquals(100103, result.getInt("ResultCode"));
        assertTrue(result.getString("ErrorDescription").contains("SERVER_MODE"));
        assertFalse(result.getBoolean("is_open"));
        // The missing key is caught before any request is made, so the server records nothing.
        assertTrue(PlatformServer.requests.isEmpty());
    }

    @Test
    public void aMaintenanceWindowCoveringNowStopsInitializeWithItsMessage() throws Exception {
        long now = System.currentTimeMillis();
        GameRun.launch();
        PlatformServer.maintenanceFile.getJSONObject("mocaa_maintenance")
                .put("mapi", PlatformServer.maintenanceEntry(true, now - HOUR, now + HOUR, "Platform upkeep"));
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        JSONObject platform = GameRun.await("ReceivedCallBackInitialize");
        assertEquals(100802, platform.getInt("ResultCode"));
        assertEquals("Platform upkeep", platform.getString("message"));
        assertNull(PlatformServer.last("/v2/contents/start"));

        // launch restarts the server with its initial state, clearing the recorded requests,
        // before the second case is arranged.
        GameRun.launch();
        // The platform's window has ended; the game's covers now.
        PlatformServer.maintenanceFile.getJSONObject("mocaa_maintenance")
                .put("mapi", PlatformServer.maintenanceEntry(true, now - 2 * HOUR, now - HOUR, "Platform upkeep"));
        PlatformServer.setGameMaintenance("MT4", PlatformServer.maintenanceEntry(true, now - HOUR, now + HOUR, "MT4 upkeep"));
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        JSONObject game = GameRun.await("ReceivedCallBackInitialize");
        assertEquals(100803, game.getInt("ResultCode"));
        assertEquals("MT4 upkeep", game.getString("message"));
        assertNull(PlatformServer.last("/v2/contents/start"));
    }

    @Test
    public void checkMaintenanceReadsTheGamesWindowOrAsksTheApiWhenTheFileHasNone() throws Exception {
        long now = System.currentTimeMillis();
        GameRun.launchAndInitialize();

        // The entry is not flagged, with start and end 0, so the game reads as open.
        PlatformServer.setGameMaintenance("MT4", PlatformServer.maintenanceEntry(false, 0, 0, ""));
        MocaaUnityPlugin.checkMaintenance();
        JSONObject open = GameRun.await("ReceivedCallBackCheckMaintenance").getJSONObject("Response");
        assertTrue(open.getBoolean("is_open"));

        PlatformServer.setGameMaintenance("MT4", PlatformServer.maintenanceEntry(true, now - HOUR, now + HOUR, "MT4 upkeep"));
        MocaaUnityPlugin.checkMaintenance();
        JSONObject closed = GameRun.await("ReceivedCallBackCheckMaintenance").getJSONObject("Response");
        assertFalse(closed.getBoolean("is_open"));
        assertEquals("MT4 upkeep", closed.getString("message"));
        // Both answers came from the maintenance file; no request went to the maintenance API.
        assertNull(PlatformServer.last("/v2/contents/maintenance"));

        // A flagged entry without start and end holds whenever it is read.
        JSONObject untimed = PlatformServer.maintenanceEntry(true, 0, 0, "MT4 upkeep");
        untimed.remove("start");
        untimed.remove("end");
        PlatformServer.setGameMaintenance("MT4", untimed);
        MocaaUnityPlugin.checkMaintenance();
        assertFalse(GameRun.await("ReceivedCallBackCheckMaintenance").getJSONObject("Response").getBoolean("is_open"));

        // With no game entry, the SDK falls back to /v2/contents/maintenance, sending the service
        // code, and reports what the API answers.
        PlatformServer.setGameMaintenance("MT4", null);
        MocaaUnityPlugin.checkMaintenance();
        JSONObject fromApi = GameRun.await("ReceivedCallBackCheckMaintenance");
        assertEquals(1, fromApi.getInt("ResultCode"));
        assertTrue(fromApi.getJSONObject("Response").getBoolean("is_open"));
        assertEquals("MT4", PlatformServer.last("/v2/contents/maintenance").json().getString("service_code"));
    }
}
