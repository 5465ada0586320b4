/*
 * Receives one of three outcomes from setPayResult, chosen by result status.
 */
package com.valriza.payment;

public interface PaymentCallback {
	void paySuccess(PaymentResult pr);
	void payFailed(PaymentResult pr);
	void payCanceled(PaymentResult pr);
}
