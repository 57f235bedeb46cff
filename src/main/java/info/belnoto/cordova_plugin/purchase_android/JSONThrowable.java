/*
 * Wraps an exception as JSON for error callbacks, with $throwable set to true, its canonical class
 * name and its message.
 */
package info.belnoto.cordova_plugin.purchase_android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a Throwable to JSON
 */
public class JSONThrowable extends JSONObject {
    JSONThrowable(Throwable t) {
        try {
            this
                    .put("$class", t.getClass().getCanonicalName())
                    .put("$throwable", true)
                    .put("message", t.getMessage());
        } catch (JSONException e) {

        }
    }
}
