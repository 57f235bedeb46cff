// Stand-in for Play Billing's BillingClient (com.android.billingclient.api): the real client works
// only against the Play Store's billing service, which these machines lack. Its store sells the
// products of a JSON catalogue, catalogue.json beside this file or the file that the system property
// billing.catalogue names, and takes no payment: every billing flow ends as cancelled by the user.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** Its own builder. */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ConnectionState {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTING = 1;
        public static final int CONNECTED = 2;
        public static final int CLOSED = 3;
    }

    public static final class InAppMessageCategoryId {
        public static final int TRANSACTIONAL = 2;
    }

    /** The one feature that the stand-in serves beside plain products. */
    private static final String SUBSCRIPTIONS = "subscriptions";

    /** What the user owns. Nothing here adds to it: no flow is paid. */
    static final List<Purchase> owned = new ArrayList<>();

    private final Handler handler;
    private PurchasesUpdatedListener listener;
    private int state = ConnectionState.DISCONNECTED;

    private BillingClient(Context context) {
        this.handler = new Handler(context.getMainLooper());
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient(context);
    }

    /**
     * Ignored here; Play Billing's build() throws unless pending purchases were enabled.
     */
    public BillingClient enablePendingPurchases() {
        return this;
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Returns the client with no checks, where Play Billing's builder rejects a missing listener.
     */
    public BillingClient build() {
        return this;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Connects at once and calls the listener within this call, and
        // onBillingServiceDisconnected is never called, unlike a client bound to the Play Store's
        // billing service.
        state = ConnectionState.CONNECTED;
        stateListener.onBillingSetupFinished(answer(BillingResponseCode.OK));
    }

    public void endConnection() {
        state = ConnectionState.CLOSED;
    }

    public int getConnectionState() {
        return state;
    }

    public boolean isReady() {
        return state == ConnectionState.CONNECTED;
    }

    public BillingResult isFeatureSupported(String feature) {
        // A fixed answer: only subscriptions is supported, whatever the device.
        return answer(SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : catalogue().values()) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        // Answers from the catalogue within this call, not asynchronously from the Play Store as
        // Play Billing does.
        responseListener.onSkuDetailsResponse(answer(BillingResponseCode.OK), found);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(answer(BillingResponseCode.OK), owned(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(answer(BillingResponseCode.OK), new ArrayList<PurchaseHistoryRecord>(owned(skuType)));
    }

    /** Shows nothing: the user cancels, which the listener hears after this call has answered. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = answer(catalogue().containsKey(params.getSkuDetails().getSku())
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Cancelled"), null));
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : owned) {
            if (isReady() && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                try {
                    purchase.json.put("acknowledged", true);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                code = BillingResponseCode.OK;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(answer(code));
    }

    /** There is never an in-app message to show. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener responseListener) {
        responseListener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        return answer(BillingResponseCode.OK);
    }

    /** A client that is not connected answers SERVICE_DISCONNECTED to everything. */
    private BillingResult answer(int responseCode) {
        return isReady() ? new BillingResult(responseCode, "") : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    /** The owned purchases whose product is of the type, "inapp" or "subs". */
    private static List<Purchase> owned(String skuType) {
        final Map<String, SkuDetails> products = catalogue();
        final List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : owned) {
            final SkuDetails product = products.get(purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0));
            if (product != null && product.getType().equals(skuType)) {
                found.add(purchase);
            }
        }
        return found;
    }

    private static Map<String, SkuDetails> catalogue() {
        final String file = System.getProperty("billing.catalogue");
        try (InputStream in = file != null ? new FileInputStream(file) : BillingClient.class.getResourceAsStream("catalogue.json")) {
            final JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            final Map<String, SkuDetails> bySku = new LinkedHashMap<>();
            for (int i = 0; i < products.length(); ++i) {
                final SkuDetails product = new SkuDetails(products.getJSONObject(i).toString());
                bySku.put(product.getSku(), product);
            }
            return bySku;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing catalogue: " + e.getMessage(), e);
        }
    }
}
