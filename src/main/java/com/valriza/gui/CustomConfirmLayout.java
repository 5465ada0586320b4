/*
 * Uses a ConfirmLayout as the dialog's view, built with createView on the model's context, and
 * gives no theme version.
 */
package com.valriza.gui;

import android.view.View;

/**
 * Back confirmation for ReconfirmBackDialog: the ConfirmLayout panel (back id 0, confirm id 1).
 */
public class CustomConfirmLayout extends PaymentLayoutModel {

	@Override
	protected String getThemeVersion () {
		return null;
	}

	@Override
	protected View getView () {
		ConfirmLayout layout = new ConfirmLayout (mContext);
		layout.createView (mContext);
		return layout;
	}
}
