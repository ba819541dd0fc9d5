package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry point over one shared MocaaCore instance. Most calls first check initialization,
 * report code 100109 to the listener when it fails, and return without touching the core. Calls
 * that take no listener skip that check and call getSdk() directly, so they must only run between
 * initialize and onDestroy. Otherwise they throw NullPointerException.
 */
public class MocaaSDK {
    public static final String SDK_VERSION = "3.3.0d";
    private static MocaaCore sSdkInstance;

    private static final String kHEADER_KEY_SERVICE_CODE = "X-WELBELOR-ServiceCode";
    private static final String kHEADER_KEY_PIN_ID = "X-WELBELOR-PinId";
    static final String kHEADER_KEY_UUID = "X-WELBELOR-UUID";
    private static final String kHEADER_KEY_PROVIDER_ID = "X-WELBELOR-ProviderId";
    private static final String kHEADER_KEY_PROVIDER_CODE = "X-WELBELOR-ProviderCode";
    static final String kHEADER_KEY_AUTHORIZATION = "X-WELBELOR-Authorization";
    private static final String kHEADER_KEY_STORE_TYPE = "X-WELBELOR-StoreType";
    private static final String kHEADER_KEY_GAME_ACCOUNT_NO = "X-WELBELOR-GameAccountNo";

    /*
     * public member functions
     */
    /**
     * MocaaSDK 초기화 <br/>
     * 이미 생성된 인스턴스가 있으면 제거한 뒤 새로 생성한다.
     *
     * @param activity            앱의 Activity
     * @param savedInstanceState  activity 의 bundle 정보
     * @param initializeListener  call back listener
     */
    public static void initialize(Activity activity, Bundle savedInstanceState, MocaaListener.InitializeListener initializeListener) {
        // Re-initializing replaces the existing instance. removeSdk stops the old core's session
        // monitoring first, so two cores never monitor at the same time.
        if (getSdk() != null) {
            removeSdk();
        }

        // The new core is published before its initialize runs, so getSdk() already returns it
        // during initialization. isInitialized() still stays false until the core itself reports
        // initialized.
        sSdkInstance = new MocaaCore();
        sSdkInstance.initialize(activity, savedInstanceState, initializeListener);
    }

    /**
     * 캐시된 디바이스 고유 ID(UUID)를 반환한다.
     *
     * @return 디바이스 고유 ID
     */
    public static String getUUID() {
        return MocaaDevice.getCachedUUID();
    }

    /**
     * 디바이스의 광고 식별자를 반환한다.
     *
     * @return 디바이스의 광고 식별자
     */
    public static String getADID() {
        return MocaaDevice.getAdvertisingId();
    }

    public static MocaaCore getSdk() {
        return sSdkInstance;
    }

    /**
     * Does nothing when no instance exists. Both initialize and onDestroy rely on that.
     */
    static void removeSdk() {
        if (sSdkInstance != null) {
            // Monitoring is stopped before the reference is dropped. Once the field is null,
            // nothing here can reach the old core to stop it.
            sSdkInstance.stopSessionMonitoring();
            sSdkInstance = null;
        }
    }

    /**
     * 디바이스의 국가 코드를 반환한다.
     *
     * @return 국가 코드값
     */
    public static String getCountryCode() {
        return MocaaDevice.getCountryCode();
    }

    /**
     * 디바이스의 언어 코드를 반환한다.
     *
     * @return 언어 코드값
     */
    public static String getLanguageCode() {
        return MocaaDevice.getLanguageCode();
    }

    /**
     * 로그인 파트너를 변경하는 함수
     *
     * @param activity              컨텍스트 Activity
     * @param loginProviderType  로그인 파트너 유형
     * @param loginListener      call back 함수
     */
    public static void changePartner(Activity activity, LoginProviderType loginProviderType, MocaaListener.LoginApiListener loginListener) {
        if (!MocaaSDK.isInitialized(loginListener)) return;
        getSdk().changePartner(activity, loginProviderType, loginListener);
    }

    public static void cancelPartner(final Activity activity, final MocaaListener.CancelPartnerListener cancelPartnerListener) {
        if (!MocaaSDK.isInitialized(cancelPartnerListener)) return;
        getSdk().cancelPartner(activity, cancelPartnerListener);
    }

