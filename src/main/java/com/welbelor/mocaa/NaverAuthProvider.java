/*
 * Signs users in with Naver through its OAuth login library and fills user info from a profile
 * request. initialize checks the four config values and initializes the library. login runs the
 * library's login activity only when no access token is stored, then requestUserProfile fetches
 * the profile XML and parseProfileXml sets ID, email and name. Status comes from the stored tokens
 * in updateStatus, called by initialize, logout and disconnect; a successful profile fetch sets
 * Authenticated directly.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NaverAuthProvider extends AuthProvider {
    private final String clientId;
    private final String clientSecret;
    private final String clientName;
    private final String callbackUrl;

    /**
     * Obtained in the constructor and set to null by release, so every other method here must run
     * before release.
     */
    private OAuthLogin oauthLogin;


    public NaverAuthProvider(String clientId, String clientSecret, String clientName, String callbackUrl) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
        this.callbackUrl = callbackUrl;

        oauthLogin = OAuthLogin.getInstance();
        oauthLogin.setMarketLinkWorking(false);
    }

    @Override
    public void updateStatus(Activity activity) {
        String accessToken = oauthLogin.getAccessToken(activity);

        // An access token gives Authenticated; with none but a refresh token the status is
        // Expired; with neither it is Initialized. For example, a null access token and a non-null
        // refresh token give Expired.
        setStatus((accessToken != null) ? AuthStatus.Authenticated
                : ((oauthLogin.getRefreshToken(activity) != null) ? AuthStatus.Expired
                : AuthStatus.Initialized));
    }

    /**
     * Returns true only when a non-empty id was read; email and name may still be null.
     */
    private boolean parseProfileXml(String xml) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();

            // Holds the name of the last opened tag and is reset at each closing tag, so text that
            // follows a closing tag, such as whitespace before the next element, is not assigned
            // to it.
            String currentTag = "";

            String name = null;
            String email = null;
            String id = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        currentTag = xpp.getName();
                        break;
                    case XmlPullParser.END_TAG:
                        currentTag = "";
                        break;

                    case XmlPullParser.TEXT:
                        String text = xpp.getText();

                        if (!TextUtils.isEmpty(currentTag)) {

                            // Tag names match ignoring case, and a later match overwrites an
                            // earlier one. Example: for a response element holding an id of 42 and
                            // a nickname of a, id becomes 42 and name becomes a, while whitespace
                            // directly inside response is skipped because that tag matches none of
                            // the three.
                            if (currentTag.equalsIgnoreCase("email"))
                                email = text;
                            else if (currentTag.equalsIgnoreCase("id"))
                                id = text;
                            else if (currentTag.equalsIgnoreCase("nickname"))
                                name = text;
                        }
                        break;
                }

                eventType = xpp.next();
            }

            // These are set even when id is missing, so a parse that reaches here replaces earlier
            // user info with null for any tag not found.
            setUserId(id);
            setEmail(email);
            setDisplayName(name);

            return !TextUtils.isEmpty(id);

        } catch (XmlPullParserException e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        } catch (IOException e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            MocaaLog.logError(TAG, e.getLocalizedMessage());
        }

        return false;
    }

    private void requestUserProfile(final Activity activity, final MocaaListener.LoginResultListener listener) {
        String accessToken = oauthLogin.getAccessToken(activity);

        String url = "https://apis.naver.com/nidlogin/nid/getUserProfile.xml";

        try {
            HttpURLConnection conn = ConnectionFactory.createConnectionForOAuthApi(url, accessToken);

            HttpRequestSender sender = new HttpRequestSender();
            sender.setIgnoreBodyCrypto(true);
            // The response code and exception are not checked: only whether the body parses with a
            // non-empty id decides success, so an error response is reported as invalid user info.
            sender.request(conn, "", new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int resultCode, String body, Exception e) {
                    if (parseProfileXml(body)) {
                        setStatus(AuthStatus.Authenticated);
                        listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                    } else {
                        listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_INVALID_USERINFO), null, null, null);
                    }

                }
            });
        } catch (Exception e) {
            // Errors before sending are reported as an auth failure, distinct from the invalid
            // user info code used for unusable responses.
            listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e), null, null, null);
        }
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);

        setAuthType(LoginProviderType.NAVER);

        // All four values must be non-empty; otherwise initialize throws before the library is
        // initialized and before any status is computed.
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret) || TextUtils.isEmpty(clientName) || TextUtils.isEmpty(callbackUrl)) {
            throw new RuntimeException("Naver Auth Config is empty");
        }

        oauthLogin.init(activity, clientId, clientSecret, clientName);

        updateStatus(activity);
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        String accessToken = oauthLogin.getAccessToken(activity);

        // A stored token skips the login activity and goes straight to the profile request;
        // isEmpty also treats an empty token as absent, unlike the null check in updateStatus.
        if (TextUtils.isEmpty(accessToken)) {
            oauthLogin.startOauthLoginActivity(activity, new OAuthLoginHandler() {
                @Override
                public void run(boolean success) {
                    if (success) {
                        requestUserProfile(activity, listener);
                    } else {
                        OAuthErrorCode errorCode = oauthLogin.getLastErrorCode(activity);

                        // A user cancel maps to its own error code; any other error passes the
                        // library's error description along with the failure code.
                        if (OAuthErrorCode.CLIENT_USER_CANCEL == errorCode)
                            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL), null, null, null);
                        else {
                            listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, oauthLogin.getLastErrorDesc(activity)), null, null, null);
                        }
                    }
                }
            });
        } else {
            requestUserProfile(activity, listener);
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        // Success is reported without checking any outcome, after the status is recomputed from
        // whatever tokens remain.
        oauthLogin.logout(activity);
        clearUserInfo();

        updateStatus(activity);

        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        try {
            // Token deletion runs in the background; user info and status are updated in
            // onPostExecute on the main thread, and success is always reported. The catch covers
            // only creating and starting the task.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    oauthLogin.logoutAndDeleteToken(activity);
                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    clearUserInfo();
                    updateStatus(activity);

                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                }
            }.execute();
        } catch (Exception e) {
            listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e));
        }
    }

    @Override
    public String getToken(Context context) {
        // A missing token is returned as the empty string.
        return Strings.orEmpty(oauthLogin.getAccessToken(context));
    }

    @Override
    public void release() {
        super.release();
        oauthLogin = null;
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_NAVER;
    }
}
