/*
 * A MocaaResult that also carries the coupon server's JSON response, filled only by
 * resultFromJSONObject; the error factories leave it null.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaCouponResult extends MocaaResult {

    private final JSONObject mCouponResultJson;

    protected MocaaCouponResult(int mocaaReturnCode, Object errorObj, JSONObject responseJson) {
        super(mocaaReturnCode, errorObj);
        mCouponResultJson = responseJson;
    }

    public static MocaaCouponResult resultFromErrorCode(int mocaaReturnCode) {
        return new MocaaCouponResult(mocaaReturnCode, null, null);
    }

    public static MocaaCouponResult resultFromException(Exception e) {
        // Exceptions map to SDK_INTERNAL_ERROR here, whereas MocaaResult.resultFromException uses
        // SDK_INTERNAL_EXCEPTION.
        return new MocaaCouponResult(MocaaError.SDK_INTERNAL_ERROR, e, null);
    }

    public static MocaaCouponResult resultFromJSONObject(JSONObject responseJson) {
        return new MocaaCouponResult(MocaaError.NO_ERROR, null, responseJson);
    }

    public JSONObject getResponse() {
        return mCouponResultJson;
    }

    @Override
    public JSONObject toJSON() {

        try {
            JSONObject result = new JSONObject();
            result.put("ResultCode", getResultCode());
            result.put("ErrorDescription", getErrorDescription());
            // org.json's put removes the key for a null value, so error results produce JSON with
            // no Response key at all.
            result.put("Response", mCouponResultJson);

            return result;
        } catch (JSONException e) {
            return null;
        }

    }

    @Override
    public String toResultDescription() {
        StringBuilder result = new StringBuilder();
        result.append(String.format("ResultCode:%d", mResultCode));
        result.append("\n");

        if (mErrorObject != null) {
            result.append("<Error>\n");
            result.append(mErrorObject.toString());
        }
        // Unlike the base class, a newline always follows the error section, so with no error the
        // output holds an empty line before the response.
        result.append("\n");

        if (mCouponResultJson != null) {
            result.append("<Response>\n");
            // Printed on one line, without the two-space indentation MocaaApiResult uses.
            result.append(mCouponResultJson.toString());
        }

        return result.toString();
    }
}
