/*
 * Builds a second payment confirmation from CustomPaymentLayout's panel and button row. It shows
 * one grey sentence with the price and item name taken from params, then the confirm and back
 * buttons. Because it inherits getThemeVersion, it also has no theme version.
 */
package com.valriza.gui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.util.Constants;

import java.util.Locale;

/**
 * Second pay confirmation for ReconfirmPayDialog: the item and its price (in hundredths, from
 * params), confirm (id 1) and back (id 0).
 */
public class CustomPayConfirmLayout extends CustomPaymentLayout {

	@Override
	protected View getView () {
		LinearLayout layout = createPanel ();

		TextView subLabel = new TextView (mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dp2px (90));
		lp.setMargins (dp2px (13), 0, dp2px (13), 0);
		subLabel.setLayoutParams (lp);
		subLabel.setGravity (Gravity.CENTER_VERTICAL);
		subLabel.setTextColor (Color.parseColor ("#888888"));
		subLabel.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
		// Example: an itemPrice of "150" gives 1.50. Locale.US keeps the dot as the decimal mark,
		// and a missing or non-numeric price throws.
		String price = String.format (Locale.US, "%.2f", Double.valueOf (params.get ("itemPrice")) / 100d);
		subLabel.setText ("您将支付" + price + "元购买" + params.get ("itemName") + "，是否确认？");
		layout.addView (subLabel);

		// Confirm sits on the left and back on the right, the same as in the payment panel.
		addButtons (layout, Constants.CONFIRM_OK_BTN_ID, "确认", Constants.CONFIRM_BACK_BTN_ID);
		return layout;
	}
}
