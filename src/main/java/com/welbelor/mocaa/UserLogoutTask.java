/*
 * Runs a logout as an ApiCallTask in three stages. In single-auth mode, onPrevApiCall first logs
 * out the current provider and then asks for a token; in multi-auth mode it goes straight to the
 * token step. onApiCall posts the logout body to the LOGOUT endpoint, and its HTTP callback either
 * returns to the token step on 401 or stores the response and sets STATUS_CALLBACK. onCallback
 * then resets session state and, in multi-auth mode, logs out providers and rewrites the saved
 * multi-login list before handing the server result to the listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server logout. Without an authInfo it logs out every saved provider, and with one it logs out
 * just that provider.
 */
class UserLogoutTask extends ApiCallTask {
	private Activity activity;
	private MocaaListener.ApiListener listener;
	private int gameAccountNo;
	/**
	 * Null means onCallback logs out every saved provider. Otherwise only the first saved provider
	 * with the same auth type is removed.
	 */
	private AuthProvider authInfo;
	private int statusCode;
	private String responseBody;
	private Exception error;

	public UserLogoutTask(Activity activity, int gameAccountNo, AuthProvider authInfo, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
		this.authInfo = authInfo;
	}

	/**
	 * This leaves authInfo null, which onCallback takes as a full logout.
	 */
	public UserLogoutTask(Activity activity, int gameAccountNo, MocaaListener.ApiListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.gameAccountNo = gameAccountNo;
	}

	/**
	 * Logs out providers one after another, ignoring each result, and reports success once past
	 * the end.
	 */
	private void logoutNextProvider(final Activity activity, final Vector<AuthProvider> providers, final int position, final MocaaListener.LogoutResultListener listener) {
		// position > size - 1 is the same as position >= size. With an empty vector, size - 1 is
		// -1, so position 0 ends the chain at once with success.
		if (position > providers.size() - 1) {
			listener.onResult(MocaaAuthResult.resultFromSuccess());
			return;
		}

		AuthProvider provider = providers.get(position);
		// Each provider's logout callback starts the next one, so logouts run strictly in
		// sequence. The callback keeps its own copy of the index and advances it with ++index, so
		// the callback for position 2 continues with 3.
		provider.logout(this.activity, new MocaaListener.LogoutResultListener() {
			int index = position;
			@Override
			public void onResult(MocaaAuthResult result) {
				logoutNextProvider(activity, providers, ++index, listener);
			}
		});
	}

	private String buildRequestBody() throws JSONException {
		ClientConfig clientConfig = MocaaSDK.getSdk().getConfig();
		String serviceCode = clientConfig.getServiceCode();
		String clientIp = MocaaDevice.getClientIp(activity);
		String storeTypeName = clientConfig.getStoreTypeName();

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("service_code", Strings.orEmpty(serviceCode));
		jsonObject.put("store_type", Strings.orEmpty(storeTypeName));
		jsonObject.put("game_account_no", gameAccountNo);
		// params is sent as an empty string, not an object.
		jsonObject.put("params", "");
		jsonObject.put("client_ip", Strings.orEmpty(clientIp));
		return jsonObject.toString();
	}

	@Override
	protected void onPrevApiCall() {
		try {
			MocaaCore sdk = MocaaSDK.getSdk();
			// In single-auth mode the current provider is signed out before the server call. In
			// multi-auth mode providers are signed out in onCallback, after the server logout.
			if (sdk.getConfig().getAllowMultiAuth() == false) {
				AuthProvider authProvider = sdk.getCurrentAuth();
				authProvider.logout(activity, new MocaaListener.LogoutResultListener() {
					@Override
					public void onResult(MocaaAuthResult result) {
						// Any code other than NO_ERROR ends the task here. The server logout is
						// not sent, and the listener gets the provider's code and error object.
						if (result.getAuthResultCode() == MocaaError.NO_ERROR) {
							setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
						} else {
							listener.onResult(MocaaApiResult.resultFromError(result.getAuthResultCode(), result.getErrorObject()));
						}
					}
				});
			} else {
				setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
			}
		} catch (Exception ex) {
			// An exception thrown while reading the config or calling the current provider is
			// reported as SDK_INTERNAL_EXCEPTION, with the exception attached.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, ex));
		}
	}

