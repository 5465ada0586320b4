/*
 * Shows a payment dialog whose view is built from a layout class named by string and then wired up
 * by id. newInstance must run first: it stores the plugin, the optional PaymentManager, the params
 * map and the item fields in static fields, which createView and the click handlers read later.
 * Each new call overwrites these for every instance. Pressing OK or Back reads a shared-preference
 * flag: 1 opens a second confirmation dialog, 0 records the press, either sends or cancels through
 * the plugin, and then dismisses.
 */
package com.valriza.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valriza.LogTag;
import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.util.Constants;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class CustomPaymentDialog extends ICustomDialog {


	/**
	 * Passed as a class name to PaymentLayoutEntry, which returns the view tree used here.
	 */
	private static final String LAYOUT_CLASS = "com.valriza.gui.CustomPaymentLayout";

	/**
	 * Filled by newInstance from the params map; a missing key leaves the field null.
	 */
	public static String appName;   //程序名字 /应用名字  
	public static String item_name; //商品名字
	public static String item_price;//商品价格
	public static String item_number;//商品number
	
	public TextView mAppName;
	public TextView mItemName;
	public TextView mTextExpenses;
	private Button mOk;
	private Button mCancel;
	private static CocosPlugin _sdk;
	private static ICustomDialog dialogInstance;
	private static PaymentManager _paymentManager;
	/**
	 * Defaults apply whenever reading the preference fails: pay starts at 0 (send without
	 * reconfirming) and back at 1 (reconfirm). After a successful read, the last value sticks
	 * across clicks.
	 */
	private int needTwoConfirmationPay;
	private int needTwoConfirmationBack = 1;
	private static Map<String, String> params;

	private CustomPaymentDialog (Context context) {
		super (context);
	}

	@Override
	protected View createView (Context context) {
		PaymentLayoutEntry entry = new PaymentLayoutEntry (LAYOUT_CLASS, params);
		View view = entry.createView (mContext);
		
		// Only set when a manager was supplied; the two-argument newInstance passes null.
		if(_paymentManager != null) {
			_paymentManager.setThemeVersion (entry.getThemeVersion () );
		}
		
		findView(view);
		
		return view;
	}

	/**
	 * Any id missing from the built layout yields null, so every widget is null-checked before
	 * use.
	 */
	private void findView(View view) {
		mAppName = (TextView)view.findViewById (Constants.PAY_APPNAME_TEXT_ID);
		mItemName = (TextView)view.findViewById (Constants.PAY_ITEMNAME_TEXT_ID);
		mTextExpenses = (TextView)view.findViewById (Constants.PAY_ITEMPRICE_TEXT_ID);
		mOk = (Button)view.findViewById (Constants.PAY_OK_BTN_ID);
		if(mOk != null) {
			mOk.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					try {
						// Any failure here (null plugin, missing value, non-numeric text) is
						// swallowed and the previous value is kept.
						needTwoConfirmationPay = Integer.valueOf (_sdk.ccInc.getSharedPreferences ("two_confirmation_config", "two_confirmation_pay"));
					} catch (Exception e) {}
					LogTag.debug ("needTwoConfirmationPay: " + needTwoConfirmationPay);
					// Values other than 0 or 1 make the click do nothing. With 1 this dialog stays
					// open and is handed to the reconfirm dialog.
					if(needTwoConfirmationPay == 1) {
						ICustomDialog dialog = ReconfirmPayDialog.newInstance (dialogInstance, _sdk, _paymentManager, params);
						// A transparent background plus a full-screen window means only the
						// reconfirm dialog's own view is drawn.
						ColorDrawable dw = new ColorDrawable (Color.TRANSPARENT);
						dialog.getWindow ().setBackgroundDrawable (dw);
						dialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						dialog.show ();
					} else if(needTwoConfirmationPay == 0) {
						if(_paymentManager != null) {
							// The pressed flag is set before sending and dismissing, so the
							// manager sees it by the time the dialog closes.
							_paymentManager.setCustomButtonOkPressed (true);
						}
						if(_sdk != null) {
							_sdk.executeSendSms ();
						}
						dismiss ();
					}
				}
			});
		}
		
		mCancel = (Button)view.findViewById (Constants.PAY_BACK_BTN_ID);
		if(mCancel != null) {
			mCancel.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					try {
						// Same flow as OK, but with its own preference key and default.
						needTwoConfirmationBack = Integer.valueOf (_sdk.ccInc.getSharedPreferences ("two_confirmation_config", "two_confirmation_back"));
					} catch (Exception e) {}					
					LogTag.debug ("needTwoConfirmationBack: " + needTwoConfirmationBack);
					if(needTwoConfirmationBack == 1 ) {
						ICustomDialog dialog = ReconfirmBackDialog.newInstance(dialogInstance, _sdk, _paymentManager, params);
						ColorDrawable dw = new ColorDrawable (Color.TRANSPARENT);
						dialog.getWindow ().setBackgroundDrawable (dw);
						dialog.getWindow ().setLayout (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						dialog.show ();
					} else if(needTwoConfirmationBack == 0) {
						if(_paymentManager != null) {
							_paymentManager.setCustomButtonCancelPressed (true);
						}
						if (_sdk != null) {
							_sdk.setPayCancel ();
						}
						dismiss ();
					}
				}
			});
		}
		
		if(mAppName != null) {
			mAppName.setText(appName);	
		}
		
		if(mItemName != null) {
			mItemName.setText (item_name);
		}
		
		if(mTextExpenses != null) {
			String price;
			Locale locale = Locale.CHINA;

			NumberFormat format = NumberFormat.getCurrencyInstance (locale);
			// The price is stored in hundredths: "1500" becomes 15.0, the Chinese currency format
			// renders it with a leading symbol, substring(1) drops that first character, and the
			// text reads "15.00 元".
			price = format.format ((Double.valueOf (item_price))/100d);
			price = price.substring (1);
			mTextExpenses.setText (price + " " + "元");
		}
	}

	public static ICustomDialog newInstance (CocosPlugin sdk, Map<String, String> _params) {
		// With no manager, the theme version and the pressed flags are never recorded.
		return newInstance (sdk, _params, null);
	}

	public static ICustomDialog newInstance (CocosPlugin sdk, Map<String, String> _params, PaymentManager paymentManager) {
		_sdk = sdk;
		_paymentManager = paymentManager;
		// The plugin's context is used here, so sdk must not be null.
		dialogInstance = new CustomPaymentDialog (_sdk.context);
		// With null params, the item fields and params keep their values from the previous call.
		if (_params != null) {
			appName = _params.get ("contentName");
			item_name = _params.get ("itemName");
			item_price = _params.get ("itemPrice");
			item_number = _params.get ("itemNumber");
			CustomPaymentDialog.params = _params;
		}
		return dialogInstance;
	}

}
