/* Stand-in for the LINE SDK 4.x (not served on Maven): LineLoginResult, what LineLoginApi.getLoginResultFromIntent
 * reads from the login screen's result: SUCCESS with profile and credential, CANCEL, or an error with LineApiError. */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;
    private final LineCredential lineCredential;
    private final LineApiError errorData;

    LineLoginResult(LineProfile lineProfile, LineCredential lineCredential) {
        this.responseCode = LineApiResponseCode.SUCCESS;
        this.lineProfile = lineProfile;
        this.lineCredential = lineCredential;
        this.errorData = null;
    }

    LineLoginResult(LineApiResponseCode responseCode, LineApiError errorData) {
        this.responseCode = responseCode;
        this.lineProfile = null;
        this.lineCredential = null;
        this.errorData = errorData;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /** The logged-in user's profile (null unless SUCCESS). */
    public LineProfile getLineProfile() {
        return lineProfile;
    }

    /** The credential with the access token (null unless SUCCESS). */
    public LineCredential getLineCredential() {
        return lineCredential;
    }

    /** What went wrong (null on SUCCESS). */
    public LineApiError getErrorData() {
        return errorData;
    }

    @Override
    public String toString() {
        return "LineLoginResult{responseCode=" + responseCode + ", lineProfile=" + lineProfile
                + ", errorData=" + errorData + "}";
    }
}
