/* Stand-in for the LINE SDK 4.x (not served on Maven): the LINE login screen that LineLoginApi.getLoginIntent opens.
 * The LINE service is not rebuilt: this activity shows nothing and finishes. What the real screen would return to the
 * caller's onActivityResult (request code 1) is built by a test with createSuccessResult / createCancelResult and
 * read by LineLoginApi.getLoginResultFromIntent. Needs a manifest entry. */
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "login screen for channel " + getIntent().getStringExtra(EXTRA_CHANNEL_ID));
        // The activity finishes without setResult, so the caller's onActivityResult gets
        // RESULT_CANCELED and null data, while the LINE login screen returns the login outcome in
        // its result intent.
        finish();
    }

    /** The result of a successful login for the channel of the last LineLoginApi.getLoginIntent call. */
    public static Intent createSuccessResult(String accessToken, String userId, String displayName) {
        String channelId = LineTokenStore.getLastRequestedChannelId();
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
}
