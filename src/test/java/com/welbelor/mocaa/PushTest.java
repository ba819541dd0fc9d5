/*
 * Robolectric tests that drive the push flow end to end: FcmService receives tokens and messages,
 * FcmJobIntentService turns queued work into notifications, taps on those notifications reach
 * PlatformServer and Unity as deep links, local pushes are scheduled on AlarmManager, and push
 * server calls go out through MocaaUnityPlugin. setUp resets the static token fields and the
 * captured work list, so each test starts like a new process. The QueuedWork shadow records every
 * JobWorkItem enqueued, and runWork replays those items into a created FcmJobIntentService. A test
 * therefore calls onMessageReceived or fires an alarm, then runs the work, then reads the
 * NotificationManager shadow. Results reach the test as Unity callbacks awaited through GameRun,
 * and request bodies are read back from PlatformServer.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.PlatformServer;

/**
 * Push jobs (issue: token, remote pushes, notifications, opening them, local pushes, push server calls).
 * The push service's part comes the way it delivers it: FcmService.onNewToken / onMessageReceived on
 * the service built the Android way. FcmJobIntentService's work goes to the JobScheduler (enqueue);
 * Robolectric's JobScheduler keeps the job but drops its work item, so QueuedWork keeps the items and
 * runWork() hands each to the created service, as JobIntentService's processor does (onHandleWork).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.QueuedWork.class)
public class PushTest {
    /**
     * The token handed to onNewToken, expected back from getDeviceToken and in the device_token
     * field of the bodies PlatformServer receives.
     */
    private static final String TOKEN = "fcm-token-mt4-device";

    /** The JobScheduler as Robolectric has it, also keeping the work enqueued with each job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives a single test; setUp and runWork clear it. Items stay in enqueue
         * order, which is the order runWork replays them.
         */
        static final List<JobWorkItem> items = new ArrayList<JobWorkItem>();

        /**
         * The work item is recorded before delegating, so the superclass still keeps the job and
         * getPendingJob can find it, even though it drops the item.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            items.add(work);
            return super.enqueue(job, work);
        }
    }

    private Application app;
    /**
     * The NotificationManager whose shadow the tests read to find what the queued work posted.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without this, work queued but never run by an earlier test would be replayed into this
        // test's service.
        QueuedWork.items.clear();
        // A new process: the push service has delivered no token yet.
        for (String name : new String[] {"TOKEN", "PASSIVE_TOKEN"}) {
            // These private static fields keep their values across tests in the same JVM.
            // Resetting them by reflection stops an earlier test's onNewToken from leaking a token
            // into this test.
            Field token = FcmService.class.getDeclaredField(name);
            token.setAccessible(true);
            token.set(null, "");
        }
    }

    @Test
    public void tokenFromTheServiceIsStoredAtInitializeAndWithoutOnePushRegistrationAnswers100501() throws Exception {
        // The game initializes before any token arrives, so initialize has nothing to store.
        GameRun.launchAndInitialize();
        assertEquals("", MocaaUnityPlugin.getDeviceToken());
        MocaaUnityPlugin.setPushNotification(true, true, true, true);
        // With no token, the call is expected to answer 100501 and to send nothing: the server
        // sees no set-push-notification request.
        assertEquals(100501, GameRun.await("ReceivedCallBackSetPushNotification").getInt("ResultCode"));
        assertNull(PlatformServer.last("/v2/push/set-push-notification"));

        // The token arrives only after the first initialize; the second initialize is what makes
        // getDeviceToken return it.
        fcm().onNewToken(TOKEN);
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
        assertEquals(TOKEN, MocaaUnityPlugin.getDeviceToken());
    }

    @Test
    public void remotePushHoldsTheWakeLockAndPostsItsNotificationInItsChannelOpeningTheGame() throws Exception {
        GameRun.launchAndInitialize();
        // The wake lock is expected to be held for this many seconds; the end of the test checks
        // that at least 2 seconds pass before it is released.
        MocaaUnityPlugin.setPushWakeUpDurationTime(2);

        // A message without text posts nothing.
        fcm().onMessageReceived(message("title", "Energy", "push_no", "41"));
        runWork();
        awaitLog("Message is null or empty");
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // Taken before onMessageReceived, so the elapsed-time check at the end starts no later
        // than the lock is acquired.
        long received = System.nanoTime();
        fcm().onMessageReceived(message("message", "Your energy is full", "title", "Energy", "push_no", "42",
                "deep_link", "wmp://deeplink#shop/energy", "game_account_no", "100001", "grade", "4",
                "badge", "3", "sound", "", "channel", "events"));
        // onMessageReceived acquires the lock itself, before any queued work runs, so it is
        // already held here.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // The job is expected under id 1 and must name FcmJobIntentService as its service.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(FcmJobIntentService.class.getName(), job.getService().getClassName());
        Notification shown = runWorkForNotification();

        assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("events", shown.getChannelId());
        // The channel named in the message's "channel" field is created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("events").getImportance());
        assertEquals(R.drawable.push_icon, shown.getSmallIcon().getResId());
        // The content intent opens MainActivity and carries the push data in a bundle. push_no and
        // game_account_no were sent as strings but are read back as ints.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Bundle push = tap.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
        assertEquals(42, push.getInt("push_no"));
        assertEquals("wmp://deeplink#shop/energy", push.getString("deep_link"));
        assertEquals(100001, push.getInt("game_account_no"));

        // Polls for up to 20 seconds. The loop ends early once the lock is released; if it is
        // still held after that, the next assertion fails.
        while (lock.isHeld() && System.nanoTime() - received < 20_000_000_000L) {
            Thread.sleep(10);
        }
        assertFalse(lock.isHeld());
        // 2_000_000_000 ns is the 2 seconds set above, so the lock must not be released earlier.
        assertTrue(System.nanoTime() - received >= 2_000_000_000L);
    }

    @Test
    public void openingAPushLogsItClearsTheBadgeAndHandsItsDeepLinkToTheGame() throws Exception {
        // Warm: the game runs and the player taps the notification.
        MainActivity game = GameRun.launchAndInitialize();
        MocaaUnityPlugin.registerDeepLinkHandler();
        tap(game, tapIntent("11", "wmp://deeplink#shop", "100001"));
        assertEquals(11, awaitRequest("/v2/push/open", 1).json().getInt("push_no"));
        JSONObject link = GameRun.await("ReceivedCallBackDeepLink");
        assertEquals(100001, link.getInt("target_game_account_no"));
        assertEquals("shop", link.getString("path"));
        // The loop keeps the last broadcast with this action. If none was sent, badge stays null
        // and the next line throws, which fails the test.
        Intent badge = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            badge = "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction()) ? sent : badge;
        }
        assertEquals(0, badge.getIntExtra("badge_count", -1));

        // Cold: the game was closed; the tap starts it and initialize reads the launch intent.
        close(game);
        // Cold path: the tap intent becomes the launch intent of a new activity, and the following
        // initialize reads it from there.
        Robolectric.buildActivity(MainActivity.class, tapIntent("12", "wmp://deeplink#event/7", "100002")).setup();
        initializeAndRegisterDeepLinks();
        // PlatformServer's counts add up across this test, so the second open is request number 2.
        assertEquals(12, awaitRequest("/v2/push/open", 2).json().getInt("push_no"));
        link = GameRun.await("ReceivedCallBackDeepLink");
        assertEquals(100002, link.getInt("target_game_account_no"));
        assertEquals("event/7", link.getString("path"));

        // No SDK yet: the tap is kept in the activity's preferences and sent once the SDK starts.
        close(game());
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(fresh, tapIntent("13", "wmp://deeplink#mail", "100003"));
        // The SDK is not initialized on this fresh screen, so the tap is only stored in the
        // activity's preferences.
        assertEquals(13, fresh.getPreferences(Context.MODE_PRIVATE).getInt("push_no", 0));
        initializeAndRegisterDeepLinks();
        assertEquals(13, awaitRequest("/v2/push/open", 3).json().getInt("push_no"));
        link = GameRun.await("ReceivedCallBackDeepLink");
        assertEquals(100003, link.getInt("target_game_account_no"));
        assertEquals("mail", link.getString("path"));
        // The default of -1 shows that push_no is written back as 0 after sending, not removed.
        assertEquals(0, fresh.getPreferences(Context.MODE_PRIVATE).getInt("push_no", -1));
    }

    @Test
    public void aPushThatStartsTheGameFirstIsLoggedWithTheStartCallsAccessToken() throws Exception {
        // The game's first start is a tap on a push: there is no access token yet.
        GameRun.launch();
        Robolectric.buildActivity(MainActivity.class, tapIntent("14", "wmp://deeplink#shop", "100001")).setup();
        initializeAndRegisterDeepLinks();

        PlatformServer.Request open = awaitRequest("/v2/push/open", 1);
        assertEquals(14, open.json().getInt("push_no"));
        // It goes out with the start call's token, the one its body is encrypted with.
        assertEquals(PlatformServer.last("/v2/contents/start").header("X-WELBELOR-Authorization"),
                open.header("X-WELBELOR-Authorization"));
        assertEquals("shop", GameRun.await("ReceivedCallBackDeepLink").getString("path"));
    }

    @Test
    public void localPushIsSetListedCancelledPostedKeptAcrossRestartsAndSetAgainAfterBoot() throws Exception {
        MainActivity game = GameRun.launchAndInitialize();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The lower bound for trigger times: an alarm set for 60 seconds must fire no earlier than
        // this plus 60 000 ms.
        long before = System.currentTimeMillis();
        assertEquals(1, setLocalPush("daily", "Dinner", "Come back", 60));
        // Setting an id that is already set again is expected to answer 100506.
        assertEquals(100506, setLocalPush("daily", "Dinner", "Again", 60));
        assertEquals(1, setLocalPush("monthly", "Event", "A new season", 30 * 86400));
        assertEquals(1, setLocalPush("weekly", "Raid", "Opens", 7 * 86400));
        // A delay of 0 makes this alarm due at once; it is fired by hand below.
        assertEquals(1, setLocalPush("now", "Gift", "Your gift is here", 0));
        MocaaUnityPlugin.cancelLocalPushNotification("weekly");
        assertEquals(1, GameRun.await("ReceivedCallBackCancelLocalPushNotification").getInt("ResultCode"));
        // Cancelling an id that is no longer set is expected to answer 100505.
        MocaaUnityPlugin.cancelLocalPushNotification("weekly");
        assertEquals(100505, GameRun.await("ReceivedCallBackCancelLocalPushNotification").getInt("ResultCode"));

        Map<String, ShadowAlarmManager.ScheduledAlarm> set = alarmsByPushId(alarms);
        // "weekly" was cancelled, so its alarm is gone; the other three each have one alarm.
        assertEquals(set("daily", "monthly", "now"), set.keySet());
        ShadowAlarmManager.ScheduledAlarm daily = set.get("daily");
        // Each alarm is expected to be an exact RTC_WAKEUP alarm that may fire while the device is
        // idle.
        assertEquals(AlarmManager.RTC_WAKEUP, daily.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, daily.getWindowLengthMs());
        assertTrue(daily.isAllowWhileIdle());
        // The trigger time falls between the time before the call and the time now, each plus 60
        // 000 ms.
        assertTrue(daily.getTriggerAtMs() >= before + 60_000L && daily.getTriggerAtMs() <= System.currentTimeMillis() + 60_000L);
        assertTrue("30 days ahead", set.get("monthly").getTriggerAtMs() >= before + 30 * 86_400_000L);
        // The "now" push has an alarm but is expected to be missing from the ID list.
        assertEquals(set("daily", "monthly"), localPushIds());

        // The alarm that is due fires: its broadcast reaches LpaBroadcastReceiver, which queues the push.
        shadowOf(alarms).fireAlarm(set.get("now"));
        Notification shown = runWorkForNotification();
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gift is here", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("now", tap.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE").getString("push_id"));

        // The game closes, the device restarts (alarms are gone) and boots: the pending ones are set again.
        close(game);
        // Clears every alarm, as a device restart would.
        ShadowAlarmManager.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the boot receiver handles the broadcast before the alarms are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, ShadowAlarmManager.ScheduledAlarm> again = alarmsByPushId(alarms);
        assertEquals(set("daily", "monthly"), again.keySet());
        // The alarm is set again for its original absolute time, not for 60 seconds after boot.
        assertEquals(daily.getTriggerAtMs(), again.get("daily").getTriggerAtMs());
        assertEquals("Come back", shadowOf(again.get("daily").operation).getSavedIntent().getStringExtra("message"));

        // The next start keeps the list.
        Robolectric.buildActivity(MainActivity.class).setup();
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        GameRun.await("ReceivedCallBackInitialize");
        assertEquals(set("daily", "monthly"), localPushIds());
    }

    @Test
    public void aLocalPushStaysListedWhenTheGameStartsAgainWithoutClosingItsScreen() throws Exception {
        GameRun.launchAndInitialize();
        assertEquals(1, setLocalPush("daily", "Dinner", "Come back", 60));
        // The process is killed twice: the screen never closes, so the SDK is never released.
        for (int start = 0; start < 2; start++) {
            Robolectric.buildActivity(MainActivity.class).setup();
            MocaaUnityPlugin.initialize(GameRun.CONFIG);
            GameRun.await("ReceivedCallBackInitialize");
            assertEquals(set("daily"), localPushIds());
        }
    }

    @Test
    public void pushServerCallsSendTheDeviceTokenTagsAndSettings() throws Exception {
        // The token is delivered before the game starts, so the first initialize stores it.
        fcm().onNewToken(TOKEN);
        GameRun.launchAndInitialize();

        MocaaUnityPlugin.registDevice();
        assertEquals(TOKEN, sent("ReceivedCallBackRegistDevice", "regist-device").getString("device_token"));
        MocaaUnityPlugin.deleteDevice();
        // delete-device sends the device UUID instead of the token.
        assertEquals(MocaaDevice.getUUID(game()), sent("ReceivedCallBackDeleteDevice", "delete-device").getString("uuid"));
        MocaaUnityPlugin.registTag("vip");
        assertEquals("vip", sent("ReceivedCallBackRegistTag", "regist-tag").getString("tag"));
        MocaaUnityPlugin.deleteTag("vip");
        assertEquals("vip", sent("ReceivedCallBackDeleteTag", "delete-tag").getString("tag"));

        MocaaUnityPlugin.setPushNotification(true, false, true, false);
        JSONObject flags = sent("ReceivedCallBackSetPushNotification", "set-push-notification");
        assertEquals(TOKEN, flags.getString("device_token"));
        // Booleans are compared in the order they were passed: push, game, night, custom.
        assertEquals("true false true false", allows(flags));
        MocaaUnityPlugin.updatePushNotification("mt4-key");
        JSONObject update = sent("ReceivedCallBackUpdatePushNotification", "update-push-notification");
        assertEquals("mt4-key " + TOKEN, update.getString("identity_key") + " " + update.getString("device_token"));
        // The server keeps the settings and hands the game the last ones sent.
        JSONObject kept = kept("mt4-key");
        assertEquals("mt4-key", PlatformServer.last("/v2/push/get-push-notification").json().getString("identity_key"));
        assertEquals("true false true false mt4-key", allows(kept) + " " + kept.getString("identity_key"));
        MocaaUnityPlugin.setPushNotification(false, true, false, true);
        sent("ReceivedCallBackSetPushNotification", "set-push-notification");
        // A second set replaces the stored flags.
        assertEquals("false true false true", allows(kept("mt4-key")));
    }

    @Test
    public void pushServerCallsWithoutAListenerAreSentAndTheirAnswersDropped() throws Exception {
        fcm().onNewToken(TOKEN);
        MainActivity game = GameRun.launchAndInitialize();
        // A null listener: the call must still go out, and its answer must be dropped without a
        // crash.
        MocaaSDK.registTag(game, "vip", null);
        MocaaSDK.deleteTag(game, "vip", null);
        MocaaSDK.setPushNotification(game, true, false, true, false, null);
        MocaaSDK.updatePushNotification(game, "mt4-key", null);
        MocaaSDK.getPushNotification(game, "mt4-key", null);
        MocaaSDK.deleteDevice(game, null);
        for (String endpoint : new String[] {"regist-tag", "delete-tag", "set-push-notification",
                "update-push-notification", "get-push-notification", "delete-device"}) {
            // Waits for one request to each endpoint in turn.
            GameRun.awaitRequest("/v2/push/" + endpoint);
        }
        // The calls run in turn: once the next one answers, every answer before it was handled.
        MocaaUnityPlugin.registTag("vip");
        assertEquals("vip", sent("ReceivedCallBackRegistTag", "regist-tag").getString("tag"));
    }

    /** The push settings the server answers the game (getPushNotification's Response). */
    private static JSONObject kept(String identityKey) throws Exception {
        MocaaUnityPlugin.getPushNotification(identityKey);
        // Takes the "Response" object out of the callback without checking ResultCode.
        return GameRun.await("ReceivedCallBackGetPushNotification").getJSONObject("Response");
    }

    /**
     * Reads the four flags in the same order as setPushNotification's arguments, for example "true
     * false true false".
     */
    private static String allows(JSONObject settings) throws Exception {
        return settings.getBoolean("push_allow") + " " + settings.getBoolean("game_push_allow") + " "
                + settings.getBoolean("night_push_allow") + " " + settings.getBoolean("custom_push_allow");
    }

    /** Unity's result of a push server call (ResultCode 1) and the body the stand-in server got. */
    private static JSONObject sent(String callback, String endpoint) throws Exception {
        // If PlatformServer got no request at this path, last returns null and the next line
        // throws, which fails the test.
        assertEquals(1, GameRun.await(callback).getInt("ResultCode"));
        return PlatformServer.last("/v2/push/" + endpoint).json();
    }

    /** The push service as Android runs it. */
    private static FcmService fcm() {
        // create runs onCreate, so the service is set up the way Android would set it up.
        return Robolectric.buildService(FcmService.class).create().get();
    }

    /**
     * Arguments are key/value pairs; an odd count makes data[i + 1] throw. Every value is a
     * string, as remote data arrives.
     */
    private static RemoteMessage message(String... data) {
        Bundle bundle = new Bundle();
        // A fixed sender id, so every message has a "from" value.
        bundle.putString("from", "100000000001");
        for (int i = 0; i < data.length; i += 2) {
            bundle.putString(data[i], data[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The work queued for FcmJobIntentService, handled by the created service. */
    private static void runWork() {
        // One service instance handles every item in this batch.
        FcmJobIntentService service = Robolectric.buildService(FcmJobIntentService.class).create().get();
        // Iterates over a copy, so work enqueued while handling does not disturb the loop. The
        // clear below drops such work without running it.
        for (JobWorkItem work : new ArrayList<JobWorkItem>(QueuedWork.items)) {
            service.onHandleWork(work.getIntent());
        }
        QueuedWork.items.clear();
    }

    /** The job ends when onHandleWork returns, so the notification is posted by then. */
    private Notification runWorkForNotification() {
        runWork();
        assertFalse("no notification posted", shadowOf(notifications).getAllNotifications().isEmpty());
        // Notification id 1 is read, so the post is expected under that id.
        return shadowOf(notifications).getNotification(1);
    }

    /** The tap intent of a posted push, as the notification holds it. */
    private Intent tapIntent(String pushNo, String deepLink, String gameAccountNo) throws Exception {
        // Cancels earlier notifications, so the non-empty check in runWorkForNotification can only
        // pass on the one posted here.
        notifications.cancelAll();
        fcm().onMessageReceived(message("message", "Open me", "push_no", pushNo, "deep_link", deepLink,
                "game_account_no", gameAccountNo));
        // The push is posted like a remote one, and the test taps with the PendingIntent's saved
        // intent.
        return shadowOf(runWorkForNotification().contentIntent).getSavedIntent();
    }

    /** The player taps a push while the game's screen is up: it comes to the front with the tap intent. */
    private static void tap(MainActivity screen, Intent tapIntent) {
        // Delivers the intent to the existing activity, as a tap while it is in front would.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, tapIntent);
    }

    /** The game's screen closes. */
    private static void close(MainActivity screen) {
        // Only onDestroy runs; nothing else about the process is reset.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
    }

    /** The game's current screen. */
    private static MainActivity game() {
        // Whatever activity the SDK last set as UnityPlayer.currentActivity.
        return (MainActivity) UnityPlayer.currentActivity;
    }

    private static void initializeAndRegisterDeepLinks() throws Exception {
        MocaaUnityPlugin.initialize(GameRun.CONFIG);
        // Initialization must succeed before the deep-link handler is registered.
        assertEquals(1, GameRun.await("ReceivedCallBackInitialize").getInt("ResultCode"));
        MocaaUnityPlugin.registerDeepLinkHandler();
    }

    private static PlatformServer.Request awaitRequest(final String path, final int count) throws Exception {
        // Idles until enough requests arrive, then checks the count is exact, so one extra request
        // fails the test.
        GameRun.idleUntil(() -> PlatformServer.requestsTo(path).size() >= count, () -> count + " requests to " + path);
        assertEquals(count, PlatformServer.requestsTo(path).size());
        return PlatformServer.last(path);
    }

    private static void awaitLog(String text) throws Exception {
        // Scans the whole captured log every 5 ms for up to 20 seconds, since the message is
        // logged from queued work.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg != null && item.msg.contains(text)) {
                    return;
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("not logged: " + text);
    }

    private static int setLocalPush(String id, String title, String message, int seconds) throws Exception {
        // The last argument is passed unchanged to every local push these tests set.
        MocaaUnityPlugin.setLocalPushNotification(id, title, message, seconds, "");
        return GameRun.await("ReceivedCallBackSetLocalPushNotification").getInt("ResultCode");
    }

    private static Set<String> localPushIds() throws Exception {
        MocaaUnityPlugin.localPushIDList();
        JSONObject result = GameRun.await("ReceivedCallBackLocalPushIDList");
        assertEquals(1, result.getInt("ResultCode"));
        // Ids are collected into a set, so their order in push_ids does not matter.
        JSONArray ids = result.getJSONObject("Response").getJSONArray("push_ids");
        Set<String> found = new HashSet<String>();
        for (int i = 0; i < ids.length(); i++) {
            found.add(ids.getString(i));
        }
        return found;
    }

    private static Map<String, ShadowAlarmManager.ScheduledAlarm> alarmsByPushId(AlarmManager alarms) {
        Map<String, ShadowAlarmManager.ScheduledAlarm> found = new HashMap<String, ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Each alarm is keyed by the push_id extra of its PendingIntent; if two alarms share
            // an id, the later one replaces the earlier.
            found.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("push_id"), alarm);
        }
        return found;
    }

    private static Set<String> set(String... ids) {
        return new HashSet<String>(Arrays.asList(ids));
    }
}
