/*
 * Builds HttpURLConnection objects for the SDK's POST calls. They all share one setup in
 * openPostConnection: POST method, input and output on, no caches, the same connect and read
 * timeout, and a Content-Type. Each package-level factory adds only its own headers on top: a
 * bearer token plus device UUID for platform API calls, an Accept header and an https check for
 * OAuth token calls, a bearer token for OAuth-protected APIs, and nothing for unauthenticated
 * calls. Form bodies come from createUrlEncodeFormData, which leaves the encoding to TokenUtil.
 */
package com.welbelor.mocaa;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens the connections HttpRequestSender uses. HttpRequestSender always writes a body, so every
 * connection is a POST with output enabled, and it is returned unconnected so the sender can still
 * read its request properties.
 */
class ConnectionFactory {

    /**
     * 30 * 1000 = 30000 ms, used separately for connecting and for reading, so each phase can wait
     * up to 30 s before timing out.
     */
    private static final int kTIMEOUT_MILLISECONDS = 30 * 1000;

    private static final String kCONTENT_TYPE_JSON = "application/json; charset=utf-8";
    private static final String kCONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=utf-8";

    private static HttpURLConnection openPostConnection(String url, String contentType) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // openConnection returns a plain URLConnection for schemes other than http and https, such
        // as file or jar. Those are refused here so the cast below cannot fail.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(kTIMEOUT_MILLISECONDS);
        connection.setReadTimeout(kTIMEOUT_MILLISECONDS);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    /**
     * Platform API call. The body is AES-encrypted with a key derived from the access token and
     * the device UUID (AesCrypto.deriveKey), so both travel in the X-WELBELOR headers for the
     * server to derive the same key.
     */
    static HttpURLConnection createConnectionForMAPIApi(String url, String accessToken) throws IOException {
        HttpURLConnection connection = openPostConnection(url, kCONTENT_TYPE_JSON);
        connection.setRequestProperty(MocaaSDK.kHEADER_KEY_AUTHORIZATION, "Bearer " + Strings.orEmpty(accessToken));
        connection.setRequestProperty(MocaaSDK.kHEADER_KEY_UUID, Strings.orEmpty(MocaaDevice.getCachedUUID()));
        return connection;
    }

    /**
     * OAuth token request with a form body (see createUrlEncodeFormData). The URL must be https.
     */
    static HttpsURLConnection createConnectionForOAuth(String url) throws IOException {
        HttpURLConnection connection = openPostConnection(url, kCONTENT_TYPE_FORM);
        // The https check runs after the shared setup, so an http URL is rejected with an
        // IOException after the connection object exists but before anything is sent.
        if (!(connection instanceof HttpsURLConnection)) {
            throw new IOException("OAuth requires an https URL: " + url);
        }
        connection.setRequestProperty("Accept", "application/json");
        return (HttpsURLConnection) connection;
    }

    /**
     * Call to an OAuth-protected API with the provider's access token as a bearer token.
     */
    static HttpURLConnection createConnectionForOAuthApi(String url, String accessToken) throws IOException {
        HttpURLConnection connection = openPostConnection(url, kCONTENT_TYPE_FORM);
        connection.setRequestProperty("Authorization", "Bearer " + Strings.orEmpty(accessToken));
        return connection;
    }

    /**
     * Form POST without any authorization header; the caller adds its own if needed.
     */
    static HttpURLConnection createConnectionNonAuthApi(String url) throws IOException {
        return openPostConnection(url, kCONTENT_TYPE_FORM);
    }

    /**
     * "k1=v1&k2=v2" with URL-encoded keys and values; null values are sent empty.
     */
    static String createUrlEncodeFormData(Map<String, String> params) {
        // Everything is delegated, so changes to key order, separators or encoding belong in
        // TokenUtil.getQueryParameter.
        return TokenUtil.getQueryParameter(params);
    }
}
