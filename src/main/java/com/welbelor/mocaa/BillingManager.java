/*
 * Holds the one in-app billing provider chosen by setStoreType and forwards both purchase calls
 * and activity lifecycle events to it. setStoreType maps the configured store name to a provider.
 * Google Play is built directly. OneStore is loaded by reflection with its app id, public key and
 * a debug flag taken from the MocaaCore config. The lifecycle methods skip the call while no
 * provider is set, but the purchase methods call it directly, so setStoreType must run first.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.lang.reflect.Constructor;

/**
 * In-App Billing Provider를 오케스트레이션 하는 클래스입니다.<br/>
 * In-app 결제 프로바이더를 설정하고 변경하는 메소드와, 활동 기반의 프로바이더의 동작을 조율하기 위해서
 * 불려지는 메소드로 구성됩니다.
 * @see {@link MocaaBillingProvider}
 */
public class BillingManager {
    /**
     * Current provider. It is null until setStoreType succeeds, and is set back to null before
     * each replacement.
     */
    private MocaaBillingProvider store;

    /**
     * Source of the ClientConfig that supplies the OneStore app id, public key and server mode.
     */
    private final MocaaCore apiContext;

    public BillingManager(MocaaCore apiContext) {
        this.apiContext = apiContext;
    }

    public void initialize(Activity activity) {

    }

    private MocaaBillingProvider createPlayStoreProvider() {
        return new GooglePlayBillingProvider();
    }

    /**
     * Returns null, after logging, when any step throws: the "onestore" store bundle is missing
     * (getStoreInfo returns null), a key is missing, the server mode is null, or the provider
     * class cannot be found or constructed.
     */
    private MocaaBillingProvider createOneStoreProvider(Activity activity) {
        ClientConfig config = this.apiContext.getConfig();
        MocaaBillingProvider provider;

        try {
            String oneStoreId = config.getStoreInfo("onestore").getString("ONESTORE_APP_ID");
            String publicKey = config.getStoreInfo("onestore").getString("ONESTORE_PUBLIC_KEY");
            String serverMode = config.getServerMode();

            // 결제 라이브러리 모드 전환 (운영계, 테스트계 구분)
            boolean isDebug;
            // Only the exact value SERVER_LIVE selects live mode; any other server mode passes
            // isDebug as true.
            if(serverMode.equals("SERVER_LIVE")){
                isDebug = false;
            }else{
                isDebug = true;
            }
            // Loading the class by name lets this code compile and run without the OneStore
            // module. The class needs a public constructor taking (String, String, boolean).
            Class<?> providerClass = Class.forName("com.welbelor.mocaa.billing.onestore.Provider");
            Constructor providerConstructor = providerClass.getConstructor(String.class, String.class, boolean.class);
            provider = (MocaaBillingProvider) providerConstructor.newInstance(oneStoreId, publicKey, isDebug);
        }catch(Exception e){
            Log.e("Mocaa", e.toString());
            provider = null;
        }
        return provider;
    }

    /**
     * Names are matched case-sensitively, so "PlayStore" throws; only "playstore" and "onestore"
     * are accepted.
     */
    private MocaaBillingProvider createProvider(Activity activity, String storeTypeName) {
        MocaaBillingProvider provider;
        if(storeTypeName.equals("playstore")){
            provider = this.createPlayStoreProvider();
        }else if(storeTypeName.equals("onestore")){
            provider = this.createOneStoreProvider(activity);
        }else {
            throw new RuntimeException("Invalid StoreType:" + storeTypeName);
        }
        return provider;
    }



    /*--------------------------------------------------*/
    // 액티비티와 관련된 이벤트 전달 DELEGATE METHOD
    /*--------------------------------------------------*/
    public void onStart(Activity activity) {
        // Events that arrive before a store is set are dropped.
        if(store != null)
            store.onStart(activity);
    }

    public void onStop(Activity activity) {
        if(store != null)
            store.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        if(store != null)
            store.onDestroy(activity);
    }

    public void onPause(Activity activity) {
        if(store != null)
        store.onPause(activity);
    }

    public void onResume(Activity activity) {
        if(store != null)
            store.onResume(activity);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(store != null)
            store.onActivityResult(activity, requestCode, resultCode, data);
    }




    /*--------------------------------------------------*/
    // IN-APP 관련 메소드 DELEGATE METHOD(주문, 소모, 스토어 변경 등)
    /*--------------------------------------------------*/
    public MocaaBillingProvider getCurrentStore() {
        return this.store;
    }

    /**
     * In app 결제 모듈 선언
     */
    public void setStoreType(Activity activity, String storeTypeName, MocaaListener.SetBillingStoreListener billingStoreListener) {
        // The old provider is destroyed first, so only one provider receives events. If
        // createProvider then throws, store stays null.
        if(store != null) {
            store.onDestroy(activity);
            store = null;
        }

        store = this.createProvider(activity, storeTypeName);
        store.initialize(activity, billingStoreListener);
    }

    /**
     * 인앱 결제 요청
     * @param activity
     * @param productId
     * @param transactionId
     * @param developerPayload 게임별 추가 정보
     * @param purchaseCallBack
     */
    public void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.PurchaseListener purchaseCallBack) {
        // There is no null check here, unlike the lifecycle methods, so a store must be set first.
        store.purchaseItem(activity, productId, transactionId, developerPayload, purchaseCallBack);
    }

    /**
     * 결제 완료 후 주문 요청
     * @param activity
     * @param mocaaBillingResult
     * @param purchaseCallBack
     */
    public void consumedItem(Activity activity, MocaaBillingResult mocaaBillingResult, MocaaListener.PurchaseListener purchaseCallBack) {
        store.consumedItem(activity, mocaaBillingResult, purchaseCallBack);
    }

    /**
     * 비정상 결제에 대한 소모 처리 요청
     * @param activity
     * @param unconsumedListener
     */
    public void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener unconsumedListener) {
        store.unconsumedItems(activity, unconsumedListener);
    }

    /**
     * 강제로 모든 아이템 소모 요청
     * @param activity
     * @param forceConsumeAllItemsListener
     */
    public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener forceConsumeAllItemsListener) {
        store.forceConsumeAllItems(activity, forceConsumeAllItemsListener);
    }
}
