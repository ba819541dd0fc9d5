/*
 * A thin layer of factories and accessors over MocaaResult's code and error object. The
 * constructor is protected, so code outside the package that is not a subclass builds results only
 * through the three static methods.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

/**
 * Outcome of a login provider's own step (login, logout, disconnect) before any server call. Code
 * 1 means success; any other code is a failure, optionally with an exception or a message as the
 * error object.
 */
public class MocaaAuthResult extends MocaaResult {

    protected MocaaAuthResult(int authResultCode, Object errorObj) {
        super(authResultCode, errorObj);
    }

    public static MocaaAuthResult resultFromSuccess() {
        return new MocaaAuthResult(MocaaError.NO_ERROR, null);
    }

    public static MocaaAuthResult resultFromError(int authResultCode, Object errorObj) {
        return new MocaaAuthResult(authResultCode, errorObj);
    }

    public static MocaaAuthResult resultFromErrorCode(int authResultCode) {
        // Same as resultFromError with a null error object, so getErrorObject then returns null.
        return resultFromError(authResultCode, null);
    }

    public int getAuthResultCode() {
        return mResultCode;
    }

    public Object getErrorObject() {
        return mErrorObject;
    }
}
