/*
 * Bridges Unity script calls into MocaaSDK and MocaaDevice on Android. Each public static entry
 * point takes plain strings, numbers or JSON text, converts them into SDK types where needed (a
 * Bundle, a HashMap, a LoginProviderType or a MocaaBillingResult), and starts the SDK call with an
 * anonymous listener. Most listeners turn the SDK result into JSON and hand it to callbackToUnity,
 * which delivers it with UnitySendMessage to one fixed GameObject under a per-operation method
 * name. Some entry points post their SDK call to the activity's UI thread with runOnUiThread,
 * while others call it on the caller's thread. The popup "WithResult" variants share the static
 * resultCheck map, which holds a successful result until its popup closes, and the getters near
 * the end return values synchronously instead of through a callback.
 */
package com.welbelor.mocaa.unityplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaDevice;
import com.welbelor.mocaa.MocaaError;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaCouponResult;
import com.welbelor.mocaa.result.MocaaListener.ApiListener;
import com.welbelor.mocaa.result.MocaaListener.CancelPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.CouponListener;
import com.welbelor.mocaa.result.MocaaListener.DeepLinkListener;
import com.welbelor.mocaa.result.MocaaListener.ForceConsumeAllProductsListener;
import com.welbelor.mocaa.result.MocaaListener.InitializeListener;
import com.welbelor.mocaa.result.MocaaListener.LoadAchievementsListener;
import com.welbelor.mocaa.result.MocaaListener.LoadPartnerListener;
import com.welbelor.mocaa.result.MocaaListener.LoginApiListener;
import com.welbelor.mocaa.result.MocaaListener.PopupListener;
import com.welbelor.mocaa.result.MocaaListener.PopupResultListener;
import com.welbelor.mocaa.result.MocaaListener.PurchaseListener;
import com.welbelor.mocaa.result.MocaaListener.SetBillingStoreListener;
import com.welbelor.mocaa.result.MocaaListener.UnconsumedListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields and every member is static, so the only mutable state is the resultCheck
 * map shared by the popup result methods.
 */
public class MocaaUnityPlugin {

    /**
     * These are the names of the methods the receiving Unity script must define, because
     * UnitySendMessage invokes the method with the matching name on the receiver GameObject.
     * Renaming a constant without renaming the script method leaves that result unhandled. Some
     * names are shared: showEvent, showEventWithResult and both showEventWithOpenOptions forms all
     * report to ReceivedCallBackShowEvent.
     */
    private static final String kCALLBACK_UNITY_INITIALIZE = "ReceivedCallBackInitialize";
    private static final String kCALLBACK_UNITY_REGIST_DEVICE = "ReceivedCallBackRegistDevice";
    private static final String kCALLBACK_UNITY_DELETE_DEVICE = "ReceivedCallBackDeleteDevice";
    private static final String kCALLBACK_UNITY_REGIST_TAG = "ReceivedCallBackRegistTag";
    private static final String kCALLBACK_UNITY_DELETE_TAG = "ReceivedCallBackDeleteTag";
    private static final String kCALLBACK_UNITY_SET_PUSHNOTIFICATION = "ReceivedCallBackSetPushNotification";
    private static final String kCALLBACK_UNITY_UPDATE_PUSHNOTIFICATION = "ReceivedCallBackUpdatePushNotification";
    private static final String kCALLBACK_UNITY_GET_PUSHNOTIFICATION = "ReceivedCallBackGetPushNotification";
    private static final String kCALLBACK_UNITY_SET_LOCAL_PUSHNOTIFICATION = "ReceivedCallBackSetLocalPushNotification";
    private static final String kCALLBACK_UNITY_LOCAL_PUSH_ID_LIST = "ReceivedCallBackLocalPushIDList";
    private static final String kCALLBACK_UNITY_PERSIST_LOGIN = "ReceivedCallBackPersistLogin";
    private static final String kCALLBACK_UNITY_LOGIN = "ReceivedCallBackLogin";
    private static final String kCALLBACK_UNITY_GET_ACCOUNT_INFO = "ReceivedCallBackGetAccountInfo";
    private static final String kCALLBACK_UNITY_LOGOUT = "ReceivedCallBackLogout";
    private static final String kCALLBACK_UNITY_DISCONNECT = "ReceivedCallBackDisconnect";
    private static final String kCALLBACK_UNITY_CHANGE_PARTNER = "ReceivedCallBackChangePartner";
    private static final String kCALLBACK_UNITY_QUERY_PRODUCT = "ReceivedCallBackGetBillingProduct";
    private static final String kCALLBACK_UNITY_PURCHASE_PRODUCT = "ReceivedCallBackPurchaseProduct";
    private static final String kCALLBACK_UNITY_CONSUME_PRODUCT = "ReceivedCallBackConsumeProduct";
    private static final String kCALLBACK_UNITY_SHOW_NOTICE = "ReceivedCallBackShowNotice";
    private static final String kCALLBACK_UNITY_SHOW_EVENT = "ReceivedCallBackShowEvent";
    private static final String kCALLBACK_UNITY_SHOW_CS = "ReceivedCallBackShowCS";
    private static final String kCALLBACK_UNITY_SHOW_FAQ = "ReceivedCallBackShowFAQ";
    private static final String kCALLBACK_UNITY_SHOW_BANNER = "ReceivedCallBackShowBanner";
    private static final String kCALLBACK_UNITY_SHOW_COUPON = "ReceivedCallBackShowCoupon";
    private static final String kCALLBACK_UNITY_SHOW_COUPON_PROPERTY = "ReceivedCallBackShowCouponProperty";
    private static final String kCALLBACK_UNITY_SHOW_POSTBOX = "ReceivedCallBackShowPostBox";
    private static final String kCALLBACK_UNITY_SHOW_COMMUNITY = "ReceivedCallBackShowCommunity";
    private static final String kCALLBACK_UNITY_DEEPLINK = "ReceivedCallBackDeepLink";
    private static final String kCALLBACK_UNITY_UPLOAD_BINARY = "ReceivedCallBackUploadBinary";
    private static final String kCALLBACK_UNITY_UNCONSUMED_PRODUCTS = "ReceivedCallBackUnconsumedProducts";
    private static final String kCALLBACK_UNITY_FORCE_CONSUME_ALL_PRODUCTS = "ReceivedCallBackForceConsumeAllProducts";
    private static final String kCALLBACK_UNITY_CHECK_MAINTENANCE = "ReceivedCallBackCheckMaintenance";
    private static final String kCALLBACK_UNITY_SETBILLINGSTORE = "ReceivedCallBackSetBillingStore";
    private static final String kCALLBACK_UNITY_CONNECT_PLAY_GAME_SERVICE = "ReceivedCallBackConnectPlayGameService";
    private static final String kCALLBACK_UNITY_DISCONNECT_PLAY_GAME_SERVICE = "ReceivedCallBackDisconnectPlayGameService";
    private static final String kCALLBACK_UNITY_LOAD_ACHIEVEMENTS = "ReceivedCallBackLoadAchievements";
    private static final String kCALLBACK_UNITY_LOGOUT_TYPE = "ReceivedCallBackLogoutType";
    private static final String kCALLBACK_UNITY_ADD_PARTNER = "ReceivedCallBackAddPartner";
    private static final String kCALLBACK_UNITY_LOAD_PARTNER = "ReceivedCallBackLoadPartner";
    private static final String kCALLBACK_UNITY_OVERWRITE_PARTNER = "ReceivedCallBackOverwritePartner";
    private static final String kCALLBACK_UNITY_CANCEL_PARTNER = "ReceivedCallBackCancelPartner";
    private static final String kCALLBACK_UNITY_CANCEL_LOCAL_PUSHNOTIFICATION = "ReceivedCallBackCancelLocalPushNotification";

