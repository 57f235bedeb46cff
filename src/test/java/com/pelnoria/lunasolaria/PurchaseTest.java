package com.pelnoria.lunasolaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.OwnedPurchases;

import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
  private final Page page = new Page();

  /** Registers both listeners and connects: callbacks Purchase1 and Purchase2 stay open for events. */
  @Before
  public void connect() throws Exception {
    // Neither listener call answers: their callbacks are kept for later events, such as the
    // cancelled purchase on Purchase1.
    page.exec("Purchase", "setOnPurchasesUpdated", "[]");
    page.exec("Purchase", "setOnBillingServiceDisconnected", "[]");
    assertEquals(List.of("S01 Purchase3 sOK"), page.exec("Purchase", "startConnection", "[]"));
  }

  @After
  public void ownNothing() {
    OwnedPurchases.clear();
  }

  private static String error(String message) {
    // The JSON form in which the plugin sends a thrown exception.
    return "{\"$class\":\"java.lang.IllegalStateException\",\"$throwable\":true,\"message\":\"" + message + "\"}";
  }

  private static String billingResult(int responseCode) {
    // The closing brace is left off so that callers can append the debugMessage field and close
    // the object.
    return "{\"$class\":\"com.android.billingclient.api.BillingResult\",\"$throwable\":false,\"responseCode\":" + responseCode;
  }

  @Test
  public void listenersAndConnection() throws Exception {
    assertEquals(List.of("F09 Purchase4 " + error("onPurchasesUpdated listener already set")), page.exec("Purchase", "setOnPurchasesUpdated", "[]"));
    assertEquals(List.of("F09 Purchase5 " + error("onBillingServiceDisconnected Listener already set")),
        page.exec("Purchase", "setOnBillingServiceDisconnected", "[]"));
    assertEquals(List.of("F09 Purchase6 sConnection already started"), page.exec("Purchase", "startConnection", "[]"));
    // n2 is the number of the connected state.
    assertEquals(List.of("S01 Purchase7 n2"), page.exec("Purchase", "getServiceConnectionState", "[]"));
    assertEquals(List.of("S01 Purchase8 t"), page.exec("Purchase", "isReady", "[]"));
    // A fresh Page has a fresh activity with no listener and its own ids, so startConnection there
    // answers as Purchase1.
    assertEquals(List.of("F09 Purchase1 " + error("No onPurchasesUpdated listener")), new Page().exec("Purchase", "startConnection", "[]"));
  }

  @Test
  public void productsAndABillingFlowThatTheUserCancels() throws Exception {
    List<String> products = page.exec("Purchase", "querySkuDetails", "[\"subs\", [\"example_product\", \"example_subscription\"]]");
    // One message holds the whole array of found products.
    assertEquals(1, products.size());
    assertTrue(products.get(0), products.get(0).startsWith("S01 Purchase4 [{\"$class\":\"com.android.billingclient.api.SkuDetails\""));
    assertTrue(products.get(0), products.get(0).contains("\"sku\":\"example_subscription\",\"subscriptionPeriod\":\"P1Y\""));
    // substring(14) skips the 14 characters of "S01 Purchase4 ", leaving the JSON array; its
    // originalJson is what launchBillingFlow takes.
    String product = new JSONArray(products.get(0).substring(14)).getJSONObject(0).getString("originalJson");

    assertEquals(List.of("S01 Purchase5 sOK", "S11 Purchase1 {\"event\":\"purchase\",\"billingResult\":" + billingResult(1)
        + ",\"debugMessage\":\"Cancelled\"},\"purchases\":[]}"), page.exec("Purchase", "launchBillingFlow", new JSONArray().put(product).toString()));
    // A product outside the catalogue fails with code 4.
    assertEquals(List.of("F09 Purchase6 " + billingResult(4) + ",\"debugMessage\":\"\"}"),
        page.exec("Purchase", "launchBillingFlow", "[\"{\\\"productId\\\":\\\"example_comet\\\"}\"]"));
  }

  @Test
  public void ownedPurchasesAndAcknowledgement() throws Exception {
    assertEquals(List.of("S01 Purchase4 []"), page.exec("Purchase", "queryPurchases", "[\"subs\"]"));
    // Nothing is owned yet, so acknowledgement fails with code 8.
    assertEquals(List.of("F09 Purchase5 " + billingResult(8) + ",\"debugMessage\":\"\"}"), page.exec("Purchase", "acknowledgePurchase", "[\"token1\"]"));

    OwnedPurchases.add("{\"orderId\":\"order1\",\"productIds\":[\"example_subscription\"],\"purchaseToken\":\"token1\",\"purchaseTime\":5}");
    // The added purchase's product is a subscription, so an inapp query still finds nothing.
    assertEquals(List.of("S01 Purchase6 []"), page.exec("Purchase", "queryPurchases", "[\"inapp\"]"));
    assertEquals(List.of("S01 Purchase7 sOK"), page.exec("Purchase", "acknowledgePurchase", "[\"token1\"]"));
    String owned = page.exec("Purchase", "queryPurchases", "[\"subs\"]").get(0);
    assertTrue(owned, owned.startsWith("S01 Purchase8 [{\"$class\":\"com.android.billingclient.api.Purchase\""));
    // acknowledgePurchase changed the owned purchase itself, so the next query shows acknowledged
    // true.
    assertTrue(owned, owned.contains("\"orderId\":\"order1\"") && owned.contains("\"acknowledged\":true"));
    String history = page.exec("Purchase", "queryPurchaseHistory", "[\"subs\"]").get(0);
    assertTrue(history, history.startsWith("S01 Purchase9 [{\"$class\":\"com.android.billingclient.api.PurchaseHistoryRecord\""));
    // The history lists the same owned purchases, with quantity 1 though the added JSON names
    // none.
    assertTrue(history, history.contains("\"purchaseToken\":\"token1\",\"quantity\":1"));
  }

  @Test
  public void subscriptionsPageFeaturesAndInAppMessages() throws Exception {
    // [null] asks for the subscriptions page with no product; a product adds sku and package query
    // parameters.
    assertEquals(List.of("S01 Purchase4 sOK"), page.exec("Purchase", "manageSubscription", "[null]"));
    Intent started = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://play.google.com/store/account/subscriptions", started.getDataString());
    page.exec("Purchase", "manageSubscription", "[\"example_subscription\"]");
    assertEquals("https://play.google.com/store/account/subscriptions?sku=example_subscription&package=com.pelnoria.lunasolaria",
        shadowOf(page.activity).getNextStartedActivity().getDataString());

    assertEquals(List.of("S01 Purchase6 t"), page.exec("Purchase", "isFeatureSupported", "[\"subscriptions\"]"));
    assertEquals(List.of("S01 Purchase7 f"), page.exec("Purchase", "isFeatureSupported", "[\"comets\"]"));
    assertEquals(List.of("S01 Purchase8 n0"), page.exec("Purchase", "showInAppMessages", "[]"));
  }
}
