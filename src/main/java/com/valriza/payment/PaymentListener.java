/*
 * Receives each payment result from IPaymentManager, whatever its status.
 */
package com.valriza.payment;

public interface PaymentListener {
	void onResult(PaymentResult pr);
}
