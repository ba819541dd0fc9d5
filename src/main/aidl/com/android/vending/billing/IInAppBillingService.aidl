package com.android.vending.billing;

import android.os.Bundle;

/**
 * The Play Store's in-app billing (v3) service, bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND". Only the calls GooglePlayBillingProvider
 * makes are declared. Binder transaction codes follow the store service's own method order, in
 * which isBillingSupported (id 0, not used here) comes first, so the ids are given explicitly.
 */
interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle) = 1;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) = 2;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) = 3;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) = 4;
}
