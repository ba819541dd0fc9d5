/*
 * Static factories for the device, tag and push-notification request tasks. Each method passes its
 * arguments unchanged to the matching task constructor and returns the new task without starting
 * it, so running it is left to the caller. All of them report through MocaaListener.ApiListener,
 * and most take only the activity, one key value and the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

// Factory for API request tasks.
public class RequestFactory {

    public static DeleteDeviceTagTask makeDeleteDeviceTagRequest(Activity activity, String tag, MocaaListener.ApiListener apiListener) {
        return new DeleteDeviceTagTask(activity, tag, apiListener);
    }

    /**
     * Needs no argument beyond the activity and listener; the task has to get the device identity
     * itself.
     */
    public static DeleteDeviceTask makeDeleteDeviceRequest(Activity activity, MocaaListener.ApiListener apiListener) {
        return new DeleteDeviceTask(activity, apiListener);
    }

    public static DeleteTagTask makeDeleteTagRequest(Activity activity, String tag, MocaaListener.ApiListener apiListener) {
        return new DeleteTagTask(activity, tag, apiListener);
    }

    public static PushNotificationTask makeGetPushNotificationRequest(Activity activity, String identityKey, MocaaListener.ApiListener apiListener) {
        return new PushNotificationTask(activity, identityKey, apiListener);
    }

    /**
     * The push number is passed as an int straight to PushOpenLogTask.
     */
    public static PushOpenLogTask makeOpenLogRequest(Activity activity, int pushNo, MocaaListener.ApiListener apiListener) {
        return new PushOpenLogTask(activity, pushNo, apiListener);
    }

    public static DeviceRegistTask makeRegistDeviceRequest(Activity activity, MocaaListener.ApiListener apiListener) {
        return new DeviceRegistTask(activity, apiListener);
    }

    public static TagRegistTask makeRegistTagRequest(Activity activity, String tag, MocaaListener.ApiListener apiListener) {
        return new TagRegistTask(activity, tag, apiListener);
    }

    /**
     * The four flags are passed by position in this exact order. Since they are all boolean,
     * swapping two compiles silently and changes a different setting.
     */
    public static PushNotificationSetTask makeSetPushNotificationRequest(Activity activity, boolean pushAllowed, boolean gamePushAllowed, boolean nightPushAllowed, boolean customPushAllowed, MocaaListener.ApiListener apiListener) {
        return new PushNotificationSetTask(activity, pushAllowed, gamePushAllowed, nightPushAllowed, customPushAllowed, apiListener);
    }

    /**
     * Takes the same identityKey argument as the get request above, but builds
     * PushNotificationUpdateTask.
     */
    public static PushNotificationUpdateTask makeUpdatePushNotificationRequest(Activity activity, String identityKey, MocaaListener.ApiListener apiListener) {
        return new PushNotificationUpdateTask(activity, identityKey, apiListener);
    }

    /**
     * The game account number and pinId are passed in this order to DeviceUpdateTask.
     */
    public static DeviceUpdateTask makeUpdateDeviceRequest(Activity activity, int gameAccountNo, String pinId, MocaaListener.ApiListener apiListener) {
        return new DeviceUpdateTask(activity, gameAccountNo, pinId, apiListener);
    }
}
