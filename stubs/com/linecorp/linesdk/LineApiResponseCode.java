/* Stand-in for the LINE SDK 4.x (not served on Maven): LineApiResponseCode, the outcome of a login or API call. */
package com.linecorp.linesdk;

/**
 * There are only three codes here, while the LINE SDK also has SERVER_ERROR, NETWORK_ERROR and
 * AUTHENTICATION_AGENT_ERROR.
 */
public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
