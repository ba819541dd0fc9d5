/*
 * Schedules local notifications with AlarmManager and tracks them in a map from push ID to a JSON
 * record holding request code, trigger time and content. The map is stored in a private
 * SharedPreferences file as one string per ID plus a set of IDs, and it is restored when the
 * manager is built. Restoring and listing both drop records whose trigger time has passed or whose
 * PendingIntent no longer exists. Request codes come from a static counter that restore raises
 * above every live code, so a new alarm does not reuse a code still held by a pending one. Public
 * calls do their work in AsyncTasks and report through ApiListener on the main thread.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AlarmManager를 통해 LocalPush를 관리한다.
 */
public class LocalPushManager {
    /**
     * Preference key for the ID set. Each push ID is also used directly as the preference key of
     * its own record string.
     */
    public static final String local_push_ids = "local_push_ids";
    private static final String TAG = MocaaLog.LogModule.MocaaPush.toString();
    public static final String SAVED_LOCAL_PUSH = "WZLocalPush";
    /**
     * Used both by the caller's thread and by AsyncTask background threads. Every loop copies the
     * keys into an array first and then removes entries from the map while it walks that copy.
     */
    Map<String, String> localPushes = new ConcurrentHashMap<>();
    /**
     * Static, so all instances in the process share it. In a new process it starts again at 8450
     * until restore raises it.
     */
    private static int requestCodeCounter = 8450;

    LocalPushManager(Activity act) {
        try {
            // Failures during restore are only logged, and the manager keeps whatever records were
            // loaded before the failure.
            restoreLocalPushes(act);
        } catch (Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        }
    }

