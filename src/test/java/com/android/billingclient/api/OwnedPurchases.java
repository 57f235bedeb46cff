package com.android.billingclient.api;

import org.json.JSONException;

/** Test code alone makes the user own a purchase: no billing flow of the stand-in is ever paid. */
public class OwnedPurchases {
  public static void add(String json) throws JSONException {
    BillingClient.owned.add(new Purchase(json, "signature"));
  }

  public static void clear() {
    BillingClient.owned.clear();
  }
}
