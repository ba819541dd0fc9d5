/* Stand-in for the LINE SDK 4.x (not served on Maven): the LineApiClient that LineApiClientBuilder builds. The LINE
 * servers are not rebuilt: the token and profile come from the stored login (LineTokenStore). */
package com.linecorp.linesdk.api;

import android.util.Log;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.internal.LineTokenStore;

class LineApiClientImpl implements LineApiClient {
    private static final String TAG = "LineSdk";
    private final String channelId;

    LineApiClientImpl(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        LineAccessToken token = LineTokenStore.getAccessToken(channelId);
        Log.d(TAG, "getCurrentAccessToken channel " + channelId + ": " + (token != null ? "stored" : "none"));
        if (token == null) {
            return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("access token is null"));
        }
        return LineApiResponse.createAsSuccess(token);
    }

    @Override
    public LineApiResponse<LineProfile> getProfile() {
        // The profile comes from what the last login stored, with no request, while the LINE SDK's
        // getProfile asks the LINE server for it.
        LineProfile profile = LineTokenStore.getProfile(channelId);
        Log.d(TAG, "getProfile channel " + channelId + ": " + profile);
        if (profile == null) {
            return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("access token is null"));
        }
        return LineApiResponse.createAsSuccess(profile);
    }

    @Override
    public LineApiResponse<?> logout() {
        // Only the stored login is removed here, while the LINE SDK's logout also revokes the
        // token at the LINE server.
        boolean had = LineTokenStore.clear(channelId);
        Log.d(TAG, "logout channel " + channelId + ": " + (had ? "token revoked" : "no token"));
        if (!had) {
            return LineApiResponse.createAsError(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("access token is null"));
        }
        return LineApiResponse.createAsSuccess(null);
    }
}
