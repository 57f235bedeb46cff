/*
 * A JSONObject whose put overloads swallow JSONException and return this as a SafeJSONObject.
 * Subclasses can therefore chain puts without try blocks, and a failing put skips only its own
 * key.
 */
package info.belnoto.cordova_plugin.purchase_android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple JSONObject subclass without exceptions
 */
public class SafeJSONObject extends JSONObject {
    SafeJSONObject() {
        super();
    }

    /**
     * Not an override: it catches String arguments, which JSONObject would handle through
     * put(String, Object), where a null value removes the key.
     */
    public SafeJSONObject put(String name, String value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public SafeJSONObject put(String name, boolean value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public SafeJSONObject put(String name, int value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public SafeJSONObject put(String name, long value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public SafeJSONObject put(String name, double value) {
        // Android's JSONObject throws on non-finite values such as NaN, so such values are dropped
        // silently here.
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }

    @Override
    public SafeJSONObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
        }
        return this;
    }
}
