/*
 * Wraps a JSON object of call arguments so that plugins can read named string values from it.
 */
package com.valriza.framework;

import org.json.JSONObject;

public class CocosArgs {

    private JSONObject baseArgs;

    public CocosArgs(JSONObject baseArgs) {
        this.baseArgs = baseArgs;
    }

    /**
     * Returns null when the key is absent, when the value cannot be read as a string, or when
     * baseArgs is null; in that last case has throws and the catch swallows it.
     */
    public String getString(String name) {
        String s = null;
        try {
            if (baseArgs.has(name)) {
                s = baseArgs.getString(name);
            }
        } catch (Exception e) {
        }
        return s;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // A null baseArgs gives an empty string.
        if (baseArgs != null) {
            b.append(baseArgs);
        }
        return b.toString();
    }
}
