/*
 * Saves the user's push notification preferences (general, game, night and custom pushes) on the
 * server, together with device, locale and version details. Unlike its sibling tasks, it starts
 * with a preliminary step. onPrevApiCall asks the push helper to register the device. On success
 * it keeps the returned token and sets the need-access-token status; otherwise it reports
 * SDK_PUSH_REGISTRATION_FAILED. The request then follows the common path. onApiCall posts the body
 * with the current access token, a 401 expires the token and sets that status again, and any other
 * outcome is stored and reported by onCallback.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PushNotificationSetTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;

    /**
     * The four flags are fixed at construction and sent as JSON booleans; pushAllowed true gives
     * "push_allow":true.
     */
    private final boolean pushAllowed;
    private final boolean gamePushAllowed;
    private final boolean nightPushAllowed;
    private final boolean customPushAllowed;

    private Activity activity;

    private int responseCode;
    private String responseBody;
    /**
     * Set only by the registration callback in onPrevApiCall; it stays null until that step
     * succeeds.
     */
    private String deviceToken;
    private Exception error;

    public PushNotificationSetTask(Activity activity, boolean pushAllowed, boolean gamePushAllowed,
                                   boolean nightPushAllowed, boolean customPushAllowed,
                                   MocaaListener.ApiListener listener) {
        this.pushAllowed = pushAllowed;
        this.gamePushAllowed = gamePushAllowed;
        this.nightPushAllowed = nightPushAllowed;
        this.customPushAllowed = customPushAllowed;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The device token is read from the field filled in onPrevApiCall, not from the push helper,
     * so the body carries the token returned by this task's own registration.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig mocaaConfig = core.getConfig();

        String storeTypeName = mocaaConfig.getStoreTypeName();
        String serviceCode = mocaaConfig.getServiceCode();
        String timezone = MocaaDevice.getTimezone();
        String languageCode = MocaaDevice.getLanguageCode();
        String countryCode = MocaaDevice.getCountryCode();

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", Strings.orEmpty(serviceCode));
        jsonObject.put("store_type", Strings.orEmpty(storeTypeName));
        jsonObject.put("uuid", Strings.orEmpty(MocaaDevice.getUUID(activity)));
        jsonObject.put("pns_type", "gcm");


        jsonObject.put("device_token", Strings.orEmpty(this.deviceToken));
        jsonObject.put("time_zone", Strings.orEmpty(timezone));
        jsonObject.put("language", Strings.orEmpty(languageCode));
        jsonObject.put("country", Strings.orEmpty(countryCode));
        jsonObject.put("device_model", Strings.orEmpty(MocaaDevice.getModelName()));
        jsonObject.put("os_version", Strings.orEmpty(MocaaDevice.getOSVersion()));
        jsonObject.put("sdk_version", Strings.orEmpty(MocaaSDK.SDK_VERSION));
        jsonObject.put("app_version", Strings.orEmpty(mocaaConfig.getAppVersion()));
        jsonObject.put("push_allow", this.pushAllowed);
        jsonObject.put("game_push_allow", this.gamePushAllowed);
        jsonObject.put("night_push_allow", this.nightPushAllowed);
        jsonObject.put("custom_push_allow", this.customPushAllowed);

        // JSONObject를 JSON String 값으로 변환해서 반환한다.
        return jsonObject.toString();
    }

    @Override
    protected void onPrevApiCall() {
        // The outcome arrives in the listener below, and the task status is changed only there;
        // this method itself makes no HTTP call.
        MocaaSDK.getSdk().getPushHelper().registDevice(this.activity, new MocaaListener.PushRegistListener() {
            @Override
            public void onResult(MocaaResult result, String deviceToken) {
                // Both a success result and a non-empty token are needed; a success with an empty
                // token takes the failure branch and is reported as SDK_PUSH_REGISTRATION_FAILED.
                if (result.isSuccess() == true && !TextUtils.isEmpty(deviceToken)) {
                    // The token is stored before setStatus so that buildRequestBody sees it once
                    // the call runs.
                    PushNotificationSetTask.this.deviceToken = deviceToken;
                    PushNotificationSetTask.this.setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                } else {
                    // On failure no status is set; the listener receives the error code directly
                    // and the API request is not started from here.
                    if (listener != null) {
                        listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_REGISTRATION_FAILED));
                    }
                }
            }
        });
    }

    @Override
    protected void onHttpError(int resultCode, String responseBody, Exception e) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(resultCode, responseBody, e));
        }
    }

    @Override
    protected void onApiCall() {
        try {
            String apiUrl = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.SET_PUSH_NOTIFICATION);
            String postBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // A 401 stores nothing and calls no listener; it expires the token and sets
                    // the need-access-token status.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        responseCode = resultCode;
                        PushNotificationSetTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Errors before the request is handed off are reported directly as
            // SDK_INTERNAL_EXCEPTION.
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error));
        }
    }
}
