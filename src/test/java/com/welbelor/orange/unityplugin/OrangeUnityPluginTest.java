package com.welbelor.orange.unityplugin;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.crashlytics.android.Crashlytics;
import com.crittercism.app.Crittercism;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.util.NetworkFailure;
import com.testfairy.TestFairy;
import com.welbelor.mt.google.MainActivity;
import com.welbelor.orange.TestCrashException;

import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrangeUnityPluginTest {
    private MainActivity activity;
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() {
        TestFairy.reset();
        Fabric.reset();
        Crittercism.reset();
        NewRelic.reset();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // AppCenter is the real SDK and outlives the test: turn it off so its sender never runs in a
        // later test, and take out the crash handlers it put in the JVM (they end the process).
        if (AppCenter.isConfigured()) {
            AppCenter.setEnabled(false).get();
        }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** As the game calls it: init posts to the UI thread, which runs when the main looper idles. */
    private static void init(String provider) {
        OrangeUnityPlugin.init(provider);
        ShadowLooper.idleMainLooper();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initStartsTheNamedReporterWithTheManifestToken() throws Exception {
        init("testfairy");
        assertEquals("SDK-testfairy-local", TestFairy.getAppToken());
        assertEquals("true", TestFairy.getOptions().get("enableCrashReporter"));

        init("fabric");
        assertSame(activity, Fabric.getKit(Crashlytics.class).getContext());

        init("apteligent");
        assertEquals("apteligent-app-id-local", Crittercism.getAppId());

        init("newrelic");
        assertEquals("AA-newrelic-local-token", NewRelic.getApplicationToken());
        assertTrue(NewRelic.getEnabledFeatures().contains(FeatureFlag.NetworkRequests));
        assertTrue(NewRelic.isDefaultInteractions());

        init("appcenter");
        assertTrue(AppCenter.isConfigured());
        assertTrue(Analytics.isEnabled().get());
        assertTrue(Crashes.isEnabled().get());
        // 4.4.5 has no getter for the secret it was started with.
        Field secret = AppCenter.class.getDeclaredField("mAppSecret");
        secret.setAccessible(true);
        assertEquals("0b2c6a50-1d3e-4f6a-9b7c-8d9e0f1a2b3c", secret.get(AppCenter.getInstance()));
    }

    @Test
    public void aMissingTokenIsLoggedAndTheReporterStartsWithout() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.testfairy.AppToken");

        init("testfairy");

        assertThat(logs("TestFairy"), hasItem("AppToken : empty : null"));
        assertTrue(TestFairy.isStarted());
        assertNull(TestFairy.getAppToken());
    }

    @Test
    public void callsNoStartedReporterTakesAreOnlyLogged() {
        init("crashlytics");
        assertThat(logs("OrangeSDK"), hasItem("config value is error"));
        OrangeUnityPlugin.setUsername("player-1");
        OrangeUnityPlugin.networkReport("login", "https://api.example.com/login", 200, 350L);
        assertEquals(2, Collections.frequency(logs("OrangeSDK"), "orange isInitialized : false"));

        init("fabric");
        OrangeUnityPlugin.setUsername("player-1");
        OrangeUnityPlugin.networkReport("login", "https://api.example.com/login", 200, 350L);
        assertThat(logs("OrangeSDK"), hasItem("fabric setUsername not support"));
        assertThat(logs("OrangeSDK"), hasItem("fabric networkReport not support"));
        assertNull(Crittercism.getUsername());
        assertNull(NewRelic.getUserId());
        assertTrue(NewRelic.getHttpTransactions().isEmpty());
    }

    @Test
    public void forceCrashExceptionThrowsTheTestCrash() {
        try {
            OrangeUnityPlugin.forceCrashException();
            fail("no exception");
        } catch (TestCrashException e) {
            assertEquals("Orange test crash exception", e.getMessage());
        }
    }

    @Test
    public void setUsernameReachesApteligentAndNewRelic() {
        init("apteligent");
        OrangeUnityPlugin.setUsername("player-1");
        assertEquals("player-1", Crittercism.getUsername());

        init("newrelic");
        OrangeUnityPlugin.setUsername("player-2");
        assertEquals("player-2", NewRelic.getUserId());
    }

    @Test
    public void networkReportReachesNewRelicWithTheUrlMethodAndLatency() {
        init("newrelic");

        OrangeUnityPlugin.networkReport("login", "https://api.example.com/login", 200, 350L);

        // The URL as the URL, the tag as the method, and the latency as the duration.
        NewRelic.Request request = NewRelic.getHttpTransactions().get(0);
        assertEquals("https://api.example.com/login", request.url);
        assertEquals("login", request.httpMethod);
        assertEquals(200, request.statusCode);
        assertEquals(350L, request.endTimeMs - request.startTimeMs, 100L);
        assertEquals(0L, request.bytesSent);
        assertEquals(0L, request.bytesReceived);
    }

    @Test
    public void onlyStatus200IsATransactionOtherCodesAreFailures() {
        init("newrelic");

        OrangeUnityPlugin.networkReport("a", "GET", 404, 1L);
        OrangeUnityPlugin.networkReport("b", "GET", 503, 1L);
        OrangeUnityPlugin.networkReport("c", "GET", 201, 1L);

        assertTrue(NewRelic.getHttpTransactions().isEmpty());
        List<NewRelic.Request> failures = NewRelic.getNetworkFailures();
        assertEquals(3, failures.size());
        assertEquals(NetworkFailure.BadURL, failures.get(0).failure);
        assertEquals(NetworkFailure.BadServerResponse, failures.get(1).failure);
        assertEquals(NetworkFailure.Unknown, failures.get(2).failure);
    }
}
