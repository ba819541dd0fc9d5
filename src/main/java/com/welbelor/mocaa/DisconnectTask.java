/*
 * Unlinks the currently signed-in partner account, tells the server through the disconnect
 * endpoint, and then clears local session state. onPrevApiCall calls disconnect on the SDK's
 * current auth provider and sets STATUS_NEED_ACCESSTOKEN only on NO_ERROR. onApiCall sends the
 * game account number with the current auth's partner code and user ID. onCallback resets the
 * session, clears multi-login data when multi-auth is allowed, and reports the server result.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 현재 제휴 계정의 연동을 해지(disconnect)하고 서버에 연동 해지 API를 호출한다.
 */
class DisconnectTask extends ApiCallTask {
    private MocaaListener.ApiListener listener;
    /**
     * Sent unchanged as the numeric game_account_no field.
     */
    private int gameAccountNo;
    private Activity activity;

    /**
     * Filled by the request callback before STATUS_CALLBACK is set, and read in onCallback.
     */
    private int httpStatus;
    private String responseBody;
    private Exception error;

    /**
     * 기존 제휴 계정 연동을 해지하기 위해 생성자를 생성한다.
     *
     * @param activity Context 사용을 위한 액티비티 Target
     * @param gameAccountNo 게임 계정 번호
     * @param callback 콜백 인터페이스
     */
    public DisconnectTask(Activity activity, int gameAccountNo, MocaaListener.ApiListener callback) {
        this.activity = activity;
        this.listener = callback;
        this.gameAccountNo = gameAccountNo;
    }

    /**
     * The partner code and user ID come from the SDK's current auth provider when the body is
     * built. Those two values, and game_account_no, are put without Strings.orEmpty, so org.json
     * omits the partner key or user-ID key if it is null.
     */
    private String buildRequestBody() throws JSONException {
        MocaaCore core = MocaaSDK.getSdk();
        ClientConfig config = core.getConfig();
        AuthProvider auth = core.getCurrentAuth();

        String serviceCode = config.getServiceCode();
        String clientIp = MocaaDevice.getClientIp(activity);
        String storeType = config.getStoreTypeName();
        String partnerCode = auth.getPartnerCode();
        String userId = auth.getUserId();

        JSONObject json = new JSONObject();
        json.put("service_code", Strings.orEmpty(serviceCode));
        json.put("store_type", Strings.orEmpty(storeType));
        json.put("game_account_no", gameAccountNo);
        json.put("partner_code", partnerCode);
        json.put("partner_user_id", userId);
        json.put("params", "");
        json.put("client_ip", Strings.orEmpty(clientIp));

        return json.toString();
    }

    @Override
    protected void onPrevApiCall() {
        try {
            AuthProvider auth = MocaaSDK.getSdk().getCurrentAuth();
            // The provider is disconnected before the server call. A failed disconnect reports its
            // own code and error object and sets no status, so the task goes no further from this
            // callback.
            auth.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult disconnectResult) {
                    if (disconnectResult.getAuthResultCode() == MocaaError.NO_ERROR) {
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        listener.onResult(MocaaApiResult.resultFromError(
                                disconnectResult.getAuthResultCode(), disconnectResult.getErrorObject()));
                    }
                }
            });
        } catch (Exception e) {
            // An exception while starting the disconnect is reported as SDK_INTERNAL_EXCEPTION.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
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
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.DISCONNECT);
            String requestBody = buildRequestBody();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(conn, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception e) {
                    // A 401 expires the access token and sets STATUS_NEED_ACCESSTOKEN instead of
                    // producing a result.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        DisconnectTask.this.httpStatus = httpStatus;
                        DisconnectTask.this.responseBody = responseBody;
                        DisconnectTask.this.error = e;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
        } catch (Exception e) {
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error);
        MocaaCore core = MocaaSDK.getSdk();

        // The session is reset whatever the HTTP outcome was, even for an error response, because
        // the provider was already disconnected in onPrevApiCall.
        core.resetSession();
        // Only when multi-auth is allowed are the multi-login list cleared, the last-login game
        // account number set to 0, and the multi-auth candidate set to null.
        if (core.getConfig().getAllowMultiAuth()) {
            core.getConfig().clearMultiLogin();
            core.getConfig().setLastLoginGameAccountNo(0);
            core.setMultiAuthCandidate(null);
        }

        // The listener receives the server result only after local state has already been cleared.
        listener.onResult(result);
    }
}
