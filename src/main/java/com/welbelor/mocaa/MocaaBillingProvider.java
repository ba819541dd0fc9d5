/*
 * Defines the contract a store billing integration plugs into. Subclasses must supply
 * initialize(Activity), purchaseItem and getStoreType. Activity lifecycle forwarding, result
 * handling, consumption, unconsumed-item recovery and forced consumption all do nothing until a
 * subclass overrides them.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;

import com.welbelor.mocaa.result.MocaaBillingResult;
import com.welbelor.mocaa.result.MocaaListener;

public abstract class MocaaBillingProvider {

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public abstract void initialize(Activity activity);

    // send unconsumed products
    public void unconsumedItems(Activity activity, MocaaListener.UnconsumedListener unconsumedListener) {
    }

    public abstract void purchaseItem(Activity activity, String productId, String transactionId, String developerPayload, MocaaListener.PurchaseListener purchaseListener);

    public void consumedItem(Activity activity, MocaaBillingResult billingResult, MocaaListener.PurchaseListener purchaseListener) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * This overload does not fall back to initialize(Activity), so a provider set up through it
     * must override it to do any setup.
     */
    public void initialize(Activity activity, MocaaListener.SetBillingStoreListener setBillingStoreListener) {
    }


    public void forceConsumeAllItems(Activity activity, MocaaListener.ForceConsumeAllProductsListener forceConsumeAllProductsListener){
    }

    public abstract String getStoreType();
}
