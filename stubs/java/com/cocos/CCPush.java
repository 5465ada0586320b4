/*
 * Stand-in for the CCPush push SDK: no push service here; records its calls in stubs.CallLog.
 */
package com.cocos;

import android.app.Activity;
import android.content.Context;

import stubs.CallLog;

public class CCPush {

    public static void setDebugMode(boolean debug) {
        CallLog.add("CCPush.setDebugMode", debug);
    }

    public static void init(Context context, String appId, String channelId) {
        CallLog.add("CCPush.init", context, appId, channelId);
    }

    public static void startPush(Activity activity) {
        CallLog.add("CCPush.startPush", activity);
    }
}
