/*
 * Holds string constants only: ConfigKey names configuration entries and ConfigValue lists strings
 * that some of those entries take, with no behaviour or state of their own. Any code that matches
 * these entries compares the exact strings, so renaming a field leaves the match unchanged but
 * editing a value changes what matches.
 */
package com.welbelor.mocaa.client;

public class MocaaSetting {

    /**
     * Declared as an inner class without static, yet its fields are compile-time constants, so
     * they are read as MocaaSetting.ConfigKey.kSERVER_MODE without any instance.
     */
    public class ConfigKey
    {
        public final static String kSERVER_MODE = "SERVER_MODE";
        public final static String kSTORE_TYPE = "STORE_TYPE";
        public final static String kCLIENT_ID = "CLIENT_ID";
        public final static String kCLIENT_SECRET = "CLIENT_SECRET";
        public final static String kSERVICE_CODE = "SERVICE_CODE";
        public final static String kAPP_VERSION = "APP_VERSION";
        public final static String kONESTORE_APP_ID = "ONESTORE_APP_ID";
        public final static String kONESTORE_PUBLIC_KEY = "ONESTORE_PUBLIC_KEY";
        /**
         * The two Twitter keys drop the provider prefix in their strings, so the entry names are
         * "CONSUMER_KEY" and "CONSUMER_SECRET".
         */
        public final static String kTWITTER_CONSUMER_KEY = "CONSUMER_KEY";
        public final static String kTWITTER_CONSUMER_SECRET = "CONSUMER_SECRET";
        public final static String kNAVER_CLIENT_ID = "NAVER_CLIENT_ID";
        public final static String kNAVER_CLIENT_SECRET = "NAVER_CLIENT_SECRET";
        public final static String kNAVER_CLIENT_CALLBACK_URL = "NAVER_CLIENT_CALLBACK_URL";
        public final static String kNAVER_CLIENT_NAME = "NAVER_CLIENT_NAME";
        public final static String kMOCAA_REGION = "MOCAA_REGION";
        public final static String kMOCAA_ALLOW_MULTI_AUTH = "MOCAA_ALLOW_MULTI_AUTH";
        public final static String kMOCAA_LOG_LEVEL = "MOCAA_LOG_LEVEL";
        /**
         * Unlike its neighbours, this string keeps the k prefix, so the entry is named
         * "kMOCAA_WAS_LOGIN" exactly.
         */
        public final static String kMOCAA_WAS_LOGIN = "kMOCAA_WAS_LOGIN";
        public final static String kWELBELOR_CLIENT_ID = "WELBELOR_CLIENT_ID";
        public final static String kWELBELOR_CLIENT_SECRET = "WELBELOR_CLIENT_SECRET";
        public final static String kWELBELOR_CLIENT_CALLBACK_URL = "WELBELOR_CLIENT_CALLBACK_URL";
        public final static String kWELBELOR_SSO_USE = "WELBELOR_SSO_USE";
        public final static String kWELBELOR_THIRDPARTY = "WELBELOR_THIRDPARTY";
        public final static String kGOOGLE_CLIENT_ID = "GOOGLE_CLIENT_ID";
        public final static String kPUSH_WAKE_UP_DURATION_TIME = "PUSH_WAKE_UP_DURATION_TIME";
        public final static String kPUSH_SENDER_ID = "PUSH_SENDER_ID";
        public final static String kMAINTENANCE_WEBVIEW_OPEN = "MAINTENANCE_WEBVIEW_OPEN";
        public final static String kLINE_CHANNEL_ID = "LINE_CHANNEL_ID";
    }

    public class ConfigValue
    {
        /**
         * The value prefixes mirror ConfigKey names: the SERVERMODE values sit beside
         * kSERVER_MODE, and the STORETYPE values are lowercase words, "onestore" and "playstore",
         * unlike the uppercase strings elsewhere.
         */
        public final static String kSERVERMODE_ALPHA = "SERVER_ALPHA";
        public final static String kSERVERMODE_LIVE = "SERVER_LIVE";
        public final static String kSERVERMODE_DEV = "SERVER_DEV";
        public final static String kSTORETYPE_ONESTORE = "onestore";
        public final static String kSTORETYPE_GOOGLEPLAY = "playstore";

        public final static String kMOCAA_REGION_KR = "KR";
        public final static String kMOCAA_REGION_GLOBAL = "GLOBAL";

        /**
         * Unlike the entries above, these two are short codes rather than words, and the two
         * Facebook permission strings below match no key in ConfigKey.
         */
        public final static String kMOCAA_SINGLE_AUTH = "SVC001";
        public final static String kMOCAA_MULTI_AUTH = "SVC999";
        public final static String kMOCAA_FB_PERMISSION_EMAIL = "email";
        public final static String kMOCAA_FB_PERMISSION_PUBLIC_PROFILE = "public_profile";
    }
}
