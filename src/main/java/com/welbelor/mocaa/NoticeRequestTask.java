/*
 * Posts the service code, store type name and client IP to the notice endpoint with the current
 * access token, and reports the HTTP outcome to the listener. The request callback stores status,
 * body and error in fields and sets STATUS_CALLBACK, and onCallback later builds the result from
 * those fields. An unauthorized reply instead expires the access token and sets
 * STATUS_NEED_ACCESSTOKEN, without storing anything or calling the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class NoticeRequestTask extends ApiCallTask {
    private Activity activity;
    private MocaaListener.ApiListener listener;

    /**
     * Written by the request callback and read only by onCallback, which passes them to
     * resultFromHttpResult.
     */
    private int statusCode;
    private String responseBody;
    private Exception error;

    public NoticeRequestTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        String serviceCode = config.getServiceCode();
        String clientIp = MocaaDevice.getClientIp(activity);
        String storeName = config.getStoreTypeName();

        JSONObject json = new JSONObject();
        json.put("service_code", Strings.orEmpty(serviceCode));
        json.put("store_type", Strings.orEmpty(storeName));
        // params is sent as an empty string rather than as an object.
        json.put("params", "");
        json.put("client_ip", Strings.orEmpty(clientIp));
        return json.toString();
    }

    @Override
    protected void onHttpError(int statusCode, String responseBody, Exception error) {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
        }
    }

    @Override
    protected void onApiCall() {

        try {
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.NOTICE);
            String requestBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception error) {

                    if( HttpURLConnection.HTTP_UNAUTHORIZED == statusCode ) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                        return;
                    }

                    NoticeRequestTask.this.statusCode = statusCode;
                    NoticeRequestTask.this.responseBody = responseBody;
                    NoticeRequestTask.this.error = error;
                    setStatus(ApiStatus.STATUS_CALLBACK);
                    return;
                }
            });
        } catch (Exception e) {
            // Failures while building the body or opening the connection are reported as
            // SDK_INTERNAL_EXCEPTION, with the exception attached.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onCallback() {
        listener.onResult(MocaaApiResult.resultFromHttpResult(this.statusCode, this.responseBody, this.error));
    }
}
