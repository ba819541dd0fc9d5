/* Stand-in for Twitter Kit 3.x (not served on Maven): TwitterException, what a failed Callback gets. */
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's exception also takes a cause; this stub takes only a message.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
