/*
 * Manages the SDK's OAuth access token, using the session's ClientConfig as the single store for
 * the access token, refresh token and expiry time, and keeping only a derived TokenState here.
 * requestNewAccessToken posts a client-credentials form over HTTPS, parses the JSON reply and
 * writes it to the config through updateTokenData before it calls the caller's callback.
 * requestUpdateAccessToken sends an encrypted JSON body on a connection built with the stored
 * access token, so a token must already be held. Every outcome reaches the caller through the same
 * callback as an HTTP status, and 500 stands for local failures.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 인증(접근) 토큰 요청을 관리한다.
 */
public class AccessTokenManager {

    /**
     * Log lines from this class carry the MocaaCore class name as their tag, not this class's
     * name.
     */
    private static final String TAG = MocaaCore.class.getName();

    private Activity activity;
    private final MocaaCore sdkSession;
    /**
     * Starts as Empty and is recomputed only by refreshTokenState, which runs in the constructor
     * and in isValidAccessToken. Reading the field directly after the config changes can give a
     * stale value.
     */
    TokenState tokenState = TokenState.Empty;

    // Initialize the AccessTokenManager.
    AccessTokenManager(final Activity act, final MocaaCore aSession) {
        this.activity = act;
        this.sdkSession = aSession;
        // Derives the first state from whatever the config already holds, so a stored token that
        // has not expired counts as Valid at once.
        refreshTokenState();
    }

    // Token 상태
    public enum TokenState {
        Empty,
        Valid,
        Expired,
    }

    // Get the stored SDK session.
    private MocaaCore getSdkSession() {
        return sdkSession;
    }

    // Refresh Token state
    private void refreshTokenState() {
        ClientConfig config = getSdkSession().getConfig();

        String token = config.getAccessToken();
        long expireTime = config.getExpireAt();
        // The empty check runs first, so an empty token with a future expiry is Empty, not Valid.
        // Expired is chosen only for a non-empty token that TokenUtil.isExpired rejects.
        tokenState =
                (TextUtils.isEmpty(token)) ? TokenState.Empty :
                        (TokenUtil.isExpired(expireTime)) ? TokenState.Expired :
                                TokenState.Valid;
    }

    // 인증(접근) 토큰 요청 body 생성
    private String buildTokenRequestBody() {
        ClientConfig config = getSdkSession().getConfig();
        HashMap<String, String> bodyMap = new HashMap<>();
        bodyMap.put("grant_type", "client_credentials");
        bodyMap.put("client_id", config.getClientId());
        bodyMap.put("client_secret", config.getClientSecret());
        // HashMap order is not defined, so the order of the three form fields in the encoded body
        // can vary.
        return ConnectionFactory.createUrlEncodeFormData(bodyMap);
    }

    // Expire the current Access token.
    public void expiredAccessToken() {
        // Only the token string is cleared and the expiry is left as is. Because the empty check
        // comes first, the next refresh still yields Empty.
        getSdkSession().getConfig().setAccessToken("");
    }

    // Get Access Token
    public String getAccessToken() {
        return getSdkSession().getConfig().getAccessToken();
    }

    /**
     * Recomputes the state before comparing, so a token whose expiry has passed since the last
     * check now returns false.
     */
    public boolean isValidAccessToken() {
        refreshTokenState();
        return tokenState == TokenState.Valid;
    }

