/*
 * Confirmation dialog for abandoning a payment. Its content comes from the CustomConfirmLayout
 * skin through PaymentLayoutEntry, and two buttons are found in it by id. Back only closes this
 * dialog. OK records a cancel on PaymentManager, calls setPayCancel on CocosPlugin, and dismisses
 * the owning dialog and then this one. newInstance fills the static fields that createView and the
 * listeners read, so it must run before show.
 */
package com.valriza.gui;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.valriza.framework.CocosPlugin;
import com.valriza.payment.PaymentManager;
import com.valriza.util.Constants;

import java.util.Map;

public class ReconfirmBackDialog extends ICustomDialog {

    // 必须引用这个类名
    private final static String LAYOUT_CLASS = "com.valriza.gui.CustomConfirmLayout";
    /**
     * These fields are static, so each newInstance call overwrites them. Any earlier instance
     * still showing then acts on the latest dialog, sdk and manager.
     */
    private static PaymentManager _paymentManager;
    private static CocosPlugin _sdk;
    private static ICustomDialog _dialog;
    private static Map<String, String> params;

    private Button mBack;
    private Button mOk;

    private ReconfirmBackDialog(Context context) {
        super(context);
    }

    /**
     * A button missing from the skin's view is skipped, so a skin may leave out either one.
     */
    private void findView(View view) {
        mBack = (Button) view.findViewById(Constants.CONFIRM_BACK_BTN_ID);
        if (mBack != null) {
            mBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // Only this dialog closes, and the dialog underneath stays open.
                    dismiss();
                }
            });
        }
        mOk = (Button) view.findViewById(Constants.CONFIRM_OK_BTN_ID);
        if (mOk != null) {
            mOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickedView) {
                    // These null checks let dialog and paymentManager be null. sdk cannot be null
                    // here, because newInstance already read sdk.context.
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
    }

    public static ICustomDialog newInstance(ICustomDialog dialog, CocosPlugin sdk, PaymentManager paymentManager, Map<String,String> params) {
        _dialog = dialog;
        _sdk = sdk;
        _paymentManager = paymentManager;
        // This reads sdk.context, so sdk must not be null.
        ReconfirmBackDialog reconfirmBackDialog = new ReconfirmBackDialog(sdk.context);
        ReconfirmBackDialog.params = params;
        return reconfirmBackDialog;
    }

    @Override
    public View createView(Context context) {
        PaymentLayoutEntry layoutEntry = new PaymentLayoutEntry(
                ReconfirmBackDialog.LAYOUT_CLASS, params);
        // mContext comes from sdk.context, and ICustomDialog.onCreate passes that same value as
        // the argument.
        View view = layoutEntry.createView(mContext);
        findView(view);
        return view;
    }


}
