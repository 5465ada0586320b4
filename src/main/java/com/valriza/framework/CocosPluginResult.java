/*
 * Holds the outcome of one plugin call as a Status and a message string. Every constructor hands
 * its message to the (Status, String) constructor. Ints, JSON arrays, JSON objects and bytes are
 * turned into text on the way, so getMessage always returns a String. When no message is given,
 * the text comes from StatusMessages at the status's ordinal.
 */
package com.valriza.framework;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The result of one plugin call: a status and an optional message. A result without a message
 * reports the status's own text.
 */
public class CocosPluginResult {

    public enum Status {
        NO_RESULT,
        OK,
        CLASS_NOT_FOUND_EXCEPTION,
        INVALID_ACTION,
        ERROR
    }

    /**
     * One entry per Status constant, in the same order.
     */
    public static String[] StatusMessages = new String[] {
        "No result",
        "OK",
        "Class not found",
        "Invalid action",
        "Error"
    };

    private final Status status;
    private final String message;
    /**
     * Nothing in this class sets it, so getKeepCallback returns false.
     */
    private boolean keepCallback = false;

    public CocosPluginResult(Status status) {
        // Ordinal lookup, e.g. ERROR has ordinal 4 and gives "Error"; a new Status constant needs
        // its own entry here, or this throws ArrayIndexOutOfBoundsException.
        this(status, StatusMessages[status.ordinal()]);
    }

    public CocosPluginResult(Status status, String message) {
        this.status = status;
        this.message = message;
    }

    public CocosPluginResult(Status status, int i) {
        this(status, String.valueOf(i));
    }

    public CocosPluginResult(Status status, JSONArray message) {
        this(status, message.toString());
    }

    public CocosPluginResult(Status status, JSONObject message) {
        this(status, message.toString());
    }

    public CocosPluginResult(Status status, byte[] data) {
        // NO_WRAP keeps the Base64 text on a single line with no line breaks.
        this(status, Base64.encodeToString(data, Base64.NO_WRAP));
    }

    public boolean getKeepCallback() {
        return keepCallback;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Example: new CocosPluginResult(Status.OK) prints "OK: OK".
        return status + ": " + message;
    }
}
