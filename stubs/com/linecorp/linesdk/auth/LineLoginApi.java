/* Stand-in for the LINE SDK 4.x (not served on Maven): LineLoginApi. getLoginIntent starts the stand-in login screen
 * (LineLoginActivity); the LINE service is not rebuilt, so the result the screen returns is built by a test with
 * LineLoginActivity.createSuccessResult / createCancelResult / createErrorResult. getLoginResultFromIntent reads that
 * result and, on success, stores the token and profile where LineApiClient answers from. */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.internal.LineTokenStore;

public class LineLoginApi {
    private static final String TAG = "LineSdk";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        if (channelId == null || channelId.length() == 0) {
            throw new IllegalArgumentException("channel id is empty");
        }
        LineTokenStore.attach(context);
        LineTokenStore.setLastRequestedChannelId(channelId);
        Log.d(TAG, "getLoginIntent channel " + channelId);
        Intent intent = new Intent(context, LineLoginActivity.class);
        intent.putExtra(LineLoginActivity.EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            Log.w(TAG, "login result: intent is null");
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("Callback intent is null"));
        }
        String status = intent.getStringExtra(LineLoginActivity.EXTRA_STATUS);
        LineApiResponseCode code = null;
        if (status != null) {
            try {
                code = LineApiResponseCode.valueOf(status);
            } catch (IllegalArgumentException e) {
                code = null;
            }
        }
        if (code == null) {
            Log.w(TAG, "login result: no status in " + intent);
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR,
                    new LineApiError("Authentication result is not found: " + status));
        }

        LineLoginResult result;
        if (code == LineApiResponseCode.SUCCESS) {
            String accessToken = intent.getStringExtra(LineLoginActivity.EXTRA_ACCESS_TOKEN);
            if (accessToken == null || accessToken.length() == 0) {
                result = new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, new LineApiError("access token is missing"));
            } else {
                LineAccessToken token = new LineAccessToken(accessToken);
                LineProfile profile = new LineProfile(intent.getStringExtra(LineLoginActivity.EXTRA_USER_ID),
                        intent.getStringExtra(LineLoginActivity.EXTRA_DISPLAY_NAME));
                String channelId = intent.getStringExtra(LineLoginActivity.EXTRA_CHANNEL_ID);
                if (channelId == null) {
                    channelId = LineTokenStore.getLastRequestedChannelId();
                }
                if (channelId != null) {
                    LineTokenStore.save(channelId, token, profile);
                } else {
                    Log.w(TAG, "login result: no channel id known, token not stored");
                }
                result = new LineLoginResult(profile, new LineCredential(token));
            }
        } else if (code == LineApiResponseCode.CANCEL) {
            result = new LineLoginResult(LineApiResponseCode.CANCEL, new LineApiError("Login canceled by user"));
        } else {
            result = new LineLoginResult(code, new LineApiError(
                    intent.getIntExtra(LineLoginActivity.EXTRA_HTTP_CODE, -1),
                    intent.getStringExtra(LineLoginActivity.EXTRA_ERROR_MESSAGE)));
        }
        Log.d(TAG, "login result: " + result);
        return result;
    }
}
