/*
 * Stand-in for Tencent MSDK's BaseWXEntryActivity: the activity the WeChat app starts with its
 * answer; it hands the intent to MSDK and closes.
 */
package com.tencent.msdk.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.msdk.api.WGPlatform;

public class BaseWXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleCallback always gives false here, so WeChat's answer never reaches MSDK.
        WGPlatform.handleCallback(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WGPlatform.handleCallback(intent);
        finish();
    }
}
