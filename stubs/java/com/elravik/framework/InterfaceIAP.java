/*
 * Stand-in for the channel plugin framework's InterfaceIAP: what a payment plugin offers the game.
 * Pay result codes: 0 paid, 1 failed, 2 cancelled, 3 no network, 4 product info incomplete,
 * 5 init succeeded, 6 init failed.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
    String getOrderId();

    String getPluginId();

    String getPluginVersion();

    String getSDKVersion();

    void payForProduct(Hashtable<String, String> productInfo);

    void setDebugMode(boolean bDebug);
}
