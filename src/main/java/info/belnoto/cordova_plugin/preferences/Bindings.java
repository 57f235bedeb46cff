/*
 * Exposes one private Android SharedPreferences file to Cordova as a string key/value store,
 * choosing each JavaScript action by name in execute. pluginInitialize must run first to open the
 * file. Writes (set, delete, clear) queue on one shared editor, while reads (get, has, keys) go
 * straight to the preferences object. Queued writes therefore show up in reads only after flush
 * applies them asynchronously or commit writes them synchronously.
 */
package info.belnoto.cordova_plugin.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Bindings extends CordovaPlugin {

    /**
     * Name of the preferences file opened in pluginInitialize.
     */
    private static final String SHARED_PREF_DB = "exante_localStorage_v2";

    private SharedPreferences preferences = null;
    /**
     * Created on the first write by getEditor and kept afterwards, so every queued change lands in
     * this one editor until flush or commit.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * Hands the pending edits to apply for an asynchronous write and reports true. With no editor
     * there is nothing to write, and apply gives no result, so true is returned either way.
     */
    private boolean flush() {
        if (editor == null)
            return true;
        editor.apply();
        return true;
    }

    private SharedPreferences.Editor getEditor() {
        if (editor != null)
            return editor;
        // Assigns and returns in one step, caching the editor for later writes.
        return editor = preferences.edit();
    }

    @Override
    public void pluginInitialize() {
        preferences = cordova.getContext().getSharedPreferences(SHARED_PREF_DB, Context.MODE_PRIVATE);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("flush")) {
            return done(callbackContext, flush());
        } else if (action.equals("version")) {
            return done(callbackContext, "1");
        } else if (action.equals("set")) {
            final String key = args.getString(0);
            final String value = args.getString(1);
            // optBoolean yields false when the flag is missing, so a call with only a key and a
            // value queues the change without writing it.
            final boolean flush = args.optBoolean(2);
            getEditor().putString(key, value);
            // Short-circuits: with flush false the result is true and nothing is written; with
            // flush true the result is flush(), which applies the queued edits.
            return done(callbackContext, !flush || flush());
        } else if (action.equals("delete")) {
            final String key = args.getString(0);
            final boolean flush = args.optBoolean(1);
            getEditor().remove(key);
            return done(callbackContext, !flush || flush());
        } else if (action.equals("has")) {
            final String key = args.getString(0);
            return done(callbackContext, preferences.contains(key));
        } else if (action.equals("get")) {
            final String key = args.getString(0);
            return done(callbackContext, preferences.getString(key, null));
        } else if (action.equals("clear")) {
            final boolean flush = args.optBoolean(0);
            // When committing, Android performs an editor's clear before its puts, so a set queued
            // earlier in the same editor survives this clear.
            getEditor().clear();
            return done(callbackContext, !flush || flush());
        } else if (action.equals("keys")) {
            // Lists only stored keys; changes still queued in the editor are left out.
            return done(callbackContext, new JSONArray(preferences.getAll().keySet()));
        } else if (action.equals("commit")) {
            // Writes synchronously and passes back commit's success flag; with no editor nothing
            // is pending and true is sent.
            return done(callbackContext, editor == null || editor.commit());
        }

        // Returning false makes Cordova report the action as unknown.
        return false;
    }

    private boolean done(CallbackContext callbackContext) {
        callbackContext.success();
        return true;
    }

    private boolean done(CallbackContext callbackContext, String result) {
        callbackContext.success(result);
        return true;
    }

    private boolean done(CallbackContext callbackContext, JSONArray result) {
        callbackContext.success(result);
        return true;
    }

    private boolean done(CallbackContext callbackContext, boolean result) {
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
        return true;
    }

    private boolean error(CallbackContext callbackContext, String result) {
        callbackContext.error(result);
        return true;
    }

}
