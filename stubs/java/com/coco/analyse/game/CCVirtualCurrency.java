/*
 * Stand-in for the CCAnalyse SDK's virtual currency events (CCVirtualCurrency): sends nothing,
 * records its calls in stubs.CallLog.
 */
package com.coco.analyse.game;

import stubs.CallLog;

public class CCVirtualCurrency {

    public static void onReward(double amount, String reason, String type) {
        CallLog.add("CCVirtualCurrency.onReward", amount, reason, type);
    }
}
