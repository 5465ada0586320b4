/*
 * Stand-in for the WeChat SDK's IWXAPI (old package com.tencent.mm.sdk.openapi): the app's handle
 * on WeChat, made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Hands the response WeChat put in the intent to the handler; false when it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
