/*
 * Stand-in for Tencent Unipay's UnipayPlugAPI, the billing SDK. A purchase answers UNPAID (the
 * player leaves the pay panel: resultCode 2) on the main thread, unless a test's own call
 * (payNext) made the next purchase pay: then it answers paid for the requested amount.
 */
package com.tencent.unipay.plugsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.unipay.request.UnipayGameRequest;

public class UnipayPlugAPI {

    private static final String TAG = "UnipayPlugAPI";
    private static boolean sPayNext = false;
    private static UnipayGameRequest sLastRequest = null;

    private String mOfferId = "";
    private String mEnv = "";

    public UnipayPlugAPI(Context context) {
    }

    public void setOfferId(String offerId) {
        mOfferId = offerId;
    }

    public void setEnv(String env) {
        mEnv = env;
    }

    public void setLogEnable(boolean enable) {
    }

    public void LaunchPay(UnipayGameRequest request, final IUnipayServiceCallBackPro callback) {
        Log.d(TAG, "LaunchPay offer=" + mOfferId + " env=" + mEnv + " openId=" + request.openId
                + " saveValue=" + request.saveValue);
        sLastRequest = request;
        final UnipayResponse response = new UnipayResponse();
        // No pay panel opens: the answer is made at once, whereas Unipay shows its payment screen.
        if (sPayNext) {
            sPayNext = false;
            response.resultCode = 0;
            response.payState = 0;
            response.provideState = 0;
            response.realSaveNum = Integer.parseInt(request.saveValue);
            response.resultMsg = "paid";
        } else {
            response.resultCode = 2;
            response.payState = 1;
            response.provideState = -1;
            response.resultMsg = "not paid";
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.UnipayCallBack(response);
                } catch (RemoteException e) {
                    Log.e(TAG, "UnipayCallBack", e);
                }
            }
        });
    }

    /** Test hook: the next purchase pays. */
    public static void payNext() {
        sPayNext = true;
    }

    /** Test hook: the last purchase request, or null. */
    public static UnipayGameRequest lastRequest() {
        return sLastRequest;
    }
}