    /**
     * Every message sent by callbackToUnity goes to a GameObject with exactly this name, so such
     * an object must exist in the scene whenever a result arrives.
     */
    private static final String kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME = "MocaaGameObject";

    /**
     * createAchievementResult places the converted achievements under this key.
     */
    private static final String kJSON_KEY_ACHIEVEMENT_LIST = "achievement_list";
    /**
     * Coupon callbacks carry this key: false on a result and true on close. Both events share one
     * callback name, so this key is how the script tells them apart.
     */
    private static final String kJSON_KEY_CLOSED_POPUP = "closed";

    /**
     * createUnconsumedProductsJson stores its product array under this key.
     */
    private static final String kJSON_KEY_UNCONSUMED_LIST = "unconsumed_list";

    /**
     * Logs the payload under the UNITY_CALLBACK tag and then forwards its string form, which means
     * the object is serialized twice. The caller must pass a non-null object, since toString is
     * called on it directly.
     */
    private static void callbackToUnity(String methodname, JSONObject jsonObject) {
        Log.d("UNITY_CALLBACK", jsonObject.toString());
        UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, methodname, jsonObject.toString());
    }

    /**
     * This overload is for payloads that are not built as JSON, such as the empty string the plain
     * popup methods send on close.
     */
    private static void callbackToUnity(String methodname, String json) {
        Log.d("UNITY_CALLBACK", json);
        UnityPlayer.UnitySendMessage(kRECEIVER_UNITY_RECEIVER_GAMEOBJECT_NAME, methodname, json);
    }

    /**
     * Adds is_open and message to the SDK result's own JSON. A null message becomes an empty
     * string, so the script always finds the key. If the JSON cannot be built, the stack trace is
     * printed and the method returns null.
     */
    private static JSONObject createInitializeResult(MocaaResult result, boolean isOpen, String message) {
        try {
            JSONObject json = result.toJSON();
            json.put("is_open", isOpen);
            json.put("message", (message == null) ? "" : message);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The JSON text is converted into a Bundle on the calling thread, and only the SDK initialize
     * call is posted to the UI thread. The listener then reports to ReceivedCallBackInitialize
     * with the result fields plus is_open and message.
     */
    public static void initialize(final String json) {
        // The current activity is read once and captured, so the posted runnable uses the activity
        // that was current when initialize was called.
        final Activity activity = UnityPlayer.currentActivity;

        final Bundle clientConfig = MocaaJSONUtils.convertBundleWithJsontext(json);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.initialize(activity, clientConfig, new InitializeListener() {
                    @Override
                    public void onResult(MocaaResult result, boolean isOpen, String message) {
                        callbackToUnity(kCALLBACK_UNITY_INITIALIZE, createInitializeResult(result, isOpen, message));
                    }
                });
            }
        });
    }

    /**
     * Like the other ApiListener wrappers below, this one forwards the SDK result's toJSON output
     * unchanged under its own callback name. The SDK call is made on the caller's thread and is
     * not posted to the UI thread.
     */
    public static void registDevice() {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.registDevice(activity, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_REGIST_DEVICE, result.toJSON());
            }
        });
    }

    public static void deleteDevice() {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.deleteDevice(activity, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_DELETE_DEVICE, result.toJSON());
            }
        });
    }

    /**
     * key is passed to the SDK as given, and the outcome arrives at ReceivedCallBackRegistTag.
     * deleteTag mirrors this with ReceivedCallBackDeleteTag.
     */
    public static void registTag(String key) {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.registTag(activity, key, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_REGIST_TAG, result.toJSON());
            }
        });
    }

    public static void deleteTag(String key) {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.deleteTag(activity, key, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_DELETE_TAG, result.toJSON());
            }
        });
    }

    /**
     * The four flags are forwarded by position, so flag_pushclass_0 becomes the SDK's first flag
     * and so on. Swapping them at the call site changes which push class each value controls.
     */
    public static void setPushNotification(boolean flag_pushclass_0, boolean flag_pushclass_1,
            boolean flag_pushclass_2, boolean flag_pushclass_3) {

        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.setPushNotification(activity, flag_pushclass_0, flag_pushclass_1, flag_pushclass_2, flag_pushclass_3, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_SET_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * identity_key is forwarded unchanged. getPushNotification below takes the same kind of key
     * and reports to its own callback name.
     */
    public static void updatePushNotification(String identity_key) {
        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.updatePushNotification(activity, identity_key, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_UPDATE_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    public static void getPushNotification(String identity_key) {
        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.getPushNotification(activity, identity_key, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_GET_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * delaySeconds and userData are passed to the SDK untouched, and nothing here checks them for
     * range or null. cancelLocalPushNotification takes a push_id argument of the same form.
     */
    public static void setLocalPushNotification(String push_id, String title, String message,
            int delaySeconds, String userData) {

        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.setLocalPushNotification(activity, push_id, title, message, delaySeconds, userData, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_SET_LOCAL_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    public static void cancelLocalPushNotification(String push_id) {
        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.cancelLocalPushNotification(activity, push_id, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_CANCEL_LOCAL_PUSHNOTIFICATION, result.toJSON());
            }
        });
    }

    /**
     * The list comes back inside the SDK result's JSON and is forwarded unchanged to
     * ReceivedCallBackLocalPushIDList.
     */
    public static void localPushIDList() {
        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.localPushIDList(activity, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_LOCAL_PUSH_ID_LIST, result.toJSON());
            }
        });
    }

    /**
     * persistLogin, login and changePartner all use this to add the third-party user id and email
     * to the API result. Android's org.json removes a key when put is given null, so a null
     * third-party id produces JSON without thirdpartyUserId rather than with a null field. If
     * building fails, the stack trace is printed and the method returns null.
     */
    private static JSONObject createLoginReturn(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
        try {
            JSONObject json = result.toJSON();
            json.put("thirdpartyUserId", thirdpartyUserId);
            json.put("thirdpartyEmail", thirdpartyEmail);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike login, this runs on the caller's thread. It reports to ReceivedCallBackPersistLogin
     * with the same payload shape that login sends.
     */
    public static void persistLogin() {
        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.persistLogin(activity, new LoginApiListener() {

            @Override
            public void onResult(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
                callbackToUnity(kCALLBACK_UNITY_PERSIST_LOGIN, createLoginReturn(result, thirdpartyUserId, thirdpartyEmail));
            }
        });
    }

    /**
     * The provider name is parsed on the calling thread, so the runnable captures an already
     * parsed LoginProviderType. Only the SDK login call is posted to the UI thread.
     */
    public static void login(final String login_type) {
        final LoginProviderType loginProviderType = LoginProviderType.parse(login_type);

        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.login(activity, loginProviderType, new LoginApiListener() {

                    @Override
                    public void onResult(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {

                        callbackToUnity(kCALLBACK_UNITY_LOGIN, createLoginReturn(result, thirdpartyUserId, thirdpartyEmail));
                    }
                });
            }
        });

    }

    /**
     * getAccountInfo, logout and disconnect follow the same pattern: the account number goes
     * straight to the SDK and the result JSON goes to that method's own callback name.
     */
    public static void getAccountInfo(int game_account_no) {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.getAccountInfo(activity, game_account_no, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_GET_ACCOUNT_INFO, result.toJSON());
            }
        });
    }

    public static void logout(int game_account_no) {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.logout(activity, game_account_no, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_LOGOUT, result.toJSON());
            }
        });
    }

    public static void disconnect(int game_account_no) {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.disconnect(activity, game_account_no, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_DISCONNECT, result.toJSON());
            }
        });
    }

    /**
     * Follows the same flow as login but reports to ReceivedCallBackChangePartner. The payload
     * carries the same thirdpartyUserId and thirdpartyEmail keys.
     */
    public static void changePartner(final String login_type) {
        final LoginProviderType loginProviderType = LoginProviderType.parse(login_type);
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.changePartner(activity, loginProviderType, new LoginApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result, String thirdpartyUserId, String thirdpartyEmail) {
                        callbackToUnity(kCALLBACK_UNITY_CHANGE_PARTNER, createLoginReturn(result, thirdpartyUserId, thirdpartyEmail));
                    }
                });
            }
        });
    }

    /**
     * Unlike the other billing calls, this uses SetBillingStoreListener with a plain MocaaResult
     * and is not posted to the UI thread.
     */
    public static void setBillingStore(String store_name) {
        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.setBillingStore(activity, store_name, new SetBillingStoreListener() {

            @Override
            public void onResult(MocaaResult result) {

                callbackToUnity(kCALLBACK_UNITY_SETBILLINGSTORE, result.toJSON());
            }
        });
    }

    public static void getBillingProducts() {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.getBillingProducts(activity, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {

                // The SDK's readable description is logged under the getBillingProducts tag before
                // the JSON form is forwarded.
                Log.d("getBillingProducts", result.toResultDescription());
                callbackToUnity(kCALLBACK_UNITY_QUERY_PRODUCT, result.toJSON());
            }
        });
    }

    /**
     * sku, uuid and developer_payload go to the SDK as product id, transaction id and developer
     * payload, in that order. The purchase starts on the UI thread, and its MocaaBillingResult
     * reaches ReceivedCallBackPurchaseProduct.
     */
    public static void purchaseProduct(final String sku, final String uuid, final String developer_payload) {
        final Activity activity = UnityPlayer.currentActivity;
        final String productId = sku;
        final String transactionId = uuid;
        final String devPayload = developer_payload;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.purchaseProduct(activity, productId, transactionId, devPayload, new PurchaseListener() {

                    @Override
                    public void onResult(MocaaBillingResult result) {
                        callbackToUnity(kCALLBACK_UNITY_PURCHASE_PRODUCT, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * Takes billing result JSON text from the script and rebuilds a MocaaBillingResult on the UI
     * thread with parseJsonForSuccessResult. It then passes that object to
     * MocaaSDK.consumedProduct, and the outcome goes to ReceivedCallBackConsumeProduct.
     */
    public static void consumeProduct(final String json_text) {
        final Activity activity = UnityPlayer.currentActivity;
        final String jsonText = json_text;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaBillingResult mocaaResult = MocaaBillingResult.parseJsonForSuccessResult(jsonText);
                MocaaSDK.consumedProduct(activity, mocaaResult, new PurchaseListener() {

                    @Override
                    public void onResult(MocaaBillingResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CONSUME_PRODUCT, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * The SDK reports a status and a list of billing results, and createUnconsumedProductsJson
     * packs both into one message. The request is posted to the UI thread.
     */
    public static void unconsumedProducts() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.unconsumedProducts(activity, new UnconsumedListener() {
                    @Override
                    public void onResult(MocaaResult result, List<MocaaBillingResult> mocaaBillingResults) {
                        callbackToUnity(kCALLBACK_UNITY_UNCONSUMED_PRODUCTS, createUnconsumedProductsJson(result, mocaaBillingResults));
                    }
                });
            }
        });
    }

    /**
     * Builds an object with result_code, error_description and unconsumed_list. A null list is
     * treated as size 0, giving an empty array. For example, two billing results produce an array
     * of two objects, each being that result's own toJSON. These keys are snake_case, unlike
     * ResultCode and ErrorDescription in createAchievementResult, so the script must read each
     * callback with its own key names. A JSONException is swallowed and the partly built object is
     * returned.
     */
    protected static JSONObject createUnconsumedProductsJson(MocaaResult result, List<MocaaBillingResult> mocaaBillingResults) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("result_code", result.getResultCode());
            // Concatenating with an empty string turns a null description into the text "null"
            // instead of dropping the key.
            json.put("error_description", "" + result.getErrorDescription());
            JSONArray array = new JSONArray();
            int size = (mocaaBillingResults != null) ? mocaaBillingResults.size() : 0;
            for (int i = 0; i < size; i++) {
                array.put(mocaaBillingResults.get(i).toJSON());
            }
            json.put(kJSON_KEY_UNCONSUMED_LIST, array);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * The SDK call is posted to the UI thread, and its MocaaResult JSON is forwarded to
     * ReceivedCallBackForceConsumeAllProducts.
     */
    public static void forceConsumeAllProducts() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.forceConsumeAllProducts(activity, new ForceConsumeAllProductsListener() {
                    @Override
                    public void onResult(MocaaResult result) {
                        callbackToUnity(kCALLBACK_UNITY_FORCE_CONSUME_ALL_PRODUCTS, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * In this plain popup form, only closing is reported: an empty-string message goes to
     * ReceivedCallBackShowNotice with no result data. The other plain show methods in this class
     * have the same shape.
     */
    public static void showNotice() {
        MocaaSDK.showNotice(UnityPlayer.currentActivity, new PopupListener() {
            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, "");
            }
        });
    }

    // Successful popup results are held here until the popup is closed
    private static HashMap<String, MocaaResult> resultCheck = new HashMap<String, MocaaResult>();

    /**
     * In this result form, a failed result is sent at once, while a successful one is held in
     * resultCheck under "showNotice" and sent only when the popup closes. For example, a success
     * followed by a close gives one callback carrying the success JSON at close time. A close with
     * nothing held, such as after a failure that was already reported, sends no message at all.
     */
    public static void showNoticeWithResult() {
        MocaaSDK.showNotice(UnityPlayer.currentActivity, new PopupResultListener() {
            @Override
            public void onResult(MocaaResult result) {
                // Only one result per key is held at a time, so a later success before close
                // replaces an earlier one.
                if (result.isSuccess()) resultCheck.put("showNotice", result);
                else callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, result.toJSON());
            }

            @Override
            public void onClosed() {
                if (resultCheck.get("showNotice") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_NOTICE, resultCheck.get("showNotice").toJSON());
                    // Removing the entry after sending stops a later showNoticeWithResult from
                    // resending this old result when it closes.
                    resultCheck.remove("showNotice");
                }
            }

        });
    }

    /**
     * Reports only the close, as an empty string to ReceivedCallBackShowEvent.
     */
    public static void showEvent() {
        MocaaSDK.showEvent(UnityPlayer.currentActivity, new PopupListener() {
            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, "");
            }
        });
    }

    /**
     * Uses the same hold-until-close pattern as showNoticeWithResult, keyed "showEvent" and
     * reporting to ReceivedCallBackShowEvent.
     */
    public static void showEventWithResult() {
        MocaaSDK.showEvent(UnityPlayer.currentActivity, new PopupResultListener() {
            @Override
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) resultCheck.put("showEvent", result);
                else callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, result.toJSON());
            }

            @Override
            public void onClosed() {
                if (resultCheck.get("showEvent") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, resultCheck.get("showEvent").toJSON());
                    resultCheck.remove("showEvent");
                }
            }
        });
    }

    /**
     * Both option flags are forwarded to the SDK. The close is reported to the same
     * ReceivedCallBackShowEvent name that showEvent uses, so the callback name alone cannot tell
     * the two apart.
     */
    public static void showEventWithOpenOptions(boolean do_not_open_again, boolean do_not_open_today) {
        MocaaSDK.showEventWithOpenOptions(UnityPlayer.currentActivity, do_not_open_again, do_not_open_today, new PopupListener() {
            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, "");
            }
        });
    }

    /**
     * Holds its result under its own resultCheck key, so a pending showEventWithResult result is
     * neither read nor cleared here. Both still deliver to ReceivedCallBackShowEvent.
     */
    public static void showEventWithOpenOptionsWithResult(boolean do_not_open_again, boolean do_not_open_today) {
        MocaaSDK.showEventWithOpenOptions(UnityPlayer.currentActivity, do_not_open_again, do_not_open_today, new PopupResultListener() {
            @Override
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) resultCheck.put("showEventWithOpenOptions", result);
                else callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, result.toJSON());
            }

            @Override
            public void onClosed() {
                if (resultCheck.get("showEventWithOpenOptions") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_EVENT, resultCheck.get("showEventWithOpenOptions").toJSON());
                    resultCheck.remove("showEventWithOpenOptions");
                }
            }

        });
    }

    /**
     * Reports only the close, as an empty string to ReceivedCallBackShowCS.
     */
    public static void showCS() {
        MocaaSDK.showCS(UnityPlayer.currentActivity, new PopupListener() {
            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_CS, "");
            }
        });
    }

    /**
     * Holds successful results under "showCS". The key string must match in all three places (put,
     * get and remove), or the result is never sent or never cleared.
     */
    public static void showCSWithResult() {
        MocaaSDK.showCS(UnityPlayer.currentActivity, new PopupResultListener() {
            @Override
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) resultCheck.put("showCS", result);
                else callbackToUnity(kCALLBACK_UNITY_SHOW_CS, result.toJSON());
            }

            @Override
            public void onClosed() {
                if (resultCheck.get("showCS") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_CS, resultCheck.get("showCS").toJSON());
                    resultCheck.remove("showCS");
                }
            }

        });
    }

    /**
     * Reports only the close, as an empty string to ReceivedCallBackShowFAQ.
     */
    public static void showFAQ() {
        MocaaSDK.showFAQ(UnityPlayer.currentActivity, new PopupListener() {
            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, "");
            }
        });
    }

    /**
     * Holds successful results under "showFAQ" until close, and sends failures at once to
     * ReceivedCallBackShowFAQ.
     */
    public static void showFAQWithResult() {
        MocaaSDK.showFAQ(UnityPlayer.currentActivity, new PopupResultListener() {
            @Override
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) resultCheck.put("showFAQ", result);
                else callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, result.toJSON());
            }

            @Override
            public void onClosed() {
                if (resultCheck.get("showFAQ") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_FAQ, resultCheck.get("showFAQ").toJSON());
                    resultCheck.remove("showFAQ");
                }
            }

        });
    }

    /**
     * Reports only the close, as an empty string to ReceivedCallBackShowBanner.
     */
    public static void showBanner() {
        MocaaSDK.showBanner(UnityPlayer.currentActivity, new PopupListener() {
            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, "");
            }
        });
    }

    /**
     * Holds successful results under "showBanner" until close, and sends failures at once to
     * ReceivedCallBackShowBanner.
     */
    public static void showBannerWithResult() {
        MocaaSDK.showBanner(UnityPlayer.currentActivity, new PopupResultListener() {
            @Override
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) resultCheck.put("showBanner", result);
                else callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, result.toJSON());
            }

            @Override
            public void onClosed() {
                if (resultCheck.get("showBanner") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_BANNER, resultCheck.get("showBanner").toJSON());
                    resultCheck.remove("showBanner");
                }
            }

        });
    }

    /**
     * Coupon popups report both results and the close under one callback name, and the closed key
     * tells them apart. Results are not held in resultCheck: each onResult call is sent
     * immediately, whether it succeeded or failed.
     */
    public static void showCoupon(int coupon_nonce) {
        MocaaSDK.showCoupon(UnityPlayer.currentActivity, coupon_nonce, new CouponListener() {

            @Override
            public void onResult(MocaaCouponResult result) {
                JSONObject json = result.toJSON();
                try {
                    // If adding the flag fails, the stack trace is printed and the JSON is still
                    // sent, without the closed key.
                    json.put(kJSON_KEY_CLOSED_POPUP, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON, json);
            }

            // The close message carries only closed set to true, with no result code or
            // description.
            @Override
            public void onClosed() {
                JSONObject json = new JSONObject();
                try {
                    json.put(kJSON_KEY_CLOSED_POPUP, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON, json);
            }
        });
    }

    /**
     * This overload also passes coupon_data, JSON text that MocaaJSONUtils converts to a HashMap.
     * It reports to ReceivedCallBackShowCouponProperty, so its messages stay separate from the
     * one-argument form.
     */
    public static void showCoupon(int coupon_nonce, String coupon_data) {
        MocaaSDK.showCoupon(UnityPlayer.currentActivity, coupon_nonce, MocaaJSONUtils.convertHashMapWithJsonText(coupon_data), new CouponListener() {

            @Override
            public void onResult(MocaaCouponResult result) {
                JSONObject json = result.toJSON();
                try {
                    json.put(kJSON_KEY_CLOSED_POPUP, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON_PROPERTY, json);
            }

            @Override
            public void onClosed() {
                JSONObject json = new JSONObject();
                try {
                    json.put(kJSON_KEY_CLOSED_POPUP, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackToUnity(kCALLBACK_UNITY_SHOW_COUPON_PROPERTY, json);
            }
        });
    }

    /**
     * Reports only the close, as an empty string to ReceivedCallBackShowPostBox.
     */
    public static void showPostBox() {
        MocaaSDK.showPostBox(UnityPlayer.currentActivity, new PopupListener() {

            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, "");
            }
        });
    }

    /**
     * Holds successful results under "showPostBox" until close, and sends failures at once to
     * ReceivedCallBackShowPostBox.
     */
    public static void showPostBoxWithResult() {
        MocaaSDK.showPostBox(UnityPlayer.currentActivity, new PopupResultListener() {
            @Override
            public void onResult(MocaaResult result) {
                if (result.isSuccess()) resultCheck.put("showPostBox", result);
                else callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, result.toJSON());
            }

            @Override
            public void onClosed() {
                if (resultCheck.get("showPostBox") != null) {
                    callbackToUnity(kCALLBACK_UNITY_SHOW_POSTBOX, resultCheck.get("showPostBox").toJSON());
                    resultCheck.remove("showPostBox");
                }
            }

        });
    }

    /**
     * community_data is JSON text that is converted to a HashMap before the call. Only the close
     * is reported, as an empty string.
     */
    public static void showCommunity(String community_data) {
        MocaaSDK.showCommunity(UnityPlayer.currentActivity, MocaaJSONUtils.convertHashMapWithJsonText(community_data), new PopupListener() {
            @Override
            public void onClosed() {
                callbackToUnity(kCALLBACK_UNITY_SHOW_COMMUNITY, "");
            }
        });
    }

    /**
     * Each onDeepLinkRequest call the SDK makes on this listener becomes one message to
     * ReceivedCallBackDeepLink.
     */
    public static void registerDeepLinkHandler() {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.registerDeepLinkHandler(activity, new DeepLinkListener() {

            @Override
            public void onDeepLinkRequest(final int target_game_account_no, final String link_path) {

                JSONObject json = new JSONObject();

                try {
                    json.put("target_game_account_no", target_game_account_no);
                    // With org.json, a null link_path removes the path key rather than storing
                    // null. If a put fails, the object is sent with whatever keys were added
                    // before the failure.
                    json.put("path", link_path);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callbackToUnity(kCALLBACK_UNITY_DEEPLINK, json);
            }
        });
    }

    /**
     * The listener body is empty, so no callback reaches Unity, and the script gets no notice of
     * whether the log write succeeded or failed.
     */
    public static void writeGameLog(String title, String message, String data) {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.writeGameLog(activity, title, message, data, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
            }
        });
    }

    /**
     * The SDK result JSON is forwarded unchanged to ReceivedCallBackCheckMaintenance, on the
     * caller's thread.
     */
    public static void checkMaintenance() {
        MocaaSDK.checkMaintenance(UnityPlayer.currentActivity, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_CHECK_MAINTENANCE, result.toJSON());
            }
        });
    }

    /**
     * Returns synchronously, and the script receives the string produced by toString on the SDK's
     * return value.
     */
    public static String getPolicyUrl(String language_code) {

        return MocaaSDK.getPolicyUrl(language_code).toString();
    }

    /**
     * base64binary is passed on as encoded text and is not decoded here. The upload result goes to
     * ReceivedCallBackUploadBinary.
     */
    public static void uploadBinary(String file_name, String base64binary) {
        final Activity activity = UnityPlayer.currentActivity;
        MocaaSDK.uploadBinary(activity, file_name, base64binary, new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_UPLOAD_BINARY, result.toJSON());
            }
        });
    }

    /**
     * Connect and disconnect both start on the UI thread and report result JSON to their own
     * callback names.
     */
    public static void connectPlayGameService() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.connectPlayGameService(activity, new ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CONNECT_PLAY_GAME_SERVICE, result.toJSON());
                    }
                });
            }
        });
    }

    public static void disconnectPlayGameService() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.disconnectPlayGameService(activity, new ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_DISCONNECT_PLAY_GAME_SERVICE, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * This synchronous query takes no activity, unlike getPlayGameService below.
     */
    public static boolean isConnectedPlayGameService() {
        return MocaaSDK.isConnectedPlayGameService();
    }

    /**
     * toValue converts the SDK's value to an int, so the script receives a number rather than a
     * name.
     */
    public static int getPlayGameService() {
        return MocaaSDK.getPlayGameService(UnityPlayer.currentActivity).toValue();
    }

    /**
     * The device getters pass MocaaDevice values straight through. Those that need a context read
     * UnityPlayer.currentActivity at the moment of the call.
     */
    public static String getOSType() {
        return MocaaDevice.getOSType();
    }

    public static String getOSVersion() {
        return MocaaDevice.getOSVersion();
    }

    public static String getUUID() {
        return MocaaDevice.getUUID(UnityPlayer.currentActivity);
    }

    public static String getCountryCode() {
        return MocaaDevice.getCountryCode();
    }


    public static String getLanguageCode() {
        return MocaaDevice.getLanguageCode();
    }

    public static String getTimezone() {
        return MocaaDevice.getTimezone();
    }

    public static String getLocalTime() {
        return MocaaDevice.getLocalTime();
    }

    public static String getClientIP() {
        return MocaaDevice.getClientIp(UnityPlayer.currentActivity);
    }

    public static String getDeviceToken() {
        return MocaaDevice.getDeviceToken();
    }

    /**
     * Returns the provider's key name as a string rather than the enum itself.
     */
    public static String getLastLoginProvider() {
        return MocaaSDK.getLastLoginProvider().getLoginTypeKeyName();
    }

    /**
     * second is passed to the SDK as given, and no range check is done here.
     */
    public static void setPushWakeUpDurationTime(int second) {
        MocaaSDK.setPushNotificationWakeUpDurationTime(second);
    }


    public static String getModelName() {
        return MocaaDevice.getModelName();
    }

    public static String getAppVersion() {
        return MocaaDevice.getAppVersion(UnityPlayer.currentActivity);
    }

    public static String getADID() {
        return MocaaDevice.getAdvertisingId();
    }

    /**
     * The achievement and leaderboard calls from here through submitLeaderboardScore send no
     * callback to Unity. Only the display calls pass the current activity.
     */
    public static void displayAchievements() {
        MocaaSDK.displayAchievements(UnityPlayer.currentActivity);
    }

    public static void unlockAchievement(String achievement_id) {
        MocaaSDK.unlockAchievement(achievement_id);
    }

    public static void incrementAchievement(String achievement_id, int amount) {
        MocaaSDK.incrementAchievement(achievement_id, amount);
    }

    public static void setAchievement(String achievement_id, int amount) {
        MocaaSDK.setAchievement(achievement_id, amount);
    }

    public static void displayLeaderboard(String leaderboard_id) {
        MocaaSDK.displayLeaderboard(UnityPlayer.currentActivity, leaderboard_id);
    }

    /**
     * amount is a long, so scores beyond the int range pass through without narrowing.
     */
    public static void submitLeaderboardScore(String leaderboardId, long amount) {
        MocaaSDK.submitLeaderboardScore(leaderboardId, amount);
    }

    /**
     * The request is posted to the UI thread, and createAchievementResult turns the returned list
     * into the JSON sent to ReceivedCallBackLoadAchievements.
     */
    public static void loadAchievements() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.loadAchievements(activity, new LoadAchievementsListener() {
                    @Override
                    public void onResult(MocaaResult result, List<Achievement> achievements) {
                        callbackToUnity(kCALLBACK_UNITY_LOAD_ACHIEVEMENTS, createAchievementResult(result, achievements));
                    }
                });
            }
        });
    }

    /**
     * Builds an object with ResultCode, ErrorDescription and achievement_list, converting null
     * strings to empty strings. If any exception occurs, the code is replaced with
     * MocaaError.SDK_PARSE_ERROR and the description with "Parse failed". Items converted before
     * the failure are then lost, because the list key still holds the empty array from the start.
     */
    protected static JSONObject createAchievementResult(MocaaResult result, List<Achievement> achievements) {
        JSONObject json = new JSONObject();
        try {
            json.put("ResultCode", result.getResultCode());
            // A null description leaves this key out, because org.json removes a key when put is
            // given null.
            json.put("ErrorDescription", result.getErrorDescription());
            // Starting with an empty array means the key exists even when achievements is null or
            // conversion stops partway. The array is replaced only after every item has been
            // added.
            json.put(kJSON_KEY_ACHIEVEMENT_LIST, new JSONArray());

            if (achievements != null) {
                JSONArray listAchievement = new JSONArray();
                for (Achievement achievement : achievements) {
                    Player player = achievement.getPlayer();

                    String achievementId = achievement.getAchievementId();
                    String achievementName = achievement.getName();
                    // A missing player gives an empty player_id, and a missing image URI likewise
                    // becomes an empty string.
                    String achievementPlayerId = (player != null) ? player.getPlayerId() : "";
                    String achievementRevealImgUri = (achievement.getRevealedImageUri() != null) ? achievement.getRevealedImageUri().toString() : "";
                    String achievementUnlockImgUri = (achievement.getUnlockedImageUri() != null) ? achievement.getUnlockedImageUri().toString() : "";
                    String achievementDescription = achievement.getDescription();

                    JSONObject item = new JSONObject();
                    item.put("achievement_id", (achievementId == null) ? "" : achievementId);
                    item.put("name", (achievementName == null) ? "" : achievementName);
                    item.put("player_id", (achievementPlayerId == null) ? "" : achievementPlayerId);
                    item.put("revealed_image_uri", (achievementRevealImgUri == null) ? "" : achievementRevealImgUri);
                    item.put("unlocked_image_uri", (achievementUnlockImgUri == null) ? "" : achievementUnlockImgUri);
                    item.put("description", (achievementDescription == null) ? "" : achievementDescription);
                    item.put("xp_value", achievement.getXpValue());
                    item.put("type", achievement.getType());
                    item.put("state", achievement.getState());

                    // Steps default to 0, so non-incremental achievements still carry both keys.
                    item.put("current_steps", 0);
                    item.put("total_steps", 0);
                    // The step getters are read only for incremental achievements, and an
                    // exception there is logged while the item keeps 0 and 0. For example, an
                    // incremental achievement at 3 of 10 gives current_steps 3 and total_steps 10,
                    // while a standard one gives 0 and 0.
                    try {
                        if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                            item.put("current_steps", achievement.getCurrentSteps());
                            item.put("total_steps", achievement.getTotalSteps());
                        }
                    } catch (Exception e) {
                        Log.e("MocaaUnityPlugin", e.toString());
                        e.printStackTrace();
                    }
                    item.put("last_updated_time_stamp", achievement.getLastUpdatedTimestamp());
                    listAchievement.put(item);
                }

                json.put(kJSON_KEY_ACHIEVEMENT_LIST, listAchievement);
            }
        } catch (Exception e) {
            // The fallback puts are wrapped again because put declares JSONException. Any failure
            // there is ignored and json is returned as it stands.
            try {
                json.put("ResultCode", MocaaError.SDK_PARSE_ERROR);
                json.put("ErrorDescription", "Parse failed");
            } catch (Exception ex) {
            }
            Log.e("MocaaUnityPlugin", e.toString());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Has the same callback shape as logout, but also passes a LoginProviderType parsed from
     * logout_type and reports to ReceivedCallBackLogoutType. It runs on the caller's thread.
     */
    public static void logoutType(int game_account_no, String logout_type) {
        final Activity activity = UnityPlayer.currentActivity;

        MocaaSDK.logout(activity, game_account_no, LoginProviderType.parse(logout_type), new ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                callbackToUnity(kCALLBACK_UNITY_LOGOUT_TYPE, result.toJSON());
            }
        });
    }

    /**
     * The provider is parsed on the calling thread, and only the SDK call is posted to the UI
     * thread. The payload is plain result JSON, without the third-party id and email that login
     * adds.
     */
    public static void addPartner(final String login_type) {
        final LoginProviderType loginProviderType = LoginProviderType.parse(login_type);
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.addPartner(activity, loginProviderType, new ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_ADD_PARTNER, result.toJSON());
                    }
                });
            }
        });
    }

    /**
     * The load runs on the UI thread.
     */
    public static void loadPartner(int game_account_no) {
        // The runnable captures game_account_no, which is never reassigned; Java requires this for
        // a parameter used inside an anonymous class. The result is a plain MocaaResult sent to
        // ReceivedCallBackLoadPartner.
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.loadPartner(activity, game_account_no, new LoadPartnerListener() {
                    @Override
                    public void onResult(MocaaResult result) {
                        callbackToUnity(kCALLBACK_UNITY_LOAD_PARTNER, result.toJSON());
                    }
                });
            }
        });

    }

    /**
     * Takes no arguments. The SDK call starts on the UI thread and reports result JSON to
     * ReceivedCallBackOverwritePartner.
     */
    public static void overwritePartner() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.overwritePartner(activity, new ApiListener() {
                    @Override
                    public void onResult(MocaaApiResult result) {
                        callbackToUnity(kCALLBACK_UNITY_OVERWRITE_PARTNER, result.toJSON());
                    }
                });
            }
        });


    }

    /**
     * The SDK call is posted to the UI thread, and a plain MocaaResult from CancelPartnerListener
     * is forwarded to ReceivedCallBackCancelPartner.
     */
    public static void cancelPartner() {
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                MocaaSDK.cancelPartner(activity, new CancelPartnerListener() {
                    @Override
                    public void onResult(MocaaResult result) {
                        callbackToUnity(kCALLBACK_UNITY_CANCEL_PARTNER, result.toJSON());
                    }
                });
            }
        });

    }

    /**
     * Returns a fixed string held in this class; the value is not read from MocaaSDK.
     */
    public static String getSDKVersion() {
        return "3.3.0d";
    }

}
