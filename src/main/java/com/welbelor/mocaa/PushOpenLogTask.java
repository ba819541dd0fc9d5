/*
 * Sends a push-open record to the server as one ApiCallTask run. onApiCall builds a JSON body from
 * config and device data, opens a platform API connection with the current access token, and posts
 * it. The HTTP callback either sends the task back for a new token on 401, or stores the status,
 * body and error and sets STATUS_CALLBACK. onCallback then turns the stored values into a
 * MocaaApiResult for the optional listener, and onHttpError reports failures through the same
 * conversion.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs through the OPEN endpoint that the push numbered pushNo was opened on this device. pns_type
 * is always "gcm".
 */
class PushOpenLogTask extends ApiCallTask {
    private Activity activity;
    /**
     * Set once in the constructor and written into push_no as a JSON number.
     */
    private final int pushNo;
    private MocaaListener.ApiListener listener;

    /**
     * These three fields carry the last response from the HTTP callback to onCallback. They are
     * written only for non-401 responses.
     */
    private int statusCode;
    private String responseBody;
    private Exception error;

    public PushOpenLogTask(Activity activity, int pushNo, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.pushNo = pushNo;
    }

    /**
     * Values are put as they are, and org.json's put removes a key whose value is null. So a null
     * device or config value is left out of the body rather than sent as empty.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore sdk = MocaaSDK.getSdk();
        ClientConfig config = sdk.getConfig();
        String serviceCode = config.getServiceCode();
        String uuid = MocaaDevice.getUUID(activity);
        String timeZone = MocaaDevice.getTimezone();
        String localTime = MocaaDevice.getLocalTime();
        String clientIp = MocaaDevice.getClientIp(activity);

        JSONObject json = new JSONObject();
        json.put("service_code", serviceCode);
        json.put("uuid",  uuid);
        json.put("time_zone", timeZone);
        json.put("local_time", localTime);
        json.put("push_no", pushNo);
        // params is always the empty string here, never an object.
        json.put("params", "");
        json.put("client_ip", clientIp);
        json.put("pns_type", "gcm");
        return json.toString();
    }

    @Override
    protected void onHttpError(int statusCode, String responseBody, Exception error) {
        // An HTTP failure reported here reaches the listener directly, using the same conversion
        // as onCallback.
        if( listener != null ) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
        }
    }

    @Override
    protected void onApiCall() {

        try {
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.OPEN);
            String requestBody = buildRequestBody();
            // The token is read at the moment the connection is built, so each run of onApiCall
            // sends whatever token the manager holds at that time.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception error) {
                    // On 401 the access token is marked expired and the status asks for a new one.
                    // Nothing is stored and the listener is not called for this response.
                    if( HttpURLConnection.HTTP_UNAUTHORIZED == statusCode ) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                        return;
                    }

                    // These fields feed onCallback once STATUS_CALLBACK is set.
                    PushOpenLogTask.this.statusCode = statusCode;
                    PushOpenLogTask.this.responseBody = responseBody;
                    PushOpenLogTask.this.error = error;
                    // The status is set last, so all three fields are assigned before anything can
                    // act on STATUS_CALLBACK.
                    setStatus(ApiStatus.STATUS_CALLBACK);
                    return;
                }
            });
        } catch (Exception e) {
            // Errors building or sending the request become code 100103. The listener is optional
            // here and in onCallback.
            if ( listener != null ) {
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        if( listener != null ) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
        }
    }
}
