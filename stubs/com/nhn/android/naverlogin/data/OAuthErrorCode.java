/* Stand-in for Naver ID Login 4.x (not served on Maven): OAuthErrorCode, the last error OAuthLogin keeps
 * (NONE after a successful login, CLIENT_USER_CANCEL when the user closed the login screen). */
package com.nhn.android.naverlogin.data;

/**
 * There are only two codes here, while the Naver SDK's OAuthErrorCode has many more.
 */
public enum OAuthErrorCode {
    NONE,
    CLIENT_USER_CANCEL
}
