/*
 * Checks and requests one Android runtime permission at a time for JavaScript. has replies at
 * once. request replies true immediately when the permission is already held; otherwise it, like
 * _request, which never checks first, stores the callback and starts a system permission request.
 * Only one request can be pending: the stored callback is the state onRequestPermissionResult
 * takes and clears, and it replies whether every permission was granted.
 */
package info.belnoto.cordova_plugin.permissions;

import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Bindings extends CordovaPlugin {
  /**
   * Non-null exactly while a request is waiting for its result.
   */
  private CallbackContext requestedPermissionContext = null;

  @Override
  public boolean execute(
    String action, JSONArray args, CallbackContext callbackContext
  ) throws JSONException {
    if (action.equals("has")) {
      done(callbackContext, cordova.hasPermission(args.getString(0)));
      return true;
    }
    if (action.equals("_request") || action.equals("request")) {
      if (this.requestedPermissionContext != null) {
        // A second caller gets an error rather than replacing the stored callback, which would
        // leave the first caller with no answer.
        error(callbackContext, "There is already a pending request");
        return true;
      }
      String permission = args.getString(0);
      // _request skips this check and always calls requestPermission.
      if (action.equals("request")) {
        if (cordova.hasPermission(permission)) {
          done(callbackContext, true);
          return true;
        }
      }
      this.requestedPermissionContext = callbackContext;
      // Request code 0 goes unchecked; the single stored callback identifies the request.
      cordova.requestPermission(this, 0, permission);
      return true;
    }
    return false;
  }

  private void done(CallbackContext callbackContext) {
    callbackContext.success();
  }

  private void done(CallbackContext callbackContext, boolean value) {
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, value));
  }

  private void done(CallbackContext callbackContext, long value) {
    callbackContext.sendPluginResult(new MyPluginResult(PluginResult.Status.OK, value));
  }
  
  private void done(CallbackContext callbackContext, JSONArray value) {
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, value));
  }

  private void error(CallbackContext callbackContext, String message) {
    callbackContext.error(message);
  }

  @Override
  public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    // Cleared before replying, so the next request is not refused as pending.
    CallbackContext callbackContext = this.requestedPermissionContext;
    this.requestedPermissionContext = null;
    // True only if no entry is denied; an interrupted request (empty result arrays) yields false.
    for (int i = 0; i < grantResults.length; ++i) {
      if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
        done(callbackContext, false);
        return;
      }
    }
    done(callbackContext, grantResults.length > 0);
  }

  /**
   * Sends a long as its decimal text, for example 42 as "42"; the 0 passed to super only sets the
   * status.
   */
  private static class MyPluginResult extends PluginResult {
    private String newEncodedMessage;

    MyPluginResult(Status s, long value) {
      super(s, 0);
      newEncodedMessage = "" + value;
    }

    @Override
    public String getMessage() {
      return newEncodedMessage;
    }
  }
}
