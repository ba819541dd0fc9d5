package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeChecksMaintenanceAppliesTheServerConfigAndReportsTheNotice() throws Exception {
        GameRun.launch();
        PlatformServer.startConfig.getJSONObject("maintenance").put("is_open", true).put("message", "Welcome back");

        MocaaUnityPlugin.initialize(GameRun.CONFIG);

        JSONObject result = GameRun.await("ReceivedCallBackInitialize");
        assertEquals(1, result.getInt("ResultCode"));
        assertTrue(result.getBoolean("is_open"));
        assertEquals("Welcome back", result.getString("message"));
        assertNotNull(PlatformServer.last("/maintenance/configuration.json"));
        assertEquals("MT4", PlatformServer.last("/v2/contents/start").json().getString("service_code"));
        assertTrue(MocaaSDK.getSdk().isInitialized());
    }
}
