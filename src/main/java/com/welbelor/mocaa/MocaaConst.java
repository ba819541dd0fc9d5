/*
 * Holds the string key names and codes shared across the SDK: stored-value keys, the push service
 * type name, login type names, partner codes, banner types, banner event names and price keys.
 * Constants without public are visible only inside this package.
 */
package com.welbelor.mocaa;

public class MocaaConst {
    /**
     * The private constructor leaves the class usable only as a holder of constants.
     */
    private MocaaConst() {}

    /**
     * Public, unlike most of the key names below, so callers outside the package can read it.
     */
    public static final String kPUSH_NOTIFICATION_EXTRA_BUNDLE = "WelbelorSDK_kPUSH_NOTIFICATION_EXTRA_BUNDLE";

    static final String kLAST_LOGIN_AUTH = "LAST_LOGIN_AUTH";
    static final String kPUSH_REGIST = "PUSH_REGIST";
    static final String kLAST_LOGIN_GAME_ACCOUNT_NO = "LAST_LOGIN_GAME_ACCOUNT_NO";

    public static final String kLASTSENT_SESSION_TIME = "kLASTSENT_SESSION_TIME";

    static final String kDEVICE_TOKEN = "DEVICE_TOKEN";
    static final String kEXPIRE_TIME = "EXPIRE_TIME";

    static final String kACCESS_TOKEN = "ACCESS_TOKEN";
    static final String kREFRESH_TOKEN = "REFRESH_TOKEN";

    static final String kUSE_PLAY_GAME_SERVICE = "USE_PLAY_GAME_SERVICE";
    static final String kGET_PLAY_GAME_SERVICE = "GET_PLAY_GAME_SERVICE";

    /**
     * The Android push type is sent as the literal "gcm".
     */
    public static final String kPNS_TYPE_ANDROID = "gcm";

    // LOGIN TYPE
    public static final String kLOGIN_WELBELOR = "WELBELOR";
    /**
     * Each login type value equals its constant name without the kLOGIN_ prefix, except the guest
     * type noted below.
     */
    public static final String kLOGIN_WELBELOR_CBT = "WELBELOR_CBT";
    public static final String kLOGIN_WELBELOR_JP = "WELBELOR_JP";
    public static final String kLOGIN_WELBELOR_GLOBAL = "WELBELOR_GLOBAL";
    public static final String kLOGIN_FACEBOOK = "FACEBOOK";
    public static final String kLOGIN_NAVER = "NAVER";
    public static final String kLOGIN_TWITTER = "TWITTER";
    public static final String kLOGIN_KAKAO = "KAKAO";
    public static final String kLOGIN_GOOGLE = "GOOGLE";
    public static final String kLOGIN_GOOGLE_PLAY_GAME_SERVICES = "GOOGLE_PLAY_GAME_SERVICES";
    public static final String kLOGIN_LINE = "LINE";
    /**
     * The guest login type's value is "GUEST", without the WELBELOR prefix that the name suggests.
     */
    public static final String kLOGIN_WELBELOR_GUEST = "GUEST";

    public static final String kLOGIN_MULTI_AUTH = "MULTI_AUTH";

    // PARTNER CODE
    public static final String kPARTNER_CODE_WELBELOR_CBT = "PTN000";
    /**
     * Partner code numbers are not declared in order (WELBELOR_JP is PTN012, listed before
     * GLOBAL's PTN008), and each code appears only once, so always refer to a code by its constant
     * rather than its position.
     */
    public static final String kPARTNER_CODE_WELBELOR = "PTN001";
    public static final String kPARTNER_CODE_WELBELOR_JP = "PTN012";
    public static final String kPARTNER_CODE_WELBELOR_GLOBAL = "PTN008";
    public static final String kPARTNER_CODE_FACEBOOK = "PTN002";
    public static final String kPARTNER_CODE_NAVER = "PTN003";
    public static final String kPARTNER_CODE_TWITTER = "PTN005";
    public static final String kPARTNER_CODE_KAKAOTALK = "PTN006";
    public static final String kPARTNER_CODE_GOOGLE_PLAY_GAME_SERVICES = "PTN010";

    public static final String kPARTNER_CODE_GOOGLE = "PTN004";
    public static final String kPARTNER_CODE_LINE = "PTN011";
    public static final String kPARTNER_CODE_WELBELOR_GUEST = "PTN007";

    // Banner
    public static final String kBANNER_TYPE_IMAGE = "BNT001";
    /**
     * Banner types use coded values rather than words, while the event types below use plain
     * lowercase words.
     */
    public static final String kBANNER_TYPE_HTML = "BNT002";

    public static final String kBANNER_EVENT_TYPE_VIEW = "view";
    public static final String kBANNER_EVENT_TYPE_CLOSE = "close";
    public static final String kBANNER_EVENT_TYPE_LINK = "link";


    public static final String kKEY_PRICE = "PRICE";
    public static final String kCURRENCY_CODE = "CURRENCY_CODE";
}
