// Stand-in for Play Billing (com.android.billingclient.api), which needs the Play Store: see
// BillingClient.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
