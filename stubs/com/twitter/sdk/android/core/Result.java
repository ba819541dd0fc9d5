/* Stand-in for Twitter Kit 3.x (not served on Maven): Result, the data a successful Callback gets. */
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's Result also carries the HTTP response; this stub keeps only data.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
