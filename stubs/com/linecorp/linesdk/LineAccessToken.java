/* Stand-in for the LINE SDK 4.x (not served on Maven): LineAccessToken, the access token a LINE login gave. */
package com.linecorp.linesdk;

/**
 * This holds only the token string, while the LINE SDK's token also carries expiresInMillis and
 * issuedClientMillis.
 */
public class LineAccessToken {
    private final String accessToken;

    public LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return "LineAccessToken{accessToken=#####}";
    }
}
