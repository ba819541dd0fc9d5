/*
 * Stateless static helpers: expiry checks against the system clock, and query or form encoding of
 * a string map.
 */
package com.welbelor.mocaa;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Token expiry times and URL query strings for the OAuth calls and the web popups.
 */
public class TokenUtil {

    /**
     * True once the current time reaches expireAt (epoch milliseconds), so a stored 0 (no token)
     * counts as expired.
     */
    public static boolean isExpired(long expireAt) {
        return System.currentTimeMillis() >= expireAt;
    }

    /**
     * Turns an OAuth "expires_in" (seconds from now) into an absolute time in epoch milliseconds.
     */
    public static long calcExpireAtTime(long expiresIn) {
        // Example: with expiresIn 3600 at now = 1,000,000 ms, the result is 1,000,000 + 3,600,000
        // = 4,600,000 ms. The 1000L keeps the multiplication in long arithmetic.
        return System.currentTimeMillis() + expiresIn * 1000L;
    }

    /**
     * Builds "k1=v1&k2=v2" with keys and values URL-encoded as UTF-8, in the map's order and with
     * no leading "?". A null value is written as an empty value.
     */
    public static String getQueryParameter(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // An ampersand goes before every entry except the first, so an empty map yields an
            // empty string.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            // URLEncoder applies form encoding, so a space becomes a plus sign; for example, "a b"
            // becomes "a+b".
            return URLEncoder.encode(Strings.orEmpty(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
