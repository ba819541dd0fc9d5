package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

// Factory for API request tasks.
public class RequestFactory {

    public static DeleteDeviceTagTask makeDeleteDeviceRequest(Activity activity, String pinId, MocaaListener.ApiListener apiListener) {
        return new DeleteDeviceTagTask(activity, pinId, apiListener);
    }

    public static DeleteDeviceTask makeDeleteDeviceRequest2(Activity activity, MocaaListener.ApiListener apiListener) {
        return new DeleteDeviceTask(activity, apiListener);
    }

    public static DeleteTagTask makeDeleteTagRequest(Activity activity, String pinId, MocaaListener.ApiListener apiListener) {
        return new DeleteTagTask(activity, pinId, apiListener);
    }

    public static PushNotificationTask makeGetPushNotificationRequest(Activity activity, String token, MocaaListener.ApiListener apiListener) {
        return new PushNotificationTask(activity, token, apiListener);
    }

    public static PushOpenLogTask makeOpenLogRequest(Activity activity, int serverGroup, MocaaListener.ApiListener apiListener) {
        return new PushOpenLogTask(activity, serverGroup, apiListener);
    }

    public static DeviceRegistTask makeRegistDeviceRequest(Activity activity, MocaaListener.ApiListener apiListener) {
        return new DeviceRegistTask(activity, apiListener);
    }

    public static TagRegistTask makeRegistTagRequest(Activity activity, String pinId, MocaaListener.ApiListener jsonResponseHandler) {
        return new TagRegistTask(activity, pinId, jsonResponseHandler);
    }

    public static PushNotificationSetTask makeSetPushNotificationRequest(Activity activity, boolean pushAllowed, boolean leisureAllowed, boolean commerceAllowed, boolean emailAllowed, MocaaListener.ApiListener apiListener) {
        return new PushNotificationSetTask(activity, pushAllowed, leisureAllowed, commerceAllowed, emailAllowed, apiListener);
    }

    public static PushNotificationUpdateTask makeUpdatePushNotificationRequest(Activity activity, String token, MocaaListener.ApiListener apiListener) {
        return new PushNotificationUpdateTask(activity, token, apiListener);
    }

    public static DeviceUpdateTask makeUpdateDeviceRequest(Activity activity, int gameID, String pinId, MocaaListener.ApiListener jsonResponseHandler) {
        return new DeviceUpdateTask(activity, gameID, pinId, jsonResponseHandler);
    }
}
