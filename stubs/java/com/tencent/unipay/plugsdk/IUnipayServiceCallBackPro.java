/*
 * Stand-in for Tencent Unipay's IUnipayServiceCallBackPro: the app's receiver of purchase answers.
 */
package com.tencent.unipay.plugsdk;

import android.os.IInterface;
import android.os.RemoteException;

public interface IUnipayServiceCallBackPro extends IInterface {
    void UnipayCallBack(UnipayResponse response) throws RemoteException;

    void UnipayNeedLogin() throws RemoteException;
}
