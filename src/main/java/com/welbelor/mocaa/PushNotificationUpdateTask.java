/*
 * Updates the server's push notification record for this device. The body carries store, locale,
 * device and version details, the push registration id, the SDK's current pin id and game account
 * number, and the identity key given to the constructor. onApiCall builds the body and posts it to
 * the update endpoint with the current access token. The sender callback converts a 401 into an
 * expired token and the need-access-token status. Otherwise it keeps the code, body and exception
 * for onCallback to report to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class PushNotificationUpdateTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;

    /**
     * Fixed at construction and written as given under "identity_key".
     */
    private final String identityKey;

    private int responseCode;
    private String responseBody;

    private Activity activity;

    private Exception error;

    public PushNotificationUpdateTask(Activity activity, String identityKey, MocaaListener.ApiListener listener) {
        this.identityKey = identityKey;
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Reads the registration id the push helper already holds; unlike PushNotificationSetTask,
     * this task runs no device registration of its own.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig mocaaConfig = core.getConfig();
        LocalPushManager pushHelper = core.getPushHelper();

        String storeTypeName = mocaaConfig.getStoreTypeName();
        String serviceCode = mocaaConfig.getServiceCode();
        String timezone = MocaaDevice.getTimezone();
        String languageCode = MocaaDevice.getLanguageCode();
        String countryCode = MocaaDevice.getCountryCode();
        String registrationId = pushHelper.getRegistrationId();

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", Strings.orEmpty(serviceCode));
        jsonObject.put("store_type", Strings.orEmpty(storeTypeName));
        jsonObject.put("uuid", Strings.orEmpty(MocaaDevice.getUUID(activity)));
        jsonObject.put("pns_type", "gcm");

        jsonObject.put("device_token", Strings.orEmpty(registrationId));
        jsonObject.put("time_zone", Strings.orEmpty(timezone));
        jsonObject.put("language", Strings.orEmpty(languageCode));
        jsonObject.put("country", Strings.orEmpty(countryCode));
        jsonObject.put("device_model", Strings.orEmpty(MocaaDevice.getModelName()));
        jsonObject.put("os_version", Strings.orEmpty(MocaaDevice.getOSVersion()));
        jsonObject.put("sdk_version", Strings.orEmpty(MocaaSDK.SDK_VERSION));
        jsonObject.put("app_version", Strings.orEmpty(mocaaConfig.getAppVersion()));

        // pin_id is filled from core.getPinId().
        jsonObject.put("pin_id", Strings.orEmpty(core.getPinId()));
        // The account number is turned into text by string concatenation, so an account number of
        // 1234 is sent as "game_account_no":"1234", a JSON string rather than a number.
        jsonObject.put("game_account_no", Strings.orEmpty("" + core.getGameAccountNo()));
        jsonObject.put("identity_key", this.identityKey);

        // JSONObject를 JSON String 값으로 변환해서 반환한다.
        return jsonObject.toString();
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
            String apiUrl = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.UPDATE_PUSH_NOTIFICATION);
            String postBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // On 401 the result fields are left as they were, and no listener is called
                    // from here.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // Stored for onCallback, which reads them after the callback status is set
                        // below.
                        responseCode = resultCode;
                        PushNotificationUpdateTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures in URL lookup, body building or connection setup are reported at once as
            // SDK_INTERNAL_EXCEPTION, with no status change.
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
