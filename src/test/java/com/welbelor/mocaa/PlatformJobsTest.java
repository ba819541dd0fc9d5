/*
 * Tests the plugin's smaller jobs after a normal launch and initialize: policy URLs, deep links,
 * game and platform logs, binary upload, billing products, web-view headers and device getters.
 * Each test compares what Unity receives, or what a getter returns, with the PlatformServer's
 * start config or with the request it recorded. A change to the field names the SDK sends or reads
 * therefore shows up here. Getters such as getPolicyUrl return at once, while jobs that call the
 * API answer through a callback awaited with GameRun.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import standin.PlatformServer;

/** Content, log, upload, product and device jobs. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

    @Test
    public void getPolicyUrlGivesTheLanguagesPagesOrThoseOfTheServersLanguage() throws Exception {
        GameRun.launchAndInitialize();
        JSONObject url = PlatformServer.startConfig.getJSONObject("url");

        // getPolicyUrl answers synchronously with a JSON string that holds both page addresses.
        JSONObject ko = new JSONObject(MocaaUnityPlugin.getPolicyUrl("ko"));
        JSONObject fr = new JSONObject(MocaaUnityPlugin.getPolicyUrl("fr"));

        assertEquals(url.getJSONObject("service_policy_url").getString("ko"), ko.getString("servicePolicy"));
        assertEquals(url.getJSONObject("privacy_policy_url").getString("ko"), ko.getString("privacyPolicy"));
        // For "fr", the pages returned are the start config's "en" ones.
        assertEquals(url.getJSONObject("service_policy_url").getString("en"), fr.getString("servicePolicy"));
        assertEquals(url.getJSONObject("privacy_policy_url").getString("en"), fr.getString("privacyPolicy"));
    }

    @Test
    public void aDeepLinkReachesTheGameWithItsAccountAndPath() throws Exception {
        GameRun.launchAndInitialize();
        // The handler is registered before the event is sent, so the event reaches Unity as a
        // callback.
        MocaaUnityPlugin.registerDeepLinkHandler();
        Map<String, Object> event = new HashMap<>();
        event.put("deep_link", "wmp://deeplink#event/42");
        event.put("game_account_no", 100007);

        MocaaSDK.notifyDeepLink(event);

        JSONObject link = GameRun.await("ReceivedCallBackDeepLink");
        assertEquals(100007, link.getInt("target_game_account_no"));
        // The path Unity gets is the fragment after '#' in deep_link, and game_account_no is
        // passed on as target_game_account_no.
        assertEquals("event/42", link.getString("path"));
    }

    @Test
    public void writeGameLogSendsTheLogUnlessTheServersLogLevelSuppressesIt() throws Exception {
        GameRun.launchAndInitialize();
        MocaaUnityPlugin.writeGameLog("quest_clear", "B-100", "A-7");
        JSONObject log = GameRun.awaitRequest("/v2/log/game").json();
        assertEquals("quest_clear", log.getString("content"));
        assertEquals("B-100", log.getString("primary_code"));
        assertEquals("A-7", log.getString("secondary_code"));

        // launch restarts the server, clearing the log request recorded above, so the null check
        // below sees only this second run.
        GameRun.launch();
        // With log_level 10 in the start config, writeGameLog sends nothing.
        PlatformServer.startConfig.put("log_level", 10);
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        GameRun.await("ReceivedCallBackInitialize");
        MocaaUnityPlugin.writeGameLog("quest_clear", "B-100", "A-7");
        // API calls go out one after another: once a later one is answered, a log would be there.
        MocaaUnityPlugin.registDevice();
        GameRun.await("ReceivedCallBackRegistDevice");
        assertNull(PlatformServer.last("/v2/log/game"));
    }

    @Test
    public void aBannerEventGoesToThePlatformLog() throws Exception {
        MainActivity activity = GameRun.launchAndInitialize();

        // As the banner page does when it shows a banner.
        MocaaSDK.writePlatformLogByBannerInfo(activity, 7, "BN-7", "view", null);

        JSONObject log = GameRun.awaitRequest("/v2/log/platform").json();
        // A banner event is logged with primary code "1001" and a JSON content object holding the
        // banner fields and the device UUID.
        assertEquals("1001", log.getString("primary_code"));
        JSONObject content = log.getJSONObject("content");
        assertEquals(7, content.getInt("banner_id"));
        assertEquals("BN-7", content.getString("banner_code"));
        assertEquals("view", content.getString("event_type"));
        assertEquals(MocaaSDK.getUUID(), content.getString("uuid"));
    }

    @Test
    public void uploadBinarySendsTheFileAndReturnsItsAddress() throws Exception {
        GameRun.launchAndInitialize();
        // The payload is Base64 text; the server must receive exactly this string in "data", under
        // a container named by the service code.
        String data = Base64.getEncoder().encodeToString("screenshot".getBytes("UTF-8"));

        MocaaUnityPlugin.uploadBinary("shot-1", data);

        JSONObject result = GameRun.await("ReceivedCallBackUploadBinary");
        assertEquals("https://cdn.example/MT4/shot-1", result.getJSONObject("Response").getString("url"));
        JSONObject sent = PlatformServer.last("/v2/file/upload-from-binary").json();
        assertEquals("MT4", sent.getString("container"));
        assertEquals(data, sent.getString("data"));
    }

    @Test
    public void getBillingProductsListsTheProductsOfTheChosenStore() throws Exception {
        GameRun.launchAndInitialize();
        MocaaUnityPlugin.setBillingStore("playstore");
        assertEquals(1, GameRun.await("ReceivedCallBackSetBillingStore").getInt("ResultCode"));

        MocaaUnityPlugin.getBillingProducts();

        JSONObject result = GameRun.await("ReceivedCallBackGetBillingProduct").getJSONObject("Response");
        // String forms are compared, so the list must match the server's products in order and in
        // every field.
        assertEquals(PlatformServer.products.toString(), result.getJSONArray("products").toString());
        assertEquals("playstore", PlatformServer.last("/v2/billing/product").json().getString("store_type"));
    }

    @Test
    public void webViewHeadersCarryTheAccountEncryptedWithTheSessionsKey() throws Exception {
        GameRun.launchAndInitialize();
        MocaaUnityPlugin.login("GUEST");
        JSONObject login = GameRun.await("ReceivedCallBackLogin").getJSONObject("Response");

        Map<String, String> headers = MocaaSDK.getWebViewHeader();

        // The bearer token and the device UUID together give the key, which
        // PlatformServer.deriveKey rebuilds on the test side.
        String token = headers.get("X-WELBELOR-Authorization").substring("Bearer ".length());
        String key = PlatformServer.deriveKey(token, headers.get("X-WELBELOR-UUID"));
        // Account number, provider code and provider id are sent encrypted, while pin id, service
        // code and store type are sent in plain text.
        assertEquals(login.getString("game_account_no"), decrypt(headers.get("X-WELBELOR-GameAccountNo"), key));
        assertEquals("PTN007", decrypt(headers.get("X-WELBELOR-ProviderCode"), key));
        assertEquals(MocaaSDK.getUUID(), decrypt(headers.get("X-WELBELOR-ProviderId"), key));
        assertEquals(login.getString("pin_id"), headers.get("X-WELBELOR-PinId"));
        assertEquals("MT4", headers.get("X-WELBELOR-ServiceCode"));
        assertEquals("playstore", headers.get("X-WELBELOR-StoreType"));
    }

    /**
     * Header values are URL-encoded ciphertext, so they are URL-decoded before decryption.
     */
    private static String decrypt(String header, String key) throws Exception {
        return PlatformServer.decrypt(URLDecoder.decode(header, "UTF-8"), key);
    }

    @Test
    public void deviceGettersDescribeThisDevice() throws Exception {
        MainActivity activity = GameRun.launchAndInitialize();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // Sets the Wi-Fi address that the SDK reads through WifiManager's connection info, which
        // getClientIP must report.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.0.12"));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        String uuid = MocaaUnityPlugin.getUUID();
        // The UUID is 32 uppercase hex digits and stays the same across calls and through
        // MocaaSDK.
        assertTrue(uuid.matches("[0-9A-F]{32}"));
        assertEquals(uuid, MocaaUnityPlugin.getUUID());
        assertEquals(uuid, MocaaSDK.getUUID());
        assertEquals("us", MocaaUnityPlugin.getCountryCode());
        assertEquals("en", MocaaUnityPlugin.getLanguageCode());
        // The timezone is a sign and four digits, such as +0900; local time is ISO-8601 with a UTC
        // offset whose colon is optional.
        assertTrue(MocaaUnityPlugin.getTimezone().matches("[+-]\\d{4}"));
        assertTrue(MocaaUnityPlugin.getLocalTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:?\\d\\d"));
        assertEquals("android", MocaaUnityPlugin.getOSType());
        assertEquals(Build.VERSION.RELEASE, MocaaUnityPlugin.getOSVersion());
        assertEquals("Robolectric", MocaaUnityPlugin.getModelName());
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                MocaaUnityPlugin.getAppVersion());
        assertEquals("192.168.0.12", MocaaUnityPlugin.getClientIP());
        // No advertising id can be read without Google Play services.
        assertEquals("", MocaaUnityPlugin.getADID());
    }
}
