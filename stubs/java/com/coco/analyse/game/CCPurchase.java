/*
 * Stand-in for the CCAnalyse SDK's item events (CCPurchase): sends nothing, records its calls in
 * stubs.CallLog.
 */
package com.coco.analyse.game;

import stubs.CallLog;

public class CCPurchase {

    public static void onPurchase(String item, int count, double price) {
        CallLog.add("CCPurchase.onPurchase", item, count, price);
    }

    public static void onUse(String item, int count) {
        CallLog.add("CCPurchase.onUse", item, count);
    }
}
