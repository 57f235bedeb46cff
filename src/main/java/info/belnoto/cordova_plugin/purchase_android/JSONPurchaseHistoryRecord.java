/*
 * Copies a purchase history record into a JSON object tagged like JSONPurchase. It is built on
 * SafeJSONObject, so each put swallows its own error and later keys are still added.
 */
package info.belnoto.cordova_plugin.purchase_android;

import com.android.billingclient.api.PurchaseHistoryRecord;

import org.json.JSONArray;

/**
 * Converts a PurchaseHistoryRecord to JSON
 */
public class JSONPurchaseHistoryRecord extends SafeJSONObject {
    JSONPurchaseHistoryRecord(PurchaseHistoryRecord p) {
        // A null string field is left out, because the put removes the key instead of storing
        // null.
        this
                .put("$class", "com.android.billingclient.api.PurchaseHistoryRecord")
                .put("$throwable", false)
                .put("developerPayload", p.getDeveloperPayload())
                .put("originalJson", p.getOriginalJson())
                .put("purchaseTime", p.getPurchaseTime())
                .put("purchaseToken", p.getPurchaseToken())
                .put("quantity", p.getQuantity())
                .put("signature", p.getSignature())
                .put("skus", new JSONArray(p.getSkus()));
    }
}
