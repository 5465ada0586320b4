/*
 * Confirmation dialog shown before a payment goes ahead. Its content comes from the
 * CustomPayConfirmLayout skin through PaymentLayoutEntry, and the back and OK buttons found by id
 * decide the outcome. Back records a cancel on PaymentManager and calls setPayCancel. OK records
 * the confirmation and calls executeSendSms. Both then dismiss the owning dialog and this one.
 * newInstance sets the shared static fields read at creation and on each click, so it must come
 * before show.
 */
package com.valriza.gui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.util.Constants;

import java.util.Map;

public class ReconfirmPayDialog extends ICustomDialog {

    // 必须引用这个类名
    private final static String LAYOUT_CLASS = "com.valriza.gui.CustomPayConfirmLayout";
    /**
     * These fields are static, so every newInstance call replaces them for all instances,
     * including one already showing.
     */
    private static PaymentManager _paymentManager;
    private static CocosPlugin _sdk;
    private static ICustomDialog _dialog;
    private static Map<String, String> params;

    private Button mBack;
    private Button mOk;

    private ReconfirmPayDialog(Context context) {
        super(context);
    }

    /**
     * Buttons absent from the skin's view get no listener, so the dialog then cannot be closed
     * through that button.
     */
    private void findView(View view) {
        mBack = (Button) view.findViewById(Constants.CONFIRM_BACK_BTN_ID);
        if (mBack != null) {
            mBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // Unlike in ReconfirmBackDialog, back here cancels the payment instead of only
                    // closing this dialog.
                    if (_paymentManager != null) {
                        _paymentManager.setCustomButtonCancelPressed(true);
                    }
                    if (_sdk != null) {
                        _sdk.setPayCancel();
                    }
                    if (_dialog != null) {
                        _dialog.dismiss();
                    }
                    dismiss();
                }
            });
        }
        mOk = (Button) view.findViewById(Constants.CONFIRM_OK_BTN_ID);
        if (mOk != null) {
            mOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // The flag is set before executeSendSms, and the dialogs close only after
                    // sending has been started.
                    if (_paymentManager != null) {
                        _paymentManager.setCustomButtonOkPressed(true);
                    }
                    if (_sdk != null) {
                        _sdk.executeSendSms();
                    }
                    if (_dialog != null) {
                        _dialog.dismiss();
                    }
                    dismiss();
                }
            });
        }
    }

    public static ICustomDialog newInstance(ICustomDialog dialog,
                                            CocosPlugin sdk, PaymentManager paymentManager, Map<String,String> params) {
        _dialog = dialog;
        _sdk = sdk;
        _paymentManager = paymentManager;
        // This reads sdk.context, so sdk must not be null, and the listeners' check on _sdk never
        // fails.
        ReconfirmPayDialog reconfirmPayDialog = new ReconfirmPayDialog(sdk.context);
        ReconfirmPayDialog.params = params;
        return reconfirmPayDialog;
    }

    @Override
    public View createView(Context context) {
        PaymentLayoutEntry layoutEntry = new PaymentLayoutEntry(
                ReconfirmPayDialog.LAYOUT_CLASS, params);
        // The argument equals mContext, because ICustomDialog.onCreate passes mContext.
        View view = layoutEntry.createView(mContext);
        findView(view);
        return view;
    }


}
