/*
 * Receives the store's purchase-update broadcast and only writes a debug log line naming the
 * intent's action; no state is read or changed.
 */
package com.welbelor.mocaa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by GooglePlayBillingProvider for the store's
 * "com.android.vending.billing.PURCHASES_UPDATED" broadcast. Nothing in the SDK acts on that
 * broadcast (purchases are read on request), so it is only logged.
 */
class IabBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = MocaaLog.LogModule.MocaaBilling.toString();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is logged with the text null instead of throwing.
        MocaaLog.logDebug(TAG, "Purchases updated: " + ((intent != null) ? intent.getAction() : null));
    }
}
