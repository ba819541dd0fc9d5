/* Stand-in for Twitter Kit 3.x (not served on Maven): Logger, where the kit writes its log lines. */
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's Logger also has v, i, log and level methods; this stub keeps only d, w and e.
 */
public interface Logger {
    void d(String tag, String text);

    void w(String tag, String text);

    void e(String tag, String text, Throwable throwable);
}
