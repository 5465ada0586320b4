/*
 * Builds the payment panel entirely in code. createPanel makes the framed box with the operator
 * header, then a block of label/value rows goes in, then a row of two buttons. The value views are
 * left empty, and the dialog finds them by the ids given to addRow and fills them in. createPanel,
 * addRow and addButtons are protected, so subclasses such as the pay confirmation can reuse the
 * same frame with different content.
 */
package com.valriza.gui;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valriza.util.Constants;

/**
 * Pay panel for CustomPaymentDialog, built in code like ConfirmLayout: app name (id 0), item name
 * (id 1), price (id 2), OK (id 3) and back (id 4). The dialog fills in the texts.
 */
public class CustomPaymentLayout extends PaymentLayoutModel {

	@Override
	protected String getThemeVersion () {
		return null;
	}

	@Override
	protected View getView () {
		LinearLayout layout = createPanel ();

		//--------------------------------------------------
		// 父容器(內容)
		LinearLayout container = new LinearLayout (mContext);
		// A fixed 90 dp content block with 13 dp side margins, so all three rows have to fit in
		// that height.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dp2px (90));
		lp.setMargins (dp2px (13), 0, dp2px (13), 0);
		container.setLayoutParams (lp);
		container.setOrientation (LinearLayout.VERTICAL);
		container.setGravity (Gravity.CENTER_VERTICAL);
		layout.addView (container);

		// Each value view gets its id here, and the dialog looks these ids up to set the texts.
		addRow (container, "应用名称：", Constants.PAY_APPNAME_TEXT_ID);
		addRow (container, "商品名称：", Constants.PAY_ITEMNAME_TEXT_ID);
		addRow (container, "资费：", Constants.PAY_ITEMPRICE_TEXT_ID);

		addButtons (layout, Constants.PAY_OK_BTN_ID, "确认支付", Constants.PAY_BACK_BTN_ID);
		return layout;
	}

	/**
	 * 300 x 240 dp panel with the operator header and its divider, as in ConfirmLayout.
	 */
	protected LinearLayout createPanel () {
		LinearLayout layout = new LinearLayout (mContext);
		// A fixed 300 x 240 dp box: a 50 dp header, a 1 dp divider, a 90 dp content block and a 40
		// dp button row use 181 dp of it.
		layout.setLayoutParams (new LinearLayout.LayoutParams (dp2px (300), dp2px (240)));
		layout.setGravity (Gravity.CENTER_HORIZONTAL);
		layout.setBackgroundDrawable (getDrawable ("background.9.png"));
		layout.setOrientation (LinearLayout.VERTICAL);

		//--------------------------------------------------
		// 父容器(標題)
		LinearLayout parent = new LinearLayout (mContext);
		parent.setLayoutParams (new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dp2px (50)));
		parent.setOrientation (LinearLayout.HORIZONTAL);
		parent.setGravity (Gravity.CENTER);
		layout.addView (parent);

		ImageView mImg = new ImageView (mContext);
		String operator = getSimOperator ();
		// Three code groups each pick one icon. Any other or null operator leaves the image view
		// empty, but the title still shows.
		if ("46000".equals (operator) || "46002".equals (operator) || "46007".equals (operator)) {
			mImg.setImageBitmap (getBitmap ("mobile_icon.png"));
		} else if ("46001".equals (operator)) {
			mImg.setImageBitmap (getBitmap ("unicom_icon.png"));
		} else if ("46003".equals (operator)) {
			mImg.setImageBitmap (getBitmap ("telecom_icon.png"));
		}
		parent.addView (mImg);

		TextView label = new TextView (mContext);
		label.setTextColor (Color.parseColor ("#46b200"));
		label.setTextSize (TypedValue.COMPLEX_UNIT_SP, 19);
		label.setText ("话费支付中心");
		parent.addView (label);

		//--------------------------------------------------
		// 分割線
		View divider = new View (mContext);
		divider.setLayoutParams (new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dp2px (1)));
		divider.setBackgroundColor (Color.parseColor ("#b2b2b2"));
		layout.addView (divider);

		return layout;
	}

	/**
	 * A row of a grey label and the value view with the given id.
	 */
	protected void addRow (LinearLayout container, String name, int id) {
		LinearLayout row = new LinearLayout (mContext);
		row.setOrientation (LinearLayout.HORIZONTAL);
		container.addView (row);

		TextView label = new TextView (mContext);
		label.setTextColor (Color.parseColor ("#888888"));
		label.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
		label.setText (name);
		row.addView (label);

		TextView value = new TextView (mContext);
		value.setId (id);
		value.setTextColor (Color.parseColor ("#333333"));
		value.setTextSize (TypedValue.COMPLEX_UNIT_SP, 16);
		row.addView (value);
	}

	/**
	 * The button row of ConfirmLayout: the OK button on the left, back ("返回") on the right.
	 */
	protected void addButtons (LinearLayout layout, int okId, String okText, int backId) {
		LinearLayout horizontal = new LinearLayout (mContext);
		horizontal.setLayoutParams (new LinearLayout.LayoutParams (LayoutParams.FILL_PARENT, dp2px (40)));
		horizontal.setOrientation (LinearLayout.HORIZONTAL);
		layout.addView (horizontal);

		// Outer margins of 10 dp and inner margins of 5 dp give a 10 dp edge on each side and a 10
		// dp gap between the buttons.
		horizontal.addView (createButton (okId, okText, "button_ok.9.png", 10, 5));
		horizontal.addView (createButton (backId, "返回", "button_cancel.9.png", 5, 10));
	}

	private Button createButton (int id, String text, String background, int left, int right) {
		Button button = new Button (mContext);
		button.setId (id);
		// A width of 0 with weight 1 makes the two buttons split the row equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (0, LayoutParams.FILL_PARENT);
		lp.weight = 1.0f;
		lp.gravity = Gravity.CENTER;
		lp.setMargins (dp2px (left), 0, dp2px (right), 0);
		button.setLayoutParams (lp);
		button.setBackgroundDrawable (getDrawable (background));
		button.setTextColor (Color.parseColor ("#ffffff"));
		button.setTextSize (TypedValue.COMPLEX_UNIT_SP, 18);
		button.setText (text);
		return button;
	}
}
