/*
 * Logs a session by posting service code, OS type, cached device UUID, time zone, country and
 * language to the session-log endpoint. It needs no Activity: the UUID comes from MocaaDevice's
 * cached value, and no client IP is sent. The request flow matches the other ApiCallTask
 * subclasses. A 401 expires the access token and sets the need-access-token status, and any other
 * answer is stored for onCallback to report.
 */
package com.welbelor.mocaa;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class SessionLogTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;

    private int responseCode;
    private String responseBody;
    private Exception error;

    public SessionLogTask(MocaaListener.ApiListener listener) {
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        ClientConfig clientConfig = MocaaSDK.getSdk().getConfig();
        String serviceCode = clientConfig.getServiceCode();

        String osType = MocaaDevice.getOSType();

        // Uses the cached UUID because this task holds no Activity to pass to getUUID.
        String uuid = MocaaDevice.getCachedUUID();
        String timezone = MocaaDevice.getTimezone();
        String countryCode = MocaaDevice.getCountryCode();
        String languageCode = MocaaDevice.getLanguageCode();

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", Strings.orEmpty(serviceCode));

        jsonObject.put("os_type", Strings.orEmpty(osType));

        jsonObject.put("uuid", Strings.orEmpty(uuid));
        jsonObject.put("time_zone", Strings.orEmpty(timezone));
        jsonObject.put("country", Strings.orEmpty(countryCode));
        jsonObject.put("language", Strings.orEmpty(languageCode));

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
            // The address comes from the SAPI variant of the URL builder, while the connection is
            // still made by the MAPI connection factory with the access token.
            String apiUrl = ApiUrls.getFullRestApiAddressSAPI(ApiUrls.ApiEndpoint.LOG_SESSION);
            String postBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // A 401 stores nothing and calls no listener; only the token state and the
                    // task status change.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        responseCode = resultCode;
                        SessionLogTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Errors before sending go directly to the listener as SDK_INTERNAL_EXCEPTION, and no
            // status is set.
            if (listener != null)
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onCallback() {
        // With no listener, the stored result is simply dropped.
        if (listener == null)
            return;
        listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error));
    }
}
