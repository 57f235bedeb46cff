// Stand-in for Play Billing (com.android.billingclient.api), which needs the Play Store: see
// BillingClient.
package com.android.billingclient.api;

/** Its own builder. */
public class BillingFlowParams {
    private SkuDetails skuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        return this;
    }

    public BillingFlowParams build() {
        return this;
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