	@Override
	protected void onHttpError(int statusCode, String responseBody, Exception error) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error));
		}
	}

	@Override
	protected void onApiCall() {
		try {
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.LOGOUT);
			String sendContent = buildRequestBody();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());


			HttpRequestSender sender = new HttpRequestSender();
			sender.request(conn, sendContent, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception error) {
					// 401 marks the access token expired and goes back to the token step. Any
					// other status is kept for onCallback.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						UserLogoutTask.this.statusCode = statusCode;
						UserLogoutTask.this.responseBody = responseBody;
						UserLogoutTask.this.error = error;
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
		// The result is built once, up front. In the selective path its response JSON is edited in
		// place before delivery.
		MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error);

		MocaaCore sdk = MocaaSDK.getSdk();
		if (sdk.getConfig().getAllowMultiAuth() == false) {
			// In single-auth mode the provider was already logged out before the server call, so
			// only the session is reset here.
			sdk.resetSession();
			listener.onResult(apiResult);
			return;
		}

		Vector<AuthProvider> multiLogin = sdk.getConfig().getMultiLogin(activity);
		// Multi-auth with no saved providers is reported as error 100206 rather than the server
		// result.
		if (multiLogin.size() < 1) {
			listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_EXCEPTION));
			return;
		}

		if (authInfo == null) {
			// full logout
			logoutNextProvider(activity, multiLogin, 0, new MocaaListener.LogoutResultListener() {
				@Override
				public void onResult(MocaaAuthResult result) {
					// This runs only after the last provider's callback. The saved list, the
					// session and the multi-auth candidate are cleared, then the server result is
					// delivered unchanged.
					sdk.getConfig().clearMultiLogin();
					sdk.resetSession();
					sdk.setMultiAuthCandidate(null);
					listener.onResult(apiResult);
				}
			});
		} else {
			// selective logout
			authInfo.logout(activity, new MocaaListener.LogoutResultListener() {
				@Override
				public void onResult(MocaaAuthResult result) {
					// The match is found in a fresh read of the saved list and removed at the same
					// index from multiLogin, which was read before this logout. Only the first
					// matching auth type goes, and the shortened list is saved. Example: with
					// saved types A, B, C and authInfo of type B, index 1 is removed, leaving A
					// and C.
					int idx = 0;
					for (AuthProvider item : sdk.getConfig().getMultiLogin(activity)) {
						if (item.getAuthType() == authInfo.getAuthType()) {
							multiLogin.remove(idx);
							sdk.getConfig().setMultiLogin(multiLogin);
							break;
						}
						idx++;
					}

					// is_remain_auth tells the caller whether a provider is still signed in. When
					// some remain, the last one in the list becomes the current auth and the last
					// login type.
					if (multiLogin.size() < 1) {
						sdk.resetSession();
						sdk.setMultiAuthCandidate(null);
						// If put throws JSONException, the flag is skipped but the result is still
						// delivered. A null response is left null and set back as is.
						try {
							JSONObject response = apiResult.getResponse();
							if (response != null)
								response.put("is_remain_auth", false);
							apiResult.setResponse(response);
						} catch (JSONException ignored) {

						}
					} else {
						// switch to the last remaining provider
						AuthProvider item = multiLogin.get(multiLogin.size() - 1);
						sdk.setCurrentAuth(item);
						sdk.getConfig().setLastLoginAuthType(item.getAuthType());

						try {
							JSONObject response = apiResult.getResponse();
							if (response != null)
								response.put("is_remain_auth", true);
							apiResult.setResponse(response);
						} catch (JSONException ignored) {

						}
					}

					listener.onResult(apiResult);
				}
			});
		}
	}
}
