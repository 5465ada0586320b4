/*
 * Stand-in for the CCAnalyse (BI) analytics SDK's entry class: sends nothing, records its calls in
 * stubs.CallLog.
 */
package com.coco;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import stubs.CallLog;

public class CCAnalyse {

    public static void init(Context context, String appId, String channelId) {
        CallLog.add("CCAnalyse.init", context, appId, channelId);
    }

    public static void setDebugMode(boolean debug) {
        CallLog.add("CCAnalyse.setDebugMode", debug);
    }

    public static void onResume(Context context) {
        CallLog.add("CCAnalyse.onResume", context);
    }

    public static void onPause(Context context) {
        CallLog.add("CCAnalyse.onPause", context);
    }

    public static void onEvent(String eventId, boolean realtime) {
        CallLog.add("CCAnalyse.onEvent", eventId, realtime);
    }

    public static void onEvent(String eventId, Map<String, String> params, boolean realtime) {
        CallLog.add("CCAnalyse.onEvent", eventId, new TreeMap<>(params), realtime);
    }

    public static void onEventBegin(String eventId, boolean realtime) {
        CallLog.add("CCAnalyse.onEventBegin", eventId, realtime);
    }

    public static void onEventEnd(String eventId) {
        CallLog.add("CCAnalyse.onEventEnd", eventId);
    }
}
