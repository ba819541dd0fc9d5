/* Stand-in for Twitter Kit 3.x (not served on Maven): TwitterAuthClient. Starts the stand-in login screen
 * (TwitterLoginActivity, request code 140) for TwitterLoginButton, turns its result into the active TwitterSession,
 * and answers requestEmail with the e-mail that login result carried. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * In Twitter Kit authorize, onActivityResult and getRequestCode are public and login tries the
 * installed Twitter app first; in this stub they are package-private, and login only opens
 * TwitterLoginActivity.
 */
public class TwitterAuthClient {
    private static final String TAG = "Twitter";

    private final TwitterCore twitterCore;
    private final TwitterAuthConfig authConfig;
    private Callback<TwitterSession> pendingCallback;

    /** Throws IllegalStateException when Twitter.initialize was not called. */
    public TwitterAuthClient() {
        twitterCore = TwitterCore.getInstance();
        authConfig = twitterCore.getAuthConfig();
    }

    int getRequestCode() {
        return authConfig != null ? authConfig.getRequestCode() : TwitterAuthConfig.DEFAULT_AUTH_REQUEST_CODE;
    }

    /** Opens the login screen; the outcome goes to callback when onActivityResult gets its result. */
    void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        if (activity.isFinishing()) {
            Twitter.getLogger().e(TAG, "Cannot authorize, activity is finishing.", null);
            return;
        }
        // Twitter Kit fails a new authorize while one is in progress; this stub instead replaces
        // the pending callback, so the earlier callback is never called.
        if (pendingCallback != null) {
            Twitter.getLogger().w(TAG, "Authorize already in progress; the new callback replaces the old one");
        }
        pendingCallback = callback;
        Intent intent = new Intent(activity, TwitterLoginActivity.class);
        intent.putExtra(TwitterLoginActivity.EXTRA_CONSUMER_KEY, authConfig != null ? authConfig.getConsumerKey() : null);
        Twitter.getLogger().d(TAG, "starting login screen, request code " + getRequestCode());
        activity.startActivityForResult(intent, getRequestCode());
    }

    /** Reads the login screen's result: stores the session as active and reports success, or failure. */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Twitter.getLogger().d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        if (requestCode != getRequestCode()) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;
        if (callback == null) {
            Twitter.getLogger().w(TAG, "login result with no authorize in progress, ignored");
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.failure(new TwitterException("Authorize failed: request was canceled (result code " + resultCode + ")"));
            return;
        }
        String token = data != null ? data.getStringExtra(TwitterLoginActivity.EXTRA_TOKEN) : null;
        String secret = data != null ? data.getStringExtra(TwitterLoginActivity.EXTRA_TOKEN_SECRET) : null;
        long userId = data != null ? data.getLongExtra(TwitterLoginActivity.EXTRA_USER_ID, 0) : 0;
        if (token == null || secret == null || userId == 0) {
            callback.failure(new TwitterException("Authorize failed: the login result has no token, secret or user id"));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret), userId,
                data.getStringExtra(TwitterLoginActivity.EXTRA_SCREEN_NAME));
        twitterCore.getSessionManager().setActiveSession(session);
        AccountEmails.put(userId, data.getStringExtra(TwitterLoginActivity.EXTRA_EMAIL));
        callback.success(new Result<TwitterSession>(session));
    }

    /** Answers, posted to the main thread, the e-mail of the session's user as the last login result for that
     *  user gave it; failure when it gave none (or session is null). */
    public void requestEmail(TwitterSession session, final Callback<String> callback) {
        String email = null;
        String error = null;
        if (session == null) {
            error = "Session must not be null.";
        } else {
            email = AccountEmails.get(session.getUserId());
            if (email == null) {
                error = "No e-mail address for user " + session.getUserId()
                        + " (the user has none or the app may not read it)";
            }
        }
        Twitter.getLogger().d(TAG, "requestEmail: " + (email != null ? email : error));
        final String answer = email;
        final String failure = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer != null) {
                    callback.success(new Result<String>(answer));
                } else {
                    callback.failure(new TwitterException(failure));
                }
            }
        });
    }
}
