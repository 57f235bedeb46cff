/*
 * Turns a billing result into a JSON object tagged with its class name and a false $throwable
 * marker, carrying the response code and debug message. A JSONException ends the chain and leaves
 * the keys already added.
 */
package info.belnoto.cordova_plugin.purchase_android;

import com.android.billingclient.api.BillingResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a BillingResult to JSON
 */
public class JSONBillingResult extends JSONObject {
    JSONBillingResult(BillingResult billingResult) {
        try {
            this
                    .put("$class", "com.android.billingclient.api.BillingResult")
                    .put("$throwable", false)
                    .put("responseCode", billingResult.getResponseCode())
                    .put("debugMessage", billingResult.getDebugMessage());
        } catch (JSONException e) {
            // ignore
        }
    }
}
