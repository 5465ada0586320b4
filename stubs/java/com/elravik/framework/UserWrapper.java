/*
 * Stand-in for the channel plugin framework's UserWrapper: the login check on the framework's
 * server, and the user plugins' results, which the framework hands to the game (kept here, in
 * order, as "code msg").
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UserWrapper {

    private static final String LOG_TAG = "UserWrapper";
    private static final List<String> sResults = new ArrayList<String>();

    public static void getAccessToken(Context context, Hashtable<String, String> codeInfo, SdkHttpListener listener) {
        PluginHelper.httpPost(PluginHelper.serverUrl("user/access_token"), codeInfo, listener);
    }

    public static void onActionResult(InterfaceUser adapter, int code, String msg) {
        PluginHelper.LogD(LOG_TAG, "onActionResult(" + adapter.getClass().getSimpleName() + ", " + code + ", " + msg + ")");
        sResults.add(code + " " + msg);
    }

    /** The results the user plugins reported, oldest first. */
    public static List<String> results() {
        return new ArrayList<String>(sResults);
    }
}
