/*
 * Static factory that builds a ProductTask from the activity and listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class ProductQueryRequestFactory {
    public static ProductTask makeProductQueryRequest(Activity activity, MocaaListener.ApiListener apiListener) {
        return new ProductTask(activity, apiListener);
    }
}
