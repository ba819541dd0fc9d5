/*
 * Reports a player's Play Games sign-in to the MAPI server and passes the server's answer to a
 * listener. onApiCall builds a JSON body from the SDK config and the ids given to the constructor,
 * then posts it with the token manager's access token. On HTTP 401 the response callback marks the
 * access token expired; otherwise it stores the status, body and exception and moves the task to
 * STATUS_CALLBACK. onCallback turns those stored values into a result and, on success, adds the
 * request ids to the response.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class MapiSignInTask extends ApiCallTask {
    private Activity activity = null;
    private final String appId;
    private final String partnerUserId;
    private final String partnerUserToken;
    private final String playerId;
    private final String authCode;
    private MocaaListener.ApiListener listener;

    /**
     * Written by the request callback before STATUS_CALLBACK is set, and read by onCallback.
     */
    private int httpStatusCode;
    private String responseBody;
    private Exception exception;

    public MapiSignInTask(final Activity activity,
                          final String applicationId,
                          final String partnerUserId,
                          final String partnerUserToken,
                          final String playerId,
                          final String authCode,
                          final MocaaListener.ApiListener listener) {
        super();

        this.activity = activity;
        this.appId = applicationId;
        this.partnerUserId = partnerUserId;
        this.partnerUserToken = partnerUserToken;
        this.playerId = playerId;
        this.authCode = authCode;
        this.listener = listener;
    }

    private String buildRequestBody() throws JSONException {
        final ClientConfig config = MocaaSDK.getSdk().getConfig();
        String serviceCode = config.getServiceCode();
        String storeType = config.getStoreTypeName();
        String clientIp = (activity != null) ? MocaaDevice.getClientIp(activity) : "0.0.0.0";

        JSONObject root = new JSONObject();
        root.put("service_code", Strings.orEmpty(serviceCode));
        root.put("store_type", Strings.orEmpty(storeType));
        root.put("app_id", Strings.orEmpty(appId));
        root.put("partner_user_id", Strings.orEmpty(partnerUserId));
        root.put("partner_user_token", Strings.orEmpty(partnerUserToken));
        root.put("player_id", Strings.orEmpty(playerId));
        root.put("auth_code", Strings.orEmpty(authCode));
        // The params field is always sent as an empty string.
        root.put("params", "");
        root.put("client_ip", Strings.orEmpty(clientIp));

        return root.toString();
    }

    @Override
    protected void onHttpError(int httpStatusCode, String body, Exception e) {
        // The listener gets a result built from the HTTP status, body and exception, unless it is
        // null.
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(
                    httpStatusCode, body, e));
        }
    }

    @Override
    protected void onApiCall() {
        try {
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.GAME_GOOGLE_PLAY_GAME_SERVICE_SIGN_IN);
            String requestBody = buildRequestBody();

            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());

            new HttpRequestSender().request(connection, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(final int httpStatusCode, final String body, final Exception e) {
                    // A 401 is not reported to the listener here: the token is marked expired and
                    // the task status asks for a new access token.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatusCode) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        MapiSignInTask.this.httpStatusCode = httpStatusCode;
                        MapiSignInTask.this.responseBody = body;
                        MapiSignInTask.this.exception = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while building the URL, body or connection is reported as
            // SDK_INTERNAL_EXCEPTION.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(
                httpStatusCode, responseBody, exception);

        // Both HTTP success and a server return code of NO_ERROR are required before the app id,
        // partner user id, player id and auth code are echoed into the response; a JSONException
        // while adding them is ignored and the result is delivered as it is.
        if (result.isSuccess() &&
                result.getServerReturnCode() == MocaaError.NO_ERROR) {
            try {
                result.getResponse().put("app_id", appId);
                result.getResponse().put("partner_user_id", partnerUserId);
                result.getResponse().put("player_id", playerId);
                result.getResponse().put("auth_code", authCode);
            } catch (JSONException e) { }
        }

        listener.onResult(result);
    }
}
