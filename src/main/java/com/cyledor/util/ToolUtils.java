/*
 * Static helpers. The channel id comes from the payment wrapper. The WeChat SDK is registered with
 * the share app id that ConfigParams holds for that channel. A one-button alert can be shown.
 * initWeiXinSDK relies on ConfigParams being initialised and on IAPWrapper already holding an
 * activity.
 */
package com.cyledor.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.cyledor.constants.ConfigParams;
import com.cyledor.pay.IAPWrapper;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Small helpers the game activities share.
 */
public class ToolUtils {

	/**
	 * The channel id of the payment wrapper for the configured op type.
	 */
	public static String getChannelId() {
		return IAPWrapper.getInstance().getChannelId();
	}

	/**
	 * Registers the game with WeChat under the channel's share app id.
	 */
	public static void initWeiXinSDK() {
		// Resolves the channel-specific id, falling back to the default key; both lookups give
		// null if ConfigParams.init has not run.
		String wxappid = ConfigParams.getInstance().getWeixinShareAppID(getChannelId());
		Logger.d("initWeiXinSDK wxappid:" + wxappid);
		IWXAPI api = WXAPIFactory.createWXAPI(IAPWrapper.getActivity(), wxappid, false);
		api.registerApp(wxappid);
	}

	public static void showAlertDialog(Activity activity, String msg) {
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(activity).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
