/*
 * Stand-in for the channel plugin framework's PluginWrapper: it holds the game activity, runs
 * plugin work on the main thread and forwards the activity's lifecycle and results to the
 * plugins' activity callbacks.
 */
package com.elravik.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {

    private static Context sContext = null;
    private static final List<IActivityCallback> sActivityCallbacks = new ArrayList<IActivityCallback>();

    /** The game start: the framework works for this activity from now on. */
    public static void init(Context context) {
        sContext = context;
        sActivityCallbacks.clear();
        PluginHelper.reloadParamsInfo();
    }

    public static Context getContext() {
        return sContext;
    }

    public static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setActivityCallback(IActivityCallback callback) {
        sActivityCallbacks.add(callback);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityCallback callback : sActivityCallbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onDestroy() {
        for (IActivityCallback callback : sActivityCallbacks) {
            callback.onDestroy();
        }
    }

    public static void onNewIntent(Intent intent) {
        for (IActivityCallback callback : sActivityCallbacks) {
            callback.onNewIntent(intent);
        }
    }

    public static void onPause() {
        for (IActivityCallback callback : sActivityCallbacks) {
            callback.onPause();
        }
    }

    public static void onRestart() {
        for (IActivityCallback callback : sActivityCallbacks) {
            callback.onRestart();
        }
    }

    public static void onResume() {
        for (IActivityCallback callback : sActivityCallbacks) {
            callback.onResume();
        }
    }

    public static void onStop() {
        for (IActivityCallback callback : sActivityCallbacks) {
            callback.onStop();
        }
    }
}
