/*
 * Turns one queued push payload into a posted system notification. onHandleWork reads the
 * "push_info" bundle that FcmService and LpaBroadcastReceiver enqueue. It has PushNotifier parse
 * that bundle into a parameter map, builds the notification with createNotification, and hands the
 * result back to PushNotifier to post. createNotification first resolves a channel name through
 * getChannelName and, on Android O and later, creates that channel the first time it is used. Any
 * exception along the way drops only that push, after it is logged.
 */
package com.welbelor.mocaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Map;

/**
 * Runs as a JobIntentService, so each enqueued intent reaches onHandleWork on a worker thread, one
 * at a time.
 */
public class FcmJobIntentService extends JobIntentService {

    /**
     * Shares the push log tag with FcmService and LpaBroadcastReceiver, so every push step logs
     * under one module.
     */
    final private static String TAG = MocaaLog.LogModule.MocaaPush.toString();

    /**
     * Reads "grade", "title", "message", "small_icon_id", "sound", "intent", "icon" and "image"
     * from the map. "small_icon_id" must hold an Integer, and so must "grade" whenever a new
     * channel is created, because unboxing a missing or differently typed value throws and ends
     * the push in onHandleWork's catch. When "image" is present, wrapping the builder in
     * BigPictureStyle replaces the BigTextStyle set below. The expanded view then shows the
     * picture with the message as its summary.
     */
    private Notification createNotification(Map<String, Object> pushParams) throws Exception {
        final String channelId = getChannelName(pushParams);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo 이상에서 channelId에 대한 Channel이 없으면 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name doubles as the channel id, so pushes that resolve to the same name
            // share one channel and its settings.
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                // Read only when the channel is new; an existing channel is reused as is, so a
                // later push with a different "grade" does not change its importance.
                int importance = (int) pushParams.get("grade");
                channel = new NotificationChannel(channelId, channelId, importance);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{500, 100, 500, 100});
                notificationManager.createNotificationChannel(channel);
            }
        }

        // create notification builder
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle((String)pushParams.get("title"))
                .setContentText((String)pushParams.get("message"))
                .setSmallIcon((int)pushParams.get("small_icon_id"))
                .setSound((Uri)pushParams.get("sound"))
                .setContentIntent((PendingIntent)pushParams.get("intent"))
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText((String)pushParams.get("message")))
                .setTicker((String)pushParams.get("title")) // message displayed when a notification first appears in the status bar
                .setAutoCancel(true);

        // The large icon is set only when the map carries an "icon" bitmap.
        if (pushParams.get("icon") != null) {
            notificationBuilder.setLargeIcon((Bitmap)pushParams.get("icon"));
        }

        // create and return notification. if an image is given, return BigPictureStyle notification
        return (pushParams.get("image") != null ?
                        new NotificationCompat.BigPictureStyle(notificationBuilder)
                                .bigPicture((Bitmap)pushParams.get("image"))
                                .setBigContentTitle((String)pushParams.get("title"))
                                .setSummaryText((String)pushParams.get("message"))
                                .build()
                        : notificationBuilder.build());
    }

    /**
     * Returns the first non-empty value among the "channel" param, the application label, the
     * label of the activity that PushNotifier names as main, and finally "default". For example, a
     * push whose "channel" is "" in an app with an empty label falls through to the activity
     * label.
     */
    private String getChannelName(Map<String, Object> pushParams) {
        String channel = "";
        try {
            if (pushParams.containsKey("channel")) {
                channel = pushParams.get("channel").toString();
            }

            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }

            channel = getApplicationInfo().loadLabel(getPackageManager()).toString();
            if (!TextUtils.isEmpty(channel))
                return channel;

            Class cls = PushNotifier.getInstance().getMainActivityClass(this);
            ComponentName componentName = new ComponentName(this, cls);
            // Only this lookup throws NameNotFoundException. It is swallowed, and because channel
            // is still empty at that point the result becomes "default".
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            channel = activityInfo.loadLabel(getPackageManager()).toString(); // get channel name from activity label
        }
        catch (PackageManager.NameNotFoundException e){
        }

        if (TextUtils.isEmpty(channel)) {
            channel = "default";
        }

        return channel;
    }

    @Override
    protected void onHandleWork(@NonNull final Intent intent) {
        // Filled by FcmService.schedule and LpaBroadcastReceiver.onReceive as a bundle of string
        // extras.
        final Bundle pushInfo = intent.getBundleExtra("push_info");

        final PushNotifier pushNotifier = PushNotifier.getInstance();
        // Captured because inside the anonymous AsyncTask "this" refers to the task, while
        // parseParams and sendNotification need the service as their context.
        final FcmJobIntentService service = this;
        // The notification is built and posted on this work's own thread, so the job and its wake
        // lock last until it is posted. Any exception, including a missing required param, is
        // logged and that push is dropped.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    MocaaLog.logDebug(TAG, "FcmJobIntentService.onStartJob");

                    // The order matters: createNotification reads only the parsed map, and posting
                    // needs the finished Notification.
                    Map<String, Object> pushParamsMap = pushNotifier.parseParams(service, pushInfo);
                    Notification notification = createNotification(pushParamsMap);
                    pushNotifier.sendNotification(service, notification);
                }
                catch (Exception e) {
                    MocaaLog.logError(TAG, e);
                }
                return null;
            }
        }.executeOnExecutor(Runnable::run);
    }
}
