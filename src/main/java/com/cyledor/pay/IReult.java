/*
 * Callback interface through which pay outcomes and an app-exit request reach the game, each with
 * an untyped payload.
 */
package com.cyledor.pay;

/**
 * Receives the pay results IAPWrapper's handler hands on.
 */
public interface IReult {
	void purchaseSuccessful(Object object);

	void purchaseFailed(Object object);

	void purchaseCancel(Object object);

	void exitApp(Object object);
}
