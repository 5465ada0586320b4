/*
 * Contract for turning a payment layout model into a view.
 */
package com.valriza.gui;

import android.view.View;

public interface ICustomSkin {
	View getSkin(PaymentLayoutModel paymentLayoutModel);
}
