/*
 * Asks the server to delete this device's UUID for the configured service, and reports the outcome
 * to an ApiListener. onApiCall builds the body and posts it to the DELETE_DEVICE endpoint with the
 * token manager's access token. On a 401 the callback expires the token and sets
 * STATUS_NEED_ACCESSTOKEN. Any other response is stored in fields and STATUS_CALLBACK is set, and
 * onCallback converts them into a MocaaApiResult. Each listener call is guarded against a null
 * listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 단말의 UUID를 서버에서 삭제하는 API를 호출한다.
 */
class DeleteDeviceTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;
    private Activity activity;

    /**
     * Filled by the request callback in onApiCall before STATUS_CALLBACK is set; consumed by
     * onCallback.
     */
    private int httpStatus;
    private String responseBody;
    private Exception error;

    /**
     * 사용자의 UUID를 삭제하기 위한 생성자
     *
     * @param activity Context 사용을 위한 액티비티 Target
     * @param listener 콜백 인터페이스
     */
    public DeleteDeviceTask(Activity activity, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;

    }
    /**
     * The UUID is fetched with the activity through MocaaDevice.getUUID. service_code and
     * client_ip skip Strings.orEmpty, so org.json leaves a key out when its value is null. params
     * is sent as an empty string.
     */
    private String buildRequestBody() throws JSONException{
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        String serviceCode = config.getServiceCode();
        String clientIp = MocaaDevice.getClientIp(activity);
        String uuid = MocaaDevice.getUUID(activity);

        JSONObject json = new JSONObject();
        json.put("service_code", serviceCode);
        json.put("uuid", Strings.orEmpty(uuid));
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
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.DELETE_DEVICE);
            String requestBody = buildRequestBody();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(conn, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception e) {
                    // A 401 expires the stored access token and moves to STATUS_NEED_ACCESSTOKEN
                    // rather than reporting a result.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        DeleteDeviceTask.this.httpStatus = httpStatus;
                        DeleteDeviceTask.this.responseBody = responseBody;
                        DeleteDeviceTask.this.error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });

        } catch (Exception e) {
            // Exceptions from body building or connection setup become SDK_INTERNAL_EXCEPTION
            // results.
            if (this.listener != null) {
                this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        // Callback이 받을 ApiResult 데이터를 생성한다.
        if (listener != null) {
            // The HTTP status, body and exception stored by the last non-401 response are
            // converted together. An error status is therefore delivered here as a result, not
            // through onHttpError.
            listener.onResult(MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error));
        }
    }
}
