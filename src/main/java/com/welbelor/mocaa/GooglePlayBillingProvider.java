/*
 * Implements store billing over the Play Store in-app billing service, using API version 3 and
 * item type inapp through a bound AIDL interface. The listener-taking initialize binds the service
 * and registers a purchase-update receiver; the connection callback stores billingService and
 * notifies the pending setStoreListener once, and the store operations below all go through
 * billingService afterwards. A purchase runs in two steps: purchaseItem saves the listener and the
 * product, transaction and payload in fields and launches the buy intent with request code 1001,
 * then onActivityResult parses the returned purchase, adds price details through
 * fillProductDetails and reports to the saved listener. Consume calls and price queries run on
 * AsyncTasks and report on the main thread, while getPurchases and getBuyIntent run on the calling
 * thread.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingProvider extends MocaaBillingProvider {
    private static final String logTag = MocaaLog.LogModule.MocaaBilling.toString();

    /**
     * Maps store response codes to messages: 0 to 8 are codes the billing service returns, and 100
     * is used in this class when price details could not be fetched; getErrorMessage gives null
     * for any other code.
     */
    private static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>() {{
        put(0, "Success");
        put(1, "User pressed back or canceled a dialog");
        put(2, "Network connection is down");
        put(3, "Billing API version is not supported for the type requested");
        put(4, "Requested product is not available for purchase");
        put(5, "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest");
        put(6, "Fatal error during the API action");
        put(7, "Failure to purchase since item is already owned");
        put(8, "Failure to consume since item is not owned");
        put(100, "Can not request PlayStore Product Currency");
    }};

    /**
     * On connect it wraps the binder as billingService and notifies the pending store listener,
     * then nulls that listener so a later reconnect does not call it again; on disconnect it
     * clears billingService.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);

            if (setStoreListener != null) {
                setStoreListener.onResult(MocaaResult.Success);
            }

            setStoreListener = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    /**
     * Set only by serviceConnection; every store call below goes through it, so those calls need
     * the bind to have connected first.
     */
    private IInAppBillingService billingService;
    private MocaaListener.SetBillingStoreListener setStoreListener;
    /**
     * Set by the listener-taking initialize and used for the consume, getPurchases and
     * getSkuDetails calls; purchaseItem takes the package name from its activity instead.
     */
    private String packageName;

    private IabBroadcastReceiver purchaseReceiver;

    private MocaaListener.PurchaseListener purchaseListener;

    /**
     * The purchase in progress, saved by purchaseItem so that the failure path of onActivityResult
     * can still report the product, transaction and payload.
     */
    private String transactionId;
    private String productId;
    private String developerPayload;

    private String getErrorMessage(int code) {
        if (errorMessages.containsKey(code)) {
            return errorMessages.get(code);
        }

        return null;
    }

    private void setPurchaseListener(MocaaListener.PurchaseListener listener) {
        if (purchaseListener != null) {
            purchaseListener = null;
        }

        purchaseListener = listener;
    }

    private void rememberPurchase(String pid, String tid, String payload) {
        productId = pid;
        transactionId = tid;
        developerPayload = payload;
    }

    /**
     * Receives true when details were applied or when there was nothing to query, and false when
     * the store query failed.
     */
    interface BooleanCallback {
        void onResult(Boolean result);
    }

    /**
     * 리스트로 전달된 상품들의 결제 정보(PRICE, CURRENCY_CODE, PRICE_AMOUNT_MICROS)를 채운 후 callback을 호출한다.
     * @param products productId를 key로 가지는 MocaaBillingResult를 값으로 가지는 Map
     * @param callback 결과가 전달될 callback
     */
    private void fillProductDetails(final Map<String, MocaaBillingResult> products, final BooleanCallback callback) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... args) {
                Boolean result = false;
                try {
                    // An empty map skips the store query and still reports true.
                    if (products.size() > 0) {
                        Bundle query = new Bundle();
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(products.keySet()));

                        // One call asks for all keys, and each returned entry is matched back by
                        // its productId, so the map must be keyed by product id.
                        Bundle skuDetails = billingService.getSkuDetails(3, packageName, "inapp", query);
                        int response = skuDetails.getInt("RESPONSE_CODE");

                        if (response == 0) {
                            ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");

                            for (String s : detailsList) {
                                JSONObject json;
                                // A malformed entry, or one whose productId is not in the map, is
                                // logged and skipped without failing the rest of the batch.
                                try {
                                    json = new JSONObject(s);
                                    String sku = json.getString("productId");
                                    MocaaBillingResult product = products.get(sku);
                                    // price_amount_micros falls back to 0 when absent; the
                                    // currency code and the price, run through
                                    // MocaaUtils.forceConvertNumber, go into the product's
                                    // purchase data.
                                    long priceAmount = json.optLong("price_amount_micros", 0);
                                    product.setPriceAmount(priceAmount);
                                    JSONObject purchaseData = product.getPurchaseData();
                                    purchaseData.put("CURRENCY_CODE", json.getString("price_currency_code"));
                                    purchaseData.put("PRICE", MocaaUtils.forceConvertNumber(json.getString("price")));
                                }
                                catch (Exception e) {
                                    MocaaLog.logException(logTag, e);
                                }
                            }
                        }
                        else {
                            // A nonzero response code becomes an exception, so the task reports
                            // false.
                            throw new Exception("Google Play Store get item list failed : " + response);
                        }
                    }

                    result = true;
                }
                catch (Exception e) {
                    MocaaLog.logException(logTag, e);
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread, so the callback sees the filled map
                // there.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        };

        task.execute();
    }

    private void clearPurchaseState() {
        this.transactionId = null;
        this.productId = null;
        this.developerPayload = null;
        this.purchaseListener = null;
    }

    /**
     * 아이템 소비 요청
     */
    @Override
    public void consumedItem(Activity activity, final MocaaBillingResult consumedItem, final MocaaListener.PurchaseListener listener) {
        final String pid = consumedItem.getProductId();
        final String tid = consumedItem.getTransactionId();
        final String payload = consumedItem.getDeveloperPayload();

        String purchaseToken;
        final String signature;
        final String purchaseData;
        final JSONObject json;

        // The receipt must hold INAPP_DATA_SIGNATURE and INAPP_PURCHASE_DATA, and the purchase
        // JSON must contain purchaseToken; if any of these is missing, SDK_PARSE_ERROR is reported
        // synchronously and the saved purchase state is cleared.
        try {
            JSONObject receipt = consumedItem.getPurchaseData();

            signature = receipt.getString("INAPP_DATA_SIGNATURE");
            purchaseData = receipt.getString("INAPP_PURCHASE_DATA");
            json = new JSONObject(purchaseData);
            purchaseToken = json.getString("purchaseToken");
        }
        catch (JSONException e) {
            listener.onResult(MocaaBillingResult.resultFromError(pid, tid, payload, MocaaError.SDK_PARSE_ERROR, e));
            clearPurchaseState();
            return;
        }

        // 비동기로 백그라운드에서 실행된다.
        AsyncTask<Void, Void, MocaaBillingResult> task = new AsyncTask<Void, Void, MocaaBillingResult>() {
            @Override
            protected MocaaBillingResult doInBackground(Void... args) {
                try {
                    // A blocking service call, kept off the main thread; a nonzero code is
                    // reported as a store error with its mapped message, which is null for codes
                    // not in the table.
                    int response = billingService.consumePurchase(3, packageName, purchaseToken);

                    if (response != 0) {
                        String message = getErrorMessage(response);
                        return MocaaBillingResult.resultFromStoreError(pid, tid, payload, response, message);
                    }

                    try {
                        // On success the result carries a receipt rebuilt from only the raw
                        // purchase data and the signature.
                        JSONObject receipt = new JSONObject();
                        receipt.put("INAPP_PURCHASE_DATA", purchaseData);
                        receipt.put("INAPP_DATA_SIGNATURE", signature);

                        return MocaaBillingResult.resultSuccessFromPruchaseData(pid, tid, payload, receipt);
                    }
                    catch (JSONException e) {
                        return MocaaBillingResult.resultFromError(pid, tid, payload, MocaaError.SDK_PARSE_ERROR, e);
                    }
                }
                catch (RemoteException e) {
                    return MocaaBillingResult.resultFromError(pid, tid, payload, MocaaError.SDK_INTERNAL_EXCEPTION, e);
                }
            }

            @Override
            protected void onPostExecute(MocaaBillingResult result) {
                listener.onResult(result);

                // Only a successful consume is written to the platform log, using the purchase
                // JSON parsed above.
                if (result.isSuccess()) {
                    MocaaLog.writePlatformLogForConsume(pid, tid, json);
                }

                clearPurchaseState();
            }
        };

        task.execute();
    }

    /**
     * 미 소비 아이템 삭제 요청
     */
    @Override
    public void forceConsumeAllItems(Activity activity, final MocaaListener.ForceConsumeAllProductsListener listener) {
        try {
            // getPurchases runs on the calling thread; a nonzero code, or an absent or empty
            // purchase list, is answered at once without starting the task.
            Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
            final int response = ownedItems.getInt("RESPONSE_CODE");

            if (response != 0) {
                listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, getErrorMessage(response)));
                return;
            }

            final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

            if (purchaseDataList == null || purchaseDataList.size() == 0) {
                listener.onResult(MocaaResult.Success);
                return;
            }

            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                Exception error;
                int consumedCount;

                @Override
                protected Boolean doInBackground(Void... v) {
                    try {
                        int size = purchaseDataList.size();

                        // Owned purchases are consumed one by one, and a nonzero consume code only
                        // leaves consumedCount lower. A RemoteException or malformed JSON stops
                        // the loop and fails the task with that exception.
                        for (int i = 0 ; i < size ; i++) {
                            String purchaseData = purchaseDataList.get(i);
                            JSONObject json = new JSONObject(purchaseData);

                            String purchaseToken = "";
                            purchaseToken += json.getString("purchaseToken");

                            int consumeResponse = billingService.consumePurchase(3, packageName, purchaseToken);

                            if(consumeResponse == 0)
                                consumedCount++;
                        }

                        return true;
                    } catch (RemoteException e) {
                        MocaaLog.logException(logTag, "forceConsumeAllItems -"+e.getLocalizedMessage());
                        error = e;
                    } catch (JSONException e) {
                        MocaaLog.logException(logTag, "forceConsumeAllItems -"+e.getLocalizedMessage());
                        error = e;
                    }

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (success) {
                        // For example, three owned items of which two consume with code 0 still
                        // count as success, and consumedCount 2 is logged.
                        MocaaLog.writePlatformLogForForceConsume(consumedCount);
                        listener.onResult(MocaaResult.Success);
                    }
                    else {
                        if (error != null) {
                            listener.onResult(MocaaResult.resultFromException(error));
                        }

                        return;
                    }
                }
            };

            task.execute();
        } catch (RemoteException e) {
            listener.onResult(MocaaResult.resultFromException(e));
        }
    }

    /**
     * 스토어 타입 설정
     */
    @Override
    public String getStoreType() {
        return "playstore";
    }

    /**
     * provider 초기화 요청. BillingProvider 가 단순 설정만 체크하여 처리하는 경우에는 여기서 즉시 콜백을 호출하면 된다.
     */
    @Override
    public void initialize(Activity activity) {
        // 인 앱 결제 서비스 시작 요청
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // This overload only binds; it does not set packageName, does not register the purchase
        // receiver and does not set a store listener.
        serviceIntent.setPackage("com.android.vending");

        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * provider 초기화 요청. BillingProvider 가 스토어에 연결, 혹은 초기화 상태 확인 요청이 필요한 경우를 구현한다.
     * 초기화가 완료되어 응답상태가 준비된 후에는 콜백리스너를 호출해야 한다.
     */
    @Override
    public void initialize(Activity activity, MocaaListener.SetBillingStoreListener listener) {
        IntentFilter purchasesUpdatedFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        purchaseReceiver = new IabBroadcastReceiver();
        // This receiver is unregistered in onDestroy.
        activity.registerReceiver(purchaseReceiver, purchasesUpdatedFilter);

        packageName = activity.getPackageName();
        // onServiceConnected calls this listener, so it must be set before bindService.
        setStoreListener = listener;

        // 인 앱 결제 서비스 시작 요청
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 액티비티 결과 핸들링 요청. 아이템 구매 팝업으로 부터 호출된 액티비티 결과의 콜백은 이 함수가 담당한다.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only request code 1001, which purchaseItem passes to startIntentSenderForResult, is
        // handled here.
        if (requestCode != 1001) {
            return;
        }

        int responseCode = 0;

        try {
            MocaaLog.logDebug(logTag, "BillingForGooglePlay.onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode + ", data : " + data);
            // Any result code other than RESULT_OK is thrown as the user-cancel message and
            // handled in the catch block.
            if (resultCode != Activity.RESULT_OK) {
                throw new Exception(getErrorMessage(1));
            }

            // responseCode stays 0 when no RESPONSE_CODE extra is present. The catch block reads
            // it: 0 (equal to RESULT_CANCELED) or 1 means user cancel, and any other value means a
            // store error; a cancelled dialog with no code therefore counts as a user cancel.
            responseCode = (data != null) ? data.getIntExtra("RESPONSE_CODE", 0) : 0;
            final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Malformed purchase JSON, or a missing productId, also goes to the catch block.
            Map<String, Object> parsedPurchaseData = parsePurchaseData(purchaseData, signature);

            final String productId = (String) parsedPurchaseData.get("productId");
            final String transactionId = (String) parsedPurchaseData.get("transactionId");
            final String developerPayload = (String) parsedPurchaseData.get("developerPayload");
            final String orderId = (String) parsedPurchaseData.get("orderId");
            final JSONObject receipt = (JSONObject) parsedPurchaseData.get("receipt");

            final Map<String, MocaaBillingResult> results = new HashMap<>();

            // A one-entry map keyed by productId lets fillProductDetails attach the currency and
            // price before the result is reported.
            results.put(productId, MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, developerPayload, receipt));

            fillProductDetails(results, new BooleanCallback() {
                @Override
                public void onResult(Boolean result) {
                    MocaaBillingResult purchaseResult = results.get(productId);

                    try {
                        // If price details could not be fetched, the purchase is reported as store
                        // error 100 instead of success.
                        if (!result) {
                            throw new Exception("BillingForGooglePlay.updateOptionalProductInfo.onResult failed");
                        }

                        // 로그기록
                        MocaaLog.writePlatformLogForPurchase(getStoreType(),
                                purchaseResult.getTransactionId(),
                                purchaseResult.getProductId(),
                                purchaseData,
                                signature,
                                orderId,
                                (String)purchaseResult.getPurchaseData().get("CURRENCY_CODE"),
                                (String)purchaseResult.getPurchaseData().get("PRICE"),
                                purchaseResult.getPriceAmount());
                    }
                    catch (Exception e) {
                        MocaaLog.logException(logTag, e);

                        purchaseResult = MocaaBillingResult.resultFromStoreError(purchaseResult.getProductId(), purchaseResult.getTransactionId(), purchaseResult.getDeveloperPayload(),
                                100, getErrorMessage(100));
                    }
                    finally {
                        // 결과콜백 호출
                        if (purchaseListener != null) {
                            purchaseListener.onResult(purchaseResult);
                        }

                        // 임시저장된 상태 삭제
                        clearPurchaseState();
                    }
                }
            });
        }
        catch (Exception e) {
            // productId, transactionId and developerPayload here are the fields saved by
            // purchaseItem, because the try block's locals are out of scope.
            MocaaBillingResult result = null;

            if (responseCode == Activity.RESULT_CANCELED || responseCode == 1 ) {
                result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL, e);
            }
            else {
                result = MocaaBillingResult.resultFromStoreError(productId, transactionId, developerPayload, responseCode, e);
            }

            // 결과콜백 호출
            if (purchaseListener != null) {
                purchaseListener.onResult(result);
            }

            // 임시저장된 상태 삭제
            clearPurchaseState();
        }
    }

    /**
     * 스토어 종료 요청. BillingProvider 의 정리 작업이 필요한 경우 여기서 처리하면 된다.
     */
    @Override
    public void onDestroy(Activity activity) {
        try {
            // The service is unbound only while it is connected; any error from unbinding or
            // unregistering is ignored.
            if (billingService != null && serviceConnection != null) {
                activity.unbindService(serviceConnection);
            }

            if (purchaseReceiver != null) {
                activity.unregisterReceiver(purchaseReceiver);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Splits a purchase JSON into the productId, the transactionId and client payload (both taken
     * from the store developerPayload through MocaaUtils), and the orderId, which is empty when
     * absent. It also builds a receipt holding the raw data, the signature, CURRENCY_CODE NON and
     * PRICE 0. Malformed JSON or a missing productId throws JSONException.
     */
    public Map<String, Object> parsePurchaseData (String purchaseData, String signature) throws JSONException {
        Map<String, Object> parsedResult = new HashMap<String, Object>();
        JSONObject json = new JSONObject(purchaseData);
        String productId = json.getString("productId");
        String developerPayloadForStore = json.optString("developerPayload");
        String transactionId = MocaaUtils.parseTransactionId(developerPayloadForStore);
        String developerPayload = MocaaUtils.parseClientDeveloperPayload(developerPayloadForStore);

        String orderId = json.optString("orderId", "");

        JSONObject receipt = new JSONObject();
        receipt.put("INAPP_PURCHASE_DATA", purchaseData);
        receipt.put("INAPP_DATA_SIGNATURE", signature);
        receipt.put("CURRENCY_CODE", "NON");
        receipt.put("PRICE", "0");

        parsedResult.put("productId", productId);
        parsedResult.put("transactionId", transactionId);
        parsedResult.put("developerPayload", developerPayload);
        parsedResult.put("receipt", receipt);
        parsedResult.put("orderId", orderId);

        return parsedResult;
    }

    /**
     * 인앱 결제 요청. BillingProvider 가 스토어 결제 UI 를 띄워 아이템 결제를 진행해야 하는 경우를 구현한다.
     * 콜백리스너는 UI 가 종료되었을 때 호출되어야 한다.
     */
    @Override
    public void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, final MocaaListener.PurchaseListener listener) {
        MocaaBillingResult result;

        try {
            // The listener and ids are saved first so that onActivityResult, which runs later,
            // reports to the same listener with the same ids.
            setPurchaseListener(listener);
            rememberPurchase(productId, transactionId, developerPayload);

            // The store payload combines the transactionId and the client payload;
            // parsePurchaseData later separates them again through MocaaUtils.
            String devPayload = MocaaUtils.makeStoreDeveloperPayload(transactionId, developerPayload);
            Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), productId, "inapp", devPayload);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");

            if (response != 0) {
                String errorMessage = errorMessages.get(response);
                // Response 1 is reported as a user cancel, and every other nonzero code as a store
                // error carrying the mapped message.
                if (1 == response) {
                    result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_BILLING_PURCHASE_USER_CANCEL, errorMessage);
                }
                else {
                    result = MocaaBillingResult.resultFromStoreError(productId, transactionId, developerPayload, response, errorMessage);
                }

                this.purchaseListener.onResult(result);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // On success nothing is reported here; the outcome arrives in onActivityResult with
            // request code 1001.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            return;
        } catch (RemoteException e) {
            result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_INTERNAL_EXCEPTION, e);
        } catch (IntentSender.SendIntentException e) {
            result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_INTERNAL_EXCEPTION, e);
        } catch (Exception e) {
            // Any other exception is reported as SDK_BILLING_EXCEPTION, with the exception
            // serialized as JSON text.
            JSONObject error = MocaaUtils.exceptionToJson(e, null);
            result = MocaaBillingResult.resultFromError(productId, transactionId, developerPayload, MocaaError.SDK_BILLING_EXCEPTION, error.toString());
        }

        this.purchaseListener.onResult(result);
        this.clearPurchaseState();
    }

    /**
     * 미 소비 아이템 목록 요청.
     */
    @Override
    public void unconsumedItems(Activity activity, final MocaaListener.UnconsumedListener listener) {
        try {
            final Map<String, MocaaBillingResult> products = new HashMap<String, MocaaBillingResult>();

            // getPurchases runs on the calling thread, and a nonzero code goes to the outer catch
            // as SDK_BILLING_STORE_ERROR.
            Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response != 0) {
                throw new Exception("Google Play Store get purchase failed : " + response);
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

            MocaaLog.writePlatformLogForUnconsume( this.packageName
                    + " GameAccountNo[" + MocaaSDK.getSdk().getGameAccountNo() + "] "
                    + "ownedSkus : " + ownedSkus.size());

            // Data and signatures are read at the same index. An entry that fails to parse is
            // logged and left out, and a later purchase of the same productId replaces the earlier
            // one in the map.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                try {
                    String receipt = purchaseDataList.get(i);
                    String signature = signatureList.get(i);

                    Map<String, Object> parsedPurchaseData = parsePurchaseData(receipt, signature);

                    String productId = (String) parsedPurchaseData.get("productId");
                    String transactionId = (String) parsedPurchaseData.get("transactionId");
                    String developerPayload = (String) parsedPurchaseData.get("developerPayload");
                    JSONObject purchaseData = (JSONObject) parsedPurchaseData.get("receipt");

                    MocaaBillingResult result = MocaaBillingResult.resultSuccessFromPruchaseData(productId, transactionId, developerPayload, purchaseData);
                    products.put(productId, result);
                } catch (Exception e) {
                    MocaaLog.logException(logTag, e);
                }
            }

            fillProductDetails(products, new BooleanCallback() {
                @Override
                public void onResult(Boolean result) {
                    // If price details fail, the whole call reports store error 100 with a null
                    // list, even though purchases were parsed.
                    MocaaResult storeResult = result? MocaaResult.Success:
                            MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, getErrorMessage(100));

                    ArrayList<MocaaBillingResult> productsList = (result? new ArrayList<MocaaBillingResult>(products.values()): null);

                    listener.onResult(storeResult, productsList);
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                MocaaLog.logException(logTag, "Google Play Store Exception : " + e.getLocalizedMessage());
                listener.onResult(MocaaResult.resultFromError(MocaaError.SDK_BILLING_STORE_ERROR, e.getLocalizedMessage()), null);
            }
        }
    }
}
