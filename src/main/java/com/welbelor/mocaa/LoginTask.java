/*
 * Logs a user in through an auth provider, then posts that provider's identity, device data and
 * service codes to the login REST endpoint and reports the outcome to a LoginApiListener.
 * onPrevApiCall runs the provider login. onApiCall sends the request with the current access
 * token; a 401 expires the token, and any other response is stored in fields that onCallback
 * reads. On success, onCallback records the game account number and pin id. When multi-auth is
 * allowed, loginNextProvider then logs into each saved provider in turn, drops those that fail or
 * return another user, and attaches the rest as add_partner_user_info before the listener is
 * called.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginTask extends ApiCallTask {
	private Activity activity;
	private MocaaListener.LoginApiListener listener;
	private AuthProvider authInfo;
	private int statusCode;
	private String responseBody;
	private Exception error;
	/**
	 * Saved providers for multi-auth: handleMultiLogin replaces this with the config's vector,
	 * loginNextProvider prunes it of failed entries and writes it back to the config.
	 */
	private Vector<AuthProvider> multiLogin = new Vector<>();
	/**
	 * Providers whose re-login in this chain returned an error or a user id other than the saved
	 * one.
	 */
	private Vector<AuthProvider> failedLogins = new Vector<>();
	/**
	 * Set only in onCallback just before handleMultiLogin, and read when the provider chain ends.
	 */
	private MocaaApiResult apiResult;

	protected LoginTask(Activity activity, AuthProvider authInfo, MocaaListener.LoginApiListener listener) {
		this.activity = activity;
		this.authInfo = authInfo;
		this.listener = listener;

	}

	/**
	 * Walks the providers one at a time: each asynchronous login callback calls this again with
	 * position + 1, so the chain ends once position passes the last index; with three providers,
	 * position 3 exceeds 2 and takes the final branch.
	 */
	private void loginNextProvider(final Vector<AuthProvider> providers, final int position) {

		if (position > providers.size() - 1) {
			MocaaCore sdk = MocaaSDK.getSdk();

			// For each failed provider, removes the first entry of the same auth type; the index
			// is found in providers and removed from multiLogin, which is the same vector when the
			// chain began in handleMultiLogin.
			for (AuthProvider provider : failedLogins) {
				for (int i = 0; i <= providers.size() - 1; i++) {
					if (providers.get(i).getAuthType() == provider.getAuthType()) {
						multiLogin.remove(i);
						break;
					}
				}
			}

			sdk.getConfig().setMultiLogin(multiLogin);

			try {
				final JSONArray array = new JSONArray();
				for (final AuthProvider provider : multiLogin) {
					final JSONObject item = new JSONObject();
					item.putOpt("type", toMapiAuthType(provider.getAuthType()));
					item.putOpt("user_id", provider.getUserId());
					item.putOpt("email", provider.getEmail());
					item.putOpt("display_name", provider.getDisplayName());
					array.put(item);
				}
				// An error result may carry no response object; the array is then not attached,
				// but the listener is still called.
				if (apiResult.getResponse() != null)
					apiResult.getResponse().putOpt("add_partner_user_info", array);
			} catch (final JSONException ignored) {
			}

			listener.onResult(apiResult, this.authInfo.getUserId(), this.authInfo.getEmail());
			return;

		}

		final MocaaCore sdk = MocaaSDK.getSdk();

		final AuthProvider provider = providers.get(position);
		sdk.setMultiAuthCandidate(provider);

		MocaaLog.logDebug(MocaaLog.LogModule.MocaaAuth.toString(), "provider:" + provider.getAuthType());

		// The provider of the main login was already authenticated by onPrevApiCall, so an entry
		// of the same auth type is skipped rather than logged in again.
		if (authInfo.getAuthType() == provider.getAuthType()) {
			loginNextProvider(providers, position + 1);
			return;
		}

		final String userId = provider.getUserId();

		// A saved Facebook id may hold several comma-separated ids and counts as matched if any
		// overlaps the logged-in ids; for example, saved "a,b" and logged-in "b" match.
		final String[] userIdParts = (provider.getAuthType() == LoginProviderType.FACEBOOK) ? provider.getUserId().split(",") : null;

		provider.setPersistLogin(true);
		provider.login(activity, new MocaaListener.LoginResultListener() {
			// Copied from position so that ++index passes position + 1 to the next step.
			int index = position;

			@Override
			public void onResult(MocaaAuthResult result, String loggedInUserId, String email, String displayName) {

				if (result.getAuthResultCode() == MocaaError.NO_ERROR) {
					if (userIdParts != null) {
						List<String> savedIds = Arrays.asList(userIdParts);
						List<String> loggedInIds = Arrays.asList(loggedInUserId.split(","));
						// On an id mismatch, the provider is logged out, with the logout result
						// ignored, and marked failed; the chain still continues.
						if (!containsAnyUserId(savedIds, loggedInIds)) {
							provider.logout(activity, new MocaaListener.LogoutResultListener() {
								@Override
								public void onResult(MocaaAuthResult result) {

								}
							});
							failedLogins.add(provider);
						}
					} else if (!userId.equals(loggedInUserId)) {
						provider.logout(activity, new MocaaListener.LogoutResultListener() {
							@Override
							public void onResult(MocaaAuthResult result) {

							}
						});
						failedLogins.add(provider);
					}
					MocaaLog.logDebug(MocaaLog.LogModule.MocaaAuth.toString(), "provider.getUserId:" + provider.getUserId() + " result:" + loggedInUserId);
				} else {
					failedLogins.add(provider);
				}

				// Reached on every outcome of this callback, so one failed provider does not stop
				// the remaining ones.
				loginNextProvider(providers, ++index);

			}
		});

	}

	/**
	 * Returns true as soon as any logged-in id appears in the saved list; an empty logged-in list
	 * gives false.
	 */
	private boolean containsAnyUserId(List<String> savedIds, List<String> loggedInIds) {
		for (String element : loggedInIds) {
			if (savedIds.contains(element)) {
				return true;
			}
		}
		return false;
	}

	private JSONObject buildRequestBody() throws JSONException {
		ClientConfig clientConfig = MocaaSDK.getSdk().getConfig();
		String serviceCode = clientConfig.getServiceCode();
		String partnerCode = authInfo.getPartnerCode();
		// With service user id "s" and user id "u", this sends "s,u"; without a service user id,
		// it sends just "u".
		String partnerUserId = (authInfo.getServiceUserId() == null) ? authInfo.getUserId() : String.format("%s,%s", authInfo.getServiceUserId(), authInfo.getUserId());
		String partnerUserToken = authInfo.getToken(activity);
		String clientIp = MocaaDevice.getClientIp(activity);
		String email = authInfo.getEmail();
		String storeTypeName = clientConfig.getStoreTypeName();

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("service_code", Strings.orEmpty(serviceCode));
		jsonObject.put("store_type", Strings.orEmpty(storeTypeName));
		jsonObject.put("partner_code", Strings.orEmpty(partnerCode));
		jsonObject.put("partner_user_id", Strings.orEmpty(partnerUserId));
		jsonObject.put("partner_user_token", Strings.orEmpty(partnerUserToken));
		jsonObject.put("client_ip", Strings.orEmpty(clientIp));
		JSONObject reserved = new JSONObject();
		reserved.put("uuid", Strings.orEmpty(MocaaDevice.getUUID(activity)));
		reserved.put("email", Strings.orEmpty(email));
		reserved.put("os_type", Strings.orEmpty(MocaaDevice.getOSType()));
		reserved.put("country", Strings.orEmpty(MocaaDevice.getCountryCode()));
		reserved.put("language", Strings.orEmpty(MocaaDevice.getLanguageCode()));
		reserved.put("adid", Strings.orEmpty(MocaaDevice.getAdvertisingId()));
		// Lets the provider add its own entries to the reserved map before it is nested under
		// "params".
		authInfo.setupParams(reserved);
		jsonObject.put("params", reserved);
		return jsonObject;
	}

	private void handleMultiLogin() {
		MocaaCore sdk = MocaaSDK.getSdk();
		Vector<AuthProvider> multiProviders = sdk.getConfig().getMultiLogin(activity);
		// With no saved providers, the listener gets an empty add_partner_user_info array straight
		// away, so the response always has that key when a response exists.
		if (multiProviders.isEmpty()) {
			try {
				if (apiResult.getResponse() != null)
					apiResult.getResponse().putOpt("add_partner_user_info", new JSONArray());
			} catch (final JSONException ignored) {
			}

			listener.onResult(apiResult, this.authInfo.getUserId(), this.authInfo.getEmail());
			return;
		}

		// Sharing one vector lets loginNextProvider prune the same list it iterates.
		multiLogin = multiProviders;
		loginNextProvider(multiProviders, 0);

	}

	@Override
	protected void onPrevApiCall() {
		try {
			// The main login uses persistLogin false, while the saved providers in
			// loginNextProvider are logged in with true.
			authInfo.setPersistLogin(false);

			authInfo.login(activity, new MocaaListener.LoginResultListener() {
				@Override
				public void onResult(MocaaAuthResult result, String userId, String email, String displayName) {
					MocaaCore sdk = MocaaSDK.getSdk();
					if (result.getAuthResultCode() == MocaaError.NO_ERROR) {
						// A successful provider login only changes the status to
						// STATUS_NEED_ACCESSTOKEN; the listener is called later from the HTTP
						// path.
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						// The session is cleared before the listener runs, since a listener may
						// start the next provider's login (persistLogin tries them in turn).
						sdk.clearSession(false);
						listener.onResult(
								MocaaApiResult.resultFromError(
										result.getAuthResultCode(),
										result.getErrorObject()),
								null, null);
					}
				}
			});
		} catch (Exception ex) {
			// Exceptions thrown synchronously by the login call are reported as
			// SDK_INTERNAL_EXCEPTION with null user id and email.
			listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, ex), null, null);
		}
	}

	@Override
	protected void onHttpError(int statusCode, String responseBody, Exception error) {
		if (listener != null) {
			listener.onResult(MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error), null, null);
		}
	}

	@Override
	protected void onApiCall() {
		try {
			String url = ApiUrls.getFullRestApiAddress(ApiUrls.ApiEndpoint.LOGIN);
			String sendContent = buildRequestBody().toString();
			HttpURLConnection conn = ConnectionFactory.createConnectionForMAPIApi(url, getTokenManager().getAccessToken());

			HttpRequestSender sender = new HttpRequestSender();
			sender.request(conn, sendContent, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int statusCode, String responseBody, Exception error) {
					// On a 401, the token is marked expired and the fields are left untouched, so
					// this response never reaches onCallback.
					if (HttpURLConnection.HTTP_UNAUTHORIZED == statusCode) {
						getTokenManager().expiredAccessToken();
						setStatus(ApiStatus.STATUS_NEED_ACCESSTOKEN);
					} else {
						// These fields carry the response into onCallback.
						LoginTask.this.statusCode = statusCode;
						LoginTask.this.error = error;
						LoginTask.this.responseBody = responseBody;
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
		MocaaCore sdk = MocaaSDK.getSdk();
		try {
			MocaaApiResult apiResult = MocaaApiResult.resultFromHttpResult(statusCode, responseBody, error);
			String userId = authInfo.getUserId();
			String email = authInfo.getEmail();
			String displayName = authInfo.getDisplayName();

			boolean doAutoLogout = false;

			// org.json's optInt yields 0 for a missing return_code, so a body without that key
			// passes this check whenever 0 equals NO_ERROR.
			if (apiResult.getResultCode() == MocaaError.NO_ERROR &&
					MocaaError.NO_ERROR == apiResult.getResponse().optInt("return_code")) {
				try {
					JSONObject response = apiResult.getResponse();

					JSONObject jsonObject = new JSONObject();
					// Echoes the provider-side user id, email and display name back in the
					// response as thirdparty_user_info.
					jsonObject.put("user_id", userId);
					jsonObject.put("email", email);
					jsonObject.put("display_name", displayName);
					response.put("thirdparty_user_info", jsonObject);

					apiResult.setResponse(response);
				} catch (JSONException ex) {
				}
				int gameAccountNo = apiResult.getResponse().optInt("game_account_no");
				String pinId = apiResult.getResponse().optString("pin_id");

				// When the account differs from the last login (for example, last 100, now 200),
				// every authenticated saved provider is disconnected and the saved list is
				// cleared.
				if (sdk.getConfig().getAllowMultiAuth() && sdk.getConfig().getLastLoginGameAccountNo() != gameAccountNo) {
					// disconnect SNS
					Vector<AuthProvider> multiProviders = sdk.getConfig().getMultiLogin(activity);
					if (!multiProviders.isEmpty()) {
						for (AuthProvider provider : multiProviders) {
							if (provider.getStatus() == AuthProvider.AuthStatus.Authenticated) {
								provider.disconnect(activity, new MocaaListener.DisconnectResultListener() {
									@Override
									public void onResult(MocaaAuthResult result) {

									}
								});
							}
						}
					}

					sdk.getConfig().clearMultiLogin();
				}

				// Stored here so the next login can compare account numbers at the check above.
				sdk.getConfig().setLastLoginAuthType(authInfo.getAuthType());
				sdk.getConfig().setLastLoginGameAccountNo(gameAccountNo);
				sdk.setPinId(pinId);
				sdk.setGameAccountNo(gameAccountNo);

				if (sdk.getConfig().getAllowMultiAuth()) {
					// Adds the current provider to the saved list for later multi-auth chains.
					sdk.getConfig().addMultiLogin(authInfo);
					sdk.getConfig().setWasLogin(true);
				}

			} else {
				// Either a transport or HTTP error, or a nonzero return_code, leads to logging the
				// provider out.
				doAutoLogout = true;
			}

			// Logout is attempted only if the provider reports itself Authenticated; its result is
			// ignored.
			if (doAutoLogout && authInfo.getStatus() == AuthProvider.AuthStatus.Authenticated) {
				authInfo.logout(activity, new MocaaListener.LogoutResultListener() {
					@Override
					public void onResult(MocaaAuthResult result) {

					}
				});
			}

			// With multi-auth, the listener call is deferred until the provider chain ends.
			if (sdk.getConfig().getAllowMultiAuth()) {
				this.apiResult = apiResult;
				handleMultiLogin();

			} else {
				try {
					if (apiResult.getResponse() != null)
						apiResult.getResponse().putOpt("add_partner_user_info", new JSONArray());
				} catch (final JSONException ignored) {
				}

				listener.onResult(apiResult, userId, email);

			}

		} catch (Exception e) {
			// Any exception in this method becomes SDK_3RDPARTY_AUTH_EXCEPTION carrying the
			// exception as JSON; an exception thrown by the listener itself is swallowed.
			try {
				if (listener != null) {
					listener.onResult(MocaaApiResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_EXCEPTION, MocaaUtils.exceptionToJson(e, null).toString()), null, null);
				}
			} catch (Exception ignore) {
			}
		}
	}
}
