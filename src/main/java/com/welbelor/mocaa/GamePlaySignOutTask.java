/*
 * Posts a sign-out request for the Google Play Games service, identifying the player by app id,
 * partner user id and player id along with service code and store type. onApiCall builds the body
 * and sends it with the current access token. The sender callback turns a 401 into an expired
 * token plus the need-access-token status. Otherwise it saves the code, body and exception so
 * onCallback can report them through resultFromHttpResult.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class GamePlaySignOutTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;

    private Activity activity;

    /**
     * The three ids are fixed at construction and copied into the body each time it is built.
     */
    private final String partnerUserId;
    private final String playerId;
    private final String appId;

    private int responseCode;
    private String responseBody;
    private Exception error;

    public GamePlaySignOutTask(Activity activity, String appId, String partnerUserId, String playerId, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.partnerUserId = partnerUserId;
        this.playerId = playerId;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        ClientConfig clientConfig = MocaaSDK.getSdk().getConfig();
        String serviceCode = clientConfig.getServiceCode();
        String storeTypeName = clientConfig.getStoreTypeName();

        String clientIp = "0.0.0.0";
        if (activity != null) {
            clientIp = MocaaDevice.getClientIp(activity);
        }

        JSONObject jsonObject = new JSONObject();

        // Service code and store type come from the SDK config at build time, not from the
        // constructor.
        jsonObject.put("service_code", Strings.orEmpty(serviceCode));
        jsonObject.put("store_type", Strings.orEmpty(storeTypeName));
        jsonObject.put("app_id", Strings.orEmpty(appId));
        jsonObject.put("partner_user_id", Strings.orEmpty(partnerUserId));
        jsonObject.put("player_id", Strings.orEmpty(playerId));

        // 기타 정보.
        // Here "params" is sent as an empty string, not as a nested object.
        jsonObject.put("params", "");
        jsonObject.put("client_ip", Strings.orEmpty(clientIp));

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
            String apiUrl = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_OUT);
            String postBody = buildRequestBody();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(apiUrl, getTokenManager().getAccessToken());
            new HttpRequestSender().request(connection, postBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String responseBody, Exception e) {
                    // A 401 stores nothing; the result fields keep their earlier values and no
                    // listener is called from here.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == resultCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        // Kept for onCallback, which runs after the callback status is set below.
                        responseCode = resultCode;
                        GamePlaySignOutTask.this.responseBody = responseBody;
                        error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions from URL lookup, body building or connection setup are reported straight
            // away as SDK_INTERNAL_EXCEPTION, and no status is set.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onCallback() {
        listener.onResult(MocaaApiResult.resultFromHttpResult(responseCode, responseBody, error));
    }
}
