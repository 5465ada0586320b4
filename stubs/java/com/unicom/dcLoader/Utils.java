/*
 * Stand-in for the Unicom payment SDK's entry (com.unicom.dcLoader.Utils), which cannot be had
 * here: initSDK keeps the context and the result listener; it never pays.
 */
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {

    public interface UnipayPayResultListener {
        void PayResult(String paramString, int paramInt1, int paramInt2, String paramString2);
    }

    private static final Utils sInstance = new Utils();

    private Context context;
    private UnipayPayResultListener listener;

    public static Utils getInstances() {
        return sInstance;
    }

    public void initSDK(Context context, UnipayPayResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Whether initSDK ran, and for which context. */
    public Context getInitContext() {
        return context;
    }
}
