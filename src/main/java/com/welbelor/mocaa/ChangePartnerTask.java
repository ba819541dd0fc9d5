/*
 * Links a new partner account in place of the current one: it first logs in with the new account,
 * then calls the change-partner endpoint, and then disconnects one of the two accounts depending
 * on the outcome. onPrevApiCall starts the login and sets STATUS_NEED_ACCESSTOKEN only when the
 * login returns NO_ERROR. onApiCall posts the request body with the token manager's access token.
 * The request callback stores the status, body and exception for onCallback, which decides which
 * account to disconnect and whether the SDK's candidate is promoted or released.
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
 * 기존 연동 해지 작업을 포함하여 계정 통합API(native) 작업을 한다.
 */
class ChangePartnerTask extends ApiCallTask {
	private AuthProvider currentAccount;
	private AuthProvider newAccount;
	private MocaaListener.LoginApiListener listener;
	private Activity activity;

    /**
     * The request callback in onApiCall writes these fields just before it sets STATUS_CALLBACK,
     * and onCallback reads them; they hold nothing meaningful before that.
     */
    private int httpStatus;
    private String responseBody;
    private Exception error;

	/**
	 * 계정 연동 해지 및 제휴계정 통합 API를 호출한다
	 * 성공시 응답으로 email과 사용자 ID 값을 리턴한다.
	 *
	 * @param activity 활성화된 Activity
	 * @param currentAccount 연동 해지할 기존 로그인한 계정
	 * @param newAccount 로그인한 새로운 계정
	 * @param listener email과 사용자 ID 값을 리턴한다.
	 */
	public ChangePartnerTask(Activity activity, AuthProvider currentAccount, AuthProvider newAccount, MocaaListener.LoginApiListener listener) {
        this.activity = activity;
		this.currentAccount = currentAccount;
		this.newAccount = newAccount;
		this.listener = listener;
	}

	/**
	 * The current account supplies the partner code and user ID being replaced. The new account
	 * supplies the token, partner code, user ID, and the email nested inside a separate params
	 * object. Each string passes through Strings.orEmpty before it is put.
	 */
	private JSONObject buildRequestBody() throws JSONException {
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        String serviceCode = config.getServiceCode();
        String storeType = config.getStoreTypeName();

        String currentPartnerCode = currentAccount.getPartnerCode();
        String currentUserId = currentAccount.getUserId();
        String token = newAccount.getToken(activity);
        String newPartnerCode = newAccount.getPartnerCode();
        String newUserId = newAccount.getUserId();

        String clientIp = MocaaDevice.getClientIp(activity);
        String email = newAccount.getEmail();

        JSONObject params = new JSONObject();
        params.put("email", Strings.orEmpty(email));

        JSONObject json = new JSONObject();
        json.put("service_code", Strings.orEmpty(serviceCode));
        json.put("store_type", Strings.orEmpty(storeType));
        json.put("partner_code", Strings.orEmpty(currentPartnerCode));
        json.put("partner_user_id", Strings.orEmpty(currentUserId));
        json.put("new_partner_user_token", Strings.orEmpty(token));
        json.put("new_partner_code", Strings.orEmpty(newPartnerCode));
        json.put("new_partner_user_id", Strings.orEmpty(newUserId));
        json.put("params", params);
        json.put("client_ip", Strings.orEmpty(clientIp));

		return json;
	}

	@Override
	protected void onPrevApiCall() {
		try {
            // The request body uses the new account's token and user ID, so the login comes first.
            // Any result code other than NO_ERROR goes straight to the listener with null user ID
            // and email, and no status is set.
            newAccount.login(activity, new MocaaListener.LoginResultListener() {
                @Override
                public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
                    if (result.getAuthResultCode() == MocaaError.NO_ERROR) {
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        listener.onResult(MocaaApiResult.resultFromError(
                                result.getAuthResultCode(), result.getErrorObject()),
                                null, null);
                    }
                }
            });
		} catch (Exception e) {
			// An exception thrown while starting the login is reported as SDK_INTERNAL_EXCEPTION
			// with null user ID and email.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e),
                    null, null);
		}
	}

    @Override
	protected void onHttpError(int httpResult, String responseBody, Exception e) {
        // This path reports only the HTTP result; neither account is disconnected here.
        if (listener != null) {
            listener.onResult(MocaaApiResult.resultFromHttpResult(httpResult, responseBody, e),
                    null, null);
        }
    }

	@Override
	protected void onApiCall() {
		try {
            String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.CHANGE_PARTNER);
            String requestBody = buildRequestBody().toString();

            HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());
            new HttpRequestSender().request(conn, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String responseBody, Exception e) {
                    // A 401 marks the stored access token as expired and sets
                    // STATUS_NEED_ACCESSTOKEN, so the listener is not called for that response.
                    // Every other status, including error statuses, is stored for onCallback.
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
                        getTokenManager().expiredAccessToken();
                        setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
                    } else {
                        ChangePartnerTask.this.httpStatus = httpStatus;
                        ChangePartnerTask.this.error = e;
                        ChangePartnerTask.this.responseBody = responseBody;
                        setStatus(ApiStatus.STATUS_CALLBACK);
                    }
                }
            });
		} catch (Exception e) {
            listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null);
		}
	}

	@Override
	protected void onCallback() {
		final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(httpStatus, responseBody, error);
        final MocaaCore core = MocaaSDK.getSdk();
        AuthProvider authProvider;
        MocaaListener.DisconnectResultListener disconnectListener;
        // Both the HTTP-derived result code and the server's own return code must be NO_ERROR. A
        // response whose result code is NO_ERROR but whose server return code is not still takes
        // the else branch and disconnects the new account.
        if (result.getResultCode() == MocaaError.NO_ERROR && result.getServerReturnCode() == MocaaError.NO_ERROR) {
            final String userId = newAccount.getUserId();
            final String email = newAccount.getEmail();
            final String displayName = newAccount.getDisplayName();

            try {
                // The new account's user ID, email and display name are added to the server
                // response under thirdparty_user_info. A JSONException is swallowed, so the result
                // is then delivered without that object.
                JSONObject json = result.getResponse();

                JSONObject authJson = new JSONObject();
                authJson.put("user_id", userId);
                authJson.put("email", email);
                authJson.put("display_name", displayName);

                // thirdparty_user_info 정보를 생성
                json.put("thirdparty_user_info", authJson);
                result.setResponse(json);
            } catch (JSONException ignore) {
            }
            // The auth type is recorded before the old account is disconnected, so it stays set
            // even if that disconnect fails.
            core.getConfig().setLastLoginAuthType(newAccount.getAuthType());

            authProvider = currentAccount;
            disconnectListener = new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult disconnectResult) {
                    // The disconnect result is not inspected: the candidate is promoted and
                    // success is reported whatever the disconnect returned.
                    core.promoteCandidate();
                    listener.onResult(result, newAccount.getUserId(), newAccount.getEmail());
                }
            };
        } else {
            authProvider = newAccount;
            disconnectListener = new MocaaListener.DisconnectResultListener() {
                @Override
                public void onResult(MocaaAuthResult disconnectResult) {
                    // On failure the listener gets empty strings, not null, for user ID and email,
                    // after the candidate is released.
                    core.releaseCandidate();
                    listener.onResult(result, "", "");
                }
            };
        }

        // One disconnect call covers both branches. The listener is called only from inside its
        // callback, so the caller hears nothing until the provider calls back.
        authProvider.disconnect(activity, disconnectListener);
    }
}
