/*
 * Stand-in for the CCAnalyse SDK's charge events (CCPayment): sends nothing, records its calls in
 * stubs.CallLog.
 */
package com.coco.analyse.game;

import stubs.CallLog;

public class CCPayment {

    public static void onChargeRequest(String orderId, String productName, double currencyAmount,
            String currencyType, double virtualCurrencyAmount, String paymentType) {
        CallLog.add("CCPayment.onChargeRequest", orderId, productName, currencyAmount, currencyType,
                virtualCurrencyAmount, paymentType);
    }

    public static void onChargeSuccess(String orderId) {
        CallLog.add("CCPayment.onChargeSuccess", orderId);
    }

    public static void onChargeFailed(String orderId, String reason) {
        CallLog.add("CCPayment.onChargeFailed", orderId, reason);
    }
}
