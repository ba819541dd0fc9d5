/*
 * Uploads a string payload under a file name to the REST upload endpoint and reports the outcome
 * to an optional listener. onApiCall builds a JSON body, opens a connection carrying the current
 * access token and sends it. The response callback either marks the token expired on HTTP 401, or
 * stores the code, body and error in fields and sets the callback status. onCallback turns those
 * stored fields into a MocaaApiResult, so it relies on onRequestResult having filled them first.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class BinaryUploadTask extends ApiCallTask {
    private Activity activity;
    private MocaaListener.ApiListener listener;
    /**
     * Payload and name are sent as given, except that null becomes an empty string in the body.
     */
    private String data, fileName;

    /**
     * Filled by the request callback and read by onCallback; unset until a response other than 401
     * arrives.
     */
    private int resultCode;
    private String responseBody;
    private Exception error;

    public BinaryUploadTask(Activity activity, String fileName, String data, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;

        this.data = data;
        this.fileName = fileName;
    }

    /**
     * Every value goes through Strings.orEmpty, so a null service code, name, payload or client IP
     * is sent as an empty string and the key is still present in the JSON.
     */
    private String buildRequestBody() throws JSONException {
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String clientIp = MocaaDevice.getClientIp(activity);

        JSONObject params = new JSONObject();
        params.put("container", Strings.orEmpty(serviceCode));
        params.put("file_name", Strings.orEmpty(fileName));
        params.put("data", Strings.orEmpty(data));
        params.put("client_ip", Strings.orEmpty(clientIp));

        return params.toString();
    }

    @Override
    protected void onHttpError(int resultCode, String body, Exception e) {
        if (listener != null)
            listener.onResult(MocaaApiResult.resultFromHttpResult(resultCode, body, e));
    }

    @Override
    protected void onApiCall() {
        try {
            String address = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.UPLOAD_BINARY);
            String params = buildRequestBody();
            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(address, getTokenManager().getAccessToken());

            HttpRequestSender sender = new HttpRequestSender();
            sender.request(conn, params, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String body, Exception e) {
                    // A 401 does not reach the listener here; the token is marked expired and the
                    // status asks for a new access token instead.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        BinaryUploadTask.this.resultCode = resultCode;
                        responseBody = body;
                        error = e;

                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building the URL, body or connection, or thrown by the sender, go
            // straight to the listener as an internal SDK error.
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(resultCode, responseBody, error);
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
