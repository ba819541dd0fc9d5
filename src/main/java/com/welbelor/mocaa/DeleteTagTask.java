/*
 * Removes a push tag for this device on the server and reports the outcome to an ApiListener.
 * onApiCall sends the service code, device UUID, a fixed push type, the tag and the client IP to
 * the DELETE_TAG endpoint with the token manager's access token. On a 401 the callback expires the
 * token and sets STATUS_NEED_ACCESSTOKEN. Any other response is stored and STATUS_CALLBACK is set,
 * and onCallback turns it into a MocaaApiResult. Each listener call checks for null first.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 태그 삭제를 위한 API 호출
 */
class DeleteTagTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;
    private Activity activity;
    private final String tag;

    /**
     * Set by the request callback before STATUS_CALLBACK, read only in onCallback.
     */
    private int httpStatus;
    private String responseBody;
    private Exception error;

    /**
     * 태그 삭제를 위한 생성자
     *
     * @param activity Context 사용을 위한 액티비티 Target
     * @param tag 삭제할 태그 문자열
     * @param listener 콜백 인터페이스
     */
    public DeleteTagTask(Activity activity, String tag, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.tag = tag;
    }
    /**
     * pns_type is always the literal "gcm". Unlike the device-deletion tasks, this body has no
     * params key. uuid and tag pass through Strings.orEmpty, but service_code and client_ip do
     * not, and org.json drops a key whose value is null.
     */
    private String buildRequestBody() throws JSONException{
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String uuid = MocaaDevice.getUUID(activity);
        String clientIp = MocaaDevice.getClientIp(activity);

        JSONObject json = new JSONObject();
        json.put("service_code", serviceCode);
        json.put("uuid", Strings.orEmpty(uuid));
        json.put("pns_type", "gcm");
        // 삭제할 태그명
        json.put("tag", Strings.orEmpty(tag));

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
            // This uses the DELETE_TAG endpoint, not DELETE_DEVICE, although the body also carries
            // the device UUID.
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.DELETE_TAG);
            String requestBody = buildRequestBody();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(conn, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception e) {
                    // A 401 expires the cached token and sets STATUS_NEED_ACCESSTOKEN; the
                    // listener is not called for it.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        DeleteTagTask.this.httpStatus = httpStatus;
                        DeleteTagTask.this.responseBody = responseBody;
                        DeleteTagTask.this.error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // A JSONException or connection setup failure surfaces as SDK_INTERNAL_EXCEPTION.
            if (this.listener != null) {
                this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
            }
        }
    }

    @Override
    protected void onCallback() {
        // The result is built from the stored status, body and exception, so a non-401 error
        // status also arrives here.
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error));
        }
    }
}
