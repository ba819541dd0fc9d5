/* Stand-in for Twitter Kit 3.x (not served on Maven): DefaultLogger(level), logs to android.util.Log the lines at or
 * above the given android.util.Log level (3 = DEBUG). */
package com.twitter.sdk.android.core;

import android.util.Log;

/**
 * Twitter Kit's DefaultLogger also logs at other levels; this stub has only d, w and e.
 */
public class DefaultLogger implements Logger {
    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public void d(String tag, String text) {
        if (logLevel <= Log.DEBUG) {
            Log.d(tag, text);
        }
    }

    @Override
    public void w(String tag, String text) {
        if (logLevel <= Log.WARN) {
            Log.w(tag, text);
        }
    }

    @Override
    public void e(String tag, String text, Throwable throwable) {
        if (logLevel <= Log.ERROR) {
            Log.e(tag, text, throwable);
        }
    }
}
