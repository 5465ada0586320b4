/*
 * Receives WeChat SDK callbacks for the app's share requests. On creation it looks up the WeChat
 * app id for the current channel, registers it and hands the launching intent to IWXAPI, which
 * calls onReq or onResp. A later intent is handled the same way. Every response is logged by its
 * error code and then closes the activity.
 */
package com.peldenia.quanmintiantuan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cyledor.constants.ConfigParams;
import com.cyledor.util.Logger;
import com.cyledor.util.ToolUtils;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String channel = ToolUtils.getChannelId();
		Log.e("zwEN_channelId", channel);
		String wxappid = ConfigParams.getInstance().getWeixinShareAppID(channel);
		Log.e("zwEN_wxappid", wxappid);
		api = WXAPIFactory.createWXAPI(this, wxappid, false);
		api.registerApp(wxappid);
		api.handleIntent(getIntent(), this);
	}
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the intent being handled.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
	@Override
	public void onReq(BaseReq baseReq) {
		// No request type has a case, so incoming requests are ignored.
		switch (baseReq.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Logger.e("wxinEEEEEEEE", "微信分享被拒绝");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Logger.e("wxinCCCCCCCC", "微信分享取消");
			break;
		case BaseResp.ErrCode.ERR_OK:
			Logger.e("wxinEEEEEEEE", "微信分享成功");
			break;
		default:
			Logger.e("wxinEEEEEEEE", "微信分享返回");
			break;
		}
		finish();
	}

}
