/*
 * Declares an empty activity, so its behaviour comes from BaseWXEntryActivity.
 */
package com.tencent.tmgp.quanmintiantuan.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {

}
