/*
 * Connects the ValriZa payment SDK through CocopayProxy. init starts SDK initialization, and
 * purchases are attempted only after its completion callback sets isInit. buyItem passes the
 * item's cyledor charge id and the order id to doPayment, and turns the SDK's cancel, fail and
 * success callbacks into IAPWrapper pay callbacks. onActivityResult forwards results to the SDK,
 * and exitGame starts the SDK's exit flow on the UI thread.
 */
package com.cyledor.pay.wrapper;

import android.content.Intent;

import com.cyledor.pay.IAP;
import com.cyledor.pay.IAPWrapper;
import com.cyledor.util.Logger;
import com.valriza.CocopayProxy;
import com.valriza.ValriZaCallback;
import com.valriza.ValriZaExitCallback;
import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentResult;

/**
 * Wrapper for the ValriZa SDK; several op types in IAPWrapper map to it.
 */
public class IAPValriZaWrapper extends IAPWrapper
{

    private static IAPValriZaWrapper wrapper = null;

    /**
     * Static and set only in onInitFinished; nothing shown here resets it to false.
     */
    private static boolean isInit = false;
    
    @Override
    public boolean isEtype()
    {
        return true;
    }
    @Override
    public void init()
    {
        Logger.i("IAPValriZaWrapper init");
        CocopayProxy.initialize(_activity, new ValriZaCallback()
        {
            
            @Override
            public void onInitStart()
            {
                
            }
            
            @Override
            public void onInitFinished()
            {
                if (IAPValriZaWrapper.this.mInitCallBack != null) {
                    IAPValriZaWrapper.this.mInitCallBack.onInitFinished();
                }
                // Set after mInitCallBack is notified, so a purchase started inside that callback
                // still sees false and fails.
                isInit = true;
            }
        });
    }

    @Override
    public int getPayType()
    {
        return 2;
    }

    @Override
    public void buyItem(final String orderID, String itemId)
    {
        Logger.i("IAPValriZaWrapper buyItem " + itemId);
        if (isInit){
            // The SDK is given the cyledor charge id, the only per-item id the IAP table fills in.
            // The PaymentResult is discarded, so the game only learns a fixed status string.
            CocopayProxy.doPayment(_activity,IAP.getCyledorChargeID(itemId), orderID, new PaymentCallback() {
                
                /***
                 * 支付取消回调
                 * 
                 * @param paymentResult
                 *            支付交易信息
                 ***/
                public void payCanceled(PaymentResult paymentResult) {
                    sendPayCallBack(PayCallBackEmum.ECallBackCancel, "cancel");
                }
                
                /***
                 * 支付失败回调
                 * 
                 * @param paymentResult
                 *            支付交易信息
                 ***/
                public void payFailed(PaymentResult paymentResult) {
                    sendPayCallBack(PayCallBackEmum.ECallBackFaild, "failed");
                }
                
                /***
                 * 支付成功回调函数
                 * 
                 * @param paymentResult
                 *            支付交易信息
                 ***/
                public void paySuccess(PaymentResult paymentResult) {
                    sendPayCallBack(PayCallBackEmum.ECallBcakSuccess, "success");
                }
            });
        }else{
        	// Uses the same "failed" payload as an SDK failure, so the IReult cannot tell a
        	// purchase made before init from a declined payment.
        	sendPayCallBack(PayCallBackEmum.ECallBackFaild, "failed");
        }
        
    }
    @Override
    public String getChannelId() {
        return CocopayProxy.getChannelId(_activity);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d("IAPValriZaWrapper onActivityResult");
        CocopayProxy.onActivityResult(requestCode, resultCode, data);
        
    }
    
    @Override
    public void exitGame() {
        // Uses _activity directly instead of runOnUiThread, so it throws if no activity has been
        // set.
        _activity.runOnUiThread(new Runnable() {
            public void run() {
                CocopayProxy.exit(_activity,new ValriZaExitCallback() {
                    // Does nothing, so no ECallBackExitApp callback is sent from here.
                    public void onExit() {
                       
                    }
                });
            }
        });
    }
}
