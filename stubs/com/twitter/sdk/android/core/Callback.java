/* Stand-in for Twitter Kit 3.x (not served on Maven): Callback, told success(Result) or failure(TwitterException). */
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's Callback also implements Retrofit's Callback; this stub has only success and
 * failure.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
