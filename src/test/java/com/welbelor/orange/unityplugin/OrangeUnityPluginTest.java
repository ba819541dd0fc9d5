/*
 * Tests OrangeUnityPlugin against the real reporting SDKs inside Robolectric. Each test launches
 * MainActivity afresh; init() calls the plugin with a provider name and idles the main looper so
 * the posted start runs. Assertions read each SDK's own state, often by reflection or through its
 * logs and preferences. Two shadows make the JVM answer New Relic as an instrumented device would.
 * setUp resets process-wide SDK state, and tearDown disables or shuts the SDKs and restores the
 * JVM crash handler, since that state would otherwise carry into the next test.
 */
package com.welbelor.orange.unityplugin;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.os.Debug;

import com.crashlytics.android.Crashlytics;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.newrelic.agent.android.Agent;
import com.newrelic.agent.android.AgentConfiguration;
import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.TaskQueue;
import com.newrelic.agent.android.analytics.AnalyticsControllerImpl;
import com.newrelic.agent.android.harvest.Harvest;
import com.newrelic.agent.android.harvest.HttpTransaction;
import com.newrelic.agent.android.util.NetworkFailure;
import com.testfairy.TestFairy;
import com.welbelor.mt.google.MainActivity;
import com.welbelor.orange.TestCrashException;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {OrangeUnityPluginTest.InstrumentedBuild.class, OrangeUnityPluginTest.ProcessMemory.class})
public class OrangeUnityPluginTest {
    // Expected in Crittercism's init log line and in the name of its user-metadata preferences
    // file.
    private static final String APTELIGENT = "0123456789abcdef01234567";
    private MainActivity activity;
    // The JVM-wide handler from before the test, put back in tearDown over whatever the SDKs
    // installed.
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * The host's part: New Relic's Gradle plugin sets this flag in the agent when it instruments a build;
     * start() starts no agent without it. This Maven build has no such plugin: it is set here instead.
     */
    @Implements(value = Agent.class, isInAndroidSdk = false)
    public static class InstrumentedBuild {
        @Implementation
        protected static String getMonoInstrumentationFlag() {
            return "YES";
        }
    }

