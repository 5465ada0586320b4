/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent: sends nothing, records its calls in
 * stubs.CallLog.
 */
package com.flurry.android;

import android.content.Context;

import stubs.CallLog;

public class FlurryAgent {

    /**
     * Only recorded; in Flurry it toggles logcat output.
     */
    public static void setLogEnabled(boolean enabled) {
        CallLog.add("FlurryAgent.setLogEnabled", enabled);
    }

    public static void init(Context context, String apiKey) {
        CallLog.add("FlurryAgent.init", context, apiKey);
    }

    public static void onStartSession(Context context) {
        CallLog.add("FlurryAgent.onStartSession", context);
    }

    public static void onEndSession(Context context) {
        CallLog.add("FlurryAgent.onEndSession", context);
    }
}
