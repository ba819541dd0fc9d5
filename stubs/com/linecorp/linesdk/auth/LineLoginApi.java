/* Stand-in for the LINE SDK 4.x (not served on Maven): LineLoginApi. getLoginIntent starts the stand-in login screen
 * (LineLoginActivity); the LINE service is not rebuilt, so the result the screen returns is built by a test with
 * LineLoginActivity.createSuccessResult / createCancelResult. getLoginResultFromIntent reads that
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
        // This only records the channel and opens an activity that shows nothing, while the LINE
        // SDK's intent starts the real LINE login flow.
        Intent intent = new Intent(context, LineLoginActivity.class);
        intent.putExtra(LineLoginActivity.EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        String status = intent != null ? intent.getStringExtra(LineLoginActivity.EXTRA_STATUS) : null;
        String accessToken = intent != null ? intent.getStringExtra(LineLoginActivity.EXTRA_ACCESS_TOKEN) : null;
        LineLoginResult result;
        if (LineApiResponseCode.SUCCESS.name().equals(status) && accessToken != null && accessToken.length() > 0) {
            LineAccessToken token = new LineAccessToken(accessToken);
            LineProfile profile = new LineProfile(intent.getStringExtra(LineLoginActivity.EXTRA_USER_ID),
                    intent.getStringExtra(LineLoginActivity.EXTRA_DISPLAY_NAME));
            LineTokenStore.save(intent.getStringExtra(LineLoginActivity.EXTRA_CHANNEL_ID), token, profile);
            result = new LineLoginResult(profile, new LineCredential(token));
        } else if (LineApiResponseCode.CANCEL.name().equals(status)) {
            result = new LineLoginResult(LineApiResponseCode.CANCEL, new LineApiError("Login canceled by user"));
        } else {
            result = new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR,
                    new LineApiError("Authentication result is not found: " + intent));
        }
        Log.d(TAG, "login result: " + result);
        return result;
    }
}
