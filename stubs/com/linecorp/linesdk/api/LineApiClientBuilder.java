/* Stand-in for the LINE SDK 4.x (not served on Maven): LineApiClientBuilder(context, channelId).build(). */
package com.linecorp.linesdk.api;

import android.content.Context;

import com.linecorp.linesdk.internal.LineTokenStore;

/**
 * Unlike the LINE SDK, this stub's build() also attaches its shared token store to the application
 * context.
 */
public class LineApiClientBuilder {
    private final Context context;
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        if (channelId == null || channelId.length() == 0) {
            throw new IllegalArgumentException("channel id is empty");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.channelId = channelId;
    }

    public LineApiClient build() {
        LineTokenStore.attach(context);
        return new LineApiClientImpl(channelId);
    }
}
