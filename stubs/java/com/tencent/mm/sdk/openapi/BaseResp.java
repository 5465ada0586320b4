/*
 * Stand-in for the WeChat SDK's BaseResp, WeChat's answer to the app (e.g. a share's result). WeChat
 * puts it in the intent that starts the app's entry activity (toBundle); handleIntent reads it back.
 */
package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

public class BaseResp {

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    static final String KEY_ERR_CODE = "wxapi_resp_errcode";
    static final String KEY_ERR_STR = "wxapi_resp_errstr";

    public int errCode;
    public String errStr;

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_ERR_CODE, errCode);
        bundle.putString(KEY_ERR_STR, errStr);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString(KEY_ERR_STR);
    }
}
