/*
 * Builds a payment view from a layout class name. SkinManager supplies the model, the entry hands
 * it the parameter map, records the model's theme version and returns whatever view the model
 * creates.
 */
package com.valriza.gui;

import android.content.Context;
import android.view.View;

import com.valriza.LogTag;

import java.util.Map;

/**
 * entry point to generate paymentLayout.
 *
 */
public class PaymentLayoutEntry {
    public String layoutClass = "";
    private Map<String, String> params;
    private String themeVersion;  // 主题版本号

    public PaymentLayoutEntry(String layoutClass, Map<String, String> params) {
        this.layoutClass = layoutClass;
        this.params = params;
    }
    
	/**
	 * With this constructor params stays null, and createView passes that null to the model.
	 */
	public PaymentLayoutEntry(String layoutClass) {
        this.layoutClass = layoutClass;
    }

	/**
	 * to generate the layout.
	 * @param context
	 * @return View
	 * @see PaymentLayoutModel
	 */
	public View createView(Context context) {
		PaymentLayoutModel paymentLayoutModel = SkinManager.getInstance().getLayout(layoutClass);
		paymentLayoutModel.setParams(params);
        // If reading the theme version fails, the failure is only logged and a view is still
        // built. themeVersion then keeps its previous value, which is null for a new entry.
        try {
            this.setThemeVersion(paymentLayoutModel.getThemeVersion());
        } catch (Exception e) {
            LogTag.warn("it may have download old version skin.");
        }
		return paymentLayoutModel.createView(context);
	}

    public String getThemeVersion() {
        return themeVersion;
    }

    public void setThemeVersion(String themeVersion) {
        this.themeVersion = themeVersion;
    }


}
