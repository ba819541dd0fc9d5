/*
 * Wraps the outcome of one server API call: an SDK result code, the parsed JSON body on success,
 * and an error object otherwise. resultFromHttpResult turns a raw HTTP exchange into one of these,
 * and the getters and formatters read the stored fields back for callers and logs.
 */
package com.welbelor.mocaa.result;

import com.welbelor.mocaa.MocaaError;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MocaaApiResult {
    private int mApiResultCode;
    private Object mErrorObject;

    private JSONObject mServerResponse;

    public MocaaApiResult(int apiResultCode, JSONObject serverResponse, Object errorObj) {
        mApiResultCode = apiResultCode;
        mServerResponse = serverResponse;
        mErrorObject = errorObj;
    }

    public static MocaaApiResult resultFromError(int apiResultCode, Object errorObj) {
        return new MocaaApiResult(apiResultCode, null, errorObj);
    }

    public static MocaaApiResult resultFromErrorCode(int apiResultCode) {
        return resultFromError(apiResultCode, null);
    }

    /**
     * Checks run in a fixed order: a transport exception wins over the status, and the status over
     * the body, so the body is parsed only for HTTP 200. Each failure stores a different error
     * object, e.g. status 404 stores the Integer 404, which getErrorDescription then returns as
     * "404".
     */
    public static MocaaApiResult resultFromHttpResult(int httpStatusCode, String response, Exception exception) {

        if (exception != null) {
            return new MocaaApiResult(MocaaError.SDK_NETWORK_ERROR, null, exception);
        }

        if (HttpURLConnection.HTTP_OK != httpStatusCode) {
            return new MocaaApiResult(MocaaError.SDK_INVALID_HTTPSTATUS, null, httpStatusCode);
        }

        try {
            return new MocaaApiResult(MocaaError.NO_ERROR, new JSONObject(response), null);

        } catch (JSONException e) {

            // The raw body text becomes the error object, so the unparsable response is kept for
            // the description.
            return new MocaaApiResult(MocaaError.SDK_PARSE_ERROR, null, response);
        } catch (Exception e) {

            return new MocaaApiResult(MocaaError.SDK_INTERNAL_EXCEPTION, null, e);
        }
    }

    /**
     * An exception gives its localized message, which may be null; any other error object gives
     * its toString.
     */
    public String getErrorDescription() {
        if (mErrorObject == null) {
            return "";
        }

        if (mErrorObject instanceof Exception) {
            Exception e = (Exception) mErrorObject;
            return e.getLocalizedMessage();
        } else {
            return mErrorObject.toString();
        }
    }

    public JSONObject getResponse() {
        return mServerResponse;
    }

    public int getResultCode() {
        return mApiResultCode;
    }

    /**
     * Returns 0 both when there is no response and when the body lacks return_code or holds a
     * non-numeric value, since optInt defaults to 0.
     */
    public int getServerReturnCode() {
        if (mServerResponse != null) {
            return mServerResponse.optInt("return_code");
        } else {
            return 0;
        }
    }

    public boolean isSuccess() {
        return (MocaaError.NO_ERROR == mApiResultCode);
    }

    public void setResponse(JSONObject jsonObject) {
        mServerResponse = jsonObject;
    }

    public JSONObject toJSON() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("ResultCode", mApiResultCode);
            result.put("Response", (mServerResponse != null) ? mServerResponse : "");
            result.put("ErrorDescription", (mErrorObject != null) ? mErrorObject.toString() : "");
        } catch (JSONException e) {
            return null;
        }

        return result;
    }

    public String toResultDescription() {
        StringBuilder result = new StringBuilder();
        result.append(String.format("ResultCode:%d", mApiResultCode));
        result.append("\n");

        // The body is shown only for a successful call; toString(2) indents nested JSON by two
        // spaces.
        if (MocaaError.NO_ERROR == mApiResultCode && mServerResponse != null) {

            result.append("<Response>\n");
            try {
                result.append(mServerResponse.toString(2));
            } catch (JSONException e) {
            }
            result.append("\n");
        }

        if (mErrorObject != null) {
            result.append("<Error>\n");
            result.append(mErrorObject.toString());
        }

        return result.toString();
    }
}
