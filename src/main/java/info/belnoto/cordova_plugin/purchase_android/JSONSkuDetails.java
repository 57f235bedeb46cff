/*
 * Copies a SKU's store listing (title, prices, periods, type) into a JSON object tagged with its
 * class name and a false $throwable marker, for the querySkuDetails action to return.
 */
package info.belnoto.cordova_plugin.purchase_android;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a SKU details to JSON
 */
public class JSONSkuDetails extends JSONObject {
    JSONSkuDetails(SkuDetails s) {
        try {
            // Price amounts are in micros, millionths of the currency unit, so 1990000 means 1.99.
            // originalJson keeps the listing's source JSON, the form that launchBillingFlow parses
            // back into a SkuDetails. A JSONException ends the chain with the earlier keys kept.
            this
                    .put("$class", "com.android.billingclient.api.SkuDetails")
                    .put("$throwable", false)
                    .put("description", s.getDescription())
                    .put("freeTrialPeriod", s.getFreeTrialPeriod())
                    .put("iconUrl", s.getIconUrl())
                    .put("introductoryPrice", s.getIntroductoryPrice())
                    .put("introductoryPriceAmountMicros", s.getIntroductoryPriceAmountMicros())
                    .put("introductoryPricePeriod", s.getIntroductoryPricePeriod())
                    .put("originalJson", s.getOriginalJson())
                    .put("originalPrice", s.getOriginalPrice())
                    .put("originalPriceAmountMicros", s.getOriginalPriceAmountMicros())
                    .put("priceCurrencyCode", s.getPriceCurrencyCode())
                    .put("sku", s.getSku())
                    .put("subscriptionPeriod", s.getSubscriptionPeriod())
                    .put("title", s.getTitle())
                    .put("type", s.getType());
        } catch (JSONException e) {
            // ignore
        }
    }
}