    /** A device answers New Relic's memory sample at start (a MemoryInfo a pid); Robolectric gives null. */
    @Implements(ActivityManager.class)
    public static class ProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One new, empty MemoryInfo per pid asked for, so no entry is null; an empty pids
            // array gives an empty result.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            Arrays.setAll(infos, i -> new Debug.MemoryInfo());
            return infos;
        }
    }

    @Before
    public void setUp() throws Exception {
        // TestFairy and Fabric keep their started state in statics, and resetting it makes each
        // test's init start them again.
        TestFairy.reset();
        Fabric.reset();
        // Each test is a new app process: Crittercism's agent, kept by the process, starts anew.
        ReflectionHelpers.setStaticField(Class.forName("crittercism.android.az"), "a", null);
        // Taken before the activity launches, so no handler installed during launch or init is
        // kept as the default.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // The real SDKs outlive the test: turn AppCenter off so its sender never runs in a later test,
        // stop New Relic's agent, and take out the crash handlers they put in the JVM (they end the process).
        if (AppCenter.isConfigured()) {
            // get() waits until the disable has taken effect, so nothing of AppCenter's is still
            // sending when the next test begins.
            AppCenter.setEnabled(false).get();
        }
        NewRelic.shutdown();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /** As the game calls it: init posts to the UI thread, which runs when the main looper idles. */
    private static void init(String provider) {
        OrangeUnityPlugin.init(provider);
        // Runs the tasks already queued on the main looper, which is where the start posted by the
        // plugin waits; without it the checks would run first.
        ShadowLooper.idleMainLooper();
    }

    // Returns the messages logged under one tag in logged order; they accumulate over all init
    // calls within a test.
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
        // The token is read from the app's metadata, as the removal further down shows, and the
        // crash reporter option is set as the string "true".
        assertEquals("SDK-testfairy-local", TestFairy.getAppToken());
        assertEquals("true", TestFairy.getOptions().get("enableCrashReporter"));

        init("fabric");
        // Crashlytics is bound to the launched activity as its context.
        assertSame(activity, Fabric.getKit(Crashlytics.class).getContext());

        init("apteligent");
        // Crittercism is checked through its own init line, which carries the version and the app
        // ID.
        assertThat(logs("Crittercism"), hasItem("Initializing Crittercism 5.0.6 for App ID " + APTELIGENT));

        init("newrelic");
        assertTrue(NewRelic.isStarted());
        // NewRelic's agentConfiguration static is read by name to see the token the agent was
        // started with.
        AgentConfiguration config = ReflectionHelpers.getStaticField(NewRelic.class, "agentConfiguration");
        assertEquals("AA-newrelic-local-token", config.getApplicationToken());
        // Both flags must be on once the agent has started, or network requests and default
        // interactions go unrecorded.
        assertTrue(FeatureFlag.featureEnabled(FeatureFlag.NetworkRequests));
        assertTrue(FeatureFlag.featureEnabled(FeatureFlag.DefaultInteractions));

        init("appcenter");
        assertTrue(AppCenter.isConfigured());
        assertTrue(Analytics.isEnabled().get());
        assertTrue(Crashes.isEnabled().get());
        // 4.4.5 has no getter for the secret it was started with.
        Field secret = AppCenter.class.getDeclaredField("mAppSecret");
        secret.setAccessible(true);
        assertEquals("0b2c6a50-1d3e-4f6a-9b7c-8d9e0f1a2b3c", secret.get(AppCenter.getInstance()));

        // A missing token is logged and the reporter starts without.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("com.testfairy.AppToken");
        init("testfairy");
        assertThat(logs("TestFairy"), hasItem("AppToken : empty : null"));
        assertTrue(TestFairy.isStarted());
        assertNull(TestFairy.getAppToken());
    }

    @Test
    public void forceCrashExceptionThrowsTheTestCrash() {
        try {
            OrangeUnityPlugin.forceCrashException();
            // Reached only if the call returns normally.
            fail("no exception");
        } catch (TestCrashException e) {
            assertEquals("Orange test crash exception", e.getMessage());
        }
    }

    @Test
    public void setUsernameReachesApteligentAndNewRelicOthersOnlyLog() throws Exception {
        init("crashlytics");
        OrangeUnityPlugin.setUsername("player-0");
        init("fabric");
        OrangeUnityPlugin.setUsername("player-0");
        OrangeUnityPlugin.networkReport("login", "https://api.example.com/login", 200, 350L);
        // "crashlytics" yields the config error and leaves the plugin uninitialised; fabric starts
        // but only logs that setUsername and networkReport are not supported. hasItems ignores the
        // order of the lines.
        assertThat(logs("OrangeSDK"), hasItems("config value is error", "orange isInitialized : false",
                "fabric setUsername not support", "fabric networkReport not support"));

        init("apteligent");
        OrangeUnityPlugin.setUsername("player-1");
        // Crittercism keeps the user's metadata in its own preferences, written on its worker thread.
        SharedPreferences kept =
                activity.getSharedPreferences("com.crittercism." + APTELIGENT + ".usermetadata", 0);
        // Polls up to 100 times at 50 ms, about five seconds, for the worker thread's write; if
        // the write never comes, parsing below finds no username and the test fails.
        for (int i = 0; i < 100 && !kept.getString("data", "").contains("player-1"); i++) {
            Thread.sleep(50);
        }
        assertEquals("player-1", new JSONObject(kept.getString("data", "{}")).getString("username"));

        init("newrelic");
        OrangeUnityPlugin.setUsername("player-2");
        // New Relic receives the name as the userId analytics attribute.
        assertEquals("player-2", AnalyticsControllerImpl.getInstance().getAttribute("userId").getStringValue());
    }

    @Test
    public void networkReportReachesNewRelicWithTheUrlMethodAndLatency() {
        init("newrelic");
        OrangeUnityPlugin.networkReport("login", "https://api.example.com/login", 200, 350L);
        // Only status 200 is a transaction; other codes are failures of the kind the status tells.
        OrangeUnityPlugin.networkReport("shop", "https://api.example.com/shop", 404, 10L);
        OrangeUnityPlugin.networkReport("shop", "https://api.example.com/shop", 503, 10L);
        OrangeUnityPlugin.networkReport("shop", "https://api.example.com/shop", 201, 10L);
        // networkReport queues its work on New Relic's task queue, and draining the queue here
        // puts every record into the harvest data before it is read.
        TaskQueue.synchronousDequeue();

        // What the agent recorded to harvest: method, URL, status or failure code, duration in seconds.
        List<String> recorded = new ArrayList<>();
        for (HttpTransaction t :
                Harvest.getInstance().getHarvestData().getHttpTransactions().getHttpTransactions()) {
            recorded.add(t.getHttpMethod() + " " + t.getUrl() + " " + t.getStatusCode() + " " + t.getErrorCode());
            if (t.getStatusCode() == 200) { // the latency given, as the duration
                // The 350 ms latency shows up as 0.35 s, allowed 0.1 either way.
                assertEquals(0.35, t.getTotalTime(), 0.1);
            }
        }
        // Failures record status 0 and an error code: 404 becomes BadURL, 503 becomes
        // BadServerResponse, and 201 becomes Unknown, even though it is a success, because only
        // 200 counts as a transaction.
        assertEquals(Arrays.asList("login https://api.example.com/login 200 0",
                "shop https://api.example.com/shop 0 " + NetworkFailure.BadURL.getErrorCode(),
                "shop https://api.example.com/shop 0 " + NetworkFailure.BadServerResponse.getErrorCode(),
                "shop https://api.example.com/shop 0 " + NetworkFailure.Unknown.getErrorCode()), recorded);
    }
}
