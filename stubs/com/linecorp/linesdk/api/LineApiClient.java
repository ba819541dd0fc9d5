/* Stand-in for the LINE SDK 4.x (not served on Maven): LineApiClient, built by LineApiClientBuilder. Answers from the
 * token and profile the last successful login of its channel stored (see LineTokenStore); calls block and may run
 * on any thread. */
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;

/**
 * There are only three calls here, while the LINE SDK's LineApiClient also has refreshAccessToken,
 * verifyToken and more.
 */
public interface LineApiClient {
    /** Success with the stored access token, or an error when no login is stored. */
    LineApiResponse<LineAccessToken> getCurrentAccessToken();

    /** Success with the profile of the logged-in user, or an error when no login is stored. */
    LineApiResponse<LineProfile> getProfile();

    /** Drops the stored token; an error when there was none. */
    LineApiResponse<?> logout();
}