    private void restoreLocalPushes(Activity act) {

        SharedPreferences pref = act.getSharedPreferences(SAVED_LOCAL_PUSH, Context.MODE_PRIVATE);
        // A null set means nothing was saved, so the map stays empty and the file is not touched.
        Set<String> ids = pref.getStringSet(local_push_ids, null);
        if (ids == null) {
            return;
        }
        for (String key : ids) {
            String value = pref.getString(key, "");
            // An ID whose record string is missing or empty is skipped and not restored.
            if (!value.isEmpty()) {
                localPushes.put(key, value);
            }
        }

        SharedPreferences.Editor e = pref.edit();
        // The file is cleared at once, before the background pruning runs. Until saveLocalPushes
        // writes it again, the records exist only in memory.
        e.clear();
        e.commit();

        // 만료되었거나 알람이 없는 항목을 제거하고 요청 코드 카운터를 맞춘다.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String[] keys = localPushes.keySet().toArray(new String[localPushes.keySet().size()]);
                try {
                    for (String key : keys) {
                        JSONObject o = new JSONObject(localPushes.get(key));
                        int requestCode = o.optInt("req_code");
                        long trigger = o.optLong("trigger_time");
                        // Here a trigger time equal to now already counts as expired.
                        if (trigger <= System.currentTimeMillis()) {
                            localPushes.remove(key);
                        } else {
                            Intent intent = new Intent(act.getApplicationContext(), LpaBroadcastReceiver.class);
                            // FLAG_NO_CREATE only looks up an existing PendingIntent and returns
                            // null instead of creating one. The lookup matches on component and
                            // request code, because PendingIntent matching ignores extras, so this
                            // bare Intent finds the scheduled one.
                            PendingIntent pendingSender = PendingIntent.getBroadcast(act.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_NO_CREATE);

                            if (pendingSender == null) {
                                localPushes.remove(key);
                            } else {
                                // For example, live codes 8450 and 8452 leave the counter at 8453,
                                // so the next scheduled push gets 8453.
                                if (requestCodeCounter <= requestCode) {
                                    requestCodeCounter = requestCode + 1;
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
                // The live entries are stored again at once, so a process that ends without
                // release keeps them.
                saveLocalPushes(act);
                return null;
            }
        }.execute();

    }

    /**
     * Returns true while a broadcast PendingIntent for LpaBroadcastReceiver with this request code
     * exists. The extras of the scheduled intent do not affect the match.
     */
    private boolean isScheduled(Activity act, int requestCode) {
        Intent intent = new Intent(act.getApplicationContext(), LpaBroadcastReceiver.class);
        PendingIntent pendingSender = PendingIntent.getBroadcast(act.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_NO_CREATE);

        return pendingSender != null;
    }


    /**
     * Rewrites the whole file: it clears it, writes each record whose trigger time is not before
     * now, removes the other records from the map as well, then writes the ID set and commits
     * synchronously.
     */
    private void saveLocalPushes(Activity act) {
        SharedPreferences pref = act.getSharedPreferences(SAVED_LOCAL_PUSH, Context.MODE_PRIVATE);

        SharedPreferences.Editor e = pref.edit();
        e.clear();
        String[] keys = localPushes.keySet().toArray(new String[localPushes.keySet().size()]);
        try {
            for (String key : keys) {
                JSONObject o = new JSONObject(localPushes.get(key));
                long trigger = o.optLong("trigger_time");
                if (trigger < System.currentTimeMillis()) {
                    localPushes.remove(key);
                } else {
                    e.putString(key, localPushes.get(key));
                }
            }
        } catch (Exception exception) {
        }
        // Written after the loop, so the set leaves out the IDs removed just above.
        e.putStringSet(local_push_ids, localPushes.keySet());
        e.commit();
    }

    /**
     * LocalPush에 대한 Id리스트를 조회한다.
     *
     * @param act
     * @param apiListener ・resultCode : 결과코드
     *                    ・1 : 성공
     *                    ・-1 : 실패
     *                    ・response : push_ids
     */
    public void localPushIDList(Activity act, final MocaaListener.ApiListener apiListener) {
        // Answers with push_ids, the IDs whose trigger time is still ahead and whose alarm is
        // still registered. Other records are removed from memory only, and that removal is stored
        // at the next save.
        new AsyncTask<Void, Void, MocaaApiResult>() {

            @Override
            protected MocaaApiResult doInBackground(Void... voids) {

                JSONObject json = new JSONObject();
                JSONArray ids = new JSONArray();

                String[] keys = localPushes.keySet().toArray(new String[localPushes.keySet().size()]);
                try {
                    for (String key : keys) {
                        JSONObject o = new JSONObject(localPushes.get(key));
                        int requestCode = o.optInt("req_code");
                        long trigger = o.optLong("trigger_time");
                        if (trigger <= System.currentTimeMillis()) {
                            localPushes.remove(key);
                        } else {
                            if (isScheduled(act, requestCode)) {
                                ids.put(key);
                            } else {
                                localPushes.remove(key);
                            }

                        }
                    }
                    json.put("push_ids", ids);
                } catch (Exception e) {
                    // A failure while reading records or building the reply gives
                    // SDK_INTERNAL_ERROR with the exception, and no ID list.
                    return MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_ERROR, e);
                }
                MocaaApiResult mocaaApiResult = MocaaApiResult.resultFromErrorCode(MocaaError.NO_ERROR);
                mocaaApiResult.setResponse(json);
                return mocaaApiResult;
            }

            @Override
            protected void onPostExecute(MocaaApiResult result) {
                apiListener.onResult(result);
            }
        }.execute();

    }

    /**
     * Removes the record from memory only. The alarm is not cancelled, and the file keeps the
     * record until the next save.
     */
    public void removeLocalPushId(String pushId) {

        if (localPushes.containsKey(pushId)) {
            localPushes.remove(pushId);
        }
    }

    /**
     * LocalPush를 예약한다.
     *
     * @param act
     * @param pushId       PushId
     * @param title        타이틀
     * @param message      통지메시지
     * @param delaySeconds 지연 시간(초)
     * @param sound        사운드
     * @param apiListener  ・resultCode : 결과코드
     *                     ・1 : 성공
     *                     ・LocalPush_AlreadyExists : 100506
     *                     ・100501 : 실패
     */
    public void setLocalPushNotification(Activity act, final String pushId, final String title, final String message, final int delaySeconds, final String sound, final MocaaListener.ApiListener apiListener) {
        new AsyncTask<Void, Void, MocaaApiResult>() {

            @Override
            protected MocaaApiResult doInBackground(Void... voids) {
                try {
                    // An existing ID whose trigger time is ahead and whose alarm is still
                    // registered is refused with SDK_PUSH_PENDING and left unchanged. A stale
                    // record is dropped and the push is scheduled again.
                    if (localPushes.containsKey(pushId)) {

                        JSONObject o = new JSONObject(localPushes.get(pushId));
                        int requestCode = o.optInt("req_code");
                        long trigger = o.optLong("trigger_time");
                        if (trigger < System.currentTimeMillis() || !isScheduled(act, requestCode)) {
                            localPushes.remove(pushId);
                        } else {
                            return MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_PENDING);
                        }
                    }


                    long triggerTime = System.currentTimeMillis();
                    // A delay of zero or less fires now. For example, 90 seconds adds 90000 ms;
                    // multiplying by 1000L works in long, so large delays do not overflow int.
                    if (delaySeconds > 0) {
                        triggerTime += delaySeconds * 1000L;
                    }

                    Intent intent = new Intent(act.getApplicationContext(), LpaBroadcastReceiver.class);

                    intent.putExtra("push_id", pushId);
                    intent.putExtra("title", title);
                    intent.putExtra("message", message);
                    intent.putExtra("sound", sound);

                    // Takes the current code and advances the counter, so two pushes in a row get,
                    // for example, 8450 and then 8451.
                    int requestCode = requestCodeCounter++;
                    // FLAG_CANCEL_CURRENT replaces any PendingIntent that has the same code, so
                    // the alarm carries the new extras.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(act.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                    AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
                    // From API 23, the alarm also fires during Doze idle; from API 19, it is set
                    // exactly; older devices use plain set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                    }

                    // Restore and pruning read only req_code and trigger_time. The message is
                    // stored as "content" and the sound as "sound_name", while the intent extras
                    // use other names.
                    JSONObject object = new JSONObject();
                    object.put("req_code", requestCode);
                    object.put("trigger_time", triggerTime);
                    object.put("push_id", pushId);
                    object.put("title", title);
                    object.put("content", message);
                    object.put("sound_name", sound);

                    localPushes.put(pushId, object.toString());
                    // The record is stored at once, so it survives a process exit without release.
                    saveLocalPushes(act);

                } catch (Exception e) {
                    // Any exception, including one from the alarm calls, is reported as
                    // SDK_PUSH_REGISTRATION_FAILED.
                    return MocaaApiResult.resultFromError(MocaaError.SDK_PUSH_REGISTRATION_FAILED, e);
                }
                return MocaaApiResult.resultFromErrorCode(MocaaError.NO_ERROR);
            }

            @Override
            protected void onPostExecute(MocaaApiResult result) {
                apiListener.onResult(result);
            }
        }.execute();

    }


    /**
     * 로컬푸시를 취소한다.
     *
     * @param act
     * @param pushId      PushId
     * @param apiListener ・resultCode : 결과코드
     *                    ・1 : 성공
     *                    ・NotFound_LocalPush : 100505
     *                    ・100504 : 실패
     */

    public void cancelLocalPushNotification(Activity act, final String pushId, final MocaaListener.ApiListener apiListener) {
        // An unknown ID is answered at once on the caller's thread with SDK_PUSH_NOT_EXIST,
        // without starting an AsyncTask.
        if (localPushes.containsKey(pushId)) {
            new AsyncTask<Void, Void, MocaaApiResult>() {
                @Override
                protected MocaaApiResult doInBackground(Void... voids) {
                    try {
                        JSONObject o = new JSONObject(localPushes.get(pushId));
                        int requestCode = o.optInt("req_code");
                        // The record is removed and saved before the alarm lookup. So even a
                        // SDK_PUSH_NOT_EXIST result leaves the ID forgotten.
                        localPushes.remove(pushId);
                        saveLocalPushes(act);

                        AlarmManager alarmManager = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
                        Intent intent = new Intent(act.getApplicationContext(), LpaBroadcastReceiver.class);
                        PendingIntent pendingSender = PendingIntent.getBroadcast(act.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_NO_CREATE);

                        if (pendingSender == null) {
                            return MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NOT_EXIST);
                        }
                        // Cancels both the alarm and the PendingIntent, so a later FLAG_NO_CREATE
                        // lookup for this code returns null.
                        alarmManager.cancel(pendingSender);
                        pendingSender.cancel();
                    } catch (Exception e) {
                        // This failure path returns SDK_PUSH_CANCEL_FAILED without the exception,
                        // unlike the scheduling and listing paths.
                        return MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_CANCEL_FAILED);
                    }
                    return MocaaApiResult.resultFromErrorCode(MocaaError.NO_ERROR);
                }

                @Override
                protected void onPostExecute(MocaaApiResult result) {
                    apiListener.onResult(result);
                }
            }.execute();

        } else {
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NOT_EXIST));
        }
    }

    /**
     * 기기를 등록한다.
     *
     * @param act
     * @param pushRegistListener on Success인 경우 ・string : devicetoken
     */
    public void registDevice(Activity act, MocaaListener.PushRegistListener pushRegistListener) {
        // Only reads the token FcmService already holds. A non-empty token is reported with
        // MocaaResult.Success, and an empty one with SDK_PUSH_REGISTRATION_FAILED and a null
        // token.
        String token = FcmService.token();
        if (!token.isEmpty()) {
            pushRegistListener.onResult(MocaaResult.Success, token);
        } else {
            pushRegistListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PUSH_REGISTRATION_FAILED), null);
        }
    }

    public void release(Activity act) {
        // Writes the map back, so records whose trigger time has passed are dropped from both the
        // map and the file.
        saveLocalPushes(act);
    }


    /**
     * 설정에 저장된 기기의 ID를 조회한다.
     *
     * @return 설정에 저장된 deviceToken
     */
    public String getRegistrationId() {
        // Reads the device token saved in the SDK config, not the one FcmService holds.
        return MocaaSDK.getSdk().getConfig().getDeviceToken();
    }

}
