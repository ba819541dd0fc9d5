/*
 * Registers a tag for this device's push record. It posts service code, device UUID, push type,
 * the tag given to the constructor and the client IP to the tag-registration endpoint. onApiCall
 * sends the body with the current access token. On 401 the callback expires the token and sets the
 * need-access-token status; otherwise it stores the response for onCallback to pass to the
 * listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class TagRegistTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;

    private Activity activity;
    /**
     * Fixed at construction and sent under "tag" through Strings.orEmpty.
     */
    private final String tag;

    private int responseCode;
    private String responseBody;
    private Exception error;

    public TagRegistTask(Activity activity, String tag,
                         MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.tag = tag;
    }

    /**
     * Builds a flat body with no "params" entry; a tag of "vip" gives "tag":"vip" next to the
     * service code, UUID, "pns_type" and client IP.
     */
    private String buildRequestBody() throws JSONException {
        String serviceCode = MocaaSDK.getSdk().getConfig().getServiceCode();
        String uuid = MocaaDevice.getUUID(activity);
        String clientIp = MocaaDevice.getClientIp(activity);

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", serviceCode);
        jsonObject.put("uuid", Strings.orEmpty(uuid));
        jsonObject.put("pns_type", "gcm");
        jsonObject.put("tag", Strings.orEmpty(tag));
        jsonObject.put("client_ip", clientIp);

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
            String apiUrl = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.REGIST_TAG);
            String postBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // On 401 the result fields stay unchanged and no listener is called from here.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // Kept for onCallback, which reads them after the callback status is set.
                        responseCode = resultCode;
                        TagRegistTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Failures before the request is handed off are reported straight away as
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
