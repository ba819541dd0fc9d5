/*
 * Runs the same OAuth 2.0 authorization-code sign-in as the global provider, but against the JP
 * hosts and with a second sign-in route. When the SDK config's third-party flag is set, the
 * authorize page opens in CustomTabsActivity instead of the in-app browser, and the redirect URI
 * becomes a fixed custom-tabs scheme. initialize must run before anything else, since it opens the
 * token store, reads the server mode and picks the redirect URI. login prefers an unexpired access
 * token, then a refresh token, then a fresh sign-in, and onActivityResult finishes that sign-in by
 * exchanging the returned code. A 401 on the profile call triggers a refresh, a 401 on the refresh
 * restarts sign-in, and results go to the listener saved by login.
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

public class WelbelorJpAuthProvider extends AuthProvider {
    /**
     * Client credentials fixed at construction; the id is on the authorize URL, and id and secret
     * are both in every token and refresh request body.
     */
    private final String clientId;
    private final String clientSecret;
    private final String callbackUrl;

    /**
     * Read from the SDK config in initialize; null or an unrecognised mode makes buildServerUrl
     * use the live hosts.
     */
    private String serverMode;
    /**
     * Chosen in initialize and read both when building the authorize URL and in the code exchange,
     * so the two requests always agree.
     */
    private String redirectUri = "";
    /**
     * Saved by login so the asynchronous callbacks know whom to tell; clearSession nulls it.
     */
    private MocaaListener.LoginResultListener loginListener;
    /**
     * Opened in initialize; the token getters and saveTokens use it unchecked, so they require
     * initialize first.
     */
    private SharedPreferences prefs;
    /**
     * Replaced with a fresh Intent on each custom-tabs sign-in and handed to CustomTabsActivity.
     * It stays null until the first such sign-in and is never reset by the in-app browser route.
     */
    private Intent parentIntent = null;
    /** The state sent with the last sign-in page; a returned code counts only with this state. */
    private String state;

    WelbelorJpAuthProvider(String clientId, String clientSecret, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.callbackUrl = callbackUrl;
    }
    
    private String getClientId() {
        return clientId;
    }
    
    private String getClientSecret() {
        return clientSecret;
    }

    @Override
    public void initialize(final Activity activity) {
        String prefsName = "jp.welbelor.tokenstore";
        // This file name differs from the one the global provider opens, so each provider keeps
        // its own tokens.
        prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs == null) {
            throw new RuntimeException("Can't load Preferences Name:" + prefsName);
        }
        this.setAuthType(LoginProviderType.WELBELOR_JP);
        serverMode = MocaaSDK.getSdk().getConfig().getServerMode();
        final boolean welbelorThirdparty = MocaaSDK.getSdk().getConfig().getWelbelorThirdparty();
        // With the third-party flag set, the redirect goes to one fixed custom-tabs scheme;
        // otherwise the scheme is built from this app's package name.
        redirectUri = welbelorThirdparty ? "com.welbelor.mocaa.customtabs://mocaa" : activity.getPackageName() + "://mocaa";
    }

    // Fills the host prefix of the given URL format for the configured server mode
    private String buildServerUrl(String format) {
        // Example: "SERVER_ALPHA" gives "alpha-", unlike the global provider's "one-alpha-";
        // "SERVER_DEV" gives "dev-", and live or any other mode gives nothing.
        String prefix = "";
        if (!"SERVER_LIVE".equals(this.serverMode)) {
            if ("SERVER_ALPHA".equals(this.serverMode)) {
                prefix = "alpha-";
            } else if ("SERVER_DEV".equals(this.serverMode)) {
                prefix = "dev-";
            }
        }
        return String.format(format, prefix);
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // Saved first, because every branch below, synchronous or not, ends by reporting to this
        // listener.
        this.loginListener = listener;
        // Order of preference: an unexpired access token only needs the profile, a refresh token
        // needs a refresh, and with neither a sign-in page is opened.
        String accessToken = getValidAccessToken();
        if (!TextUtils.isEmpty(accessToken)) {
            fetchUserInfo(activity);
        } else {
            String refreshToken = getRefreshToken();
            if (TextUtils.isEmpty(refreshToken)) {
                // The flag is read from the config again here, not cached. Both sign-in routes use
                // the same request code, so onActivityResult handles either.
                if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
                    startCustomTabsLogin(activity);
                } else {
                    startBrowserLogin(activity);
                }
            } else {
                refreshAccessToken(activity);
            }
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Drops tokens, user info, the listener and cookies locally; no server call is made and
        // success is always reported.
        clearSession();
        clearCookies(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        // Identical to logout; nothing is revoked on the server.
        clearSession();
        clearCookies(activity);
        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void updateStatus(Activity activity) {
    }

    @Override
    public String getToken(Context context) {
        // Gives "" for a missing or expired token and never triggers a refresh.
        return getValidAccessToken();
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent dataIntent) {
        // Only the request code used by both sign-in launchers is handled; other codes are
        // ignored.
        if (requestCode == WelbelorAuth.kREQUEST_CODE_CUSTOM_TABS) {
            if (Activity.RESULT_OK == resultCode) {
                String code = dataIntent.getStringExtra("code");
                // The result intent is tried first; a code counts only with the state made by the
                // latest buildAuthorizeUrl.
                if (!TextUtils.isEmpty(code) && TextUtils.equals(state, dataIntent.getStringExtra("state"))) {
                    exchangeCodeForToken(activity, code);
                    return;
                }
            }
            // The custom tabs flow delivers the code through the parent intent
            if (parentIntent != null && parentIntent.hasExtra("code")) {
                String code = parentIntent.getStringExtra("code");
                // The same state check applies here, so extras left by an earlier attempt are
                // rejected once a newer sign-in page has made a new state.
                if (!TextUtils.isEmpty(code) && TextUtils.equals(state, parentIntent.getStringExtra("state"))) {
                    exchangeCodeForToken(activity, code);
                    return;
                }
            }
            // Reached on a non-OK result with no usable code in the parent intent, or when neither
            // intent has a non-empty code with a matching state.
            loginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null, null);
        }
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_WELBELOR_JP;
    }

    private void startBrowserLogin(final Activity activity) {
        // Building the URL first sets the state that onActivityResult will compare.
        String authorizeUrl = buildAuthorizeUrl();

        Intent intent = new Intent(activity, InAppBrowserActivity.class);
        intent.putExtra("kKEY_ACTIVITY_TYPE", InAppBrowserActivity.kACTIVITY_TYPE_LOGIN);
        intent.putExtra("kKEY_URL", authorizeUrl);

        // Only the top frame is enabled; the remaining screen options are all off.
        intent.putExtra("kKEY_USE_TOP_FRAME", true);
        intent.putExtra("kKEY_USE_BOTTOM_FRAME", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", false);
        intent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", false);
        intent.putExtra("kKEY_USE_USE_SCROLL_TOP", false);
        intent.putExtra("kKEY_USE_IMAGE_HTML_FRAME", false);

        activity.startActivityForResult(intent, WelbelorAuth.kREQUEST_CODE_CUSTOM_TABS);
    }

    private void startCustomTabsLogin(final Activity activity) {
        // Also regenerates the state, exactly as the in-app browser route does.
        String authorizeUrl = buildAuthorizeUrl();
        Intent intent = new Intent(activity, CustomTabsActivity.class);
        intent.putExtra("kKEY_URL", authorizeUrl);
        // A new empty Intent each time, so a code from an earlier custom-tabs attempt cannot be
        // read again. It must be handed over before the activity starts, because onActivityResult
        // reads it later.
        parentIntent = new Intent();
        CustomTabsActivity.setParentIntent(parentIntent);
        activity.startActivityForResult(intent, WelbelorAuth.kREQUEST_CODE_CUSTOM_TABS);
    }

    /**
     * Exchanges the authorization code for tokens and then loads the profile. OAuth 2.0 requires
     * this redirect_uri to equal the one sent on the authorize URL.
     */
    private void exchangeCodeForToken(final Activity activity, final String authCode) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("redirect_uri", redirectUri);
        params.put("code", authCode);
        params.put("grant_type", "authorization_code");
        String body = ConnectionFactory.createUrlEncodeFormData(params);

        try {
            String url = buildServerUrl("https://%sapis.platform-jp.example/OAuth/Token");
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(url);
            HttpRequestSender sender = new HttpRequestSender();
            sender.setIgnoreBodyCrypto(true);
            sender.request(connection, body, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception exception) {
                    // A 200 with an "error" field is an auth failure. Every other status,
                    // including 401, is reported as a network error with its code, e.g. "Http
                    // Response Code = 503".
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            final String error = json.optString("error");
                            final String accessToken = json.optString("access_token");
                            final String refreshToken = json.optString("refresh_token");
                            // optLong yields 0 when "expires_in" is absent, and missing tokens
                            // come back as "", so such a body is still stored and passed on to
                            // fetchUserInfo.
                            final long expiresIn = json.optLong("expires_in");
                            if (!TextUtils.isEmpty(error)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null, null);
                            } else {
                                // Saved before fetchUserInfo, which reads the access token from
                                // the store.
                                saveTokens(accessToken, refreshToken, expiresIn);
                                fetchUserInfo(activity);
                            }
                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e), null, null, null);
                        }
                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });
        } catch (Exception e) {
            // Catches only exceptions thrown directly by the calls in this block; callback
            // outcomes are reported inside the callback.
            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null, null);
        }
    }

    /**
     * Trades the stored refresh token for a new access token; a 401 sends the user back to a
     * sign-in page chosen by the third-party flag.
     */
    private void refreshAccessToken(final Activity activity) {
        String clientId = getClientId();
        String clientSecret = getClientSecret();
        String refreshToken = getRefreshToken();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        params.put("refresh_token", refreshToken);
        params.put("grant_type", "refresh_token");
        String body = ConnectionFactory.createUrlEncodeFormData(params);

        try {
            String url = buildServerUrl("https://%sapis.platform-jp.example/OAuth/Token");
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(url);
            HttpRequestSender sender = new HttpRequestSender();
            sender.setIgnoreBodyCrypto(true);
            sender.request(connection, body, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String responseBody, Exception exception) {
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            final String error = json.optString("error");
                            final String accessToken = json.optString("access_token");
                            final String refreshToken = json.optString("refresh_token");
                            final long expiresIn = json.optLong("expires_in");
                            if (!TextUtils.isEmpty(error)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null, null);
                            } else {
                                // An empty refresh_token in the reply keeps the stored one, so a
                                // reply holding only access_token and expires_in leaves
                                // REFRESH_TOKEN as it was.
                                saveTokens(accessToken, TextUtils.isEmpty(refreshToken) ? getRefreshToken() : refreshToken, expiresIn);
                                fetchUserInfo(activity);
                            }
                        } catch (JSONException e) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, e), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        // The same flag check as login, so a refused refresh reopens sign-in
                        // through the same kind of screen.
                        if (MocaaSDK.getSdk().getConfig().getWelbelorThirdparty()) {
                            startCustomTabsLogin(activity);
                        } else {
                            startBrowserLogin(activity);
                        }
                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });
        } catch (Exception e) {
            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null, null);
        }
    }

    private void fetchUserInfo(final Activity activity) {
        // Taken from the store, so a token saved moments earlier by saveTokens is the one sent.
        String accessToken = getValidAccessToken();
        try {
            // The profile comes from a different host than the token and authorize endpoints, with
            // the same server-mode prefix.
            String url = buildServerUrl("https://%saccount.platform-jp.example/Account/GetInfo");
            HttpURLConnection connection = ConnectionFactory.createConnectionForOAuthApi(url, accessToken);
            HttpRequestSender sender = new HttpRequestSender();
            sender.setIgnoreBodyCrypto(true);
            sender.request(connection, "", new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int responseCode, String body, Exception e) {
                    // On success the three fields are stored in the base class and passed to the
                    // listener through its getters. Absent fields become "", and nickname
                    // explicitly defaults to "".
                    if (HttpURLConnection.HTTP_OK == responseCode) {
                        try {
                            JSONObject json = new JSONObject(body);
                            String userId = json.optString("account_no");
                            String email = json.optString("email");
                            String displayName = json.optString("nickname", "");
                            String error = json.optString("error");
                            if (!TextUtils.isEmpty(error)) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error), null, null, null);
                            } else {
                                setUserId(userId);
                                setEmail(email);
                                setDisplayName(displayName);
                                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), WelbelorJpAuthProvider.this.getUserId(), WelbelorJpAuthProvider.this.getEmail(), WelbelorJpAuthProvider.this.getDisplayName());
                            }
                        } catch (JSONException jsone) {
                            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_PARSE_ERROR, jsone), null, null, null);
                        }
                    } else if (HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
                        // A refused access token leads to one refresh; if the refresh is refused
                        // too, refreshAccessToken restarts sign-in.
                        refreshAccessToken(activity);
                    } else {
                        loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_NETWORK_ERROR, "Http Response Code = " + Integer.toString(responseCode)), null, null, null);
                    }
                }
            });
        } catch (Exception e) {
            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_INTERNAL_EXCEPTION, e), null, null, null);
        }
    }

    private void clearCookies(Context context) {
        String welbelorHost = "platform-jp.example";
        String welbelorDomain = ".platform-jp.example";
        String welbelorHostHttps = "https://platform-jp.example";
        String welbelorDomainHttps = "https://.platform-jp.example";

        // Cookies are cleared for the bare host and the dot-prefixed domain, each with and without
        // the https scheme.
        MocaaUtils.clearCookieWithDomain(context, welbelorHost);
        MocaaUtils.clearCookieWithDomain(context, welbelorDomain);
        MocaaUtils.clearCookieWithDomain(context, welbelorHostHttps);
        MocaaUtils.clearCookieWithDomain(context, welbelorDomainHttps);
    }

    private String buildAuthorizeUrl() {
        String clientId = getClientId();
        // Replaced on every call, so any code tied to an older sign-in page fails the check in
        // onActivityResult.
        state = generateState();
        Map<String, String> params = new HashMap<String, String>();
        params.put("client_id", clientId);
        params.put("state", state);
        // Asks for the email and nickname that fetchUserInfo reads back.
        params.put("scope", "email nickname");
        params.put("redirect_uri", redirectUri);
        params.put("response_type", "code");
        String query = TokenUtil.getQueryParameter(params);
        return String.format("%s?%s", buildServerUrl("https://%sapis.platform-jp.example/OAuth/Authorize"), query);
    }

    private void saveTokens(String accessToken, String refreshToken, long expiresIn) {
        // The relative expires_in becomes an absolute EXPIRE_AT through
        // TokenUtil.calcExpireAtTime. commit applies all three keys in one synchronous write.
        long expireAt = TokenUtil.calcExpireAtTime(expiresIn);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.putString("REFRESH_TOKEN", refreshToken);
        editor.putLong("EXPIRE_AT", expireAt);
        editor.commit();
    }

    private void clearSession() {
        // Guarded so logout works before initialize; clear() wipes the whole preference file.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
        clearUserInfo();
        this.loginListener = null;
    }

    private String getValidAccessToken() {
        // An empty store gives "". Otherwise the token is returned only while TokenUtil.isExpired
        // says EXPIRE_AT is not yet past, and EXPIRE_AT defaults to 0.
        String accessToken = prefs.getString("ACCESS_TOKEN", "");
        if (TextUtils.isEmpty(accessToken)) {
            return "";
        } else {
            long expireAt = getExpireTime();
            if (!TokenUtil.isExpired(expireAt)) {
                return accessToken;
            }
        }
        return "";
    }

    private long getExpireTime() {
        return prefs.getLong("EXPIRE_AT", 0);
    }

    private String getRefreshToken() {
        return prefs.getString("REFRESH_TOKEN", "");
    }

    private String generateState() {
        SecureRandom random = new SecureRandom();
        // BigInteger(130, random) is below 2^130, so base 32 gives at most 26 characters from 0-9
        // and a-v, which URLEncoder does not change. The raw string is the fallback if UTF-8 were
        // unsupported.
        String state = new BigInteger(130, random).toString(32);
        try {
            return URLEncoder.encode(state, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return state;
        }
    }
}
