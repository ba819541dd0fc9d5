/*
 * Stand-in for the Play Store's in-app billing service (v3), which answers the bind to
 * "com.android.vending.billing.InAppBillingService.BIND" on a device. The store is not rebuilt: this
 * plain service keeps the store's product catalog (products a test lists, as the Play Console would)
 * and what this device owns, in memory. Like every billing stand-in here it answers unpaid: nothing is
 * owned and the purchase screen ends without paying; only a test's own call to pay() makes a purchase
 * go through.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** The store's catalog: sku to its details JSON. */
    private final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    /** What this device owns and hasn't consumed: purchase token to purchase data. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** Lists an in-app product in the store, e.g. ("gem_550", 5500000000L, "KRW", "₩5,500"). */
    public void addProduct(String sku, long priceAmountMicros, String currencyCode, String price) throws JSONException {
        catalog.put(sku, new JSONObject()
                .put("productId", sku)
                .put("type", "inapp")
                .put("price", price)
                .put("price_amount_micros", priceAmountMicros)
                .put("price_currency_code", currencyCode)
                .put("title", sku));
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // apiVersion and type are ignored, so a "subs" query also gets these in-app products; the
        // store answers only for the type asked.
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                details.add(catalog.get(sku).toString());
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!catalog.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return answer;
        }
        for (String data : owned.values()) {
            if (sku.equals(productOf(data))) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        Intent screen = new Intent(context, PurchaseActivity.class)
                .putExtra("packageName", packageName)
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 1001, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String purchase : owned.values()) {
            items.add(productOf(purchase));
            data.add(purchase);
            signatures.add(sign(purchase));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
    }

    /**
     * The player pays on the purchase screen the buy intent opened: the purchase is owned from now on
     * and the screen's result, as the store returns it, is handed back. Only a test calls this.
     */
    public Intent pay(Intent purchaseScreen) throws JSONException {
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 18))
                .put("packageName", purchaseScreen.getStringExtra("packageName"))
                .put("productId", purchaseScreen.getStringExtra("sku"))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", token)
                .toString();
        owned.put(token, data);
        return new Intent()
                .putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    private static String productOf(String purchaseData) {
        try {
            return new JSONObject(purchaseData).getString("productId");
        } catch (JSONException e) {
            return "";
        }
    }

    /** The store signs each purchase; this stand-in's signature is a digest of the data. */
    private static String sign(String purchaseData) {
        try {
            // The store signs with an RSA key whose public half the Play Console gives the app;
            // this digest will not pass a check against that key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The store's purchase screen: the player leaves it without paying. */
    public static class PurchaseActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
            finish();
        }
    }
}
