package com.valriza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.secneo.sdkp.DexHelper;
import com.unicom.dcLoader.Utils;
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

        try {
            DexHelper.install(application, "mmbilling.3.1.8.jar.protected.jar");
        } catch (Throwable e) {
            LogTag.verbose("install error: " + e);
        }

        try {
            Utils.getInstances().initSDK(application, new Utils.UnipayPayResultListener() {
                @Override
                public void PayResult(String paramString, int paramInt1, int paramInt2, String paramString2) {
                    LogTag.debug("call Uni initSDK PayResult(): code=" + paramString +
                            ", flag=" + paramInt1 + ", flag1=" + paramInt2 + ", error=" + paramString2);
                }
            });
        } catch (Throwable e) {
            LogTag.verbose("initSDK error: " + e);
        }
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
        manager.setBeginPaymentTime();
        manager.pay(api, itemCode, cpParam, callback);
    }

    /**
     * The app's channel from ItemMapper.xml.
     */
    public static String getChannelId(Activity activity) {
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
