/*
 * Stand-in for the WeChat SDK's WXAPIFactory. There is no WeChat app here: the API it makes keeps the
 * app id it was registered with and reads WeChat's response from the intent it is handed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WXAPIFactory {

    private static String registeredAppId;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            // Reads only a response and checks no signature; WeChat's SDK also passes WeChat's
            // requests to the handler's onReq.
            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey(BaseResp.KEY_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** The app id the app last registered with WeChat, or null. */
    public static String getRegisteredAppId() {
        return registeredAppId;
    }
}
