/*
 * An IReult that turns each payment outcome into a Unity message to the object "Game". Success,
 * failure and cancel go to IAPExternalCall with codes 0, 1 and 2, and exit goes to
 * UserExternalCall with code 12. The passed object is ignored.
 */
package com.cyledor.pay.wrapper;

import com.cyledor.pay.IReult;
import com.cyledor.util.UnityMessage;

public class IAPSuperStarReult implements IReult{
	
	public String objectName = "Game";
	public String userMethodName = "UserExternalCall";
	public String payMethodName = "IAPExternalCall";
	
	@Override
	public void purchaseSuccessful(Object object) {
		UnityMessage.getInstance().unitySendMessage(objectName, payMethodName, "code=0&msg=paySuccessful");
		
	}

	@Override
	public void purchaseFailed(Object object) {
		UnityMessage.getInstance().unitySendMessage(objectName, payMethodName, "code=1&msg=payFailed");
	}

	@Override
	public void purchaseCancel(Object object) {
		UnityMessage.getInstance().unitySendMessage(objectName, payMethodName, "code=2&msg=payCancel");
	}

	@Override
	public void exitApp(Object object) {
		UnityMessage.getInstance().unitySendMessage(objectName, userMethodName, "code=12&msg=exit app");
	}


	}
