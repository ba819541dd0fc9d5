/*
 * Registers this device's push details with the server by posting them to the log-device endpoint,
 * and hands the response to an ApiListener. onApiCall builds the body and sends it with the token
 * manager's access token. On a 401 the callback expires the token and sets
 * STATUS_NEED_ACCESSTOKEN. Any other response is stored and STATUS_CALLBACK is set, and onCallback
 * converts it into a MocaaApiResult. Each listener call first checks the listener for null.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 푸시 등록된 단말에 대한 정보(디바이스 토큰 정보)를 서버에 등록하는 작업을 한다.
 */
class LogDeviceTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;
    private Activity activity;

    /**
     * Written by the request callback before STATUS_CALLBACK is set, and read only in onCallback.
     */
    private int httpStatus;
    private String responseBody;
    private Exception error;

    /**
     * 단말 정보 등록을 위한 생성자
     *
     * @param activity Context 사용을 위한 액티비티 Target
     * @param listener 콜백 인터페이스
     */
    public LogDeviceTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The device token is whatever registration ID the SDK's push helper holds when the body is
     * built. The UUID uses the cached value without the activity, unlike the delete tasks, which
     * call getUUID(activity). Each value passes through Strings.orEmpty.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig config = core.getConfig();
        LocalPushManager manager = core.getPushHelper();
        String serviceCode = config.getServiceCode();
        String token = manager.getRegistrationId();

        JSONObject json = new JSONObject();
        json.put("service_code", Strings.orEmpty(serviceCode));
        json.put("app_version", Strings.orEmpty(MocaaDevice.getAppVersion(activity)));
        json.put("sdk_version", Strings.orEmpty(MocaaSDK.SDK_VERSION));
        json.put("os_type", Strings.orEmpty(MocaaDevice.getOSType()));
        json.put("os_version", Strings.orEmpty(MocaaDevice.getOSVersion()));
        json.put("device_token", Strings.orEmpty(token));
        json.put("country", Strings.orEmpty(MocaaDevice.getCountryCode()));
        json.put("language", Strings.orEmpty(MocaaDevice.getLanguageCode()));
        json.put("device_model", Strings.orEmpty(MocaaDevice.getModelName()));
        json.put("uuid", Strings.orEmpty((MocaaDevice.getCachedUUID())));
        json.put("adid", Strings.orEmpty(MocaaDevice.getAdvertisingId()));
        json.put("time_zone", Strings.orEmpty(MocaaDevice.getTimezone()));

        return json.toString();
    }

    @Override
    protected void onHttpError(int httpResult, String responseBody, Exception e) {
        if (this.listener != null) {
            this.listener.onResult(MocaaApiResult.resultFromHttpResult(httpResult, responseBody, e));
        }
    }

    @Override
    protected void onApiCall() {
        try {
            // The body includes app, SDK, OS, locale, model, advertising ID and time zone, as well
            // as the push token.
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.LOG_DEVICE);
            String requestBody = buildRequestBody();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(conn, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception e) {
                    // A 401 marks the access token expired and sets STATUS_NEED_ACCESSTOKEN
                    // without reporting anything.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        LogDeviceTask.this.httpStatus = httpStatus;
                        LogDeviceTask.this.responseBody = responseBody;
                        LogDeviceTask.this.error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from body building or connection setup are reported as
            // SDK_INTERNAL_EXCEPTION.
            if (this.listener != null) {
                this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        // With no listener the result is simply dropped; the request has already been sent by this
        // point.
        if (listener == null) {
            return;
        }

        listener.onResult(MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error));
    }
}
