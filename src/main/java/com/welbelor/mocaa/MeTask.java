/*
 * Fetches the account behind gameAccountNo from the ME endpoint using the ApiCallTask state
 * machine. It does not override onPrevApiCall, so it goes straight to the token check. The HTTP
 * callback stores status, body and error, then sets STATUS_CALLBACK. On a full success onCallback
 * adds "add_partner_user_info" to the response JSON: one entry per multi-login provider when
 * multi-auth is allowed, otherwise an empty array. Every outcome of onCallback reaches the
 * listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MeTask extends ApiCallTask {

	private Activity activity;
	private MocaaListener.ApiListener listener;
	private int httpStatus;
	private String responseBody;
	private Exception error;
	private int gameAccountNo;

	public MeTask(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
	}

	/**
	 * game_account_no is sent as a number and "params" as an empty string.
	 */
	private String buildRequestBody() throws JSONException {

		final MocaaCore sdk = MocaaSDK.getSdk();
		final String serviceCode = sdk.getConfig().getServiceCode();
		final String clientIp = MocaaDevice.getClientIp(activity);
		final JSONObject data = new JSONObject();
		data.put("service_code", Strings.orEmpty(serviceCode));
		data.put("game_account_no", gameAccountNo);
		data.put("params", "");
		data.put("client_ip", Strings.orEmpty(clientIp));

		return data.toString();
	}

	@Override
	protected void onHttpError(int statusCode, String responseBody, Exception err) {
		if (null != this.listener) {
			this.listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, err));
		}
	}

	@Override
	protected void onApiCall() {

		try {
			final String address = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.ME);

			final String dataString = buildRequestBody();
			final AccessTokenManager tokenManager = getTokenManager();

			final HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(address, tokenManager.getAccessToken());

			final HttpRequestSender httpSender = new HttpRequestSender();
			httpSender.request(connection, dataString, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int statusCode, String body, Exception err) {

					// A 401 expires the token and loops back to the base token step, which retries
					// onApiCall if a new token is obtained.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {

						// Stored before setStatus because onCallback runs synchronously inside it
						// and reads these fields.
						MeTask.this.httpStatus = statusCode;
						MeTask.this.responseBody = body;
						MeTask.this.error = err;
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

		final MocaaApiResult result = MocaaApiResult.resultFromHttpResult(this.httpStatus, this.responseBody, this.error);

		// Only a transport success whose server return code is NO_ERROR gets its response changed;
		// errors pass through untouched.
		if (result.getResultCode() == MocaaError.NO_ERROR) {
			switch (result.getServerReturnCode()) {
			case MocaaError.NO_ERROR: {

				// SDK에 AddPartner 정보를 넣어주고.
				final JSONObject response = result.getResponse();
				final ClientConfig config = MocaaSDK.getSdk().getConfig();
				try {
					final JSONArray addPartnerInfo;
					if (config.getAllowMultiAuth() == true) {

						// 아래 memberType은 AddPartner 저장할때 사용하지 않는다.
						response.remove("partner_type");

						addPartnerInfo = new JSONArray();
						final Vector<AuthProvider> authList = config.getMultiLogin(this.activity);
						if (!authList.isEmpty()) {
							for (AuthProvider authProvider : authList) {
								final JSONObject item = new JSONObject();
								// putOpt skips null values, so a provider lacking an email or
								// display name produces an entry without that key; an unmapped
								// type gives "".
								item.putOpt("type", toMapiAuthType(authProvider.getAuthType()));
								item.putOpt("user_id", authProvider.getUserId());
								item.putOpt("email", authProvider.getEmail());
								item.putOpt("display_name", authProvider.getDisplayName());

								addPartnerInfo.put(item);
							}
						}
					} else {
						addPartnerInfo = new JSONArray();
					}
					// If a JSONException is thrown above, this key is not added, but the result is
					// still delivered.
					response.put("add_partner_user_info", addPartnerInfo);
				} catch (JSONException e) {
					// do nothing
				}
				result.setResponse(response);
				break;
			}
			default:
				// 에러는 그대로 전달한다.
				break;
			}
		}
		this.listener.onResult(result);
	}
}
