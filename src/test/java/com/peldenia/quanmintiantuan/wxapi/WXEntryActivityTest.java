/*
 * Checks that the entry activity registers the channel's app id, logs a message picked by the
 * response's errCode under a tag that also depends on the code, and then finishes. This must hold
 * whether the response comes with the creating intent or later through onNewIntent. Responses are
 * packed as the SDK does it: a BaseResp written into a Bundle and set as the intent's extras.
 */
package com.peldenia.quanmintiantuan.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyledor.GameState;
import com.cyledor.pay.IAPWrapper;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * WeChat hands a share's result to the entry activity while the game runs.
 */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Before
    public void setUp() throws Exception {
        GameState.reset();
        // Gives IAPWrapper an activity, as the running game would have set one before the entry
        // activity starts.
        IAPWrapper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** The intent WeChat starts the entry activity with, carrying its response. */
    private static Intent fromWeChat(int errCode) {
        BaseResp resp = new BaseResp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        // Writes errCode into the bundle, so the activity can read the response back from the
        // intent's extras.
        resp.toBundle(extras);
        return new Intent().putExtras(extras);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns the message of the last entry logged under the tag, or null when nothing was
        // logged under it.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void logsTheShareResultByItsCodeAndFinishes() {
        // Each case is an errCode, the expected tag and the expected message; cancel logs under
        // its own tag, and any other code, such as -1, falls back to a general message under the
        // same tag as success.
        Object[][] cases = {{BaseResp.ErrCode.ERR_OK, "wxinEEEEEEEE", "微信分享成功"},
                {BaseResp.ErrCode.ERR_USER_CANCEL, "wxinCCCCCCCC", "微信分享取消"},
                {BaseResp.ErrCode.ERR_AUTH_DENIED, "wxinEEEEEEEE", "微信分享被拒绝"},
                {-1, "wxinEEEEEEEE", "微信分享返回"}};
        for (Object[] c : cases) {
            WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
                    fromWeChat((Integer) c[0])).create().get();
            // the app id of the game's channel (10000) in the game's config
            assertEquals("wx3000081000000000", WXAPIFactory.getRegisteredAppId());
            assertEquals(c[2], lastLog((String) c[1]));
            assertTrue(entry.isFinishing());
        }
    }

    @Test
    public void aLaterIntentBringsTheResult() {
        // An intent with no response does not finish the activity, so it stays until onNewIntent
        // brings the response.
        ActivityController<WXEntryActivity> controller =
                Robolectric.buildActivity(WXEntryActivity.class, new Intent()).create();
        assertFalse(controller.get().isFinishing());
        controller.newIntent(fromWeChat(BaseResp.ErrCode.ERR_OK));
        assertEquals("微信分享成功", lastLog("wxinEEEEEEEE"));
        assertTrue(controller.get().isFinishing());
    }
}
