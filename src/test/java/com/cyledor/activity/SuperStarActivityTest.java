/*
 * Robolectric tests that start SuperStarActivity with the SDK's service bound by hand, a ready SIM
 * and a stub server, then drive it through IAPWrapper as the game code would. A purchase goes
 * through the pay dialog and then the SMS that the shadow SmsManager captures. A result code is
 * then sent back through that SMS's sent intent, and each test checks the message the UnityPlayer
 * stub receives. Every wait goes through GameState.idleUntil, so background threads and the main
 * looper both make progress.
 */
package com.cyledor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cyledor.GameState;
import com.cyledor.constants.ConfigParams;
import com.cyledor.pay.IAP;
import com.cyledor.pay.IAPWrapper;
import com.cyledor.pay.wrapper.IAPValriZaWrapper;
import com.cyledor.util.ToolUtils;
import com.elravik.framework.IActivityCallback;
import com.elravik.framework.PluginWrapper;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unicom.dcLoader.Utils;
import com.unity3d.player.UnityPlayer;
import com.valriza.ItemMapping;
import com.valriza.ValriZaApi;
import com.valriza.ValriZaService;
import com.valriza.gui.CustomPaymentDialog;
import com.valriza.payment.PaymentSdkType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.CallLog;
import stubs.server.SdkServer;
import stubs.server.StubServer;

/**
 * The game activity as Android starts it and Unity calls it: start, purchase, exit, channel id.
 */
