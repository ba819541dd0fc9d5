/* Stand-in for the LINE SDK 4.x (not served on Maven): the LINE login screen that LineLoginApi.getLoginIntent opens.
 * The LINE service is not rebuilt: this activity shows nothing and finishes. What the real screen would return to the
 * caller's onActivityResult (request code 1) is built by a test with the static create*Result helpers below and read
 * by LineLoginApi.getLoginResultFromIntent. Needs a manifest entry. */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.internal.LineTokenStore;

public class LineLoginActivity extends Activity {
    private static final String TAG = "LineSdk";

    static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.channel_id";
    static final String EXTRA_STATUS = "com.linecorp.linesdk.status";
    static final String EXTRA_ACCESS_TOKEN = "com.linecorp.linesdk.access_token";
    static final String EXTRA_USER_ID = "com.linecorp.linesdk.user_id";
    static final String EXTRA_DISPLAY_NAME = "com.linecorp.linesdk.display_name";
    static final String EXTRA_HTTP_CODE = "com.linecorp.linesdk.http_code";
    static final String EXTRA_ERROR_MESSAGE = "com.linecorp.linesdk.error_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "login screen for channel " + getIntent().getStringExtra(EXTRA_CHANNEL_ID));
        finish();
    }

    /** The result of a successful login for the channel of the last LineLoginApi.getLoginIntent call. */
    public static Intent createSuccessResult(String accessToken, String userId, String displayName) {
        return createSuccessResult(LineTokenStore.getLastRequestedChannelId(), accessToken, userId, displayName);
    }

    /** The result of a successful login for the given channel. */
    public static Intent createSuccessResult(String channelId, String accessToken, String userId, String displayName) {
        Intent data = new Intent();
        data.putExtra(EXTRA_STATUS, LineApiResponseCode.SUCCESS.name());
        if (channelId != null) {
            data.putExtra(EXTRA_CHANNEL_ID, channelId);
        }
        data.putExtra(EXTRA_ACCESS_TOKEN, accessToken);
        data.putExtra(EXTRA_USER_ID, userId);
        data.putExtra(EXTRA_DISPLAY_NAME, displayName);
        return data;
    }

    /** The result when the user closes the login screen. */
    public static Intent createCancelResult() {
        Intent data = new Intent();
        data.putExtra(EXTRA_STATUS, LineApiResponseCode.CANCEL.name());
        return data;
    }

    /** The result of a failed login (code other than SUCCESS/CANCEL, HTTP code or -1, message). */
    public static Intent createErrorResult(LineApiResponseCode code, int httpResponseCode, String message) {
        Intent data = new Intent();
        data.putExtra(EXTRA_STATUS, code.name());
        data.putExtra(EXTRA_HTTP_CODE, httpResponseCode);
        data.putExtra(EXTRA_ERROR_MESSAGE, message);
        return data;
    }
}
