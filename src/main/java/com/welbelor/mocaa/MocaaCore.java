/*
 * Holds one game client's SDK session and routes each public SDK call to the matching request
 * factory, manager or popup screen. initialize builds the config, token, push and billing helpers
 * and runs a maintenance check. On the path that continues, it requests the notice data, whose
 * response fills the config bundle and the popup URL set, then handles the launch push and
 * registers the device. Login calls replace currentAuth, while partner calls (add, change, load,
 * cancel, overwrite) work on a separate pendingAuth that promoteCandidate later moves into place.
 * Activity lifecycle callbacks are forwarded to the auth providers, and onStart and onStop start
 * and stop a background session monitor. Popups, banners and coupons are shown by starting
 * HostActivity with intent extras, after registering the listener with HostActivity.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBannerInfo;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;
import com.welbelor.mocaa.ui.HostActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MocaaCore {
    private static final String logTag = "com.welbelor.mocaa.ar";
    private static final String pgsLogType = MocaaLog.LogModule.MocaaPGS.toString();
    private static final String apiLogType = MocaaLog.LogModule.MocaaAPI.toString();
    /**
     * Static, so every instance shares it; it is set only once initialization reaches the
     * device-registration callback, and holds whether the notice request succeeded.
     */
    private static boolean initialized = false;

    /**
     * The activity given to initialize; it is used later for UI-thread posts in handleDeepLink and
     * in the initialize callback, and for reading saved multi-login providers.
     */
    private Activity activity = null;
    /**
     * Set true by onStart and false by onStop and onDestroy.
     */
    private boolean resumed = false;

    /**
     * Cleared to "" and 0 by clearSession; gameAccountNo is the account used for a deep link whose
     * params carry no game_account_no.
     */
    private String pinId = "";
    private int gameAccountNo = 0;

    private ClientConfig config;
    private AccessTokenManager accessTokenManager;
    /**
     * currentAuth is the provider of the signed-in session; pendingAuth is the provider being
     * added or swapped in by a partner call, and it receives activity results first while it
     * exists.
     */
    private AuthProvider currentAuth;
    private AuthProvider pendingAuth;
    /**
     * Set from outside through setMultiAuthCandidate; it receives at most one activity result and
     * is then dropped.
     */
    private AuthProvider multiAuthCandidate;
    private LocalPushManager pushHelper;
    private PGSManager pgsManager;
    private BillingManager billingHelper;
    /**
     * Starts with empty strings, so popups report closed and openCoupon reports an unavailable URL
     * until requestNotice fills it.
     */
    private UrlConfig urls = new UrlConfig();
    private SessionMonitorTask monitorTask;
    /**
     * The most recent failed result seen by the tryNextAuth chain; it is reported when every
     * provider fails and the config says there was no earlier login.
     */
    private MocaaApiResult lastResult;
    private MocaaListener.DeepLinkListener deepLinkListener = null;
    /**
     * A deep link that arrived while no listener was set; it is kept until setDeepLinkListener
     * delivers it.
     */
    private Map<String, Object> pendingParams = null;
    /**
     * Marks that a provider in the current tryNextAuth run succeeded, so reaching the end of the
     * list reports nothing more.
     */
    private boolean loginCompleted = false;

    /**
     * Runs the section parsers in a fixed order and turns the first JSONException into a return
     * value, so the caller can report a parse error without a throw. A failure stops the remaining
     * parsers, but entries the earlier ones wrote to the config bundle stay in it. For example, a
     * google_play_game_service section without client_id stops the parse before push, auth, log
     * and store settings are read. Because applyLogConfig reads log_level with getInt, a response
     * without that key also returns an exception.
     */
    private JSONException applyServerConfig(JSONObject config) {
        try {
            applyGooglePlayConfig(config);
            applyPushConfig(config);
            applyWelbelorGlobalAuth(config);
            applyNaverAuth(config);
            applyWelbelorKrAuth(config);
            applyOneStoreConfig(config);
            applyLogConfig(config);
            applyLineAuth(config);
            applyTwitterAuth(config);
            applyWelbelorJpAuth(config);
        } catch (JSONException e) {
            return e;
        }

        return null;
    }

    /**
     * Opens a WebView popup through HostActivity. An empty or null URL closes at once through
     * onClosed, so callers always get a callback even before the URL set has loaded.
     */
    private void openPopup(Activity activity, final MocaaListener.PopupListener listener, String url, HashMap<String, String> property, boolean isTopFrame, boolean isBottomFrame, boolean isDoNotOpenAgain, boolean isDoNotOpenToday, boolean isScrollTop) {
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onClosed();
            }
            return;
        }

        HostActivity.setPopupListener(listener);

        Intent hostIntent = new Intent(activity, HostActivity.class);
        hostIntent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
        hostIntent.putExtra("kKEY_URL", url);
        hostIntent.putExtra("kKEY_USE_TOP_FRAME", isTopFrame);
        hostIntent.putExtra("kKEY_USE_BOTTOM_FRAME", isBottomFrame);
        hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", isDoNotOpenAgain);
        hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", isDoNotOpenToday);
        hostIntent.putExtra("kKEY_USE_USE_SCROLL_TOP", isScrollTop);
        // The optional property map travels as a Serializable extra; this is the only difference
        // from the overload below.
        hostIntent.putExtra("kKEY_PROPERTY", property);
        activity.startActivity(hostIntent);
    }

    /**
     * Same as the overload above but sends no property extra; used for every popup type except
     * COMMUNITY.
     */
    private void openPopup(Activity activity, final MocaaListener.PopupListener listener, String url, boolean isTopFrame, boolean isBottomFrame, boolean isDoNotOpenAgain, boolean isDoNotOpenToday, boolean isScrollTop) {
        if (TextUtils.isEmpty(url)) {
            if (listener != null) {
                listener.onClosed();
            }
            return;
        }

        HostActivity.setPopupListener(listener);

        Intent hostIntent = new Intent(activity, HostActivity.class);
        hostIntent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_POPUP);
        hostIntent.putExtra("kKEY_URL", url);
        hostIntent.putExtra("kKEY_USE_TOP_FRAME", isTopFrame);
        hostIntent.putExtra("kKEY_USE_BOTTOM_FRAME", isBottomFrame);
        hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_AGAIN", isDoNotOpenAgain);
        hostIntent.putExtra("kKEY_USE_DO_NOT_OPEN_TODAY", isDoNotOpenToday);
        hostIntent.putExtra("kKEY_USE_USE_SCROLL_TOP", isScrollTop);
        activity.startActivity(hostIntent);
    }

    /**
     * Puts each banner's Bundle into the intent under that banner's name, plus an ordered array of
     * those names that HostActivity uses to find them. If two banners share a name, the later
     * Bundle replaces the earlier extra, but the name appears twice in the array.
     */
    private void showBanners(Activity activity, List<MocaaBannerInfo> bannerList, final MocaaListener.PopupListener listener) {
        HostActivity.setPopupListener(listener);

        Intent hostIntent = new Intent(activity, HostActivity.class);
        hostIntent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_BANNER);

        ArrayList<String> bannerNames = new ArrayList<>();

        for (MocaaBannerInfo info : bannerList) {
            Bundle bundle = info.toBundle();
            bannerNames.add(info.getBannerName());
            hostIntent.putExtra(info.getBannerName(), bundle);
        }

        hostIntent.putExtra("kKEY_BANNERNAMES", bannerNames.toArray(new String[bannerNames.size()]));

        activity.startActivity(hostIntent);
    }

    /**
     * Tries the providers in authList one after another, starting at index and moving on only
     * after the previous login calls back. A failure records lastResult and recurses with the next
     * index. A success reports to the listener and recurses with authList.size() so the chain
     * ends. For example, with [A, B], if A fails and B succeeds, the caller gets B's result once;
     * if both fail, the caller gets NEED_LOGIN_POPUP when the config says there was an earlier
     * login, otherwise B's failure.
     */
    private void tryNextAuth(final Activity activity, final Vector<AuthProvider> authList, final int index, final MocaaListener.LoginApiListener listener) {
        // Past the end of the list; the listener is called here only when no provider succeeded in
        // this run.
        if (index > authList.size() - 1) {
            if (!loginCompleted) {
                if (getConfig().getWasLogin()) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP), null, null);
                } else if (lastResult != null) {
                    listener.onResult(lastResult, null, null);
                } else {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
                }
            }
            return;
        }

        // Each attempt goes through login, which releases the previous currentAuth, so a failed
        // provider does not stay current when the next one is tried.
        login(activity, authList.get(index).getAuthType(), new MocaaListener.LoginApiListener() {
            // Each attempt builds its own listener, so nextIndex starts at that attempt's index
            // and ++ gives the following position.
            int nextIndex = index;

            @Override
            public void onResult(MocaaApiResult result, String userId, String email) {
                int next;
                if (result.getResultCode() != MocaaError.NO_ERROR) {
                    lastResult = result;
                    next = ++nextIndex;
                } else {
                    loginCompleted = true;
                    listener.onResult(result, userId, email);
                    next = authList.size(); // Do not try next
                }

                tryNextAuth(activity, authList, next, listener);
            }
        });
    }

    /**
     * Opens the customer-service popup with a single sign-on cookie already set in the WebView.
     * The current provider's token is sent as the Authorization header to the SSO endpoint for the
     * current server mode.
     */
    private void openWelbelorSsoPopup(Activity activity, final MocaaListener.PopupListener listener, final String url, final boolean isTopFrame, final boolean isBottomFrame, final boolean isDoNotOpenAgain, final boolean isDoNotOpenToday, final boolean isScrollTop) {
        if (null == currentAuth || null == config) {
            MocaaLog.logError(logTag, "invalid auth or not allocated config.");
            if (null != listener) {
                listener.onClosed();
            }
            return;
        }

        // SSO requires a current provider of type WELBELOR. Every failure path calls onClosed, so
        // the caller always gets a close callback.
        if (LoginProviderType.WELBELOR != currentAuth.getAuthType()) {
            MocaaLog.logError(logTag, "Login provider type is not WELBELOR.");
            if (null != listener) {
                listener.onClosed();
            }
            return;
        }

        final String welbelorSSOUrl = getWelbelorSSOUrl();
        // getToken is called with this method's activity argument, which may differ from the
        // activity stored by initialize.
        String header = currentAuth.getToken(activity);
        MocaaLog.logDebug(logTag, "reqeust WELBELOR SSO");
        try {
            HttpURLConnection connection = ConnectionFactory.createConnectionNonAuthApi(welbelorSSOUrl);
            connection.setRequestProperty("Authorization", header);

            HttpRequestSender requestSender = new HttpRequestSender();
            // Body encryption is turned off for this request only; the body is the plain form
            // string on the next call.
            requestSender.setIgnoreBodyCrypto(true);
            requestSender.request(connection, "providerCode=PRC001", new HttpRequestSender.RequestCallback() {
                @Override
                public void onRequestResult(int respCode, String responseString, Exception e) {
                    if (HttpURLConnection.HTTP_OK == respCode) {
                        // The Set-Cookie header from the SSO response goes into the WebView
                        // CookieManager for the SSO URL, so the popup WebView carries the
                        // signed-in session; the popup opens only after this step.
                        String setCookie = connection.getHeaderField("Set-Cookie");
                        CookieManager.getInstance().setCookie(welbelorSSOUrl, setCookie);
                        // The property map given to showPopup is not forwarded on this path.
                        openPopup(activity, listener, url, isTopFrame, isBottomFrame, isDoNotOpenAgain, isDoNotOpenToday, isScrollTop);
                    } else {
                        MocaaLog.logError(logTag, "failed to request WELBELOR SSO.");
                        if (null != listener) {
                            listener.onClosed();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (null != listener) {
                listener.onClosed();
            }
        }
    }

    /**
     * Reads the optional welbelor_kr_auth section. If the section is missing, nothing happens. If
     * it is present, client_id, client_secret and client_callback_url are required, and getString
     * throws if any is absent. The values are stored as a nested bundle under the WELBELOR
     * provider type name.
     */
    private void applyWelbelorKrAuth(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("welbelor_kr_auth");
        if (null == target) {
            return;
        }

        final String client_id = target.getString("client_id");
        final String client_secret = target.getString("client_secret");
        final String client_callback_url = target.getString("client_callback_url");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", client_id);
        bundle.putString("WELBELOR_CLIENT_SECRET", client_secret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", client_callback_url);
        getConfig().getConfigBundle().putBundle(LoginProviderType.WELBELOR.toString(), bundle);
    }

    /**
     * Same keys as the KR section, stored under the WELBELOR_GLOBAL provider type name, so each
     * region gets its own bundle with the same inner key names.
     */
    private void applyWelbelorGlobalAuth(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("welbelor_global_auth");
        if (null == target) {
            return;
        }

        final String client_id = target.getString("client_id");
        final String client_secret = target.getString("client_secret");
        final String client_callback_url = target.getString("client_callback_url");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", client_id);
        bundle.putString("WELBELOR_CLIENT_SECRET", client_secret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", client_callback_url);
        getConfig().getConfigBundle().putBundle(LoginProviderType.WELBELOR_GLOBAL.toString(), bundle);
    }

    /**
     * Naver also needs client_name, stored as NAVER_CLIENT_NAME; any of the four keys missing
     * makes applyServerConfig return an error.
     */
    private void applyNaverAuth(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("naver_auth");
        if (null == target) {
            return;
        }

        final String naver_id = target.getString("client_id");
        final String naver_secret = target.getString("client_secret");
        final String naver_callback_url = target.getString("client_callback_url");
        final String naver_display_name = target.getString("client_name");
        Bundle bundle = new Bundle();
        bundle.putString("NAVER_CLIENT_ID", naver_id);
        bundle.putString("NAVER_CLIENT_SECRET", naver_secret);
        bundle.putString("NAVER_CLIENT_NAME", naver_display_name);
        bundle.putString("NAVER_CLIENT_CALLBACK_URL", naver_callback_url);
        getConfig().getConfigBundle().putBundle(LoginProviderType.NAVER.toString(), bundle);
    }

    /**
     * The push section's "gcm" value becomes PUSH_SENDER_ID in the top-level config bundle, not in
     * a nested bundle.
     */
    private void applyPushConfig(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("push_notification");
        if (null == target) {
            return;
        }

        final String sender_id = target.getString("gcm");
        getConfig().getConfigBundle().putString("PUSH_SENDER_ID", sender_id);
    }

    /**
     * Stores GOOGLE_CLIENT_ID in the top-level bundle; initialize later creates the Play Games
     * manager only when this value is non-empty.
     */
    private void applyGooglePlayConfig(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("google_play_game_service");
        if (null == target) {
            return;
        }

        final String client_id = target.getString("client_id");
        getConfig().getConfigBundle().putString("GOOGLE_CLIENT_ID", client_id);
    }

    /**
     * Unlike the other sections, missing keys here fall back to "" through optString, so a
     * one_store section never makes the parse fail.
     */
    private void applyOneStoreConfig(JSONObject config) throws JSONException {
        JSONObject target = config.optJSONObject("one_store");
        if (null == target) {
            return;
        }

        final String public_key = target.optString("public_key", "");
        final String app_id = target.optString("app_id", "");

        Bundle oneStoreBundle = new Bundle();
        oneStoreBundle.putString("ONESTORE_APP_ID", app_id);
        oneStoreBundle.putString("ONESTORE_PUBLIC_KEY", public_key);
        getConfig().getConfigBundle().putBundle("onestore", oneStoreBundle);
    }

    /**
     * log_level is required; sendGameLog later reads it and drops game logs at level 10 or above.
     */
    private void applyLogConfig(JSONObject config) throws JSONException {
        Bundle bundle = getConfig().getConfigBundle();
        bundle.putInt("MOCAA_LOG_LEVEL", config.getInt("log_level"));
        // A missing or unreadable is_multilogin does not fail the parse; multi-auth is then turned
        // off.
        try {
            boolean allowMulti = config.getBoolean("is_multilogin");
            bundle.putBoolean("MOCAA_ALLOW_MULTI_AUTH", allowMulti);
        } catch (JSONException e) {
            bundle.putBoolean("MOCAA_ALLOW_MULTI_AUTH", false);
        }
    }

    /**
     * LINE keeps only the client id, stored as LINE_CHANNEL_ID.
     */
    private void applyLineAuth(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("line_auth");
        if (null == target) {
            return;
        }

        final String client_id = target.getString("client_id");
        Bundle bundle = new Bundle();
        bundle.putString("LINE_CHANNEL_ID", client_id);
        getConfig().getConfigBundle().putBundle(LoginProviderType.LINE.toString(), bundle);
    }

    /**
     * The server's client id and secret are stored under the consumer key and consumer secret
     * names.
     */
    private void applyTwitterAuth(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("twitter_auth");
        if (null == target) {
            return;
        }

        final String client_id = target.getString("client_id");
        final String client_secret = target.getString("client_secret");
        Bundle bundle = new Bundle();
        bundle.putString("CONSUMER_KEY", client_id);
        bundle.putString("CONSUMER_SECRET", client_secret);
        getConfig().getConfigBundle().putBundle(LoginProviderType.TWITTER.toString(), bundle);
    }

    /**
     * Same keys as the KR section, stored under the WELBELOR_JP provider type name.
     */
    private void applyWelbelorJpAuth(JSONObject config) throws JSONException {
        final JSONObject target = config.optJSONObject("welbelor_jp_auth");
        if (null == target) {
            return;
        }

        final String client_id = target.getString("client_id");
        final String client_secret = target.getString("client_secret");
        final String client_callback_url = target.getString("client_callback_url");
        Bundle bundle = new Bundle();
        bundle.putString("WELBELOR_CLIENT_ID", client_id);
        bundle.putString("WELBELOR_CLIENT_SECRET", client_secret);
        bundle.putString("WELBELOR_CLIENT_CALLBACK_URL", client_callback_url);
        getConfig().getConfigBundle().putBundle(LoginProviderType.WELBELOR_JP.toString(), bundle);
    }

    /**
     * Stops any running monitor before starting a new one, so each core runs at most one monitor;
     * the lock is shared with stopSessionMonitoring. executeOnExecutor with the thread pool keeps
     * the endless loop from holding up AsyncTasks queued on the default serial executor.
     */
    private void startSessionMonitoring() {
        synchronized (this) {
            stopSessionMonitoring();
            monitorTask = new SessionMonitorTask();
            monitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Static nested task, so it reaches the SDK through MocaaSDK.getSdk() rather than an outer
     * instance, and it ends by itself once that SDK or its config is null, for example after
     * onDestroy.
     */
    private static class SessionMonitorTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            MocaaLog.logDebug(apiLogType, "Start Session Monitoring");
            while (true) {
                MocaaLog.logDebug(apiLogType, "Session Monitoring Running....");
                try {
                    // cancel(true) interrupts this sleep; the catch below swallows the
                    // InterruptedException, so the loop exits at the isCancelled check after the
                    // next full sleep.
                    Thread.sleep(5000);
                    if (this.isCancelled()) {
                        break;
                    }

                    final MocaaCore sdk = MocaaSDK.getSdk();

                    if (null == sdk || null == sdk.getConfig()) {
                        return 0;
                    }

                    long lastSentSessionTime = sdk.getConfig().getLastSentSessionTime();
                    // A session request is sent only when at least 15 s have passed since the time
                    // the config reports: with the last send 12 s ago the cycle logs Skip, and at
                    // 16 s it sends.
                    if (System.currentTimeMillis() - lastSentSessionTime < 15 * 1000) {
                        MocaaLog.logDebug(apiLogType, "Skip...");
                    } else {
                        LogRequestFactory.makeSessionMonitorRequest(new MocaaListener.ApiListener() {
                            @Override
                            public void onResult(MocaaApiResult result) {
                                MocaaLog.logDebug(apiLogType, "Sent Monitoring Request");
                            }
                        }).request();
                    }
                } catch (Exception e) {
                    // keep monitoring on the next cycle
                }
            }
            MocaaLog.logDebug(apiLogType, "Stop Session Monitoring");
            return 0;
        }
    }

    /**
     * Package-private, so instances are made only inside this package.
     */
    MocaaCore() {
    }

    AccessTokenManager getAccessTokenManager() {
        return this.accessTokenManager;
    }

    void setGameAccountNo(int no) {
        this.gameAccountNo = no;
    }

    /**
     * Treats the launching intent like a push tap, with no listener to report to.
     */
    void handleLaunchIntent(Activity activity) {
        handlePushIntent(activity, activity.getIntent(), null);
    }

    /**
     * Routes an activity result to one auth provider: pendingAuth if a partner call is in
     * progress, otherwise the current provider. When multi-auth is on, a set candidate gets the
     * result first and is cleared. Nothing is routed to auth when there is no current provider,
     * even if pendingAuth is set. Billing and Play Games get every result regardless.
     */
    void dispatchActivityResult(Activity activity, int req, int res, Intent intent) {
        if (null != getCurrentAuth()) {
            AuthProvider targetAuth = pendingAuth;
            if (null == targetAuth) {
                if (config.getAllowMultiAuth() && null != multiAuthCandidate) {
                    multiAuthCandidate.onActivityResult(activity, req, res, intent);
                    multiAuthCandidate = null;
                }
                targetAuth = getCurrentAuth();
            }
            targetAuth.onActivityResult(activity, req, res, intent);
        }

        if (null != billingHelper) {
            billingHelper.onActivityResult(activity, req, res, intent);
        }

        if (null != pgsManager) {
            pgsManager.onActivityResult(activity, req, res, intent);
        }
    }

    void logoutWithProvider(Activity activity, int accountNo, LoginProviderType type, MocaaListener.ApiListener listener) {
        // Builds a new provider of the given type for the logout request, rather than using
        // currentAuth.
        PartnerRequestFactory.makeLogoutRequest(activity, accountNo, AuthFactory.createAuth(activity, type), listener).request();
    }

    void logout(Activity activity, int accountNo, MocaaListener.ApiListener listener) {
        PartnerRequestFactory.makeLogoutRequest(activity, accountNo, listener).request();
    }

    /**
     * The three checks report the same NOT_AVAILABLE code, so a caller cannot tell from the result
     * which precondition failed.
     */
    void loadPartner(Activity activity, int accountNo, MocaaListener.LoadPartnerListener listener) {
        if (!getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        if (null == currentAuth) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        if (null == pendingAuth) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        PartnerRequestFactory.makeLoadPartnerRequest(activity, accountNo, getCurrentAuth(), pendingAuth, listener).request();
    }

    void updateDevice(Activity activity, int accountNo, String pinId, MocaaListener.ApiListener listener) {
        RequestFactory.makeUpdateDeviceRequest(activity, accountNo, pinId, listener).request();
    }

    /**
     * Needs a coupon URL from requestNotice; before that, or when the server sent none, the
     * listener gets SDK_NOT_AVAILABLE_URL and no screen opens.
     */
    void openCoupon(Activity activity, int couponNonce, HashMap<String, String> property, final MocaaListener.CouponListener listener) {
        if (TextUtils.isEmpty(urls.couponUrl)) {
            listener.onResult(MocaaCouponResult.resultFromErrorCode(MocaaError.SDK_NOT_AVAILABLE_URL));
            return;
        }

        HostActivity.setCouponListener(listener);
        Intent hostIntent = new Intent(activity, HostActivity.class);
        hostIntent.putExtra("kKEY_VIEWTYPE", HostActivity.kTYPE_COUPON);
        hostIntent.putExtra("kKEY_URL", urls.couponUrl);
        hostIntent.putExtra("kKEY_COUPON_NONCE", couponNonce);
        hostIntent.putExtra("kKEY_PROPERTY", property);
        activity.startActivity(hostIntent);
    }

    /**
     * Reports that a push was opened. The data comes from the intent's extras bundle, or else from
     * values kept in this activity's private preferences under the same keys. A local push id in
     * the extras means a local notification: the id is removed from the push helper, and no open
     * log, badge reset or deep link follows.
     */
    void handlePushIntent(Activity activity, Intent intent, MocaaListener.ApiListener listener) {
        int pushNo = 0;
        String localPushId = "";
        String deepLink = null;
        int game_account_no = 0;
        Bundle pushExtra = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
        if (null != pushExtra) {
            pushNo = pushExtra.getInt("push_no", 0);
            localPushId = pushExtra.getString("push_id", "");
            deepLink = pushExtra.getString("deep_link", null);
            game_account_no = pushExtra.getInt("game_account_no", 0);
        }

        if (!localPushId.isEmpty()) {
            // is localpush
            getPushHelper().removeLocalPushId(localPushId);
            return;
        }

        // With no push number in the intent, the saved preference values are used and then reset,
        // so a stored push is reported only once. For example, prefs push_no 7 with deep_link set
        // sends an open log for 7, resets the prefs and forwards the link.
        if (0 == pushNo) {
            SharedPreferences preferences = activity.getPreferences(Activity.MODE_PRIVATE);
            pushNo = preferences.getInt("push_no", 0);
            deepLink = preferences.getString("deep_link", null);
            game_account_no = preferences.getInt("game_account_no", 0);

            // No push from either source: the listener, if any, gets SDK_PUSH_NO_PUSHINFO and no
            // badge reset happens.
            if (0 == pushNo) {
                if (null != listener) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                }
                return;
            }
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt("push_no", 0);
            edit.putString("deep_link", null);
            edit.putInt("game_account_no", 0);
            // commit writes synchronously, so the reset is on disk before the open log request
            // starts.
            edit.commit();
        }
        RequestFactory.makeOpenLogRequest(activity, pushNo, listener).request();
        // Clears the launcher badge for this activity's class after any opened push.
        MocaaUtils.sendBadgeCount(activity, activity.getClass().getName(), 0);

        // The deep link is stored even with no listener yet; handleDeepLink holds it until
        // setDeepLinkListener.
        if (null != deepLink) {
            final Map<String, Object> params = new HashMap<>();
            params.put("deep_link", deepLink);
            params.put("game_account_no", game_account_no);
            handleDeepLink(params);
        }
    }

    /**
     * Links another provider to the signed-in account. It needs a current provider and multi-auth,
     * and rejects a type already among the saved providers. The saved list is read with the
     * activity from initialize, not this call's activity.
     */
    void addPartner(Activity activity, final LoginProviderType type, final MocaaListener.ApiListener listener) {
        if (null == currentAuth) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
            return;
        }

        if (!getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED));
            return;
        }

        Vector<AuthProvider> savedAuths = getConfig().getMultiLogin(this.activity);
        if (!savedAuths.isEmpty()) {
            for (AuthProvider auth : savedAuths) {
                if (auth.getAuthType() == type) {
                    listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_ALREADY_LOGIN));
                    return;
                }
            }
        }
        // Releases any earlier pending provider first, so at most one partner call holds
        // pendingAuth.
        releaseCandidate();
        pendingAuth = AuthFactory.createAuth(activity, type);
        PartnerRequestFactory.makeAddPartnerRequest(activity, getCurrentAuth(), pendingAuth, listener).request();
    }

    /**
     * Always releases and recreates currentAuth, so the null check below is always true. The new
     * provider is marked with setPersistLogin(true); loginWithProvider does the same steps without
     * that call.
     */
    void login(Activity activity, final LoginProviderType type, final MocaaListener.LoginApiListener listener) {
        if (null != currentAuth) {
            currentAuth.release();
            currentAuth = null;
        }

        // A partner call in progress is abandoned: its pending provider is released.
        releaseCandidate();

        if (null == currentAuth) {
            currentAuth = AuthFactory.createAuth(activity, type);
            currentAuth.setPersistLogin(true);
        }
        PartnerRequestFactory.makeLoginRequest(activity, getCurrentAuth(), listener).request();
    }

    void consumeItem(Activity activity, MocaaBillingResult result, MocaaListener.PurchaseListener listener) {
        // billingHelper exists only between initialize and onDestroy.
        billingHelper.consumedItem(activity, result, listener);
    }

    void registerDevice(Activity activity, MocaaListener.ApiListener listener) {
        RequestFactory.makeRegistDeviceRequest(activity, listener).request();
    }

    void cancelPartner(Activity activity, MocaaListener.CancelPartnerListener listener) {
        if (!getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        if (null == pendingAuth) {
            listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        PartnerRequestFactory.makeCancelPartnerRequest(activity, pendingAuth, listener).request();
    }

    void setDeepLinkListener(Activity activity, final MocaaListener.DeepLinkListener listener) {
        deepLinkListener = listener;
        // Delivers a deep link that arrived before any listener was set; with nothing pending it
        // returns at once.
        handleDeepLink(null); // call one time for check remained work
    }

    void forceConsumeAll(Activity activity, MocaaListener.ForceConsumeAllProductsListener listener) {
        // Like consumeItem, this needs the billing manager created by initialize.
        billingHelper.forceConsumeAllItems(activity, listener);
    }

    /**
     * Loads the notice data that carries server settings, popup URLs and maintenance state. A
     * transport or API error is passed on with its code. A non-zero return_code is reported as
     * success with no maintenance, and no settings or URLs are applied.
     */
    void requestNotice(final Activity activity, final MocaaListener.InitializeListener listener) {
        ContentRequestFactory.makeNoticeRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                if (result.getResultCode() != MocaaError.NO_ERROR) {
                    listener.onResult(MocaaResult.resultFromError(result.getResultCode(), result.getErrorDescription()), false, null);
                    return;
                }
                if (result.getResponse().optInt("return_code") == MocaaError.NO_ERROR) {
                    boolean isMaintenance = false;
                    String maintenanceMessage = null;
                    JSONObject json = result.getResponse();
                    // A parse error stops before URLs and maintenance are read, but settings
                    // written by the earlier section parsers stay in the config bundle.
                    if (null != applyServerConfig(json)) {
                        listener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PARSE_ERROR), isMaintenance, maintenanceMessage);
                        return;
                    }

                    // optString gives "" for missing keys, so a missing URL makes that popup close
                    // at once instead of opening.
                    JSONObject linkInfo = json.optJSONObject("url");
                    if (null != linkInfo) {
                        urls.noticeUrl = linkInfo.optString("notice_url");
                        urls.eventUrl = linkInfo.optString("event_url");
                        urls.csUrl = linkInfo.optString("cs_url");
                        urls.faqUrl = linkInfo.optString("faq_url");
                        urls.couponUrl = linkInfo.optString("coupon_url");
                        urls.postboxUrl = linkInfo.optString("post_url");
                        // noticeLink is read from the same notice_url key; showPopup uses it for
                        // the COMMUNITY type.
                        urls.noticeLink = linkInfo.optString("notice_url");
                        // The policy entries are objects keyed by language code; getPolicyJson
                        // reads them.
                        urls.servicePolicyUrl = linkInfo.optJSONObject("service_policy_url");
                        urls.privacyPolicyUrl = linkInfo.optJSONObject("privacy_policy_url");
                        urls.languageCode = linkInfo.optString("language_code");
                    }
                    // Without a maintenance object the result reports no maintenance and a null
                    // message.
                    JSONObject maintenance = json.optJSONObject("maintenance");
                    if (null != maintenance) {
                        isMaintenance = maintenance.optBoolean("is_open");
                        maintenanceMessage = maintenance.optString("message");
                    }

                    listener.onResult(MocaaResult.Success, isMaintenance, maintenanceMessage);
                } else {
                    listener.onResult(MocaaResult.Success, false, null);
                }
            }
        }).request();
    }

    /**
     * When the Play Games manager was never created, this and the other achievement and
     * leaderboard calls do nothing, and no listener is called.
     */
    void loadAchievements(final Activity activity, MocaaListener.LoadAchievementsListener listener) {
        if (null != pgsManager) {
            pgsManager.getAchievements().load(activity, listener);
        }
    }

    /**
     * Signs in again without user input. With multi-auth off, it retries only the last provider
     * type the config stores; with it on, it tries the saved providers in turn through
     * tryNextAuth. The multi-auth path goes through login, which sets persist login, while the
     * single-provider path uses loginWithProvider, which does not.
     */
    void loginWithLastProvider(final Activity activity, final MocaaListener.LoginApiListener loginApiListener) {
        ClientConfig config = getConfig();

        LoginProviderType lastType = config.getLastLoginAuthType();
        if (!config.getAllowMultiAuth()) {
            if (LoginProviderType.NULL == lastType) {
                loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
                return;
            }

            // Play Games is retried only when the stored service state is neither not-using nor
            // user-canceled; otherwise the caller gets NOT_AVAILABLE.
            if (LoginProviderType.GOOGLE_PLAY_GAME_SERVICES == lastType) {
                GetPlayGameServiceType service_type = config.getPlayGameServiceType();
                if (service_type == GetPlayGameServiceType.NotUsing || service_type == GetPlayGameServiceType.UserCanceled) {
                    loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE), null, null);
                    return;
                }
            }
            loginWithProvider(activity, lastType, loginApiListener);
            return;
        }

        Vector<AuthProvider> savedAuths = config.getMultiLogin(this.activity);
        Vector<AuthProvider> authList = new Vector<>();
        // Play Games is moved to the front when usable and dropped when not; other providers keep
        // their saved order. For example, saved [LINE, PGS, TWITTER] with Play Games usable gives
        // [PGS, LINE, TWITTER].
        for (AuthProvider p : savedAuths) {
            if (p.getAuthType() != LoginProviderType.GOOGLE_PLAY_GAME_SERVICES) {
                authList.add(p);
                continue;
            }
            GetPlayGameServiceType service_type = config.getPlayGameServiceType();
            if (service_type != GetPlayGameServiceType.NotUsing && service_type != GetPlayGameServiceType.UserCanceled) {
                authList.add(0, p);
            }
        }

        // No provider left to try: NEED_LOGIN_POPUP when the config records an earlier login,
        // otherwise NO_AUTOLOGIN.
        if (authList.size() < 1) {
            if (config.getWasLogin()) {
                loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP), null, null);
                return;
            }
            loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
            return;
        }

        // Each run starts with no success yet, so an earlier run's success does not hold back
        // this run's result.
        loginCompleted = false;
        tryNextAuth(activity, authList, 0, new MocaaListener.LoginApiListener() {
            @Override
            public void onResult(MocaaApiResult result, String userId, String email) {
                // any code other than success, no previous login or previously canceled is mapped to one of the latter two
                int code = result.getResultCode();
                if (code != MocaaError.NO_ERROR &&
                        code != MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN &&
                        code != MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP) {
                    MocaaLog.logException(logTag, "Uncategoraze ErrorCode = " + result.getResultCode());
                    // The replacement code follows the same earlier-login rule as the empty-list
                    // case above, and the user id and email are null.
                    if (getConfig().getWasLogin()) {
                        loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NEED_LOGIN_POPUP), null, null);
                    } else {
                        loginApiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NO_AUTOLOGIN), null, null);
                    }
                    return;
                }
                loginApiListener.onResult(result, userId, email);
            }
        });
    }

    /**
     * Requests the banner list and shows it in HostActivity. Any error, or a total_count of zero
     * or less, closes at once through onClosed.
     */
    void showBannerPopup(final Activity activity, MocaaListener.PopupListener listener) {
        ContentRequestFactory.makeBannerRequest(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                if (result.getResultCode() == MocaaError.NO_ERROR) {
                    JSONObject json = result.getResponse();
                    int totalCount = json.optInt("total_count");
                    if (totalCount > 0) {
                        JSONArray items = json.optJSONArray("items");

                        List<MocaaBannerInfo> bannerList = new ArrayList<>();
                        // Items that are not JSON objects are skipped, so the list can hold fewer
                        // banners than total_count.
                        for (int idx = 0; idx < items.length(); ++idx) {
                            JSONObject item = items.optJSONObject(idx);
                            if (null != item) {
                                int bannerId = item.optInt("banner_id");
                                String bannerCode = item.optString("banner_code");
                                String bannerType = item.optString("banner_type");
                                String bannerName = item.optString("banner_name");
                                String content = item.optString("content");
                                String link = item.optString("link");
                                boolean isCloseCheckbox = item.optBoolean("is_close_checkbox");
                                int priority = item.optInt("priority");
                                // Start and end dates are both the time of parsing.
                                Date startDate = new Date();
                                Date endDate = new Date();
                                MocaaBannerInfo banner = new MocaaBannerInfo(bannerId, bannerCode, bannerType, bannerName, content, link, startDate,
                                        endDate, isCloseCheckbox, priority);
                                bannerList.add(banner);
                            }
                        }

                        // Orders higher priority first: priorities 1, 3, 2 come out as 3, 2, 1.
                        Collections.sort(bannerList, new Comparator<MocaaBannerInfo>() {
                            @Override
                            public int compare(MocaaBannerInfo lhs, MocaaBannerInfo rhs) {
                                if (lhs.getPriority() < rhs.getPriority())
                                    return 1;
                                return -1;
                            }
                        });

                        showBanners(activity, bannerList, listener);
                        return;
                    }
                }
                listener.onClosed();
            }
        }).request();
    }

    void getUnconsumedItems(Activity activity, MocaaListener.UnconsumedListener listener) {
        billingHelper.unconsumedItems(activity, listener);
    }

    void showLeaderboard(Activity activity, String leaderboardId) {
        if (null != pgsManager) {
            pgsManager.getLeaderboard().show(activity, leaderboardId, null);
        }
    }

    void registerTag(Activity activity, String tagName, MocaaListener.ApiListener listener) {
        RequestFactory.makeRegistTagRequest(activity, tagName, listener).request();
    }

    void setBillingStore(Activity activity, String store, MocaaListener.SetBillingStoreListener listener) {
        // Goes through getBillingHelper, so it needs the manager created by initialize.
        getBillingHelper().setStoreType(activity, store, listener);
    }

    void uploadBinary(Activity activity, String fileName, String data, MocaaListener.ApiListener listener) {
        UploadRequestFactory.makeUploadBinaryRequest(activity, fileName, data, listener).request();
    }

    /**
     * delaySeconds and userData are passed through to the push helper unchanged.
     */
    void setLocalPush(Activity activity, String pushId, String title, String message, int delaySeconds, String userData, MocaaListener.ApiListener listener) {
        getPushHelper().setLocalPushNotification(activity, pushId, title, message, delaySeconds, userData, listener);
    }

    /**
     * Drops game logs without calling the listener when the config is gone or the server log level
     * is 10 or above. Levels 10 and 20 drop; 5 sends. getInt gives 0 when the server never sent a
     * level, so logs are then sent.
     */
    void sendGameLog(Activity activity, String logId, String barcode, String actionCode, MocaaListener.ApiListener listener) {
        ClientConfig config = getConfig();
        if (null == config) {
            return;
        }

        int level = config.getConfigBundle().getInt("MOCAA_LOG_LEVEL");
        if (10 <= level) {
            return;
        }

        LogRequestFactory.makeGameLogRequest(activity, logId, barcode, actionCode, listener).request();
    }

    void purchaseItem(Activity activity, String productNo, String extraParam, String optionParam, MocaaListener.PurchaseListener listener) {
        billingHelper.purchaseItem(activity, productNo, extraParam, optionParam, listener);
    }

    void sendPlatformLog(Activity activity, JSONObject content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        LogRequestFactory.makePlatformLogRequest(activity, content, primaryCode, secondaryCode, listener).request();
    }

    void setPushNotification(Activity activity, boolean pushAllowed, boolean gamePushAllowed, boolean nightPushAllowed, boolean customPushAllowed, MocaaListener.ApiListener listener) {
        RequestFactory.makeSetPushNotificationRequest(activity, pushAllowed, gamePushAllowed, nightPushAllowed, customPushAllowed, listener).request();
    }

    /**
     * Shortcut with both do-not-open flags false.
     */
    void showPopup(MocaaSDK.PopupType popupType, Activity activity, HashMap<String, String> property, MocaaListener.PopupListener listener) {
        showPopup(popupType, activity, false, false, property, listener);
    }

    /**
     * Picks the URL and frame flags for each popup type. CS may go through single sign-on, BANNER
     * fetches its content from the server, and COUPON is rejected because coupons open through
     * openCoupon. Only COMMUNITY forwards the property map. An unlisted type returns without
     * calling the listener.
     */
    void showPopup(MocaaSDK.PopupType popupType, Activity activity, boolean isDoNotOpenAgain, boolean isDoNotOpenToday, HashMap<String, String> property, MocaaListener.PopupListener listener) {
        String url;
        boolean isTopFrame, isBottomFrame, isScrollTop;
        switch (popupType) {
            case NOTICE:
                url = urls.noticeUrl;
                isTopFrame = true;
                isBottomFrame = false;
                isScrollTop = true;
                break;
            case EVENT:
                url = urls.eventUrl;
                isTopFrame = false;
                isBottomFrame = true;
                isScrollTop = false;
                break;
            case CS:
                // getUseWelbelorSSO is read from config, so this type needs initialize to have
                // run.
                if (config.getUseWelbelorSSO()) {
                    openWelbelorSsoPopup(activity,
                            listener,
                            urls.csUrl,
                            /* isTopFrame */true,
                            /* isBottomFrame */false,
                            isDoNotOpenAgain,
                            isDoNotOpenToday,
                            /* isScrollTop */false);
                    return;
                }
                url = urls.csUrl;
                isTopFrame = true;
                isBottomFrame = false;
                isScrollTop = true;
                break;
            case FAQ:
                url = urls.faqUrl;
                isTopFrame = true;
                isBottomFrame = false;
                isScrollTop = true;
                break;
            case COUPON:
                throw new IllegalArgumentException();
            case BANNER:
                showBannerPopup(activity, listener);
                return;
            case POSTBOX:
                url = urls.postboxUrl;
                isTopFrame = true;
                isBottomFrame = false;
                isScrollTop = true;
                break;
            case COMMUNITY:
                // COMMUNITY uses noticeLink, which requestNotice fills from the same notice_url as
                // the notice popup.
                openPopup(activity, listener, urls.noticeLink, property, true, false, isDoNotOpenAgain, isDoNotOpenToday, false);
                return;
            default: {
                return;
            }
        }
        openPopup(activity, listener, url, isTopFrame, isBottomFrame, isDoNotOpenAgain, isDoNotOpenToday, isScrollTop);
    }

    void setCurrentAuth(AuthProvider auth) {
        this.currentAuth = auth;
    }

    void setPinId(String pinId) {
        this.pinId = pinId;
    }

    void incrementAchievement(String achievementId, int numSteps) {
        if (null != pgsManager) {
            pgsManager.getAchievements().incrementSteps(achievementId, numSteps, null);
        }
    }

    void submitLeaderboardScore(String leaderboardId, long score) {
        if (null != pgsManager) {
            pgsManager.getLeaderboard().submitScore(leaderboardId, score, null);
        }
    }

    void handleDeepLink(Map<String, Object> params) {
        if (null != params) {
            pendingParams = params;
        }
        try {
            if (null == deepLinkListener || null == pendingParams || !pendingParams.containsKey("deep_link")) {
                return;
            }
            int game_account_no = gameAccountNo;
            if (pendingParams.containsKey("game_account_no")) {
                // The cast expects an Integer, as handlePushIntent puts one; any other type
                // throws, is logged below, and the params stay pending.
                game_account_no = (Integer)(pendingParams.get("game_account_no"));
            }
            final int target_game_account_no = game_account_no;
            String target = pendingParams.get("deep_link").toString();
            // The prefix check ignores case, and anything not starting with the prefix is passed
            // on unchanged.
            if (target.toLowerCase().startsWith("wmp://deeplink#")) {
                target = target.substring("wmp://deeplink#".length());
            }
            final String target_deep_link = target;
            // Cleared before posting, so the same link is never delivered twice.
            pendingParams = null;

            // The listener runs on the UI thread of the activity from initialize, not on the
            // caller's thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deepLinkListener.onDeepLinkRequest(target_game_account_no, target_deep_link);
                }
            });
        } catch (Exception e) {
            MocaaLog.logError(logTag, e.toString());
        }
    }

    /**
     * Signs out locally: releases the current provider and clears the pin id and account number.
     * With resetLastLogin, the stored last provider becomes NULL, so a later single-provider
     * loginWithLastProvider reports NO_AUTOLOGIN. pendingAuth is not touched.
     */
    void clearSession(boolean resetLastLogin) {
        if (resetLastLogin) {
            config.setLastLoginAuthType(LoginProviderType.NULL);
        }

        if (null != currentAuth) {
            currentAuth.release();
            currentAuth = null;
        }
        setPinId("");
        setGameAccountNo(0);
    }

    LocalPushManager getPushHelper() {
        return pushHelper;
    }

    void setPushWakeUpDuration(int duration) {
        // The duration is in seconds; FcmService keeps the wake lock for milliseconds.
        FcmService.setPushWakeUpDurationTime(activity, duration * 1000);
    }

    /**
     * Forwards onStart to both providers, clears the launcher badge and restarts the session
     * monitor; onStop undoes the monitor part.
     */
    void onStart(Activity activity) {
        if (null != currentAuth) {
            currentAuth.onStart(activity);
        }
        if (null != pendingAuth) {
            pendingAuth.onStart(activity);
        }
        MocaaUtils.sendBadgeCount(activity, activity.getClass().getName(), 0);

        resumed = true;
        startSessionMonitoring();
    }

    void getMe(Activity activity, int accountNo, MocaaListener.ApiListener listener) {
        PartnerRequestFactory.makeMeRequest(activity, accountNo, listener).request();
    }

    /**
     * Same as login except that the new provider is not marked with setPersistLogin.
     */
    void loginWithProvider(Activity activity, final LoginProviderType type, final MocaaListener.LoginApiListener listener) {
        if (null != currentAuth) {
            currentAuth.release();
            currentAuth = null;
        }

        releaseCandidate();

        if (null == currentAuth) {
            currentAuth = AuthFactory.createAuth(activity, type);
        }
        PartnerRequestFactory.makeLoginRequest(activity, getCurrentAuth(), listener).request();
    }

    void deleteDevice(Activity activity, MocaaListener.ApiListener listener) {
        RequestFactory.makeDeleteDeviceRequest(activity, listener).request();
    }

    void deleteTag(Activity activity, String tagName, MocaaListener.ApiListener listener) {
        RequestFactory.makeDeleteTagRequest(activity, tagName, listener).request();
    }

    void sendSimplePlatformLog(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener listener) {
        LogRequestFactory.makePlatformLogRequest(activity, content, primaryCode, secondaryCode, listener).request();
    }

    void setMultiAuthCandidate(AuthProvider authProvider) {
        multiAuthCandidate = authProvider;
    }

    void unlockAchievement(String achievementId) {
        if(null != pgsManager) {
            pgsManager.getAchievements().unlock(achievementId, null);
        }
    }

    void setAchievementSteps(String achievementId, int numSteps) {
        if (null != pgsManager) {
            pgsManager.getAchievements().setSteps(achievementId, numSteps, null);
        }
    }

    AuthProvider getCurrentAuth() {
        return currentAuth;
    }

    /**
     * Returns the service and privacy policy URLs for a language, falling back to the server's
     * default language when the requested one is missing or empty. For example, servicePolicyUrl
     * {"en": "u1"} with languageCode "en" gives "u1" for a "ko" request.
     */
    JSONObject getPolicyJson (String langCode) {
        String servicePolicy = "";
        String privacyPolicy = "";
        try {
            UrlConfig url = this.urls;
            if (null != url) {
                if (null != url.servicePolicyUrl) {
                    servicePolicy = url.servicePolicyUrl.optString(langCode);
                    // optString returns "" for a missing key, so a length below 1 covers both a
                    // missing and an empty entry.
                    servicePolicy = servicePolicy.length() < 1 ? url.servicePolicyUrl.optString(url.languageCode) : servicePolicy;
                }

                if (null != url.privacyPolicyUrl) {
                    privacyPolicy = url.privacyPolicyUrl.optString(langCode);
                    privacyPolicy = privacyPolicy.length() < 1 ? url.privacyPolicyUrl.optString(url.languageCode) : privacyPolicy;
                }
            }
        } catch (Exception e) {
            MocaaLog.logError(logTag, e.toString());
        }
        JSONObject policy = new JSONObject();
        try {
            policy.put("servicePolicy", Strings.orEmpty(servicePolicy));
            policy.put("privacyPolicy", Strings.orEmpty(privacyPolicy));
        } catch (JSONException e) {
            MocaaLog.writePlatformLog(e.getLocalizedMessage(), MocaaLog.LogLevel.EXCEPTION, MocaaLog.LogCategory.CONTENT);
        }
        return policy;
    }

    /**
     * Unlike onPause and onResume, this reaches the pending provider too, and it stops the session
     * monitor.
     */
    void onStop(Activity activity) {
        if (null != currentAuth) {
            currentAuth.onStop(activity);
        }
        if (null != pendingAuth) {
            pendingAuth.onStop(activity);
        }
        resumed = false;
        stopSessionMonitoring();
    }

    void disconnect(Activity activity, int accountNo, MocaaListener.ApiListener listener) {
        PartnerRequestFactory.makeDisconnectRequest(activity, accountNo, listener).request();
    }

    /**
     * Starts swapping the signed-in provider for another type. It fails when nobody is signed in
     * or the type is the current one, reporting empty strings for user id and email. The new
     * provider waits in pendingAuth until promoteCandidate.
     */
    void changePartner(Activity activity, final LoginProviderType type, final MocaaListener.LoginApiListener listener) {
        if (null == currentAuth) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
            return;
        }

        if (getCurrentAuth().getAuthType() == type) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), "", "");
            return;
        }

        releaseCandidate();
        pendingAuth = AuthFactory.createAuth(activity, type);
        PartnerRequestFactory.makeChangePartnerRequest(activity, getCurrentAuth(), pendingAuth, listener).request();
    }

    void getLocalPushIds(Activity activity, MocaaListener.ApiListener listener) {
        getPushHelper().localPushIDList(activity, listener);
    }

    void updatePushNotification(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        RequestFactory.makeUpdatePushNotificationRequest(activity, pushId, listener).request();
    }

    BillingManager getBillingHelper() {
        return billingHelper;
    }

    void onPause(Activity activity) {
        if (null != currentAuth) {
            currentAuth.onPause(activity);
        }
    }

    void queryProducts(Activity activity, MocaaListener.ApiListener listener) {
        ProductQueryRequestFactory.makeProductQueryRequest(activity, listener).request();
    }

    void getPushNotification(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        RequestFactory.makeGetPushNotificationRequest(activity, pushId, listener).request();
    }

    String getPinId() {
        return pinId;
    }

    /**
     * Only the current provider gets onPause and onResume; a pending provider does not.
     */
    void onResume(Activity activity) {
        if (null != currentAuth) {
            currentAuth.onResume(activity);
        }
    }

    /**
     * Asks the maintenance helper first and falls back to the server maintenance request only when
     * the helper reports SDK_MAINTENANCE_IO_ERROR; any other result goes straight to the listener.
     * The server mode comes from config, so this needs initialize to have run.
     */
    void checkMaintenance(final Activity activity, final MocaaListener.ApiListener listener) {

        String serverMode = config.getServerMode();
        boolean live = "SERVER_LIVE".equals(serverMode);
        MocaaMaintenance maintenance = new MocaaMaintenance(live);
        maintenance.justCheck(config, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                int code = result.getResultCode();
                if (code == MocaaError.SDK_MAINTENANCE_IO_ERROR) {
                    ContentRequestFactory.makeMaintenanceRequest(activity, listener).request();
                } else {
                    listener.onResult(result);
                }
            }
        });
    }

    void cancelLocalPush(Activity activity, String pushId, MocaaListener.ApiListener listener) {
        getPushHelper().cancelLocalPushNotification(activity, pushId, listener);
    }

    /**
     * Same as clearSession with the last provider type also cleared.
     */
    void resetSession() {
        clearSession(true);
    }

    /**
     * Releases the auth providers, billing and push helpers and drops the config. Until initialize
     * runs again, calls that read the config or these helpers find null. A running session monitor
     * ends on its next cycle when it finds the SDK's config null.
     */
    void onDestroy(Activity activity) {
        if (null != currentAuth) {
            currentAuth.release();
        }

        if (null != pendingAuth) {
            pendingAuth.release();
        }

        if (null != multiAuthCandidate) {
            multiAuthCandidate = null;
        }

        if (null != billingHelper) {
            billingHelper.onDestroy(activity);
        }

        if (null != pushHelper) {
            pushHelper.release(activity);
        }

        currentAuth = null;
        accessTokenManager = null;
        config = null;
        pushHelper = null;
        billingHelper = null;
        resumed = false;
        deepLinkListener = null;
        pendingParams = null;
    }

    /**
     * Sign-in and sign-out go to the Play Games manager, which exists only when initialize saw a
     * successful push registration and a Google client id.
     */
    void connectPlayGameService(Activity activity, MocaaListener.ApiListener listener) {
        if (null != pgsManager) {
            pgsManager.getSignIn().signIn(activity, listener);
        }
    }

    /**
     * Makes the pending provider current once a partner call succeeds; with either one missing,
     * nothing changes.
     */
    void promoteCandidate() {
        if (null != getCurrentAuth() && null != pendingAuth) {
            currentAuth = pendingAuth;
            pendingAuth = null;
        }
    }

    void showAchievements(Activity activity) {
        if (null != pgsManager) {
            pgsManager.getAchievements().show(activity, null);
        }
    }

    void disconnectPlayGameService(Activity activity, MocaaListener.ApiListener listener) {
        if (null != pgsManager) {
            pgsManager.getSignIn().signOut(activity, listener);
        }
    }

    public ClientConfig getConfig() {
        return config;
    }

    public int getGameAccountNo() {
        return gameAccountNo;
    }

    /**
     * Picks the SSO host for the server mode: SERVER_ALPHA adds an alpha- prefix, SERVER_DEV adds
     * dev-, and any other mode uses the plain host.
     */
    public String getWelbelorSSOUrl() {
        String mode = config.getServerMode();
        boolean isAlpha = "SERVER_ALPHA".equals(mode);
        boolean isDev = "SERVER_DEV".equals(mode);

        return String.format("https://%smember.sso-portal.example/login/MobileOauth",
                isAlpha ? "alpha-" : isDev ? "dev-" : "");
    }

    /**
     * Popup and policy URLs from the notice response; every field starts empty, so the first use
     * before requestNotice is well defined.
     */
    private static class UrlConfig {
        String noticeUrl;
        String eventUrl;
        String csUrl;
        String faqUrl;
        String couponUrl;
        String postboxUrl;
        String noticeLink;
        JSONObject servicePolicyUrl;
        JSONObject privacyPolicyUrl;
        String languageCode;

        UrlConfig() {
            this.noticeUrl = "";
            this.eventUrl = "";
            this.csUrl = "";
            this.faqUrl = "";
            this.couponUrl = "";
            this.postboxUrl = "";
            this.noticeLink = "";
            this.servicePolicyUrl = new JSONObject();
            this.privacyPolicyUrl = new JSONObject();
            this.languageCode = "";
        }
    }

    /**
     * Releases and forgets the pending partner provider; safe to call when none is pending.
     */
    void releaseCandidate() {
        if (null != pendingAuth) {
            pendingAuth.release();
            pendingAuth = null;
        }
    }

    /**
     * Same preconditions and NOT_AVAILABLE code as loadPartner, reported through an ApiListener
     * instead.
     */
    void overwritePartner(Activity activity, MocaaListener.ApiListener listener) {
        if (!getConfig().getAllowMultiAuth()) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        if (null == currentAuth) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }

        if (null == pendingAuth) {
            listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE));
            return;
        }
        PartnerRequestFactory.makeOverwritePartnerRequest(activity, getCurrentAuth(), pendingAuth, listener).request();
    }

    /**
     * Sets up the core and reports once through listener. The activity is stored first because
     * later callbacks post to its UI thread. Setup exceptions are caught and reported on the
     * calling thread with initialized left unchanged.
     */
    public void initialize(Activity activity, Bundle config, final MocaaListener.InitializeListener listener) {
        try {
            this.activity = activity;
            FcmService.acquireToken();
            MocaaDevice.initialize(activity);
            this.config = new ClientConfig(activity, config);
            this.accessTokenManager = new AccessTokenManager(activity, this);
            this.pushHelper = new LocalPushManager(activity);
            boolean isLive = "SERVER_LIVE".equals(this.config.getServerMode());
            // Debug logging is turned on for every server mode except SERVER_LIVE.
            MocaaLog.initialize(!isLive);
            this.billingHelper = new BillingManager(this);
            this.billingHelper.initialize(activity);

            MocaaMaintenance maintenance = new MocaaMaintenance(isLive);
            maintenance.check(activity, this.config, new MocaaListener.InitializeListener() {
                @Override
                public void onResult(MocaaResult result, boolean isMaintenance, String maintenanceMessage) {
                    // A result that is neither an IO error nor maintenance goes to the listener on
                    // the UI thread, and initialization ends there. Notice loading, push
                    // registration and monitoring continue only after an IO error or a maintenance
                    // result.
                    if (result.getResultCode() != MocaaError.SDK_MAINTENANCE_IO_ERROR && !isMaintenance) {
                        MocaaCore.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(result, isMaintenance, maintenanceMessage);
                            }
                        });
                        return;
                    }
                    // The config value is in seconds; setPushWakeUpDuration converts it.
                    setPushWakeUpDuration(MocaaCore.this.config.getPushNotificationWakeUpDurationTime());
                    // The notice response fills the config bundle, including GOOGLE_CLIENT_ID,
                    // which the registration callback below reads.
                    requestNotice(activity, new MocaaListener.InitializeListener() {
                        @Override
                        public void onResult(MocaaResult noticeResult, boolean noticeMaintenance, String noticeMessage) {
                            // The launch push's open log goes out once the start call's access
                            // token is in place, so its body is encrypted with the token it sends.
                            handleLaunchIntent(activity);
                            pushHelper.registDevice(activity, new MocaaListener.PushRegistListener() {
                                @Override
                                public void onResult(MocaaResult pushResult, String registeredId) {
                                    // Play Games starts only when registration succeeded, returned
                                    // a non-empty id and the server sent a Google client id;
                                    // otherwise pgsManager stays null.
                                    if (pushResult.isSuccess()) {
                                        if (!TextUtils.isEmpty(registeredId)) {
                                            MocaaCore.this.config.setDeviceToken(registeredId);
                                            String id = MocaaCore.this.config.getConfigBundle().getString("GOOGLE_CLIENT_ID", "");
                                            if (id.length() > 0) {
                                                pgsManager = new PGSManager();
                                                pgsManager.initialize(activity, id);
                                            }
                                        }
                                    }
                                    // initialized follows the notice result, not the push result,
                                    // and the listener gets the notice values even when push
                                    // registration failed.
                                    initialized = noticeResult.isSuccess();
                                    listener.onResult(noticeResult, noticeMaintenance, noticeMessage);
                                    LogRequestFactory.makeDeviceLogRequest(activity, null).request();
                                }
                            });

                            // Starts right after device registration is requested, without waiting
                            // for its callback.
                            startSessionMonitoring();
                        }
                    });
                }
            });
        } catch (Exception e) {
            listener.onResult(MocaaResult.resultFromException(e), false, null);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    GoogleApiClient getGoogleApiClient() {
        // Always returns null.
        return null;
    }

    boolean isGoogleConnected()
    {
        return null != pgsManager && pgsManager.getSignIn().isConnected();
    }

    /**
     * Cancels with interruption and forgets the task under the same lock as
     * startSessionMonitoring; the loop exits at its next cancellation check.
     */
    public void stopSessionMonitoring() {
        synchronized (this) {
            if (null != monitorTask) {
                monitorTask.cancel(true);
                monitorTask = null;
            }
        }
    }
}
