/*
 * Entry point that routes JavaScript actions to one Notifier, created when the plugin starts.
 * schedule replaces the pending list in memory, then calls AlarmReceiver.update, which posts
 * anything already due, stores the list and re-arms the alarm. The other actions query or act on
 * the notifier and reply through the done overloads. An unknown action returns false, which
 * Cordova reports to the caller as an invalid action.
 */
package info.belnoto.cordova_plugin.notifications;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Bindings extends CordovaPlugin {
  private Notifier notifier;

  @Override
  public void pluginInitialize() {
    // Kept for the plugin's lifetime, so its in-memory list and channel set persist between calls.
    this.notifier = new Notifier(cordova.getContext(), true);
    // Syncs at start-up so entries that came due while the app was closed get posted and the alarm
    // is set again.
    AlarmReceiver.pluginStarted(cordova.getContext(), this.notifier);
  }

  @Override
  public boolean execute(
    String action, JSONArray args, CallbackContext callbackContext
  ) throws JSONException {
    if (action.equals("schedule")) {
      // args is the whole list and must be sorted by trigger.at, since issueBefore stops at the
      // first future entry; it reaches storage only during the update below.
      this.notifier.set(args);
      AlarmReceiver.update(cordova.getContext(), this.notifier);
      done(callbackContext);
      return true;
    }
    if (action.equals("cancelAll")) {
      // Removes posted notifications only; the pending list and the alarm remain.
      this.notifier.cancelAll();
      done(callbackContext);
      return true;
    }
    if (action.equals("getEnabled")) {
      done(callbackContext, this.notifier.areNotificationsEnabled());
      return true;
    }
    if (action.equals("supportsChannels")) {
      done(callbackContext, Notifier.supportsChannels());
      return true;
    }
    if (action.equals("getNotifications")) {
      done(callbackContext, this.notifier.getNotifications());
      return true;
    }
    if (action.equals("createChannel")) {
      // args[0] is the channel id and args[1] its visible title; an id this notifier has already
      // created is ignored.
      this.notifier.createChannel(args.getString(0), args.getString(1));
      done(callbackContext);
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

  /**
   * Sends a long as decimal text: the super call with 0 only sets the status, and getMessage
   * returns the stored string instead, so 42 goes out as "42".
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
