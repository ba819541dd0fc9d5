/*
 * Base result holding a result code and an optional error object, with success meaning
 * MocaaError.NO_ERROR; the factories pick the code, and toJSON and toResultDescription render it.
 * MocaaCouponResult extends it and reads the protected fields directly.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaResult
{
    /**
     * One shared instance for plain success, with no error object.
     */
    public static final MocaaResult Success = new MocaaResult(MocaaError.NO_ERROR, null);

    protected int mResultCode;
    protected Object mErrorObject;

    protected MocaaResult(int resultCode, Object errorObj) {
        mResultCode = resultCode;
        mErrorObject = errorObj;
    }

    public static MocaaResult resultFromError(int resultCode, Object errorObj) {
        return new MocaaResult(resultCode, errorObj);
    }

    public static MocaaResult resultFromErrorCode(int resultCode) {
        return resultFromError(resultCode, null);
    }

    public static MocaaResult resultFromException(Exception e) {
        // An exception becomes SDK_INTERNAL_EXCEPTION with the exception kept as the error object.
        return new MocaaResult(MocaaError.SDK_INTERNAL_EXCEPTION, e);
    }

    public String getErrorDescription()
    {
        // Returns an empty string without an error object, the localized message for an exception,
        // and toString otherwise.
        if (mErrorObject == null)
            return "";

        if (mErrorObject instanceof Exception)
        {
            Exception e = (Exception)mErrorObject;
            return e.getLocalizedMessage();
        }
        else
        {
            return mErrorObject.toString();
        }
    }

    public int getResultCode()
    {
        return mResultCode;
    }

    public boolean isSuccess()
    {
        return (MocaaError.NO_ERROR == mResultCode);
    }

    public JSONObject toJSON() {
		JSONObject result = null;
		
		try {
			result = new JSONObject();
			result.put("ResultCode",getResultCode());
			result.put("ErrorDescription", getErrorDescription());
			
		} catch(JSONException e) {
			return null;
		}
		return result;
	}

    public String toResultDescription()
    {
        StringBuilder result = new StringBuilder();
        result.append(String.format("ResultCode:%d", mResultCode));
        result.append("\n");

        // The error text follows with no trailing newline; with no error the output is just the
        // result code line.
        if (mErrorObject != null) {
            result.append("<Error>\n");
            result.append(mErrorObject.toString());
        }

        return result.toString();
    }
}
