/*
 * Stand-in for the channel plugin framework's IAPWrapper: the order info a payment needs, the pay
 * order on the framework's server, the notice address, and the payment plugins' results, which
 * the framework hands to the game (kept here, in order, as "code msg").
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class IAPWrapper {

    private static final String LOG_TAG = "IAPWrapper";
    private static final String[] PRODUCT_FIELDS = { "Product_Id", "Product_Name", "Product_Price", "Product_Count" };
    private static final List<String> sResults = new ArrayList<String>();

    /** The order info for the product and user, or null when a product field or the user is missing. */
    public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo, String userId) {
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        Hashtable<String, String> orderInfo = new Hashtable<String, String>();
        for (String field : PRODUCT_FIELDS) {
            String value = productInfo.get(field);
            if (value == null || value.isEmpty()) {
                return null;
            }
            orderInfo.put(field.toLowerCase(), value);
        }
        orderInfo.put("user_id", userId);
        return orderInfo;
    }

    public static void getPayOrderId(Context context, Hashtable<String, String> orderInfo, SdkHttpListener listener) {
        PluginHelper.httpPost(PluginHelper.serverUrl("pay/order"), orderInfo, listener);
    }

    /** The plugin's notice address with its host replaced by the framework server's. */
    public static String replaceNotifyURL(Class<?> cls, String url) {
        try {
            return PluginHelper.serverUrl(new URL(url).getPath().substring(1));
        } catch (Exception e) {
            PluginHelper.LogE(LOG_TAG, "replaceNotifyURL " + cls.getName() + " fail", e);
            return url;
        }
    }

    public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
        PluginHelper.LogD(LOG_TAG, "onPayResult(" + adapter.getClass().getSimpleName() + ", " + code + ", " + msg + ")");
        sResults.add(code + " " + msg);
    }

    /** The results the payment plugins reported, oldest first. */
    public static List<String> results() {
        return new ArrayList<String>(sResults);
    }
}
