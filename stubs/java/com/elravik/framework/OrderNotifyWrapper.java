/*
 * Stand-in for the channel plugin framework's OrderNotifyWrapper: it sends a plugin's pay notice
 * to the address the notice names in server_url and logs the server's answer.
 */
package com.elravik.framework;

import android.content.Context;

import java.util.Hashtable;

public class OrderNotifyWrapper {

    private static final String LOG_TAG = "OrderNotifyWrapper";
    private static OrderNotifyWrapper mInstance = null;
    private Context mContext = null;

    public static OrderNotifyWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new OrderNotifyWrapper();
        }
        return mInstance;
    }

    public void startNotifyServer(Context context) {
        mContext = context;
        PluginHelper.LogD(LOG_TAG, "startNotifyServer");
    }

    public void sendPayResultToServer(Hashtable<String, String> sendInfo) {
        PluginHelper.pluginHttp(mContext, sendInfo, null);
    }
}