    /**
     * 게임 계정에 로그인 파트너를 추가로 연결하는 함수
     *
     * @param activity 컨텍스트 activity
     * @param loginProviderType   로그인 파트너 유형
     * @param apiListener      call back 함수
     */
    public static void addPartner(Activity activity, LoginProviderType loginProviderType, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().addPartner(activity, loginProviderType, apiListener);
    }

    /**
     * 로그인 파트너 연결을 덮어쓰는 함수
     *
     * @param activity            컨텍스트 Activity
     * @param apiListener      call back 함수
     */
    public static void overwritePartner(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().overwritePartner(activity, apiListener);
    }

    /**
     * 지정한 로그인 파트너로 로그인하는 함수
     *
     * @param activity            컨텍스트 activity
     * @param loginProviderType   로그인 파트너 유형
     * @param loginApiListener    call back 함수
     */
    public static void login(Activity activity, LoginProviderType loginProviderType, MocaaListener.LoginApiListener loginApiListener) {
        if (!MocaaSDK.isInitialized(loginApiListener)) return;
        getSdk().loginWithProvider(activity, loginProviderType, loginApiListener);
    }

    /**
     * 저장된 로그인 정보로 로그인하는 함수
     *
     * @param activity 컨텍스트 activity
     * @param loginListener call back 함수
     */
    public static void persistLogin(Activity activity, final MocaaListener.LoginApiListener loginListener) {
        if (!MocaaSDK.isInitialized(loginListener)) return;
        getSdk().loginWithLastProvider(activity, loginListener);
    }

