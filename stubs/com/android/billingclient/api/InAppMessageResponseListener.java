// Stand-in for Play Billing (com.android.billingclient.api), which needs the Play Store: see
// BillingClient.
package com.android.billingclient.api;

public interface InAppMessageResponseListener {
    void onInAppMessageResponse(InAppMessageResult inAppMessageResult);
}
