/*
 * Drives the Unity plugin's billing calls against a local Play billing service under Robolectric
 * and checks what each callback delivers to the game. setUp launches and initializes the game,
 * binds the billing intent to an InAppBillingService holding one product, and logs in as a guest;
 * each test then calls setStore before any other billing call. purchase starts a purchase and
 * captures the store screen the game opened, and paidPurchase feeds a paid result back through
 * onActivityResult. Purchases and consumes change the store's list of owned purchases, which later
 * calls in the same test read.
 */
package com.welbelor.mocaa.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.welbelor.mocaa.GameRun;
import com.welbelor.mocaa.unityplugin.MocaaUnityPlugin;
import com.welbelor.mt.google.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The game activity the store's purchase screens are started from and the one their results
     * are delivered back to.
     */
    private MainActivity activity;
    /**
     * The service every billing bind from the game receives; tests add products to it and pay or
     * read purchases on it directly.
     */
    private InAppBillingService store;

    @Before
    public void setUp() throws Exception {
        activity = GameRun.launchAndInitialize();
        // The device's Play Store answers the billing bind.
        store = new InAppBillingService(activity.getApplicationContext());
        // The shadow hands the store only to a bindService call whose intent matches this one, so
        // the action and package must stay as the game binds them or the game gets no store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
        // Price is in micros: ₩5,500 is 5,500 × 1,000,000 = 5,500,000,000, which needs the long
        // literal.
        store.addProduct("gem_550", 5500000000L, "KRW", "₩5,500");
        // Billing calls run for a logged-in player, so setUp waits for the login callback before
        // any test starts.
        MocaaUnityPlugin.login("GUEST");
        GameRun.await("ReceivedCallBackLogin");
    }

    /**
     * Picks the Play Store as the billing store and requires result 1; every purchase, listing or
     * consume call in these tests comes after it.
     */
    private void setStore() throws Exception {
        MocaaUnityPlugin.setBillingStore("playstore");
        assertEquals(1, GameRun.await("ReceivedCallBackSetBillingStore").getInt("ResultCode"));
    }

    /** Starts a purchase and returns the store's purchase screen it opened. */
    private Intent purchase(String sku) throws Exception {
        // tid-1 and payload-1 come back as transaction_id and developer_payload in the purchase
        // callback.
        MocaaUnityPlugin.purchaseProduct(sku, "tid-1", "payload-1");
        // Runs the plugin's queued work so the purchase screen has been started before the next
        // started activity is read.
        GameRun.idle();
        // The result is null if nothing was started, and the callers then fail on it.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void setBillingStoreAnswersOnceTheStoreIsBoundAndRefusesAnEmptyName() throws Exception {
        setStore();
        // With a store already set, an empty name is answered with 100108, the same code an empty
        // product id gets.
        MocaaUnityPlugin.setBillingStore("");
        assertEquals(100108, GameRun.await("ReceivedCallBackSetBillingStore").getInt("ResultCode"));
    }

    @Test
    public void unpaidPurchaseEndsCancelledWithTheCancelMessage() throws Exception {
        setStore();
        Intent screen = purchase("gem_550");
        // Runs the store's purchase screen without paying; whatever result it sets is what the
        // game receives.
        ActivityController<InAppBillingService.PurchaseActivity> page =
                Robolectric.buildActivity(InAppBillingService.PurchaseActivity.class, screen).setup();
        // Delivers the screen's own result code and data to the game under request code 1001, the
        // code used for every purchase result here.
        shadowOf(activity).callOnActivityResult(1001, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());

        JSONObject result = GameRun.await("ReceivedCallBackPurchaseProduct");
        // An unpaid screen ends with 100302, and the store's cancel text is carried in the
        // callback.
        assertEquals(100302, result.getInt("result_code"));
        assertTrue(result.toString(), result.toString().contains("User pressed back or canceled a dialog"));

        // An empty product id is answered with 100108.
        MocaaUnityPlugin.purchaseProduct("", "tid-2", "payload-2");
        assertEquals(100108, GameRun.await("ReceivedCallBackPurchaseProduct").getInt("result_code"));
    }

    /** The player pays on the purchase screen; returns what reached Unity. */
    private JSONObject paidPurchase(String sku) throws Exception {
        Intent screen = purchase(sku);
        // store.pay builds the paid result data from the started screen's intent, so the purchase
        // must have opened that screen first.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, store.pay(screen));
        return GameRun.await("ReceivedCallBackPurchaseProduct");
    }

    @Test
    public void paidPurchaseReturnsItsDataWithTheStorePriceAndIsLogged() throws Exception {
        setStore();
        JSONObject result = paidPurchase("gem_550");

        assertEquals(1, result.getInt("result_code"));
        assertEquals("gem_550", result.getString("product_id"));
        assertEquals("tid-1", result.getString("transaction_id"));
        assertEquals("payload-1", result.getString("developer_payload"));
        // purchase_data holds the store's price and currency, and INAPP_PURCHASE_DATA inside it is
        // a JSON string that has to be parsed again.
        JSONObject data = result.getJSONObject("purchase_data");
        assertEquals("KRW", data.getString("CURRENCY_CODE"));
        // PRICE is the micros amount in whole units, sent as a string: 5,500,000,000 / 1,000,000 =
        // 5500.
        assertEquals("5500", data.getString("PRICE"));
        assertEquals("gem_550", new JSONObject(data.getString("INAPP_PURCHASE_DATA")).getString("productId"));

        // A paid purchase also sends a platform log, read here from the request that reached the
        // server.
        JSONObject log = GameRun.awaitRequest("/v2/log/platform").json();
        assertEquals("2001", log.getString("primary_code"));
        JSONObject content = log.getJSONObject("content");
        assertEquals("gem_550", content.getString("store_product_id"));
        // ₩5,500 is 5,500,000,000 micros, past an int.
        assertEquals(5500000000L, content.getLong("price_amount_micros"));
    }

    @Test
    public void unconsumedProductsListsOwnedPurchasesAndConsumeProductUsesItsToken() throws Exception {
        setStore();
        MocaaUnityPlugin.unconsumedProducts();
        // The list starts empty because setUp only registers products and buys nothing.
        assertEquals(0, GameRun.await("ReceivedCallBackUnconsumedProducts").getJSONArray("unconsumed_list").length());

        // bought is the whole purchase callback, which consumeProduct later takes back as a JSON
        // string.
        JSONObject bought = paidPurchase("gem_550");
        MocaaUnityPlugin.unconsumedProducts();
        JSONArray owned = GameRun.await("ReceivedCallBackUnconsumedProducts").getJSONArray("unconsumed_list");
        assertEquals(1, owned.length());
        assertEquals("gem_550", owned.getJSONObject(0).getString("product_id"));

        // The callback JSON is passed back unchanged; the token inside it is what identifies the
        // purchase to consume.
        MocaaUnityPlugin.consumeProduct(bought.toString());
        assertEquals(1, GameRun.await("ReceivedCallBackConsumeProduct").getInt("result_code"));
        MocaaUnityPlugin.unconsumedProducts();
        assertEquals(0, GameRun.await("ReceivedCallBackUnconsumedProducts").getJSONArray("unconsumed_list").length());
        // A purchase the store no longer owns can't be consumed again.
        MocaaUnityPlugin.consumeProduct(bought.toString());
        // The second consume is reported with the store's own error code 8 in store_error_code.
        assertEquals(8, GameRun.await("ReceivedCallBackConsumeProduct").getInt("store_error_code"));
    }

    @Test
    public void forceConsumeAllProductsConsumesEveryOwnedPurchase() throws Exception {
        setStore();
        // A second product at ₩1,100, 1,100,000,000 micros, so two different purchases are owned
        // at once.
        store.addProduct("gem_100", 1100000000L, "KRW", "₩1,100");
        paidPurchase("gem_550");
        paidPurchase("gem_100");

        MocaaUnityPlugin.forceConsumeAllProducts();
        assertEquals(1, GameRun.await("ReceivedCallBackForceConsumeAllProducts").getInt("ResultCode"));
        // Reads the store directly rather than through the plugin: getPurchases with API version 3
        // and type inapp lists no owned purchase after the forced consume.
        assertEquals(0, store.getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
    }
}
