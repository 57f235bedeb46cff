package com.pelnoria.lunasolaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts MainActivity and does the page's part as cordova.js does it: opens Cordova's bridge with
 * the gap_init prompt, sends calls through _cordovaNative and reads what the page receives. Also
 * hands the user's answer to a permission request to the activity, as the system does.
 */
class Page {
  final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final ExposedJsApi bridge;
  private final int secret;
  private int callbackId = 1;

  Page() {
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    JsPromptResult prompt = new JsPromptResult(result -> { });
    shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:0", prompt);
    secret = Integer.parseInt(prompt.getStringResult());
    bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
  }

  /** Sends one call, then gives each message that the page receives, as Cordova encodes it. */
  List<String> exec(String service, String action, String args) throws Exception {
    List<String> messages = new ArrayList<>();
    unpack(bridge.exec(secret, service, action, service + callbackId++, args), messages);
    messages.addAll(received());
    return messages;
  }

  /** Lets the main thread run what is due, then gives the messages that the page receives. */
  List<String> received() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> messages = new ArrayList<>();
    String packed;
    while ((packed = bridge.retrieveJsMessages(secret, false)) != null) {
      unpack(packed, messages);
    }
    return messages;
  }

  void answer(boolean granted) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (granted) {
      shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
    }
    shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** Messages come as "LENGTH MESSAGE", one after another, with a "*" when more are waiting. */
  private static void unpack(String packed, List<String> messages) {
    for (int i = 0; packed != null && i < packed.length() && packed.charAt(i) != '*'; ) {
      int space = packed.indexOf(' ', i);
      int end = space + 1 + Integer.parseInt(packed.substring(i, space));
      messages.add(packed.substring(space + 1, end));
      i = end;
    }
  }
}
