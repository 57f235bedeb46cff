/*
 * Copies a purchase's fields into a JSON object tagged with its class name and a false $throwable
 * marker, so the JavaScript side can tell it apart from JSONThrowable output.
 */
package info.belnoto.cordova_plugin.purchase_android;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a Purchase to JSON
 */
public class JSONPurchase extends JSONObject {
    JSONPurchase(Purchase p) {
        try {
            // Android's JSONObject removes a key instead of storing a null value, so a null field
            // leaves its key absent. A JSONException stops the chain, keeping the keys added
            // before it.
            this
                    .put("$class", "com.android.billingclient.api.Purchase")
                    .put("$throwable", false)
                    .put("developerPayload", p.getDeveloperPayload())
                    .put("orderId", p.getOrderId())
                    .put("originalJson", p.getOriginalJson())
                    .put("packageName", p.getPackageName())
                    .put("purchaseState", p.getPurchaseState())
                    .put("purchaseTime", p.getPurchaseTime())
                    .put("purchaseToken", p.getPurchaseToken())
                    .put("quantity", p.getQuantity())
                    .put("signature", p.getSignature())
                    .put("skus", new JSONArray(p.getSkus()))
                    .put("acknowledged", p.isAcknowledged())
                    .put("autoRenewing", p.isAutoRenewing());
        } catch (JSONException e) {
            // ignore
        }
    }
}
