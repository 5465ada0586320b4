/*
 * Fixed view ids for the payment and confirmation screens, plus the text size used on them. Ids
 * are unique only within one screen, so the confirmation ids reuse 0 and 1.
 */
package com.valriza.util;

import android.util.TypedValue;

public final class Constants {
    /**
     * 支付界面
     */
    public static final int PAY_APPNAME_TEXT_ID = 0;
    public static final int PAY_ITEMNAME_TEXT_ID = 1;
    public static final int PAY_ITEMPRICE_TEXT_ID = 2;
    
    public static final int PAY_OK_BTN_ID = 3;
    public static final int PAY_BACK_BTN_ID = 4;

    public static final int CONFIRM_BACK_BTN_ID = 0;
    public static final int CONFIRM_OK_BTN_ID = 1;

    public static final float PAY_TEXT_SIZE = 15;
    public static final int TEXT_SIZE_TYPE = TypedValue.COMPLEX_UNIT_DIP;

}
