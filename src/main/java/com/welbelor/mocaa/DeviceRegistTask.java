/*
 * Registers this device with the REST API by posting a JSON description of it to the
 * device-registration endpoint: push registration id, store, device and locale details, SDK and
 * app versions, and client IP. The base ApiCallTask drives the steps. onApiCall builds and sends
 * the request. The sender callback either marks the access token expired and sets the
 * need-access-token status on HTTP 401, or stores the response in the result fields and sets the
 * callback status. onCallback then reports the stored fields to the listener. Failures while
 * building or sending are reported at once as an internal SDK error.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRegistTask extends ApiCallTask {
    /**
     * May be null; each report in this class checks it first, so with no listener results are
     * dropped.
     */
    private MocaaListener.ApiListener listener;

    private Activity activity;

    /**
     * Written by the request callback and read later by onCallback, so these three fields carry
     * the outcome from one status step to the next.
     */
    private int responseCode;
    private String responseBody;
    private Exception error;

    public DeviceRegistTask(Activity activity,
                            MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Reads config and push state from the SDK singleton when the body is built, so it carries the
     * registration id held at send time, not at construction. Every value here goes through
     * Strings.orEmpty except the fixed "params" and "pns_type" entries.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig mocaaConfig = core.getConfig();
        LocalPushManager pushHelper = core.getPushHelper();

        String registrationId = pushHelper.getRegistrationId();
        String storeTypeName = mocaaConfig.getStoreTypeName();
        String serviceCode = mocaaConfig.getServiceCode();
        String osType = MocaaDevice.getOSType();
        String timezone = MocaaDevice.getTimezone();
        String languageCode = MocaaDevice.getLanguageCode();
        String countryCode = MocaaDevice.getCountryCode();
        String clientIp = MocaaDevice.getClientIp(activity);

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("device_token", Strings.orEmpty(registrationId));
        jsonObject.put("store_type", Strings.orEmpty(storeTypeName));
        jsonObject.put("uuid", Strings.orEmpty(MocaaDevice.getUUID(activity)));
        jsonObject.put("service_code", Strings.orEmpty(serviceCode));
        jsonObject.put("os_type", Strings.orEmpty(osType));
        jsonObject.put("time_zone", Strings.orEmpty(timezone));
        jsonObject.put("language", Strings.orEmpty(languageCode));
        jsonObject.put("country", Strings.orEmpty(countryCode));
        jsonObject.put("device_model", Strings.orEmpty(MocaaDevice.getModelName()));
        jsonObject.put("os_version", Strings.orEmpty(MocaaDevice.getOSVersion()));
        jsonObject.put("sdk_version", Strings.orEmpty(MocaaSDK.SDK_VERSION));
        jsonObject.put("app_version", Strings.orEmpty(mocaaConfig.getAppVersion()));
        jsonObject.put("params", "");
        jsonObject.put("client_ip", Strings.orEmpty(clientIp));
        jsonObject.put("pns_type", "gcm");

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
            String apiUrl = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.REGIST_DEVICE);
            String postBody = buildRequestBody();
            // The access token is read when the connection is created, so the request uses
            // whatever token the manager holds at that moment.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // A 401 leaves the result fields untouched and calls no listener; only the
                    // token state and the task status change.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        responseCode = resultCode;
                        DeviceRegistTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures in URL lookup, body building or connection setup before the request
            // is handed off; no status is set, and the listener gets SDK_INTERNAL_EXCEPTION
            // directly.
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