    // 접근 토큰 요청한다.
    public void requestNewAccessToken(final HttpRequestSender.RequestCallback callback) {

        String oAuthUrl = ApiUrls.getFullRestApiSSLAddress(ApiUrls.ApiEndpoint.OAUTH);
        String requestBody = buildTokenRequestBody();
        try {
            HttpsURLConnection connection = ConnectionFactory.createConnectionForOAuth(oAuthUrl);
            HttpRequestSender tokenRequest = new HttpRequestSender();
            // 토큰 요청은 body 암호화 없이 전송한다.
            tokenRequest.setIgnoreBodyCrypto(true);
            tokenRequest.request(connection, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int statusCode, String message, Exception e) {
                    if (HttpURLConnection.HTTP_OK == statusCode) {
                        try {
                            // If access_token, refresh_token or expires_in is missing, a
                            // JSONException is thrown before updateTokenData runs, so a partly
                            // parsed reply never writes to the config.
                            JSONObject jsonToken = new JSONObject(message);
                            String accessToken = jsonToken.getString("access_token");
                            String refreshToken = jsonToken.getString("refresh_token");
                            long expiresIn = jsonToken.getLong("expires_in");
                            updateTokenData(accessToken, refreshToken, expiresIn);
                            // The config is updated before the callback runs, so the callback can
                            // already read the new token with getAccessToken.
                            callback.onRequestResult(HttpURLConnection.HTTP_OK, message, e);
                        } catch (JSONException ex) {
                            MocaaLog.logError(TAG, "NewAccessToken jsonException:" + ex.getMessage());
                            // A reply that is 200 but cannot be parsed reaches the caller as 500,
                            // with the raw reply text and the parse exception.
                            callback.onRequestResult(HttpURLConnection.HTTP_INTERNAL_ERROR, message, ex);
                        }
                    } else {
                        MocaaLog.logError(TAG, "NewAccessToken HttpStatus :" + statusCode);
                        callback.onRequestResult(statusCode, message, e);
                    }
                }
            });
        } catch (Exception e) {
            MocaaLog.logError(TAG, "NewAccessToken exception:" + e.getMessage());
            // Catches failures before or while sending, such as building the connection. These are
            // reported as 500 with the exception's message.
            callback.onRequestResult(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), e);
        }
    }

    // 새로 요청한 인증(접근) 토큰을 저장한다.
    public void updateTokenData(String accessToken, String refreshToken, long expiresIn) {
        ClientConfig config = getSdkSession().getConfig();
        config.setAccessToken(accessToken);
        config.setRefreshToken(refreshToken);
        // 만료 시간 계산
        config.setExpireAt(TokenUtil.calcExpireAtTime(expiresIn));
    }


    /**
     * 현재 인증 정보로 접근 토큰 업데이트를 요청한다.
     *
     * @param callback
     */
    public void requestUpdateAccessToken(final HttpRequestSender.RequestCallback callback) {
        try {
            ClientConfig config = getSdkSession().getConfig();
            AuthProvider authProvider = getSdkSession().getCurrentAuth();
            String serviceCode = config.getServiceCode();
            int gameAccountNo = config.getLastLoginGameAccountNo();
            // With no current auth provider, or a game account number below 1, nothing is sent.
            // The callback gets 200, "empty Auth" and a null exception, so the status alone does
            // not tell this apart from a server success.
            if (null == authProvider || gameAccountNo < 1) {
                callback.onRequestResult(HttpURLConnection.HTTP_OK, "empty Auth", null);
                return;
            }

            String authToken = authProvider.getToken(activity);
            JSONObject requestBodyJson = new JSONObject();
            requestBodyJson.put("service_code", Strings.orEmpty(serviceCode));
            requestBodyJson.put("game_account_no", gameAccountNo);
            requestBodyJson.put("partner_user_token", Strings.orEmpty(authToken));

            String requestUrl = ApiUrls.getFullRestApiSSLAddress(ApiUrls.ApiEndpoint.UPDATE_TOKEN);
            String requestBody = requestBodyJson.toString();
            // The connection is authorized with the stored access token; after expiredAccessToken
            // this is the empty string.
            HttpURLConnection connection = ConnectionFactory.createConnectionForMAPIApi(requestUrl, getAccessToken());
            HttpRequestSender httpRequestSender = new HttpRequestSender();
            // 토큰 업데이트 요청은 body 암호화해서 전송
            httpRequestSender.setIgnoreBodyCrypto(false);
            httpRequestSender.request(connection, requestBody, new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int httpStatus, String message, Exception e) {
                    MocaaLog.logDebug(TAG, "UpdateAccessToken HttpStatus :" + httpStatus);
                    // Every server status and body is passed on unchanged; nothing is parsed or
                    // stored here, unlike in requestNewAccessToken.
                    callback.onRequestResult(httpStatus, message, e);
                }
            });
        } catch (Exception e) {
            MocaaLog.logError(TAG, "UpdateAccessToken exception:" + e.getMessage());
            callback.onRequestResult(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), e);
        }
    }


}
