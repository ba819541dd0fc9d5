/*
 * Receives Firebase Cloud Messaging callbacks and forwards data payloads to FcmJobIntentService.
 * onMessageReceived copies each data message into a "push_info" bundle and enqueues it. Before
 * that, it may hold a wake lock for a duration stored under "WakeUpDurationTime" in the "WZPush"
 * preferences, which setPushWakeUpDurationTime writes. The registration token lives in two static
 * fields: TOKEN from onNewToken and PASSIVE_TOKEN from an explicit acquireToken request. token()
 * falls back from the first to the second.
 */
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FcmService extends FirebaseMessagingService {

    private static final String TAG = MocaaLog.LogModule.MocaaPush.toString();
    /**
     * Static, so a token delivered to whichever service instance received onNewToken stays
     * readable through token() for the life of the process; an empty string means not yet known.
     */
    private static String TOKEN = "";
    private static String PASSIVE_TOKEN = "";

    // CPU WakeLock
    private PowerManager.WakeLock mCpuWakeLock = null;
    /**
     * One Timer per service instance, created on first use and reused for every later release
     * task.
     */
    private Timer mTimer = null;

    public FcmService() {
        MocaaLog.logDebug(TAG, "constructor call");
    }

    // Lifecycle ----
    @Override
    public void onNewToken(String token) {
        TOKEN = token;
        MocaaLog.logDebug(TAG, "generated fcm token: " + TOKEN);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        MocaaLog.logDebug(TAG, "received message: from " + from);

        Map<String, String> dataMap = remoteMessage.getData();
        // Only data payloads are queued for display; a notification-only payload is logged below
        // and produces no work here.
        if (dataMap.size() > 0) {
            MocaaLog.logDebug(TAG, "receive data: " + dataMap.toString());
            schedule(dataMap);
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            MocaaLog.logDebug(TAG, "receive notification: " + notification.getBody());
        }
    }

    // Push Data Custom Processing ----
    private void schedule(Map<String, String> dataMap) {
        // Zero is the default when the key is missing or the read fails, and it skips the wake
        // lock entirely.
        int wakeupDurationTime = 0;
        try {
            wakeupDurationTime = getSharedPreferences("WZPush", MODE_PRIVATE).getInt("WakeUpDurationTime", 0);
        } catch (Exception ignored) {
        }

        // The value is in milliseconds; for example, 3000 holds the lock and releases it about
        // three seconds later from the timer task.
        acquireCpuWakeLock(wakeupDurationTime);

        Bundle extras = new Bundle();
        // Every data value is copied as a string, the same form LpaBroadcastReceiver uses, so
        // FcmJobIntentService sees one bundle format from both sources.
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }

        final Intent intent = new Intent();
        intent.putExtra("push_info", extras);
        // Uses job id 1, the same id LpaBroadcastReceiver passes, because all work for one
        // JobIntentService class is enqueued under a single id.
        FcmJobIntentService.enqueueWork(getApplicationContext(), FcmJobIntentService.class, 1, intent);
    }

    /**
     * A null context is ignored. commit writes synchronously, so the next schedule call reads the
     * new value. Zero or a negative value turns the wake lock off.
     */
    static void setPushWakeUpDurationTime(Context context, int durationTime) {
        if(context == null)
            return;

        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("WZPush", MODE_PRIVATE).edit();
            editor.putInt("WakeUpDurationTime", durationTime);
            editor.commit();
        } catch (Exception ignored) {
        }
    }

    // TOKEN API ----
    public static String token() {
        // Adopts the actively requested token only while no onNewToken value exists, so a pushed
        // token always takes precedence; returns "" if neither has arrived.
        if(TOKEN.isEmpty() && !PASSIVE_TOKEN.isEmpty()){
            TOKEN = PASSIVE_TOKEN;
        }
        return TOKEN;
    }

    public static void acquireToken() {
        // Skips the request once a token is held. The result arrives later on the success
        // listener, so token() called right afterwards may still return "". With only a success
        // listener attached, a failed request leaves PASSIVE_TOKEN empty, and a later call asks
        // again.
        if(!PASSIVE_TOKEN.isEmpty()) return;

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                PASSIVE_TOKEN = instanceIdResult.getToken();
                MocaaLog.logDebug(TAG, "acquire token: " + PASSIVE_TOKEN);
            }
        });
    }

    // CPU WakeLock Processing ----
    private void acquireCpuWakeLock(int wakeupDurationTime) {
        // A non-null mCpuWakeLock means a lock is already held, so pushes arriving inside the
        // window neither stack locks nor extend the timeout.
        if (this.mCpuWakeLock != null || wakeupDurationTime <= 0)
            return;

        MocaaLog.logDebug(TAG, "enter WakeLock: " + wakeupDurationTime);

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A screen-bright wake lock with ACQUIRE_CAUSES_WAKEUP, so acquiring it turns the screen
        // on; ON_AFTER_RELEASE keeps the screen lit briefly after release.
        this.mCpuWakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                "MocaaSDK:push message");
        this.mCpuWakeLock.acquire();

        if (this.mTimer == null) {
            this.mTimer = new Timer();
        }

        // Release is scheduled once per acquisition and runs on the timer's own thread after
        // wakeupDurationTime milliseconds.
        this.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MocaaLog.logDebug(TAG, "run WakeLock");
                releaseCpuLock();
            }
        }, wakeupDurationTime);
    }

    private void releaseCpuLock() {
        if (this.mCpuWakeLock == null)
            return;

        this.mCpuWakeLock.release();
        // Clearing the field lets the next push acquire a fresh lock and turns repeated release
        // calls into no-ops.
        this.mCpuWakeLock = null;

        MocaaLog.logDebug(TAG, "release WakeLock");
    }
}
