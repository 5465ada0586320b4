/*
 * Static entry points into the SDK, each delegating to ValriZaApi, ValriZaApp, ItemMapping or the
 * PaymentManager. doPayment needs the API to hold a payment manager. Until then it logs a warning
 * and returns without calling pay or the callback. The other calls pass straight through with no
 * checks of their own.
 */
package com.valriza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentManager;

/**
 * The SDK's public face: the game calls the SDK only through these static calls.
 */
public class CocopayProxy {

    /**
     * The SDK's work at application start, as ValriZaApp does it: the billing jar install and the
     * Unicom SDK init.
     */
    public static void initializeOnApplication(Application application) {
        LogTag.debug("call CocopayProxy initializeOnApplication");
        ValriZaApp.installBillingJar(application);
        ValriZaApp.initUnicomSdk(application);
    }

    public static void initialize(Activity activity, ValriZaCallback callback) {
        ValriZaApi.getInstance().initialize(activity, callback);
    }

    public static void doPayment(Activity activity, String itemCode, String cpParam, PaymentCallback callback) {
        ValriZaApi api = ValriZaApi.getInstance();
        PaymentManager manager = api.getPaymentManager();
        if (manager == null) {
            LogTag.warn("doPayment(): the SDK is not initialized");
            return;
        }
        // The start time is stamped before pay is called, so it marks when the request began.
        manager.setBeginPaymentTime();
        manager.pay(api, itemCode, cpParam, callback);
    }

    /**
     * The app's channel from ItemMapper.xml.
     */
    public static String getChannelId(Activity activity) {
        // The mapping is parsed again on every call, before the channel is read.
        ItemMapping.parse(activity);
        return ItemMapping.getChannelID();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ValriZaApi.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void exit(Activity activity, ValriZaExitCallback callback) {
        ValriZaApi.getInstance().endActivity(callback);
    }
}
