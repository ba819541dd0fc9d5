/*
 * Handles two kinds of broadcasts for locally scheduled pushes. On BOOT_COMPLETED it rebuilds the
 * alarms stored in the "WZLocalPush" preferences, because AlarmManager alarms are cleared on
 * reboot. Any other broadcast, such as one of those alarms firing, has its extras copied as
 * strings into a "push_info" bundle. That bundle is enqueued to FcmJobIntentService, the same path
 * FCM data messages take.
 */
package com.welbelor.mocaa;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import java.util.Set;

import org.json.JSONObject;

public class LpaBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = MocaaLog.LogModule.MocaaPush.toString();

    /**
     * Expects a string set under "local_push_ids" and, for each id, a JSON string stored under
     * that id with "req_code", "trigger_time" in epoch milliseconds, "title", "content" and
     * "sound_name".
     */
    private void resetLocalPushAlarm(Context context) {

        SharedPreferences pref = context.getSharedPreferences("WZLocalPush", Context.MODE_PRIVATE);

        Set<String> setIds = pref.getStringSet("local_push_ids", null);
        if (setIds == null) {
            return;   // no alarm data
        }

        // The try wraps the whole loop, so a malformed JSON entry stops the loop and the ids after
        // it are not rescheduled.
        try {
            for (String pushId : setIds) {
                String json = pref.getString(pushId, "");
                if (json.isEmpty()) {
                    continue;
                }

                JSONObject jsonObject = new JSONObject(json);
                // Missing fields default to 0, so an entry without "trigger_time" counts as
                // expired and is skipped.
                int reqCode = jsonObject.optInt("req_code");
                long trigger_time = jsonObject.optLong("trigger_time");
                long currentTime = System.currentTimeMillis();
                // For example, a trigger_time 1000 ms in the past is skipped here, while one 60000
                // ms ahead is registered again for that same absolute time.
                if (currentTime >= trigger_time) {
                    continue;   // it expired, do not reserve it.
                }

                // The stored "content" and "sound_name" become the "message" and "sound" extras,
                // the names onReceive forwards to FcmJobIntentService.
                Intent intent = new Intent(context, LpaBroadcastReceiver.class);    // just for local push alarm
                intent.putExtra("push_id", pushId);
                intent.putExtra("title", jsonObject.optString("title"));
                intent.putExtra("message", jsonObject.optString("content"));
                intent.putExtra("sound", jsonObject.optString("sound_name"));
                // req_code identifies the PendingIntent. With FLAG_UPDATE_CURRENT, an alarm with
                // the same code has its extras overwritten, so each stored push needs its own
                // code.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Android M and later use setExactAndAllowWhileIdle so the alarm can fire during
                // Doze; KitKat and later use setExact; older versions use set, which is already
                // exact there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
                }
                else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, trigger_time, pendingIntent);
                }
            }
        }
        catch (Exception e) {
            MocaaLog.logError(TAG, "raise exception in LpaBroadcastReceiver.resetLocalPushAlarm() : " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                resetLocalPushAlarm(context);
            }
            else {
                Bundle extras = intent.getExtras();
                Bundle bundle = new Bundle();
                // Each extra is read back as a string, so any non-string extra ends up as null. An
                // intent without extras throws here and is only logged.
                for (String key : extras.keySet()) {
                    bundle.putString(key, extras.getString(key));
                }

                Intent workIntent = new Intent();
                workIntent.putExtra("push_info", bundle);
                // Job id 1 matches FcmService, so both producers feed one work queue.
                FcmJobIntentService.enqueueWork(context, FcmJobIntentService.class, 1, workIntent);
            }
        }
        catch (Exception e) {
            MocaaLog.logError(TAG, e);
        }
    }
}
