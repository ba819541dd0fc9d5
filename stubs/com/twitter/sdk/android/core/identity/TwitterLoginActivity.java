/* Stand-in for Twitter Kit 3.x (not served on Maven): the Twitter login screen that TwitterLoginButton opens with
 * startActivityForResult(intent, 140). The Twitter service is not rebuilt: this activity shows nothing and finishes
 * (RESULT_CANCELED). What the real screen returns to the caller's onActivityResult is built by a test with
 * createResultIntent (deliver it with resultCode RESULT_OK; RESULT_CANCELED means the user cancelled).
 * Needs a manifest entry. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.twitter.sdk.android.core.Twitter;

public class TwitterLoginActivity extends Activity {
    static final String EXTRA_CONSUMER_KEY = "com.twitter.sdk.android.core.identity.consumer_key";
    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_TOKEN_SECRET = "ts";
    static final String EXTRA_SCREEN_NAME = "screen_name";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Twitter.getLogger().d("Twitter", "login screen for consumer key " + getIntent().getStringExtra(EXTRA_CONSUMER_KEY));
        // Twitter Kit's login screen shows Twitter's sign-in page and returns a token; this stub
        // always finishes at once with RESULT_CANCELED, so a real click always ends in failure.
        setResult(RESULT_CANCELED);
        finish();
    }

    /** The data the login screen returns for a logged-in user; email may be null (no e-mail for this user). */
    public static Intent createResultIntent(String token, String secret, String userName, long userId, String email) {
        Intent data = new Intent();
        data.putExtra(EXTRA_TOKEN, token);
        data.putExtra(EXTRA_TOKEN_SECRET, secret);
        data.putExtra(EXTRA_SCREEN_NAME, userName);
        data.putExtra(EXTRA_USER_ID, userId);
        if (email != null) {
            data.putExtra(EXTRA_EMAIL, email);
        }
        return data;
    }
}
