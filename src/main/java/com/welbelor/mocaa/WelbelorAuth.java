/*
 * Runs an OAuth 2 authorization-code sign-in against a server whose host gets an "alpha-" or
 * "dev-" prefix by server mode, keeping access token, refresh token and expiry in private
 * SharedPreferences. login tries, in order, an unexpired stored access token, then a stored
 * refresh token, and otherwise opens the authorize page in Custom Tabs or an in-app browser. The
 * page's code comes back through onActivityResult, is exchanged for tokens, and then account info
 * is fetched. A 401 on account info falls back to a refresh and a 401 on refresh falls back to the
 * browser. initialize must run first, since it opens the preferences and fixes the redirect URI.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class WelbelorAuth extends AuthProvider {

	/**
	 * One request code for both browser flows, so onActivityResult handles either.
	 */
	static final int kREQUEST_CODE_CUSTOM_TABS = 8797;
	private String serverMode;
	/**
	 * A fresh intent is handed to CustomTabsActivity on each Custom Tabs launch; onActivityResult
	 * reads code and state from it when the activity result itself yields none.
	 */
	private Intent parentIntent = null;
	/** The state sent with the last sign-in page; a returned code counts only with this state. */
	private String state;
	/**
	 * Fixed by initialize and sent both in the authorize URL and in the code exchange, so the two
	 * requests carry the same value.
	 */
	private String redirectUri = "";
	private final String clientId;
	private final String clientSecret;
	private final String callbackUrl;
	
	private SharedPreferences preferences;
	private MocaaListener.LoginResultListener loginListener;

	WelbelorAuth(String clientId, String clientSecret, String callbackUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.callbackUrl = callbackUrl;
	}

	private String getClientId() {
		return clientId;
	}

	private String buildServerUrl(String strformat) {
		String prefix = "";
		if (!"SERVER_LIVE".equals(serverMode)) {
			if ("SERVER_ALPHA".equals(serverMode)) {
				prefix = "alpha-";
			} else if ("SERVER_DEV".equals(serverMode)) {
				prefix = "dev-";
			}
		}

		return String.format(strformat, prefix);
	}

	/**
	 * Posts the stored refresh token to the token endpoint. A 200 without an error field saves the
	 * new tokens and fetches account info. A 401 restarts interactive sign-in, and any other
	 * outcome reports a failure to the login listener.
	 */
	private void refreshAccessToken(final Activity activity) {
		String clientId = this.getClientId();
		String clientSecret = this.getClientSecret();
		String refreshToken = this.getStoredRefreshToken();

		HashMap<String, String> params = new HashMap<>();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("refresh_token", refreshToken);
		params.put("grant_type", "refresh_token");

		String content = ConnectionFactory.createUrlEncodeFormData(params);
		try {
			String url = this.buildServerUrl("https://%sapis.auth-provider.example/OAuth/Token");
			HttpsURLConnection conn = ConnectionFactory.createConnectionForOAuth(url);

			HttpRequestSender sender = new HttpRequestSender();
			sender.setIgnoreBodyCrypto(true);
			sender.request(conn, content, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int responseCode, String responseBody, Exception error) {
					if (HttpURLConnection.HTTP_OK == responseCode) {
						try {
							JSONObject json = new JSONObject(responseBody);
							String errorString = json.optString("error");

							String accessToken = json.optString("access_token");
							String newRefreshToken = json.optString("refresh_token");
							long expiresIn = json.optLong("expires_in");

							// A non-empty error field counts as failure even when the HTTP status
							// is 200.
							if (TextUtils.isEmpty(errorString)) {
								// When the response omits a new refresh token, the old one is kept
								// rather than overwritten with "".
								WelbelorAuth.this.saveTokens(accessToken, TextUtils.isEmpty(newRefreshToken) ? WelbelorAuth.this.getStoredRefreshToken() : newRefreshToken, expiresIn);
								WelbelorAuth.this.fetchAccountInfo(activity);
							} else {
								WelbelorAuth.this.loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, errorString),
										null, null, null);
							}

						} catch (JSONException e) {
							WelbelorAuth.this.loginListener.onResult(
									MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e),
									null, null, null
							);
						}
					} else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
						// A rejected refresh starts over in the same browser type that login would
						// pick.
						if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
							openCustomTabs(activity);
						} else {
							openInAppBrowser(activity);
						}
					} else {
						WelbelorAuth.this.loginListener.onResult(
								MocaaAuthResult.resultFromError(
										MocaaError.SDK_NETWORK_ERROR,
										"Http Response Code = " + Integer.toString(responseCode)
								),
								null, null, null
						);
					}
				}
			});
		} catch (Exception e) {
			this.loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e),
					null, null, null
			);
		}
	}

	private String getClientSecret() {
		return clientSecret;
	}

	private String getStoredRefreshToken() {
		// Returns "" when none is stored, which login treats as having no refresh token.
		return preferences.getString("REFRESH_TOKEN", "");
	}

	/**
	 * Called by logout and disconnect; the domain is passed in several host and URL forms, and
	 * each is cleared separately.
	 */
	private void clearCookies(Context context) {
		MocaaUtils.clearCookieWithDomain(context, "auth-provider.example");
		MocaaUtils.clearCookieWithDomain(context, ".auth-provider.example");
		MocaaUtils.clearCookieWithDomain(context, "https://auth-provider.example");
		MocaaUtils.clearCookieWithDomain(context, "https://.auth-provider.example");
	}

	private String generateState() {
		SecureRandom random = new SecureRandom();
		// 130 random bits in base 32 give at most 26 characters from 0-9 and a-v, so URL encoding
		// leaves the value unchanged; the catch branch returns the raw string.
		String state = new BigInteger(130, random).toString(32);

		try {
			return URLEncoder.encode(state, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return state;
		}
	}

	private void clearSession() {
		if (preferences != null) {
			// Wipes every key in the token store, so the access token, refresh token and expiry
			// all go together.
			SharedPreferences.Editor editor = this.preferences.edit();
			editor.clear();
			editor.commit();
		}

		this.clearUserInfo();
		this.loginListener = null;
	}

	@Override
	public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
		this.clearSession();
		this.clearCookies(activity);
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public String getPartnerCode() {
		return MocaaConst.kPARTNER_CODE_WELBELOR;
	}

	@Override
	public String getToken(Context c) {
		// getStoredAccessToken returns "" for a missing or expired token, so callers get "" rather
		// than a stale one.
		return "" + getStoredAccessToken();
	}

	@Override
	public void initialize(Activity activity) {
		// Every method that reads or writes tokens uses this store, so they all depend on
		// initialize having run.
		preferences = activity.getSharedPreferences("co.kr.welbelor.tokenstore", Context.MODE_PRIVATE);
		if (preferences == null) {
			throw new RuntimeException("Can't load Preferences Name:" + "co.kr.welbelor.tokenstore");
		}

		// set authType (key)
		setAuthType(LoginProviderType.WELBELOR);

		// Read once here; later changes to the config's server mode do not affect URLs built by
		// this provider.
		this.serverMode = MocaaSDK.getSdk().getConfig().getServerMode();

		// The same third-party flag later picks Custom Tabs or the in-app browser, so the redirect
		// URI matches the flow that uses it.
		if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
			this.redirectUri = "com.welbelor.mocaa.customtabs://mocaa";
		} else {
			this.redirectUri = activity.getPackageName() + "://mocaa";
		}
	}

	@Override
	public void login(Activity activity, MocaaListener.LoginResultListener listener) {
		// Stored for the asynchronous callbacks; every branch below ends by calling it once the
		// network or browser flow completes.
		this.loginListener = listener;

		String savedToken = this.getStoredAccessToken();
		if (!TextUtils.isEmpty(savedToken)) {
			this.fetchAccountInfo(activity);
		} else {
			String refreshToken = this.getStoredRefreshToken();
			if (TextUtils.isEmpty(refreshToken)) {
				if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
					this.openCustomTabs(activity);
				} else {
					this.openInAppBrowser(activity);
				}

			} else {
				this.refreshAccessToken(activity);
			}
		}
	}

	private String buildAuthorizeUrl() {
		String clientId = this.getClientId();
		// A new state is made for every authorize URL and overwrites the last one, so a result
		// from an earlier page fails the state check.
		this.state = this.generateState();

		Map<String, String> params = new HashMap<>();
		params.put("client_id", clientId);
		params.put("state", state);
		params.put("scope", "email nickname");
		params.put("redirect_uri", redirectUri);
		params.put("response_type", "code");

		String parameter = TokenUtil.getQueryParameter(params);
		return String.format("%s?%s", this.buildServerUrl("https://%sapis.auth-provider.example/OAuth/Authorize"), parameter);
	}

	private void openCustomTabs(Activity activity) {
		String url = this.buildAuthorizeUrl();

		Intent intent = new Intent(activity, CustomTabsActivity.class);
		intent.putExtra("kKEY_URL", url);
		this.parentIntent = new Intent();
		// A new parent intent per launch means a code left over from an earlier attempt is not
		// reused.
		CustomTabsActivity.setParentIntent(this.parentIntent);
		activity.startActivityForResult(intent, kREQUEST_CODE_CUSTOM_TABS);
	}

	private void openInAppBrowser(Activity activity) {
		String url = this.buildAuthorizeUrl();

		Intent intent = new Intent(activity, InAppBrowserActivity.class);
		intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_LOGIN);
		intent.putExtra("kKEY_URL", url);
		intent.putExtra("kKEY_USE_TOP_FRAME", true);
		intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
		intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
		intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
		intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);
		// Uses the Custom Tabs request code too, so one branch in onActivityResult covers both
		// browser flows.
		activity.startActivityForResult(intent, kREQUEST_CODE_CUSTOM_TABS);
	}

	@Override
	public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
		this.clearSession();
		this.clearCookies(activity);
		listener.onResult(MocaaAuthResult.resultFromSuccess());
	}

	@Override
	public void updateStatus(Activity activity) {
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results with other request codes are ignored and leave the pending listener waiting.
		if (requestCode == kREQUEST_CODE_CUSTOM_TABS) {
			boolean isSuccess = false;
			if (Activity.RESULT_OK == resultCode) {
				String code = data.getStringExtra("code");
				// A code is accepted only when the returned state equals the one sent with the
				// last authorize URL.
				if (!TextUtils.isEmpty(code) && TextUtils.equals(this.state, data.getStringExtra("state"))) {
					this.exchangeCodeForToken(activity, code);
					isSuccess = true;
				}
			}

			// the custom tabs flow delivers the code through the parent intent
			if (!isSuccess && this.parentIntent != null && this.parentIntent.hasExtra("code")) {
				String code = this.parentIntent.getStringExtra("code");
				if (!TextUtils.isEmpty(code) && TextUtils.equals(this.state, this.parentIntent.getStringExtra("state"))) {
					this.exchangeCodeForToken(activity, code);
					isSuccess = true;
				}
			}

			// Any other outcome, including a state mismatch, is reported as
			// SDK_3RDPARTY_AUTH_CANCEL.
			if (!isSuccess) {
				this.loginListener.onResult(
						MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL),
						null, null, null
				);
			}
		}
	}

	private void saveTokens(String accessToken, String refreshToken, long expiresIn) {
		// expires_in is turned into an absolute time by TokenUtil.calcExpireAtTime; all three
		// values are then written in one commit.
		long expireAt = TokenUtil.calcExpireAtTime(expiresIn);
		SharedPreferences.Editor editor = this.preferences.edit();
		editor.putString("ACCESS_TOKEN", accessToken);
		editor.putString("REFRESH_TOKEN", refreshToken);
		editor.putLong("EXPIRE_AT", expireAt);
		editor.commit();
	}

	private long getStoredExpireAt() {
		// Defaults to 0 when no expiry has been saved.
		return this.preferences.getLong("EXPIRE_AT", 0);
	}

	/**
	 * Returns the token only when one is stored and TokenUtil.isExpired rejects its saved expiry;
	 * otherwise "", which login reads as "no usable token".
	 */
	private String getStoredAccessToken() {
		String accessToken = this.preferences.getString("ACCESS_TOKEN", "");
		if (TextUtils.isEmpty(accessToken)) {
			return "";
		} else {
			long expireAt = getStoredExpireAt();
			if (TokenUtil.isExpired(expireAt)) {
				return "";
			} else {
				return accessToken;
			}
		}
	}

	/**
	 * Trades the authorization code for tokens with the same redirect URI as the authorize URL.
	 * Unlike the refresh path, the refresh token is saved exactly as returned.
	 */
	private void exchangeCodeForToken(final Activity activity, String code) {
		String clientId = getClientId();
		String clientSecret = getClientSecret();

		HashMap<String, String> params = new HashMap<>();
		params.put("client_id", clientId);
		params.put("client_secret", clientSecret);
		params.put("redirect_uri", this.redirectUri);
		params.put("code", code);
		params.put("grant_type", "authorization_code");

		final String content = ConnectionFactory.createUrlEncodeFormData(params);

		try {
			String url = this.buildServerUrl("https://%sapis.auth-provider.example/OAuth/Token");
			HttpsURLConnection conn = ConnectionFactory.createConnectionForOAuth(url);
			HttpRequestSender sender = new HttpRequestSender();
			sender.setIgnoreBodyCrypto(true);
			sender.request(conn, content, new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int responseCode, String responseBody, Exception error) {
					if (HttpURLConnection.HTTP_OK == responseCode) {
						try {
							JSONObject json = new JSONObject(responseBody);
							String errorString = json.optString("error");

							String accessToken = json.optString("access_token");
							String refreshToken = json.optString("refresh_token");
							long expiresIn = json.optLong("expires_in");
							if (TextUtils.isEmpty(errorString)) {
								WelbelorAuth.this.saveTokens(accessToken, refreshToken, expiresIn);
								WelbelorAuth.this.fetchAccountInfo(activity);
							} else {
								loginListener.onResult(
										MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, errorString),
										null, null, null
								);
							}

						} catch (JSONException e) {
							loginListener.onResult(
									MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e),
									null, null, null
							);
						}
					} else {
						// Every non-200 status here, a 401 included, is reported as
						// SDK_NETWORK_ERROR with no fallback.
						WelbelorAuth.this.loginListener.onResult(
								MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)),
								null, null, null
						);
					}
				}
			});
		} catch (Exception e) {
			this.loginListener.onResult(
					MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e),
					null, null, null
			);
		}
	}

	private void fetchAccountInfo(final Activity activity) {
		// Reads the token back from the store, so on the exchange and refresh paths it must run
		// after saveTokens.
		String accessToken = this.getStoredAccessToken();

		try {
			String url = this.buildServerUrl("https://%saccount.auth-provider.example/Account/GetInfo");
			HttpURLConnection conn = ConnectionFactory.createConnectionForOAuthApi(url, accessToken);

			HttpRequestSender sender = new HttpRequestSender();
			sender.setIgnoreBodyCrypto(true);
			sender.request(conn, "", new HttpRequestSender.RequestCallback() {
				@Override
				public void onRequestResult(int responseCode, String responseBody, Exception error) {
					if (HttpURLConnection.HTTP_OK == responseCode) {
						try {
							JSONObject json = new JSONObject(responseBody);
							String accountNo = json.optString("account_no");
							String email = json.optString("email");
							// account_no and email also fall back to "" through optString when
							// absent, so a success can carry empty profile fields.
							String nickname = json.optString("nickname", "");
							String errorString = json.optString("error");

							if (TextUtils.isEmpty(errorString)) {
								WelbelorAuth.this.setUserId(accountNo);
								WelbelorAuth.this.setEmail(email);
								WelbelorAuth.this.setDisplayName(nickname);
								WelbelorAuth.this.loginListener.onResult(MocaaAuthResult.resultFromSuccess(),
										WelbelorAuth.this.getUserId(),
										WelbelorAuth.this.getEmail(),
										WelbelorAuth.this.getDisplayName()
								);
							} else {
								WelbelorAuth.this.loginListener.onResult(
										MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, errorString),
										null, null, null
								);
							}

						} catch (JSONException e) {
							WelbelorAuth.this.loginListener.onResult(
									MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e),
									null, null, null
							);
						}
					} else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
						// An unauthorized access token leads to a refresh; if that is rejected
						// too, the chain ends in interactive sign-in.
						WelbelorAuth.this.refreshAccessToken(activity);
					} else {
						WelbelorAuth.this.loginListener.onResult(
								MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)),
								null, null, null);
					}
				}
			});

		} catch (Exception e) {
			this.loginListener.onResult(
					MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e),
					null, null, null
			);
		}
	}
}
