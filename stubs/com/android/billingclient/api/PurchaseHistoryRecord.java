// Stand-in for Play Billing (com.android.billingclient.api), which needs the Play Store: see
// BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store's history gives it, read from its JSON. */
public class PurchaseHistoryRecord {
    final JSONObject json;
    private final String signature;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.json = new JSONObject(originalJson);
        this.signature = signature;
    }

    /** The JSON as the store holds it now, e.g. with "acknowledged" once acknowledged. */
    public String getOriginalJson() {
        return json.toString();
    }

    public String getSignature() {
        return signature;
    }

    public ArrayList<String> getSkus() {
        final ArrayList<String> skus = new ArrayList<>();
        final JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); ++i) {
            skus.add(ids.optString(i));
        }
        return skus;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public String getDeveloperPayload() {
        return json.optString("developerPayload");
    }
}
