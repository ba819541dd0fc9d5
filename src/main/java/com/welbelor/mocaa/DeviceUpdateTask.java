/*
 * Sends an update of this device's record to the update-device endpoint. The update ties the
 * device (service code, UUID, OS type, push token, client IP) to the game account number and pin
 * id given to the constructor. It follows the same sequence as the other ApiCallTask subclasses.
 * onApiCall builds and posts the body, and the sender callback handles 401 by expiring the token
 * and setting the need-access-token status. Any other outcome is stored in the result fields and
 * reported to the listener by onCallback.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceUpdateTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;

    private Activity activity;

    /**
     * Fixed at construction; sent inside the nested "params" object, not at the top level of the
     * body.
     */
    private int gameAccountNo;
    private String pinId;

    private int responseCode;
    private String responseBody;
    private Exception error;

    public DeviceUpdateTask(Activity activity,
                            int gameAccountNo,
                            String pinId,
                            MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.gameAccountNo = gameAccountNo;
        this.pinId = pinId;
    }

    /**
     * The account data go in a nested JSON object under "params". With gameAccountNo 42 and pinId
     * "p1" the body holds "params":{"game_account_no":42,"pin_id":"p1"}, with the account number
     * kept as a JSON number rather than a string.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig mocaaConfig = core.getConfig();
        LocalPushManager pushHelper = core.getPushHelper();

        String serviceCode = mocaaConfig.getServiceCode();
        String uuid = MocaaDevice.getUUID(activity);
        String osType = MocaaDevice.getOSType();
        // gcm
        String deviceToken = pushHelper.getRegistrationId();
        String clientIp = MocaaDevice.getClientIp(activity);

        // body params
        JSONObject params = new JSONObject();
        params.put("game_account_no", gameAccountNo);
        params.put("pin_id", pinId);

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("service_code", Strings.orEmpty(serviceCode));
        jsonObject.put("uuid", Strings.orEmpty(uuid));
        jsonObject.put("os_type", osType);
        // gcm
        jsonObject.put("device_token", Strings.orEmpty(deviceToken));

        jsonObject.put("params", params);
        jsonObject.put("client_ip", Strings.orEmpty(clientIp));
        // gcm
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
            String apiUrl = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.UPDATE_DEVICE);
            String postBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // On 401 nothing is stored and the listener is not called from here; only the
                    // token state and the task status change.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // Saved for onCallback, which reads them after the status switch below.
                        responseCode = resultCode;
                        DeviceUpdateTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Errors thrown before the request is handed off are reported directly as
            // SDK_INTERNAL_EXCEPTION, without setting any status.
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