    /**
     * 결제 스토어를 설정하는 함수.<br/>
     * 값이 비어 있으면 오류 결과를 전달한다.
     *
     * @param activity     컨텍스트 activity
     * @param productType  빌링 타입
     * @param storeListener call back 함수
     */
    public static void setBillingStore(final Activity activity, String productType, MocaaListener.SetBillingStoreListener storeListener) {
        if (!MocaaSDK.isInitialized(storeListener)) return;
        // TextUtils.isEmpty treats null and "" the same. Either one ends the call with code
        // 100108, and the core is never called.
        if (TextUtils.isEmpty(productType)) {
            storeListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_PARAMETER_ERROR));
            return;
        }

        getSdk().setBillingStore(activity, productType, storeListener);
    }

    /**
     * 소비되지 않은 상품 목록을 가져오는 함수
     *
     * @param activity    컨텍스트 Activity
     * @param productListener   call back 함수
     */
    public static void unconsumedProducts(Activity activity, MocaaListener.UnconsumedListener productListener) {
        if (!MocaaSDK.isInitialized(productListener)) return;
        getSdk().getUnconsumedItems(activity, productListener);
    }

    /**
     * 결제 결과의 상품을 소비 처리하는 함수
     *
     * @param activity 컨텍스트 activity
     * @param result 결제 결과
     * @param purchaseListener call back 함수
     */
    public static void consumedProduct(Activity activity, MocaaBillingResult result, MocaaListener.PurchaseListener purchaseListener) {
        if (!MocaaSDK.isInitialized(purchaseListener)) return;
        getSdk().consumeItem(activity, result, purchaseListener);
    }

    /**
     * 미소비 상품을 모두 강제로 소비 처리하기 위한 함수
     *
     * @param activity                 컨텍스트 activity
     * @param forceConsumeAllListener         call back 함수
     */
    public static void forceConsumeAllProducts(Activity activity, MocaaListener.ForceConsumeAllProductsListener forceConsumeAllListener) {
        if (!MocaaSDK.isInitialized(forceConsumeAllListener)) return;
        getSdk().forceConsumeAll(activity, forceConsumeAllListener);
    }

    /**
     * 등록된 상품정보를 가져오는 함수
     *
     * @param activity 컨텍스트 activity
     * @param apiListener call back 함수
     */
    public static void getBillingProducts(Activity activity, final MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().queryProducts(activity, apiListener);
    }

    /**
     * 상품을 구매하는 함수
     * <br/>
     * storeType 또는 productId 가 비어 있으면 오류 결과를 전달한다.
     *
     * @param activity                컨텍스트 activity
     * @param storeType            스토어 유형
     * @param productId            구매하려는 상품 아이디
     * @param productType         구매하려는 상품 유형
     * @param purchaseListener      call back 함수
     */
    public static void purchaseProduct(Activity activity, final String storeType, final String productId, final String productType, final MocaaListener.PurchaseListener purchaseListener) {
        if (!MocaaSDK.isInitialized(purchaseListener)) return;

        // Each empty argument ends the call with code 100108. The result carries the original
        // store type, product id and product type, which may be null.
        if (TextUtils.isEmpty(storeType)) {
            purchaseListener.onResult(MocaaBillingResult.resultFromError(storeType, productId, productType, 100108, "ProductId can not be null or empty."));
            return;
        }

        if (TextUtils.isEmpty(productId)) {
            purchaseListener.onResult(MocaaBillingResult.resultFromError(storeType, productId, productType, 100108, "ProductId can not be null or empty."));
            return;
        }

        getSdk().purchaseItem(activity, storeType, productId, productType, purchaseListener);
    }

    /**
     * 로컬 푸시 알림을 등록하는 함수
     */
    public static void setLocalPushNotification(Activity activity, String pushId, String title, String msg, int delaySeconds, String userData, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().setLocalPush(activity, pushId, title, msg, delaySeconds, userData, apiListener);
    }

    /**
     * 등록된 로컬 푸시 알림을 업데이트 하는 API
     *
     * @param activity
     * @param pushId
     * @param apiListener
     */
    public static void updatePushNotification(Activity activity, String pushId, final MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().updatePushNotification(activity, pushId, apiListener);
    }

    /**
     * 단일 로컬 푸시 알람을 가져오는 함수
     *
     * @param activity
     * @param pushId
     * @param apiListener
     */
    public static void getPushNotification(Activity activity, String pushId, final MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().getPushNotification(activity, pushId, apiListener);
    }

    /**
     * 입력한 pushId 로 등록된 로컬푸시 알림을 삭제하는 함수
     *
     * @param activity
     * @param pushId
     * @param apiListener
     */
    public static void cancelLocalPushNotification(Activity activity, String pushId, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().cancelLocalPush(activity, pushId, apiListener);
    }

    public static GetPlayGameServiceType getPlayGameService(Activity activity) {
        // There is no initialization check here. Calling before initialize or after onDestroy
        // throws NullPointerException.
        return getSdk().getConfig().getPlayGameServiceType();
    }

    @Deprecated
    public static boolean usePlayGameService(Activity activity) {
        return getSdk().getConfig().isUsePlayGameService();
    }

    public static boolean isConnectedPlayGameService() {
        return getSdk().isGoogleConnected();
    }

    /**
     * 구글게임서비스에 연결하는 함수
     *
     * @param activity worker activity
     */
    public static void connectPlayGameService(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().connectPlayGameService(activity, apiListener);
    }

    /**
     * 구글게임서비스 연결을 해제하는 함수
     *
     * @param activity worker activity
     */
    public static void disconnectPlayGameService(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().disconnectPlayGameService(activity, apiListener);
    }

    /**
     * GoogleApiClient 를 반환한다.
     */
    @Deprecated
    public static GoogleApiClient getGoogleApiClient() {
        // There is no initialization check here. The instance must exist when this is called.
        return MocaaSDK.getSdk().getGoogleApiClient();
    }

    /**
     * 구글 게임서비스에 등록된 업적 리스트를 가져오는 API
     *
     * @param activity
     * @param achievementsListener
     */
    public static void loadAchievements(Activity activity, MocaaListener.LoadAchievementsListener achievementsListener) {
        if (!MocaaSDK.isInitialized(achievementsListener)) return;
        getSdk().loadAchievements(activity, achievementsListener);
    }

    /**
     * 구글 게임서비스에서 업적을 달성 처리하기 위한 API
     *
     * @param achievementId
     */
    public static void unlockAchievement(String achievementId) {
        // The achievement and leaderboard calls below have no listener and no check. They need an
        // initialized instance, and nothing reports a failure to the caller.
        getSdk().unlockAchievement(achievementId);
    }

    /**
     * 구글 게임서비스의 업적 진행도를 steps 로 설정하기 위한 API
     *
     * @param achievementId
     * @param steps
     */
    public static void setAchievement(String achievementId, int steps) {
        getSdk().setAchievementSteps(achievementId, steps);
    }

    /**
     * 구글 게임서비스의 업적 진행도를 num 만큼 증가시키기 위한 API
     *
     * @param achievementId
     * @param num
     */
    public static void incrementAchievement(String achievementId, int num) {
        getSdk().incrementAchievement(achievementId, num);
    }

    /**
     * 구글게임서비스의 업적 화면을 보여주는 함수
     *
     * @param activity
     */
    public static void displayAchievements(Activity activity) {
        getSdk().showAchievements(activity);
    }

    /**
     * 구글 리더보드에 점수를 등록하기 위한 API
     *
     * @param leaderboardId
     * @param score
     */
    public static void submitLeaderboardScore(String leaderboardId, long score) {
        getSdk().submitLeaderboardScore(leaderboardId, score);
    }

    /**
     * 구글게임서비스의 리더보드 화면을 보여주는 함수
     *
     * @param activity
     * @param leaderboardId
     */
    public static void displayLeaderboard(Activity activity, String leaderboardId) {
        getSdk().showLeaderboard(activity, leaderboardId);
    }

    /**
     * 웹 통신용 헤더
     */
    public static Map<String, String> getWebViewHeader() {
        Map<String, String>  headers = new HashMap<>();
        MocaaCore sdk = MocaaSDK.getSdk();
        ClientConfig clientConfig = sdk.getConfig();

        // In SSO mode the only header is the cookie for the SSO URL, and none of the X-WELBELOR
        // headers are sent. In the other mode all eight X-WELBELOR headers are always present. With
        // no game account (number 0) or no current auth, an encrypted empty string is sent instead
        // of the value. Values joined with "" + are converted with String.valueOf, so a null
        // pin id or store type name is sent as the text "null".
        if (clientConfig.getUseWelbelorSSO()) {
            String cookie = CookieManager.getInstance().getCookie(sdk.getWelbelorSSOUrl());
            // Without the cookie the map comes back empty, not partly filled. Callers must accept
            // a header map with no entries.
            if (cookie == null) {
                MocaaLog.logError(MocaaLog.LogModule.MocaaAuth.toString(), "can't find WELBELOR member oauth cookie.");
                return headers;
            }
            headers.put("Cookie", cookie);
        } else {
            // ServiceCode
            headers.put(kHEADER_KEY_SERVICE_CODE, clientConfig.getServiceCode());
            // PinId
            headers.put(kHEADER_KEY_PIN_ID, "" + sdk.getPinId());
            // UUID
            headers.put(kHEADER_KEY_UUID, MocaaDevice.getCachedUUID());
            // Authorization
            headers.put(kHEADER_KEY_AUTHORIZATION, "Bearer " + clientConfig.getAccessToken());
            // GameAccountNo
            headers.put(kHEADER_KEY_GAME_ACCOUNT_NO, AesCrypto.urlEncode(AesCrypto.encryptWithDerivedKey((sdk.getGameAccountNo() != 0) ? Integer.toString(sdk.getGameAccountNo()) : "")));
            // StoreType
            headers.put(kHEADER_KEY_STORE_TYPE, "" + clientConfig.getStoreTypeName());
            // ProviderCode
            headers.put(kHEADER_KEY_PROVIDER_CODE, AesCrypto.urlEncode(AesCrypto.encryptWithDerivedKey((sdk.getCurrentAuth() != null) ? sdk.getCurrentAuth().getPartnerCode() : "")));
            // ProviderId
            headers.put(kHEADER_KEY_PROVIDER_ID, AesCrypto.urlEncode(AesCrypto.encryptWithDerivedKey((sdk.getCurrentAuth() != null) ? sdk.getCurrentAuth().getUserId() : "")));
        }
        // return
        return headers;
    }

    /**
     * 로그아웃
     *
     * @param activity            컨텍스트 activity
     * @param gameAccountNo      게임 계정 번호
     * @param provider           파트너 타입
     * @param apiListener 로그아웃 콜백
     */
    public static void logout(Activity activity, int gameAccountNo, LoginProviderType provider, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().logoutWithProvider(activity, gameAccountNo, provider, apiListener);
    }

    public static void logout(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().logout(activity, gameAccountNo, apiListener);
    }

    /**
     * 게임 계정 연결을 해제하는 함수
     *
     * @param activity            컨텍스트 activity
     * @param gameAccountNo      게임 계정 번호
     * @param apiListener        call back 함수
     */
    public static void disconnect(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().disconnect(activity, gameAccountNo, apiListener);
    }

    /**
     * 점검 여부를 확인하는 함수
     *
     * @param activity            컨텍스트 activity
     * @param apiListener        call back 함수
     */
    public static void checkMaintenance(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().checkMaintenance(activity, apiListener);
    }

    /**
     * 마지막으로 로그인한 파트너 타입을 반환하는 함수
     *
     * @return LoginProviderType
     */
    public static LoginProviderType getLastLoginProvider() {
        // There is no initialization check here. The instance and its config must exist.
        return getSdk().getConfig().getLastLoginAuthType();
    }

    /**
     * 유저의 계정 정보를 수신하는 API
     *
     * @param activity            컨텍스트 Activity
     * @param gameAccountNo 게임 계정 번호
     * @param apiListener
     */
    public static void getAccountInfo(Activity activity, int gameAccountNo, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().getMe(activity, gameAccountNo, apiListener);
    }

    public static void loadPartner(Activity activity, int gameAccountNo, MocaaListener.LoadPartnerListener loadPartnerListener) {
        if (!MocaaSDK.isInitialized(loadPartnerListener)) return;
        getSdk().loadPartner(activity, gameAccountNo, loadPartnerListener);
    }

    /**
     * 정책 주소 정보를 반환한다.<br/>
     * 초기화되지 않은 상태에서는 빈 값을 담아 반환한다.
     *
     * @param languageCode 언어 코드
     */
    public static JSONObject getPolicyUrl(String languageCode) {
        // Before initialization the caller still gets both keys, set to empty strings, never null.
        if (!MocaaSDK.isInitialized()) {
            JSONObject jsonObject = new JSONObject();
            // Putting string values under fixed non-null keys cannot fail here. The catch only
            // exists because JSONException is a checked exception.
            try {
                jsonObject.put("servicePolicy", "");
                jsonObject.put("privacyPolicy", "");
            } catch (JSONException ex) {
                // NO CODES
            }
            return jsonObject;
        }
        return getSdk().getPolicyJson(languageCode);
    }

    public static void registerDeepLinkHandler(Activity activity, final MocaaListener.DeepLinkListener deepLinkListener) {
        // Both deep link calls skip the initialization check and need a live instance.
        getSdk().setDeepLinkListener(activity, deepLinkListener);
    }

    public static void notifyDeepLink(final Map<String, Object> eventData) {
        getSdk().handleDeepLink(eventData);
    }

    public static void registTag(Activity activity, final String topic, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;

        getSdk().registerTag(activity, topic, apiListener);
    }

    public static void deleteTag(Activity activity, final String topic, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;

        getSdk().deleteTag(activity, topic, apiListener);
    }

    /**
     * 디바이스를 등록하는 함수
     *
     * @param activity
     * @param apiListener
     */
    public static void registDevice(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;

        getSdk().registerDevice(activity, apiListener);
    }

    /**
     * 디바이스 등록을 삭제하는 함수
     *
     * @param activity
     * @param apiListener
     */
    public static void deleteDevice(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;

        getSdk().deleteDevice(activity, apiListener);
    }

    /**
     * 푸시 디바이스 정보를 업데이트하는 함수
     *
     * @param activity
     * @param gameAccountNo
     * @param pinId
     * @param apiListener
     */
    static void updatePushDevice(Activity activity, int gameAccountNo, String pinId, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;

        getSdk().updateDevice(activity, gameAccountNo, pinId, apiListener);
    }

    public static void setPushNotification(Activity activity, boolean pushAllowed, boolean gamePushAllowed, boolean nightPushAllowed, boolean customPushAllowed, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().setPushNotification(activity, pushAllowed, gamePushAllowed, nightPushAllowed, customPushAllowed, apiListener);
    }

    public static void localPushIDList(Activity activity, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().getLocalPushIds(activity, apiListener);
    }

    public static void setPushNotificationWakeUpDurationTime(int seconds) {
        getSdk().setPushWakeUpDuration(seconds);
    }

    public static void uploadBinary(Activity activity, String fileName, String data, MocaaListener.ApiListener apiListener) {
        if (!MocaaSDK.isInitialized(apiListener)) return;
        getSdk().uploadBinary(activity, fileName, data, apiListener);
    }

    public static void showPostBox(Activity activity, final MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;

        getSdk().showPopup(PopupType.POSTBOX, activity, null, popupListener);
    }

    public static void showNotice(final Activity activity, MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;

        getSdk().showPopup(PopupType.NOTICE, activity, null, popupListener);
    }

    public static void showEventWithOpenOptions(final Activity activity, boolean isDoNotOpenAgain, boolean isDoNotOpenToday, MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;

        getSdk().showPopup(PopupType.EVENT, activity, isDoNotOpenAgain, isDoNotOpenToday, null, popupListener);
    }

    public static void showEvent(final Activity activity, MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;

        getSdk().showPopup(PopupType.EVENT, activity, null, popupListener);
    }

    public static void showCommunity(final Activity activity, HashMap<String, String> hashMap, MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;

        getSdk().showPopup(PopupType.COMMUNITY, activity, hashMap, popupListener);
    }

    public static void showCS(final Activity activity, MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;
        getSdk().showPopup(PopupType.CS, activity, null, popupListener);
    }

    public static void showFAQ(final Activity activity, MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;
        getSdk().showPopup(PopupType.FAQ, activity, null, popupListener);
    }

    public static void showBanner(final Activity activity, MocaaListener.PopupListener popupListener) {
        if (!MocaaSDK.isInitialized(popupListener)) return;
        getSdk().showPopup(PopupType.BANNER, activity, null, popupListener);
    }

    public static void showCoupon(final Activity activity, int gameAccountNo, MocaaListener.CouponListener couponListener) {
        if (!MocaaSDK.isInitialized(couponListener)) return;
        getSdk().openCoupon(activity, gameAccountNo, null, couponListener);
    }

    /**
     * 쿠폰 화면을 보여주는 함수.
     * @param activity
     * @param gameAccountNo
     * @param hashMap
     * @param couponListener
     */
    public static void showCoupon(Activity activity, int gameAccountNo, HashMap<String, String> hashMap, MocaaListener.CouponListener couponListener) {
        if (!MocaaSDK.isInitialized(couponListener)) return;
        getSdk().openCoupon(activity, gameAccountNo, hashMap, couponListener);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The activity result and lifecycle calls are dropped silently when no instance exists, so
        // hosts may forward them at any time.
        MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.dispatchActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /*
     * Android life cycles
     */
    public static void onStart(Activity activity) {
        MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.onStart(activity);
        }
    }

    public static void onResume(Activity activity) {
        MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.onResume(activity);
        }
    }

    public static void onPause(Activity activity) {
        MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.onPause(activity);
        }
    }

    public static void onStop(Activity activity) {
        MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.onStop(activity);
        }
    }

    public static void onDestroy(Activity activity) {
        MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            // The core's own onDestroy runs first. Then the instance is removed. After this, every
            // checked call reports not initialized until initialize runs again.
            mocaaCore.onDestroy(activity);
            removeSdk();
        }
    }

    /*
     * Initialization checks: each reports the not-initialized error to the given listener
     */
    private static boolean isInitialized() {
        // Both conditions are needed. An instance whose initialize has not finished still counts
        // as not initialized.
        MocaaCore sdk = getSdk();
        return sdk != null && sdk.isInitialized();
    }

    /**
     * Every overload below follows the same rule. A non-null listener gets the not-initialized
     * result once, and the return value tells the caller to stop. A null listener gets nothing.
     */
    private static boolean isInitialized(MocaaListener.ApiListener apiListener) {
        if (!isInitialized() && apiListener != null) {
            apiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.CancelPartnerListener cancelPartnerListener) {
        if (!isInitialized() && cancelPartnerListener != null) {
            cancelPartnerListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.CouponListener couponListener) {
        if (!isInitialized() && couponListener != null) {
            couponListener.onResult(MocaaCouponResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.ForceConsumeAllProductsListener forceConsumeAllListener) {
        if (!isInitialized() && forceConsumeAllListener != null) {
            forceConsumeAllListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.LoadAchievementsListener achievementsListener) {
        if (!isInitialized() && achievementsListener != null) {
            // A failed check passes an empty list, not null, so the listener can iterate it
            // directly.
            achievementsListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED), new ArrayList<>());
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.LoadPartnerListener loadPartnerListener) {
        if (!isInitialized() && loadPartnerListener != null) {
            loadPartnerListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.LoginApiListener loginListener) {
        if (!isInitialized() && loginListener != null) {
            // Only the result is set; the other two callback arguments are null.
            loginListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED), null, null);
        }
        return isInitialized();
    }

    // A PopupResultListener always gets a result (1 when initialized); other popup listeners are only closed on failure.
    private static boolean isInitialized(MocaaListener.PopupListener popupListener) {
        // The success result for a PopupResultListener is delivered here, before showPopup runs.
        // It therefore comes before any callback from the popup itself.
        if (popupListener != null && popupListener instanceof MocaaListener.PopupResultListener) {
            ((MocaaListener.PopupResultListener) popupListener)
                    .onResult(MocaaResult.resultFromErrorCode(isInitialized() ? MocaaError.NO_ERROR : MocaaError.SDK_NOT_INITIALIZED));
        } else if (popupListener != null && !isInitialized()) {
            popupListener.onClosed();
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.PurchaseListener purchaseListener) {
        if (!isInitialized() && purchaseListener != null) {
            // Store type, product id and product type are all null in this result.
            purchaseListener.onResult(MocaaBillingResult.resultFromErrorCode(null, null, null, MocaaError.SDK_NOT_INITIALIZED));
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.SetBillingStoreListener storeListener) {
        if (!isInitialized() && storeListener != null) {
            storeListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED));
        }
        return isInitialized();
    }

    private static boolean isInitialized(MocaaListener.UnconsumedListener productListener) {
        if (!isInitialized() && productListener != null) {
            // The product list argument is null, not empty.
            productListener.onResult(MocaaResult.resultFromErrorCode(MocaaError.SDK_NOT_INITIALIZED), null);
        }
        return isInitialized();
    }

    static boolean isServerAlphaMode() {
        return "SERVER_ALPHA".equals(getSdk().getConfig().getServerMode());
    }

    /*
     * Push
     */

    public static void onNewIntent(final Activity activity, final Intent intent, final MocaaListener.ApiListener apiListener) {
        // With a live core, the core handles the intent. Without one, push data is written to
        // preferences so it can be read later. On those write paths and on the silent returns the
        // listener is never called. Only a missing bundle or a zero push number report 100503.
        final MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.handlePushIntent(activity, intent, apiListener);
        } else {
            // sdk not available: store push info in shared preferences, or drop a pending local push id
            Bundle extra = intent.getBundleExtra("WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE");
            // Intents without the push bundle are rejected with code 100503.
            if (extra == null) {
                if (apiListener != null) {
                    apiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                }
                return;
            }

            // Bundle.getInt returns 0 for a missing key, and push_id defaults to "". An intent
            // without push_id therefore takes the empty-id branch, and one without push_no counts
            // as having nothing to store.
            int pushNo = extra.getInt("push_no");
            String pushId = extra.getString("push_id", "");
            String deepLink = extra.getString("deep_link", null);
            int accountNo = extra.getInt("game_account_no", 0);

            SharedPreferences.Editor prefEditor;

            // An empty push id means a push number is expected. It is saved with the optional deep
            // link and a non-zero account number in this activity's own preferences file from
            // getPreferences. A later read has to use the same activity class to find it.
            if (pushId.isEmpty()) {
                if (pushNo == 0) {
                    if (apiListener != null) {
                        apiListener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_PUSH_NO_PUSHINFO));
                    }
                    return;
                } else {
                    prefEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                    prefEditor.putInt("push_no", pushNo);
                    if (deepLink != null) {
                        prefEditor.putString("deep_link", deepLink);
                    }
                    if (accountNo != 0) {
                        prefEditor.putInt("game_account_no", accountNo);
                    }
                }
            } else {
                // A non-empty push id is dropped from the stored local push id set. If the id is
                // not in the set, or there is no set, nothing is written.
                SharedPreferences pushPrefs = activity.getSharedPreferences("WZLocalPush", Context.MODE_PRIVATE);
                Set<String> storedPushIds = pushPrefs.getStringSet("local_push_ids", null);

                if (storedPushIds != null && storedPushIds.contains(pushId)) {
                    // the set returned by getStringSet must not be modified, so edit a copy
                    Set<String> remainingIds = new HashSet<>(storedPushIds);
                    remainingIds.remove(pushId);
                    prefEditor = pushPrefs.edit();
                    prefEditor.putStringSet("local_push_ids", remainingIds);
                } else {
                    // Returns without calling the listener and without committing anything.
                    return;
                }
            }
            // save to shared preferences
            prefEditor.commit();
        }
    }

    /**
     * 게임 로그 전송 함수
     *
     * @param activity: Context Activity
     * @param logId: 게임로그 ID
     * @param barcode: 영수증 고유 번호
     * @param actionCode: 액션 코드
     * @param logListener: call back 함수
     */
    public static void writeGameLog(final Activity activity, final String logId, final String barcode, final String actionCode, final MocaaListener.ApiListener logListener) {
        // The check returns when no instance exists, so the core here is always non-null at this
        // point.
        if (!MocaaSDK.isInitialized(logListener)) return;

        final MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.sendGameLog(activity, logId, barcode, actionCode, logListener);
        }
    }

    /**
     * 플랫폼 로그 전송 함수
     *
     * @param activity
     * @param content
     * @param primaryCode
     * @param secondaryCode
     */
    static void writePlatformLog(final Activity activity, String content, String primaryCode, String secondaryCode, final MocaaListener.ApiListener apiListener) {
        // Runs only when the SDK is initialized. Otherwise the listener gets code 100109 and no
        // log is sent.
        if (!MocaaSDK.isInitialized(apiListener)) return;
        final MocaaCore mocaaCore = getSdk();
        if (mocaaCore != null) {
            mocaaCore.sendSimplePlatformLog(activity, content, primaryCode, secondaryCode, apiListener);
        }
    }

    /**
     * 배너 정보로 platformlog 를 전송하는 함수
     */
    public static void writePlatformLogByBannerInfo(final Activity activity, final int bannerId, final String bannerCode, final String eventType, final MocaaListener.ApiListener apiListener) {
        // Any exception while building or sending is swallowed, and the listener is not called in
        // that case. A missing core or config also returns without calling the listener.
        try {
            if (!MocaaSDK.isInitialized(apiListener)) return;

            MocaaCore mocaaCore = getSdk();
            if (mocaaCore == null) return;
            ClientConfig configuration = mocaaCore.getConfig();
            if (configuration == null) return;

            JSONObject postData = new JSONObject();

            postData.put("store_type", Strings.orEmpty(configuration.getStoreTypeName()));
            postData.put("banner_id", bannerId);
            postData.put("banner_code", Strings.orEmpty(bannerCode));
            postData.put("event_type", Strings.orEmpty(eventType));
            postData.put("country", Strings.orEmpty(MocaaDevice.getCountryCode()));
            postData.put("language", Strings.orEmpty(MocaaDevice.getLanguageCode()));
            postData.put("os_type", Strings.orEmpty(MocaaDevice.getOSType()));
            postData.put("device_model", Strings.orEmpty(MocaaDevice.getModelName()));
            postData.put("local_time", Strings.orEmpty(MocaaDevice.getLocalTime()));
            postData.put("time_zone", Strings.orEmpty((MocaaDevice.getTimezone())));
            postData.put("os_version", Strings.orEmpty(MocaaDevice.getOSVersion()));
            postData.put("app_version", Strings.orEmpty(MocaaDevice.getAppVersion(activity)));
            postData.put("sdk_version", Strings.orEmpty(MocaaSDK.SDK_VERSION));
            postData.put("uuid", Strings.orEmpty(MocaaDevice.getCachedUUID()));
            postData.put("pin_id", Strings.orEmpty(mocaaCore.getPinId()));
            // The account number goes in as a JSON number, 0 when no account is set, not as a
            // string.
            postData.put("game_account_no", mocaaCore.getGameAccountNo());

            getSdk().sendPlatformLog(activity, postData, "1001", "1001", apiListener);
        } catch (Exception ex) {
            // NO CODES
        }
    }

    /**
     * The popup kinds passed to showPopup by the show methods above.
     */
    enum PopupType {
        NOTICE,
        EVENT,
        CS,
        FAQ,
        COUPON,
        BANNER,
        POSTBOX,
        COMMUNITY
    }
}
