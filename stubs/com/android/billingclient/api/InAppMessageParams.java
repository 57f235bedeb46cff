// Stand-in for Play Billing (com.android.billingclient.api), which needs the Play Store: see
// BillingClient.
package com.android.billingclient.api;

/** Its own builder; the stand-in has no in-app message of any category. */
public class InAppMessageParams {
    public static InAppMessageParams newBuilder() {
        return new InAppMessageParams();
    }

    public InAppMessageParams addInAppMessageCategoryToShow(int category) {
        return this;
    }

    public InAppMessageParams build() {
        return this;
    }
}
