/*
 * Links a second login provider (partnerAuth) to the signed-in account (currentAuth) by driving
 * the ApiCallTask state machine. onPrevApiCall logs the partner in, the base class secures an
 * access token, onApiCall posts the JSON from buildRequestBody to the ADD_PARTNER endpoint, and
 * onCallback acts on the server return code. The HTTP callback stores status, body and error in
 * fields and then sets STATUS_CALLBACK, which makes onCallback read them. On success the partner
 * joins the config's multi-login list. On failure the partner is disconnected or logged out.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class AddPartnerTask extends ApiCallTask {

	private Activity activity;
	private MocaaListener.ApiListener listener;
	private AuthProvider currentAuth;
	private AuthProvider partnerAuth;
	
	/**
	 * Filled by the request callback in onApiCall and read only by onCallback.
	 */
	private String responseBody;
	private int statusCode;
	private Exception error;

	public AddPartnerTask(final Activity activity, final AuthProvider currentAuth, final AuthProvider partnerAuth, final MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.currentAuth = currentAuth;
		this.partnerAuth = partnerAuth;
		this.listener = listener;
	}

	/**
	 * Mixes identity from both providers. The partner token read here is available because
	 * onPrevApiCall logged the partner in before the API call runs.
	 */
	private JSONObject buildRequestBody() throws JSONException {

		MocaaCore sdk = MocaaSDK.getSdk();
		String serviceCode = sdk.getConfig().getServiceCode();
		String partnerCode = this.currentAuth.getPartnerCode();
		String partnerUserId = this.currentAuth.getUserId();
		String addPartnerCode = this.partnerAuth.getPartnerCode();
		String addPartnerUserId = this.partnerAuth.getUserId();
		String addPartnerToken = this.partnerAuth.getToken(this.activity);
		// Sent as a string here, whereas MeTask sends game_account_no as a number.
		String gameAccountNo = String.valueOf(sdk.getGameAccountNo());
		String clientIp = MocaaDevice.getClientIp(this.activity);
		String addPartnerEmail = this.partnerAuth.getEmail();

		JSONObject params = new JSONObject();
		// The partner email goes inside a nested "params" object, not at the top level.
		params.put("email", Strings.orEmpty(addPartnerEmail));

		JSONObject data = new JSONObject();
		data.put("service_code", Strings.orEmpty(serviceCode));
		data.put("partner_code", Strings.orEmpty(partnerCode));
		data.put("partner_user_id", Strings.orEmpty(partnerUserId));
		data.put("add_partner_code", Strings.orEmpty(addPartnerCode));
		data.put("add_partner_user_id", Strings.orEmpty(addPartnerUserId));
		data.put("add_partner_user_token", Strings.orEmpty(addPartnerToken));
		data.put("game_account_no", Strings.orEmpty(gameAccountNo));
		data.put("params", params);
		data.put("client_ip", Strings.orEmpty(clientIp));
		return data;
	}

	@Override
	protected void onPrevApiCall() {
		
		// add partner 하려는 회원의 token을 알아내어야 함
		try {
			// Login is asynchronous. Success advances to the base token step; failure reports the
			// auth error to the listener and leaves the machine at STATUS_PREV_APICALL, so nothing
			// is sent.
			this.partnerAuth.login(this.activity, new MocaaListener.LoginResultListener() {
				@Override
				public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
					if (result.getAuthResultCode() == MocaaError.NO_ERROR) {
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						listener.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()));
					}
				}
			});
		} catch (Exception e) {
			// Only exceptions thrown synchronously by login land here.
			this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onHttpError(final int statusCode, final String responseBody, final Exception err) {
		if (null != this.listener) {
			this.listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, err));
		}
	}

	@Override
	protected void onApiCall() {
		try {
			final String address = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.ADD_PARTNER);

			final String dataString = buildRequestBody().toString();
			final AccessTokenManager tokenManager = getTokenManager();

			final HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(address, tokenManager.getAccessToken());

			final HttpRequestSender httpSender = new HttpRequestSender();
			httpSender.request(connection, dataString, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int httpStatus, String body, Exception err) {

					// A 401 marks the token expired and returns to STATUS_NEED_ACCESSTOKEN, so the
					// base class fetches a new token and re-enters onApiCall, up to its retry
					// limit.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == httpStatus) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {

						// The fields must be set before setStatus, because setStatus runs
						// onCallback synchronously and onCallback reads them.
						statusCode = httpStatus;
						error = err;
						responseBody = body;
						setStatus(ApiStatus.STATUS_CALLBACK);
					}
				}
			});
		} catch (Exception e) {
			this.listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e));
		}
	}

	@Override
	protected void onCallback() {

		final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(statusCode, this.responseBody, error);
		final MocaaCore sdk = MocaaSDK.getSdk();

		// A non-zero result code means the HTTP exchange itself failed, before any server return
		// code is read, so the partner login is undone with disconnect.
		if (result.getResultCode() != MocaaError.NO_ERROR) {

			// server 통신 자체에 문제가 생겼다면 add된 계정을 disconnect한다.
			this.partnerAuth.disconnect(activity, new MocaaListener.DisconnectResultListener() {
				@Override
				public void onResult(MocaaAuthResult aResult) {
					// do nothing;
				}
			});

			this.listener.onResult(result);
			return;
		}

		switch (result.getServerReturnCode()) {
		case MocaaError.NO_ERROR: {

			// 현재 로그인 상태가 Guest 계정이면 기존 추가로그인 정보를 지운다.
			if ((this.currentAuth.getAuthType() == LoginProviderType.GUEST)) {
				sdk.getConfig().clearMultiLogin();
			}
			
			// Runs after the guest clear above, so a guest account ends up with this partner as
			// its only multi-login entry.
			sdk.getConfig().addMultiLogin(this.partnerAuth);
			
			// 추가로그인 성공
			sdk.promoteCandidate();
			break;
		}
		case MocaaError.MULTI_LOGIN_AVAILABLE_MERGE: {
			// 무시해도 되는 에러
			break;
		}
		case MocaaError.MULTI_LOGIN_AVAILABLE_LOAD: {
			
			// response json에서 직접 채워준다.
			this.partnerAuth.setLoadAccountNo(result.getResponse().optInt("game_account_no"));
			this.partnerAuth.setLoadPinId(result.getResponse().optString("pin_id"));
			break;
		}
		// Any other server return code logs the partner out, rather than disconnecting it as on a
		// transport failure.
		default:
		{
			// 그 외의 다른 에러 코드일 경우 추가된 계정을 로그아웃 시킨다.
			this.partnerAuth.logout(activity, new MocaaListener.LogoutResultListener() {
				@Override
				public void onResult(MocaaAuthResult aResult) {
					// do nothing
				}
			});
		
		}
		}

		// Every path past the transport check reports the same result, including the ignored MERGE
		// code.
		this.listener.onResult(result);
	}
}
