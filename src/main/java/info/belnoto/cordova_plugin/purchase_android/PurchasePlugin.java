/*
 * Bridges Cordova actions to the Play Billing library's BillingClient. execute maps each action
 * name to a method that calls the client and answers the JavaScript callback, mostly later from a
 * billing listener. JavaScript must first register the two long-lived callbacks and then call
 * startConnection, which builds mBillingClient; the other client actions read that field, so they
 * depend on startConnection having run. Results and errors travel as JSON from the JSON* classes,
 * tagged with $class and $throwable so the caller can tell a billing result from an exception.
 * Purchase updates and disconnections are pushed later through the stored callbacks, which
 * setKeepCallback keeps open.
 */
package info.belnoto.cordova_plugin.purchase_android;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePlugin extends CordovaPlugin {

    private final String mTag = "CordovaPurchase";

    /**
     * Built by startConnection, and rebuilt there only when absent or CLOSED; it stays null until
     * then.
     */
    private BillingClient mBillingClient;

    /**
     * Registered once by setOnPurchasesUpdated and never replaced; the client's purchase listener
     * reports every purchase event through it.
     */
    private CallbackContext mOnPurchasesUpdated;
    /**
     * Registered once by setOnBillingServiceDisconnected; notified each time the billing service
     * drops.
     */
    private CallbackContext mOnBillingServiceDisconnected;


    /**
     * Plain success with no payload, used when only completion matters.
     */
    private static void done(CallbackContext callbackContext) {
        callbackContext.success();
    }

    private static void done(CallbackContext callbackContext, boolean result) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    private static void done(CallbackContext callbackContext, JSONArray result) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    /**
     * Carries plain numbers, such as connection states and in-app message response codes.
     */
    private static void done(CallbackContext callbackContext, int result) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    private static void done(CallbackContext callbackContext, JSONObject result) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }

    /**
     * Used for plain text errors, such as a connection that is already started.
     */
    private static void error(CallbackContext callbackContext, String result) {
        callbackContext.error(result);
    }

    private static void error(CallbackContext callbackContext, JSONObject result) {
        callbackContext.error(result);
    }

    /**
     * Wraps the exception with JSONThrowable, so the error payload has the same tagged shape as
     * the other JSON errors.
     */
    private static void error(CallbackContext callbackContext, Throwable result) {
        callbackContext.error(new JSONThrowable(result));
    }

    /**
     * Turns a possibly null purchase list into a JSON array. A null list gives an empty array, so
     * listeners never send null.
     */
    private JSONArray processPurchases(@Nullable List<Purchase> purchases) {
        final JSONArray out = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                out.put(new JSONPurchase(purchase));
            }
        }
        return out;
    }

    /**
     * Dispatches on the action name. Each matched action returns true, even when its answer comes
     * later from a listener. A JSONException from reading args is reported as an error and still
     * returns true. Other exceptions, such as the IllegalStateException from querySkuDetailsAsync,
     * are not caught here.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if ("setOnPurchasesUpdated".equals(action)) {
                // A second registration gets an error and the first callback stays in place, so
                // only one JavaScript listener receives purchase events.
                if (mOnPurchasesUpdated == null) {
                    mOnPurchasesUpdated = callbackContext;
                } else {
                    error(callbackContext, new IllegalStateException("onPurchasesUpdated listener already set"));
                }
                return true;
            }
            if ("setOnBillingServiceDisconnected".equals(action)) {
                if (mOnBillingServiceDisconnected == null) {
                    mOnBillingServiceDisconnected = callbackContext;
                } else {
                    error(callbackContext, new IllegalStateException("onBillingServiceDisconnected Listener already set"));
                }
                return true;
            }
            if ("startConnection".equals(action)) {
                startConnection(callbackContext);
                return true;
            }
            if ("showInAppMessages".equals(action)) {
                // Requests only transactional in-app messages.
                InAppMessageParams inAppMessageParams = InAppMessageParams.newBuilder()
                        .addInAppMessageCategoryToShow(BillingClient.InAppMessageCategoryId.TRANSACTIONAL)
                        .build();
                mBillingClient.showInAppMessages(cordova.getActivity(), inAppMessageParams, new InAppMessageResponseListener() {
                    @Override
                    public void onInAppMessageResponse(InAppMessageResult inAppMessageResult) {
                        // Act on inAppMessageResult now that the flow has completed.
                        // The inAppMessageResult should indicate whether a user subscribed
                        // or not
                        if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED) {
                            String purchaseToken = inAppMessageResult.getPurchaseToken();
                        }
                        // Sends the numeric response code whatever it is, leaving its meaning to
                        // the caller.
                        done(callbackContext, inAppMessageResult.getResponseCode());
                    }
                });
                return true;
            }
            if ("getServiceConnectionState".equals(action)) {
                getServiceConnectionState(callbackContext);
                return true;
            }
            if ("isReady".equals(action)) {
                done(callbackContext, mBillingClient.isReady());
                return true;
            }
            if ("querySkuDetails".equals(action)) {
                // Expects args [type, [sku, ...]], for example ["subs", ["gold"]]. The JSON array
                // is copied into a Java list for SkuDetailsParams.
                final String type = args.getString(0);
                final JSONArray skuArray = args.getJSONArray(1);
                final ArrayList<String> skus = new ArrayList<>();
                for (int i = 0; i < skuArray.length(); ++i) {
                    skus.add(skuArray.getString(i));
                }
                querySkuDetailsAsync(callbackContext, type, skus);
                return true;
            }
            if ("queryPurchases".equals(action)) {
                queryPurchasesAsync(callbackContext, args.getString(0));
                return true;
            }
            if ("queryPurchaseHistory".equals(action)) {
                queryPurchaseHistoryAsync(callbackContext, args.getString(0));
                return true;
            }
            if ("launchBillingFlow".equals(action)) {
                launchBillingFlow(callbackContext, args.getString(0));
                return true;
            }
            if ("acknowledgePurchase".equals(action)) {
                acknowledgePurchase(callbackContext, args.getString(0));
                return true;
            }
            if ("manageSubscription".equals(action)) {
                // isNull is true for a JSON null or a missing argument; either case becomes a Java
                // null, which opens the general subscriptions page.
                manageSubscription(callbackContext, args.isNull(0) ? null : args.getString(0));
                return true;
            }
            if ("isFeatureSupported".equals(action)) {
                isFeatureSupported(callbackContext, args.getString(0));
                return true;
            }

            // not found
            return false;
        } catch (JSONException e) {
            // Logs the exception and answers the caller with it as tagged JSON. The method then
            // returns true, so Cordova does not also report an unknown action.
            Log.e("NewAndroidStore", "JSONException: " + e.getMessage());
            error(callbackContext, new JSONThrowable(e));
        }
        return true;
    }

    /**
     * True only for an OK response code; any other code, including feature-not-supported, maps to
     * false.
     */
    public void isFeatureSupported(CallbackContext callbackContext, String feature) {
        final BillingResult info = mBillingClient.isFeatureSupported(feature);
        done(callbackContext, info.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void onStart() {
        Log.d("NewAndroidStore", "onStart()");
    }

    @Override
    public void onDestroy() {
        // Null when startConnection never ran. Ending the connection closes the client when the
        // plugin is torn down.
        if (mBillingClient != null)
            mBillingClient.endConnection();
        super.onDestroy();
    }

    /**
     * Checks the connection state synchronously and throws an IllegalStateException before any
     * request if the client is not both connected and ready.
     */
    public void querySkuDetailsAsync(final CallbackContext callbackContext, final String type, final List<String> skuList) {
        if (mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED)
            throw new IllegalStateException("Not connected");
        if (!mBillingClient.isReady())
            throw new IllegalStateException("Not ready");

        final SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                // A non-OK result goes to the error callback as a JSONBillingResult, so the
                // JavaScript side gets responseCode and debugMessage.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e("NewAndroidStore", "querySkuDetailsAsync failed (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    error(callbackContext, new JSONBillingResult(billingResult));
                    return;
                }

                final JSONArray out = new JSONArray();
                // A null list with an OK result yields an empty array.
                if (skuDetailsList != null) {
                    for (SkuDetails s : skuDetailsList) {
                        out.put(new JSONSkuDetails(s));
                    }
                }
                done(callbackContext, out);
            }
        };

        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(type)
                .build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Answers with the owned purchases of the given type, for example "inapp" or "subs", as
     * JSONPurchase objects; a non-OK result goes to the error callback.
     */
    public void queryPurchasesAsync(final CallbackContext callbackContext, final String skuType) {

        final PurchasesResponseListener listener = new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    done(callbackContext, processPurchases(purchases));
                } else {
                    Log.e("NewAndroidStore", "queryPurchasesAsync failed (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    error(callbackContext, new JSONBillingResult(billingResult));
                }

            }
        };

        mBillingClient.queryPurchasesAsync(skuType, listener);
    }

    /**
     * Works like queryPurchasesAsync but for past purchases, each converted with
     * JSONPurchaseHistoryRecord; a null list gives an empty array.
     */
    public void queryPurchaseHistoryAsync(final CallbackContext callbackContext, final String skuType) {
        final PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    final JSONArray out = new JSONArray();
                    if (purchaseHistoryRecords != null) {
                        for (PurchaseHistoryRecord purchase : purchaseHistoryRecords) {
                            out.put(new JSONPurchaseHistoryRecord(purchase));
                        }
                    }
                    done(callbackContext, out);
                } else {
                    Log.e("NewAndroidStore", "queryPurchasesAsync failed (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    error(callbackContext, new JSONBillingResult(billingResult));
                }
            }
        };

        mBillingClient.queryPurchaseHistoryAsync(skuType, listener);
    }

    /**
     * Expects the SKU's source JSON, such as the originalJson value that JSONSkuDetails exports. A
     * string that does not parse is reported at once, without touching the client.
     */
    public void launchBillingFlow(final CallbackContext callbackContext, final String skuDetailsJSON) {
        SkuDetails skuDetails;
        try {
            skuDetails = new SkuDetails(skuDetailsJSON);
        } catch (JSONException e) {
            error(callbackContext, new JSONThrowable(e));
            return;
        }
        final BillingFlowParams params = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // Launches the flow on the UI thread, as BillingClient requires. Success here only means
        // the purchase screen opened; the purchase outcome arrives later through the listener that
        // feeds mOnPurchasesUpdated.
        cordova.getActivity().runOnUiThread(() -> {
            final BillingResult result = mBillingClient.launchBillingFlow(cordova.getActivity(), params);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                done(callbackContext);
            } else {
                error(callbackContext, new JSONBillingResult(result));
            }
        });
    }

    /**
     * Acknowledges a purchase by its token, answering with no payload on OK and with a
     * JSONBillingResult otherwise.
     */
    public void acknowledgePurchase(final CallbackContext callbackContext, final String purchaseToken) {
        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {

            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    done(callbackContext);
                } else {
                    Log.e("NewAndroidStore", "acknowledgePurchase failed (" + billingResult.getResponseCode() + "): " + billingResult.getDebugMessage());
                    error(callbackContext, new JSONBillingResult(billingResult));
                }
            }
        });
    }

    /**
     * Both listener callbacks must be registered first, because the client's listeners forward to
     * them. A missing one is reported as an error, and no client is built.
     */
    public void startConnection(final CallbackContext callbackContext) {

        if (mOnPurchasesUpdated == null) {
            error(callbackContext, new IllegalStateException("No onPurchasesUpdated listener"));
            return;
        }
        if (mOnBillingServiceDisconnected == null) {
            error(callbackContext, new IllegalStateException("No onBillingServiceDisconnected listener"));
            return;
        }
        // A CLOSED client cannot reconnect, so a new one is built; a DISCONNECTED one is reused
        // and reconnected below. enablePendingPurchases lets the client accept pending purchases.
        if (mBillingClient == null || mBillingClient.getConnectionState() == BillingClient.ConnectionState.CLOSED) {
            // Implements PurchasesUpdatedListener for automatic tracking of onPurchasesUpdated events
            mBillingClient = BillingClient.newBuilder(cordova.getActivity()).enablePendingPurchases().setListener(new PurchasesUpdatedListener() {
                                                                                                                      public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                                                                                                                          // Each update becomes {"event": "purchase",
                                                                                                                          // "billingResult": ..., "purchases": [...]}; a null
                                                                                                                          // purchase list gives an empty array.
                                                                                                                          final JSONObject out = new JSONObject();
                                                                                                                          try {
                                                                                                                              out.put("event", "purchase")
                                                                                                                                      .put("billingResult", new JSONBillingResult(billingResult))
                                                                                                                                      .put("purchases", processPurchases(purchases));
                                                                                                                          } catch (JSONException e) {
                                                                                                                              // ignore
                                                                                                                          }
                                                                                                                          final PluginResult result = new PluginResult(PluginResult.Status.OK, out);
                                                                                                                          // Keeps the JavaScript callback open, so the same
                                                                                                                          // context can carry every later event.
                                                                                                                          result.setKeepCallback(true);
                                                                                                                          mOnPurchasesUpdated.sendPluginResult(result);
                                                                                                                      }
                                                                                                                  }
            ).build();

            // Start the setup. This is asynchronous and the specified listener will be called once setup completes
            // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        } else {
            final int connectionState = mBillingClient.getConnectionState();
            // Only CONNECTING and CONNECTED are refused; any other state, such as DISCONNECTED,
            // falls through to start the connection again.
            switch (connectionState) {
                case BillingClient.ConnectionState.CONNECTING:
                case BillingClient.ConnectionState.CONNECTED:
                    error(callbackContext, "Connection already started");
                    return;
            }
        }
        // Answers the caller's callback when setup finishes, with plain success on OK and a
        // JSONBillingResult otherwise. Disconnections go to the long-lived callback instead.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // The BillingClient is ready. You can query purchases here.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    done(callbackContext);
                } else {
                    error(callbackContext, new JSONBillingResult(billingResult));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.

                final PluginResult result = new PluginResult(PluginResult.Status.OK);
                result.setKeepCallback(true);
                // Sends an empty OK result with keepCallback, so the JavaScript side learns of the
                // drop and can call startConnection again.
                mOnBillingServiceDisconnected.sendPluginResult(result);

            }
        });
    }

    public void getServiceConnectionState(CallbackContext callbackContext) {
        // Returns the client's numeric state constant, which needs the client built by
        // startConnection.
        done(callbackContext, mBillingClient.getConnectionState());
    }

    /**
     * Opens the Play subscriptions page with a view intent and answers success right after
     * launching it, not after the user acts.
     */
    public void manageSubscription(CallbackContext callbackContext, String sku) {
        Log.d("NewAndroidStore", "manage " + sku);
        String url;
        if (sku == null) {
            url = "https://play.google.com/store/account/subscriptions";
        } else {
            // For example, sku "gold" in app "com.example.app" gives
            // ...subscriptions?sku=gold&package=com.example.app, which points at that one
            // subscription.
            url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, cordova.getContext().getPackageName());
        }
        Log.d("NewAndroidStore", "url(" + url + ")");
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        cordova.getContext().startActivity(intent);
        done(callbackContext);
    }
}
