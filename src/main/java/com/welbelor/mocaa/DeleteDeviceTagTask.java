/*
 * Asks the server's device-deletion endpoint to remove devices matching a caller-given tag, and
 * passes the outcome to an ApiListener. onApiCall builds the body and posts it with the token
 * manager's access token. On a 401 the callback expires the token and sets
 * STATUS_NEED_ACCESSTOKEN. Otherwise it stores the status, body and exception and sets
 * STATUS_CALLBACK for onCallback. Each listener call is guarded against a null listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 태그를 지정한 단말 삭제 API 호출
 */
class DeleteDeviceTagTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;
    private Activity activity;
    private final String tag;

    /**
     * Written by the request callback before STATUS_CALLBACK is set, and read only in onCallback.
     */
    private int httpStatus;
    private String responseBody;
    private Exception error;

    /**
     * 태그를 지정한 단말 삭제를 위한 생성자
     *
     * @param activity Context 사용을 위한 액티비티 Target
     * @param tag 요청에 담을 태그 문자열
     * @param listener 콜백 인터페이스
     */
    public DeleteDeviceTagTask(Activity activity, String tag, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.tag = tag;
    }
    /**
     * Unlike tag, service_code and client_ip are put without Strings.orEmpty, and org.json drops a
     * key whose value is null. params is an empty string, not an object.
     */
    private String buildRequestBody() throws JSONException {
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        String serviceCode = config.getServiceCode();
        String clientIp = MocaaDevice.getClientIp(activity);

        JSONObject json = new JSONObject();
        json.put("service_code", serviceCode);
        json.put("tag", Strings.orEmpty(tag));
        json.put("params", "");
        json.put("client_ip", clientIp);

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
            // This uses the same DELETE_DEVICE endpoint as DeleteDeviceTask; only the body
            // differs, carrying a tag instead of the device UUID.
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.DELETE_DEVICE);
            String requestBody = buildRequestBody();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(conn, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception e) {
                    // A 401 invalidates the cached access token and sets STATUS_NEED_ACCESSTOKEN
                    // without calling the listener.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        DeleteDeviceTagTask.this.httpStatus = httpStatus;
                        DeleteDeviceTagTask.this.responseBody = responseBody;
                        DeleteDeviceTagTask.this.error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures while building the body or opening the connection, for example a
            // JSONException, are reported as SDK_INTERNAL_EXCEPTION.
            if (this.listener != null) {
                this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error));
        }
    }
}
