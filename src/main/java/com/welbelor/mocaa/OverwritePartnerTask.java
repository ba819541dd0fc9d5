/*
 * Asks the server to overwrite the source account's partner link with the target account, then
 * updates the SDK's login state from the reply. The body names the source partner code and user
 * id, the target's partner code, user id and token, the SDK's current game account number, the
 * client IP, and the target email nested under params. The request callback stores the HTTP
 * outcome and sets STATUS_CALLBACK, or on 401 expires the access token and sets
 * STATUS_NEED_ACCESSTOKEN. onCallback then either records the target as the logged-in account or
 * disconnects it.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class OverwritePartnerTask extends ApiCallTask {
    private Activity activity;
    private AuthProvider sourceAccount;
    private AuthProvider targetAccount;
    private MocaaListener.ApiListener listener;

    private int statusCode;
    private Exception error;
    private String responseBody;

    public OverwritePartnerTask(Activity activity, AuthProvider sourceAccount, AuthProvider targetAccount, MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.sourceAccount = sourceAccount;
        this.targetAccount = targetAccount;
        this.listener = listener;
    }

    private JSONObject buildRequestBody() throws JSONException {
        MocaaCore sdk = MocaaSDK.getSdk();
        ClientConfig config = sdk.getConfig();
        String serviceCode = config.getServiceCode();

        String transferSrcPartnerCode = sourceAccount.getPartnerCode();
        String transferSrcPartnerUserId = sourceAccount.getUserId();

        String transferDstPartnerCode = targetAccount.getPartnerCode();
        String transferDstPartnerUserId = targetAccount.getUserId();
        String transferDstUserToken = targetAccount.getToken(activity);
        // The SDK's current game account number, sent as text in game_account_no.
        String transferDstGameUid = String.valueOf(sdk.getGameAccountNo());
        String clientIp = MocaaDevice.getClientIp(activity);
        String email = targetAccount.getEmail();

        JSONObject jsonParam = new JSONObject();
        jsonParam.put("email", Strings.orEmpty(email));

        JSONObject json = new JSONObject();
        json.put("service_code", Strings.orEmpty(serviceCode));
        json.put("partner_code", Strings.orEmpty(transferSrcPartnerCode));
        json.put("partner_user_id", Strings.orEmpty(transferSrcPartnerUserId));
        json.put("overwrite_partner_code", Strings.orEmpty(transferDstPartnerCode));
        json.put("overwrite_partner_user_id", Strings.orEmpty(transferDstPartnerUserId));
        json.put("overwrite_partner_user_token", Strings.orEmpty(transferDstUserToken));
        json.put("game_account_no", Strings.orEmpty(transferDstGameUid));
        json.put("params", jsonParam);
        json.put("client_ip", Strings.orEmpty(clientIp));
        return json;
    }

    @Override
    protected void onPrevApiCall() {
        // Sets STATUS_NEED_ACCESSTOKEN in the pre-call hook, which NoticeRequestTask does not
        // override.
        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
    }

    @Override
    protected void onHttpError(int statusCode, String responseBody, Exception error) {
        if( listener != null ) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
        }
    }

    @Override
    protected void onApiCall() {

        try {
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.OVERWRITE_PARTNER);
            String requestBody = buildRequestBody().toString();
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            HttpRequestSender httpSender = new HttpRequestSender();
            httpSender.request(connection, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String responseBody, Exception error) {
                    if( HttpURLConnection.HTTP_UNAUTHORIZED == statusCode ) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                        return;
                    }

                    OverwritePartnerTask.this.statusCode = statusCode;
                    OverwritePartnerTask.this.error = error;
                    OverwritePartnerTask.this.responseBody = responseBody;
                    setStatus(ApiStatus.STATUS_CALLBACK);
                    return;
                }
            });
        } catch (Exception e) {
            // Errors while building the body or opening the connection are reported at once as
            // SDK_INTERNAL_EXCEPTION; the target account is not disconnected on this path.
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
        }
    }

    @Override
    protected void onCallback() {
        MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error);
        MocaaCore sdk = MocaaSDK.getSdk();

        // A result code other than NO_ERROR, checked before the server return code, disconnects
        // the target account and ignores what the disconnect reports. The listener is called right
        // away, without waiting for the disconnect callback.
        if( result.getResultCode() != MocaaError.NO_ERROR ) {
            targetAccount.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult disconnectResult) {

                }
            });
            listener.onResult(result);
            return;
        }

        if (result.getServerReturnCode() == MocaaError.NO_ERROR) {
            // optInt yields 0 and optString an empty string when the response lacks the key, so a
            // missing game_account_no is stored as 0.
            int gameAccountId = result.getResponse().optInt("game_account_no");
            String pinID = result.getResponse().optString("pin_id");

            // Both the config and the SDK get the account number from the reply, and the config
            // also gets the target's auth type.
            sdk.getConfig().setLastLoginAuthType(targetAccount.getAuthType());
            sdk.getConfig().setLastLoginGameAccountNo(gameAccountId);
            sdk.setGameAccountNo(gameAccountId);
            // pin_id is passed to setPinId only when present.
            if (!TextUtils.isEmpty(pinID)) {
                sdk.setPinId(pinID);
            }
            // The target account is passed to addMultiLogin only on this success path.
            sdk.getConfig().addMultiLogin(targetAccount);
        }
        else {
            // A server-side error also disconnects the target, and here releaseCandidate runs once
            // the disconnect reports back, whatever its result.
            targetAccount.disconnect(activity, new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult disconnectResult) {
                    sdk.releaseCandidate();
                }
            });
        }
        // Called for both server outcomes with the full result, without waiting for the disconnect
        // callback in the else branch.
        listener.onResult(result);
    }
}
