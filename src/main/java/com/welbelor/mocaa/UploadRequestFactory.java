/*
 * Static factory that builds a BinaryUploadTask from a file name, its data as a string and a
 * listener.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

public class UploadRequestFactory {

    public static BinaryUploadTask makeUploadBinaryRequest(Activity activity, String fileName, String data, MocaaListener.ApiListener apiListener) {
        return new BinaryUploadTask(activity, fileName, data, apiListener);
    }
}
