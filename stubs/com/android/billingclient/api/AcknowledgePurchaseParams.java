// Stand-in for Play Billing (com.android.billingclient.api), which needs the Play Store: see
// BillingClient.
package com.android.billingclient.api;

/** Its own builder. */
public class AcknowledgePurchaseParams {
    private String purchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
        return this;
    }

    public AcknowledgePurchaseParams build() {
        return this;
    }

    String getPurchaseToken() {
        return purchaseToken;
    }
}
