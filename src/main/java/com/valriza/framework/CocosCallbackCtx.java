/*
 * Records the outcome of one plugin call for the caller identified by callback. All success and
 * error overloads wrap their value in a CocosPluginResult with OK or ERROR status and pass it to
 * sendPluginResult. That method stores the result and marks the context finished unless the result
 * asks to keep the callback. Callers can then poll isFinished and getPluginResult.
 */
package com.valriza.framework;

import com.valriza.LogTag;

import org.json.JSONArray;
import org.json.JSONObject;

public class CocosCallbackCtx {
    private boolean finished;
    private int changingThreads;
    private final Object callback;
    private CocosPluginResult result;

    public CocosCallbackCtx(Object methodCallback) {
        callback = methodCallback;
    }

    public void error(int statusCode) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.ERROR, statusCode));
    }

    public void error(String statusMessage) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.ERROR, statusMessage));
    }

    public void error(JSONObject statusData) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.ERROR, statusData));
    }

    public Object getCallback() {
        return callback;
    }

    public CocosPluginResult getPluginResult() {
        return result;
    }

    public boolean isChangingThreads() {
        return changingThreads > 0;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The stored result is replaced even when the context is already finished, so getPluginResult
     * always returns the latest result, and a late one is also logged as a warning. For example, a
     * result with keepCallback true leaves finished false, and a later result with keepCallback
     * false then sets it to true. The lock keeps the store and the finished check together when
     * results arrive from several threads.
     */
    public void sendPluginResult(CocosPluginResult pluginResult) {
        synchronized (this) {
            result = pluginResult;
            if (finished) {
                LogTag.warn("Attempted to send a second callback for ID: " + callback + ", result was: " + result.getMessage());
            } else {
                finished = !pluginResult.getKeepCallback();
            }
        }
    }

    public void success() {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK));
    }

    public void success(int message) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK, message));
    }

    public void success(String message) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK, message));
    }

    public void success(JSONArray message) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK, message));
    }

    public void success(JSONObject message) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK, message));
    }

    public void success(byte[] message) {
        sendPluginResult(new CocosPluginResult(CocosPluginResult.Status.OK, message));
    }
}
