/* Stand-in for Twitter Kit 3.x (not served on Maven): TwitterLoginButton. A click (or callOnClick) opens the login
 * screen with request code 140; the activity must pass its onActivityResult on to onActivityResult here, which
 * calls the callback's success (session stored as active) or failure (cancelled / no data). */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {
    private final Activity activity;
    private Callback<TwitterSession> callback;
    private TwitterAuthClient authClient;

    public TwitterLoginButton(Context context) {
        super(context);
        if (!(context instanceof Activity)) {
            throw new IllegalStateException("TwitterLoginButton requires an activity.");
        }
        activity = (Activity) context;
        setText("Log in with Twitter");
        // Twitter Kit's button keeps its login click and runs a listener set later beside it; this
        // stub does not override setOnClickListener, so a later listener replaces the login click.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback == null) {
                    Twitter.getLogger().e("Twitter", "Callback must not be null, did you call setCallback?", null);
                    throw new IllegalStateException("Callback must not be null, did you call setCallback?");
                }
                getTwitterAuthClient().authorize(activity, callback);
            }
        });
    }

    public void setCallback(Callback<TwitterSession> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        this.callback = callback;
    }

    /** Pass the activity's onActivityResult here; only the login request code is handled. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwitterAuthClient client = getTwitterAuthClient();
        if (requestCode == client.getRequestCode()) {
            client.onActivityResult(requestCode, resultCode, data);
        }
    }

    private TwitterAuthClient getTwitterAuthClient() {
        if (authClient == null) {
            authClient = new TwitterAuthClient();
        }
        return authClient;
    }
}