@RunWith(RobolectricTestRunner.class)
public class SuperStarActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        GameState.reset();
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ValriZaService service = Robolectric.buildService(ValriZaService.class).create().get();
        // Robolectric does not run a real bind, so the service built here is mapped to its
        // component, and its binder is what bindService hands back.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ValriZaService.class), service.onBind(new Intent()));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is given an operator code and set ready so payment checks that read it pass; the
        // purchase test later makes it absent.
        shadowOf(tm).setSimOperator("46001");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void tearDown() {
        // Runs after each test even when it fails, so the server does not outlive its test.
        server.stop();
    }

    /** Starts the game activity and waits for the payment SDK's init and its version check's offer. */
    private ActivityController<SuperStarActivity> startGame() throws Exception {
        ActivityController<SuperStarActivity> game = Robolectric.buildActivity(SuperStarActivity.class).setup();
        assertTrue(GameState.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        return game;
    }

    private static List<String> logs(String text) {
        List<String> found = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches by substring over every captured log entry, so counts include repeats.
            if (item.msg.contains(text)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    @Test
    public void appStartRunsCrashReportingAndTheSdkApplicationInit() {
        // The runner creates the application before the test, so these hold without any activity.
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppId());
        assertSame(RuntimeEnvironment.getApplication(), Utils.getInstances().getInitContext());
    }

    @Test
    public void startJoinsThePartsAndForwardsTheLifecycle() throws Exception {
        ActivityController<SuperStarActivity> game = startGame();
        SuperStarActivity activity = game.get();
        assertSame(activity, PluginWrapper.getContext());
        assertTrue(IAPWrapper.getInstance() instanceof IAPValriZaWrapper);
        // Exactly one init log shows the SDK user init ran once during start.
        assertEquals(1, logs("GameUserWrapper SDKinit").size());

        // the channel from the SDK's item map
        String channel = ToolUtils.getChannelId();
        assertEquals("10000", channel);
        assertEquals(channel, IAPWrapper.getInstance().getChannelId());

        // after the SDK's init: WeChat, push, analytics, version check; Flurry's session
        ConfigParams config = ConfigParams.getInstance();
        assertEquals(config.getWeixinShareAppID(channel), WXAPIFactory.getRegisteredAppId());
        List<String> calls = CallLog.all();
        // containsAll ignores order and extra calls; on failure the message prints the whole call
        // log.
        assertTrue(calls.toString(), calls.containsAll(List.of(
                "FlurryAgent.init(SuperStarActivity, " + config.getFlurryKey() + ")",
                "FlurryAgent.onStartSession(SuperStarActivity)",
                "CCPush.init(LiantongApplication, " + config.getCocoPushID() + ", 10000)",
                "CCPush.startPush(SuperStarActivity)",
                "CCAnalyse.init(SuperStarActivity, " + config.getBIAppid() + ", 10000)")));
        assertEquals("appid=" + config.getAppId() + "&channel=10000",
                server.received("/version/check").get(0).query);

        // lifecycle and results reach the plugin framework, the payment and the user wrapper
        List<String> plugin = new ArrayList<String>();
        // The recorder is set after start, so only the events below are captured, in order.
        PluginWrapper.setActivityCallback(recorder(plugin));
        Intent request = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(request, 7);
        // receiveResult delivers onActivityResult for the request started just above, which the
        // recorder logs as result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent());
        game.pause().stop().restart().resume();
        activity.onNewIntent(new Intent());
        game.pause().stop().destroy();
        // The exact list checks both that every event was forwarded once and the order they came
        // in.
        assertEquals(List.of("result", "pause", "stop", "restart", "resume", "newIntent", "pause", "stop",
                "destroy"), plugin);
        assertEquals(1, logs("IAPValriZaWrapper onActivityResult").size());
        for (String call : new String[] {"onActivityResult", "onPause", "onStop", "onRestart", "onResume",
                "onNewIntent", "onDestroy"}) {
            assertTrue(call, logs("GameUserWrapper " + call).size() > 0);
        }
        assertTrue(CallLog.all().containsAll(List.of("CCAnalyse.onPause(SuperStarActivity)",
                "CCAnalyse.onResume(SuperStarActivity)", "FlurryAgent.onEndSession(SuperStarActivity)")));
    }

    /** Buys as Unity does, once the SDK has synced its payment type; returns the pay dialog. */
    private Dialog buy(String itemId) throws Exception {
        // Clearing the last SMS and the received messages lets settle and unityAnswer see only
        // this purchase.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        UnityPlayer.clear();
        IAPWrapper.getInstance().purchaseProduct("order-1", itemId, "Gold", "2");
        // Waits until the latest dialog is the pay dialog and is showing, not just any earlier
        // dialog.
        assertTrue(GameState.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomPaymentDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs the work the click posted before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The carrier answers the item's SMS; returns what "Game" received. */
    private static String settle(int code) throws Exception {
        assertTrue(GameState.idleUntil(() -> sentSms() != null));
        // The text must be gold_01's smsBody for the SMS pay type, so settle only fits purchases
        // of gold_01.
        assertEquals(ItemMapping.getElementValue("smsBody",
                ItemMapping.getPaySDKElement(IAP.getCyledorChargeID("gold_01"), PaymentSdkType.UNIPAY_SMS_TYPE)),
                sentSms().getText());
        // The app learns the SMS outcome from this sent intent's result code: RESULT_OK leads to
        // paySuccessful, and a generic failure leads to payFailed.
        sentSms().getSentIntent().send(RuntimeEnvironment.getApplication(), code, null);
        return unityAnswer();
    }

    private static ShadowSmsManager.TextSmsParams sentSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static String unityAnswer() throws Exception {
        assertTrue(GameState.idleUntil(() -> !UnityPlayer.received().isEmpty()));
        // Only the first message counts, which is why buy clears the stub first.
        UnityPlayer.Message message = UnityPlayer.received().get(0);
        return message.object + "." + message.method + ":" + message.message;
    }

    @Test
    public void purchaseEndsInTheResultUnityReceives() throws Exception {
        // The server event is registered before the game starts so the SDK's init already receives
        // it.
        SdkServer.event("100001", "0001", "{\"needTwoConfirmationPay\":\"0\",\"needTwoConfirmationBack\":\"1\"}");
        startGame();
        // Buying waits until the SDK has switched to the SMS pay type that settle expects.
        assertTrue(GameState.idleUntil(
                () -> ValriZaApi.getInstance().getPaymentSdkType() == PaymentSdkType.UNIPAY_SMS_TYPE));

        click(buy("gold_01"), 3);
        assertEquals("Game.IAPExternalCall:code=0&msg=paySuccessful", settle(Activity.RESULT_OK));

        click(buy("gold_01"), 3);
        assertEquals("Game.IAPExternalCall:code=1&msg=payFailed", settle(SmsManager.RESULT_ERROR_GENERIC_FAILURE));

        // back, and leave when asked again
        click(buy("gold_01"), 4);
        click(ShadowDialog.getLatestDialog(), 1);
        assertEquals("Game.IAPExternalCall:code=2&msg=payCancel", unityAnswer());

        // a later payment that ends before its plugin runs (no SIM) is reported and logged too
        assertTrue(GameState.idleUntil(() -> SdkServer.paymentLogs(server).size() == 3));
        // Each context can hand out its own TelephonyManager shadow, so the SIM is removed from
        // both.
        for (Context context : new Context[] {RuntimeEnvironment.getApplication(), IAPWrapper.getActivity()}) {
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .setSimState(TelephonyManager.SIM_STATE_ABSENT);
        }
        UnityPlayer.clear();
        IAPWrapper.getInstance().purchaseProduct("order-2", "gold_02", "Gold", "2");
        // This failure arrives without any click on a dialog.
        assertEquals("Game.IAPExternalCall:code=1&msg=payFailed", unityAnswer());
        assertTrue(GameState.idleUntil(() -> SdkServer.paymentLogs(server).size() == 4));
    }

    @Test
    public void purchaseBeforeTheSdkInitFinishedFails() throws Exception {
        // onCreate only: the SDK's service has not answered yet
        Robolectric.buildActivity(SuperStarActivity.class).create();
        // Only create ran and nothing idled, so the bound service's answer has not been processed
        // when this purchase is made.
        IAPWrapper.getInstance().purchaseProduct("order-1", "gold_01", "Gold", "2");
        assertEquals("Game.IAPExternalCall:code=1&msg=payFailed", unityAnswer());
        // instanceof is false for null too, so this passes whether no dialog or some other dialog
        // was shown.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomPaymentDialog);
    }

    @Test
    public void exitGoesThroughTheSdk() throws Exception {
        startGame();
        IAPWrapper.getInstance().exitGame();
        assertTrue(GameState.idleUntil(() -> server.received("/api/sdk/exit").size() == 1));
    }

    private static IActivityCallback recorder(final List<String> calls) {
        // Each callback appends one fixed word, so the list shows which callbacks ran and in what
        // order.
        return new IActivityCallback() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onNewIntent(Intent intent) { calls.add("newIntent"); }
            public void onPause() { calls.add("pause"); }
            public void onRestart() { calls.add("restart"); }
            public void onResume() { calls.add("resume"); }
            public void onStop() { calls.add("stop"); }
        };
    }
}
