/*
 * Starts the game activity with opType EDITON_NONE and checks three things: the payment wrapper is
 * the empty one, init went on to the version check with the default channel id, and a purchase
 * shows an alert and then reports failure to UnityPlayer. A StubServer is started for each test
 * and stopped afterwards, so requests to /version/check can be counted.
 */
package com.cyledor.pay.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.cyledor.GameState;
import com.cyledor.activity.SuperStarActivity;
import com.cyledor.pay.IAPWrapper;
import com.cyledor.util.ToolUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StubServer;

/**
 * A game built with EDITON_NONE: no payment SDK, every purchase fails after an alert.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPEmptyWrapperTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        GameState.reset();
        // Set after the reset and before the activity is built, so that startup picks the empty
        // wrapper.
        GameState.setConfig("opType", "EDITON_NONE");
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void purchaseShowsTheAlertThenFails() throws Exception {
        Robolectric.buildActivity(SuperStarActivity.class).setup();
        assertTrue(IAPWrapper.getInstance() instanceof IAPEmptyWrapper);
        // init finished at once: the version check went out with the default channel
        assertEquals("999999", ToolUtils.getChannelId());
        // The request does not arrive synchronously, so idleUntil keeps draining until the server
        // has recorded it.
        assertTrue(GameState.idleUntil(() -> !server.received("/version/check").isEmpty()));

        IAPWrapper.getInstance().purchaseProduct("order-1", "gold_01", "Gold", "2");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("请使用SIM卡！！", shadowOf(alert).getMessage().toString());
        // The failure reaches UnityPlayer only after the main looper runs, which happens after the
        // alert is already showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Game.IAPExternalCall(code=1&msg=payFailed)]", UnityPlayer.received().toString());
    }
}
