/*
 * Runs a payment end to end. setUp starts a StubServer, creates a ValriZaService and registers its
 * binder so the SDK's bindService reaches it, builds an Activity and marks the SIM ready. Each
 * test calls init, which serves event 0001 with the confirmation flags and waits for type 102,
 * then pays through CocopayProxy.doPayment. The callback records the outcome and the
 * PaymentResult, which waitFor polls while idling the main looper. Dialogs are driven by view ids,
 * the sent SMS is answered through its sent intent, and each finished payment must add one payment
 * log on the server.
 */
package com.valriza.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.valriza.CocopayProxy;
import com.valriza.ItemMapping;
import com.valriza.ValriZaApi;
import com.valriza.ValriZaCallback;
import com.valriza.ValriZaService;
import com.valriza.gui.CustomPaymentDialog;
import com.valriza.gui.ReconfirmBackDialog;
import com.valriza.gui.ReconfirmPayDialog;
import com.valriza.gui.SkinManager;
import com.valriza.payment.PaymentCallback;
import com.valriza.payment.PaymentListener;
import com.valriza.payment.PaymentResult;
import com.valriza.payment.PaymentSdkType;
import com.valriza.util.FileUtil;
import com.valriza.util.PBAESUtils;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.server.SdkServer;
import stubs.server.StubServer;

/**
 * A payment as the game makes it: CocopayProxy.initialize, then doPayment, through the SMS plugin
 * registered for type 102, its dialogs and Robolectric's SMS carrier.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {

    private StubServer server;
    private Activity activity;
    /**
     * Volatile because the callback may run on another thread than the polling test; done writes
     * result before outcome, so a reader that sees outcome also sees its result.
     */
    private volatile String outcome;
    private volatile PaymentResult result;
    private volatile boolean initFinished;
    /** Event 0001 as the server sends it; init adds the two-confirmation flags. */
    private final JSONObject event = new JSONObject();

    private final PaymentCallback callback = new PaymentCallback() {
        public void paySuccess(PaymentResult pr) { done("success", pr); }
        public void payFailed(PaymentResult pr) { done("failed", pr); }
        public void payCanceled(PaymentResult pr) { done("canceled", pr); }
    };

    private synchronized void done(String what, PaymentResult pr) {
        result = pr;
        outcome = what;
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Created directly, not bound; the shadow then returns its binder to any bindService for
        // ValriZaService.
        ValriZaService service = Robolectric.buildService(ValriZaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ValriZaService.class), service.onBind(new Intent()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before init so the SIM is ready from the SDK's first checks.
        simState(TelephonyManager.SIM_STATE_READY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the SDK as the game does; the server's event 0001 brings the two-confirmation flags. */
    private void init(String twoConfirmationPay) throws Exception {
        // The puts change the shared field, so keys a test added earlier, such as url and md5, are
        // sent too.
        SdkServer.event("100001", "0001", event.put("needTwoConfirmationPay", twoConfirmationPay)
                .put("needTwoConfirmationBack", "1").toString());
        CocopayProxy.initialize(activity, new ValriZaCallback() {
            public void onInitStart() {}
            public void onInitFinished() { initFinished = true; }
        });
        // paying waits, as the game does, until the service has synced the SDK type (102)
        ValriZaApi api = ValriZaApi.getInstance();
        // Also waits for the stored "two_confirmation_pay" preference to equal the flag, so the
        // payment dialogs read this test's setting.
        waitFor(() -> initFinished && api.getPaymentSdkType() == PaymentSdkType.UNIPAY_SMS_TYPE
                && twoConfirmationPay.equals(api.getSharedPreferences("two_confirmation_config", "two_confirmation_pay")));
    }

    @Test
    public void paySendsTheItemSmsAndSucceeds() throws Exception {
        init("0");
        Map<String, Object> item = ItemMapping.getPaySdkItemInfo("0001");
        Dialog dialog = pay("0001");
        assertEquals(ValriZaApi.getInstance().getAppInfo().getAppName(), text(dialog, 0));
        assertEquals(item.get("itemName"), text(dialog, 1));
        // The price string is divided by 100 and shown with two decimals, e.g. "100" becomes "1.00
        // 元".
        assertEquals(String.format("%.2f 元", Double.valueOf((String) item.get("itemPrice")) / 100), text(dialog, 2));

        // View id 3 is OK; with two confirmations off it sends the item's SMS at once.
        ShadowSmsManager.TextSmsParams sms = clickAndSend(dialog, 3);
        assertEquals(smsParam("0001", "smsAddress"), sms.getDestinationAddress());
        assertEquals(smsParam("0001", "smsBody"), sms.getText());

        settle(sms, Activity.RESULT_OK, "success");
        assertEquals("0001", result.getItemCode());
        assertEquals(item.get("itemName"), result.getItemName());
        assertEquals(item.get("itemPrice"), result.getItemPrice());
        assertEquals(PaymentSdkType.UNIPAY_SMS_TYPE, result.getSdkType());
    }

    @Test
    public void twoConfirmationSendErrorAndBackThenConfirm() throws Exception {
        init("1");
        // OK asks again before anything is sent; confirming sends, and a send error fails
        click(pay("0002"), 3);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof ReconfirmPayDialog);
        assertNull(sentSms());
        ShadowSmsManager.TextSmsParams sms = clickAndSend(again, 1);
        assertEquals(smsParam("0002", "smsBody"), sms.getText());
        settle(sms, SmsManager.RESULT_ERROR_GENERIC_FAILURE, "failed");
        // Error codes are negated Status ordinals.
        assertEquals(-PaymentResult.Status.SEND_FAIL.ordinal(), result.getErrorCode());

        // back asks whether to leave; confirming cancels
        click(pay("0002"), 4);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ReconfirmBackDialog);
        click(confirm, 1);
        waitFor(() -> outcome != null);
        assertEquals("canceled", outcome);
        // Two logs in total: the failed send and the cancel.
        assertUploadedLog(2);
    }

    @Test
    public void unknownItemAndTimeout() throws Exception {
        init("0");
        // An unknown item code fails with ITEM_INVALID and still uploads one log.
        payFails("9999", PaymentResult.Status.ITEM_INVALID);
        assertUploadedLog(1);
        JSONObject log = lastLog();
        // The log JSON keeps payment entries in the "log" array and app fields in the "app"
        // object.
        JSONObject pay = log.getJSONArray("log").getJSONObject(0);
        assertEquals("9999", pay.getString("84"));
        assertEquals("1", pay.getString("86"));
        assertEquals("100001", log.getJSONObject("app").getString("20"));

        // a later payment made with a listener is told to the listener alone
        outcome = null;
        PaymentResult[] heard = new PaymentResult[1];
        ValriZaApi api = ValriZaApi.getInstance();
        // Calls the payment manager directly with a listener; outcome staying null shows the
        // earlier callback is not told.
        api.getPaymentManager().setBeginPaymentTime();
        api.getPaymentManager().pay(api, "9999", "", (PaymentListener) pr -> heard[0] = pr);
        waitFor(() -> heard[0] != null);
        assertNull(outcome);

        pay("0001");
        // Moving the clock 121 s ends a payment left open with PAY_TIME_OUT, so the timeout lies
        // at or below 121 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        waitFor(() -> outcome != null);
        assertEquals(-PaymentResult.Status.PAY_TIME_OUT.ordinal(), result.getErrorCode());
        assertUploadedLog(3);
    }

    @Test
    public void aThemeNotMatchingItsMd5IsNotKeptAndSmsPaymentsGoOn() throws Exception {
        // This md5 does not match the served theme, so the downloaded file is fetched once and not
        // kept, and SMS payment still succeeds.
        event.put("url", "http://127.0.0.1:" + StubServer.PORT + "/api/sdk/theme/customtheme.co")
                .put("md5", "0123456789abcdef0123456789abcdef");
        init("0");
        waitFor(() -> server.received("/customtheme.co").size() == 1);
        settle(clickAndSend(pay("0001"), 3), Activity.RESULT_OK, "success");
        assertFalse(new FileUtil(activity, "layout/" + activity.getPackageName() + File.separator)
                .getFile(SkinManager.CUSTOM_THEME_FILE).exists());
    }

    @Test
    public void noSimAndNoNetwork() throws Exception {
        init("0");
        // With the SIM absent and no active network, the payment fails with NO_SIM.
        simState(TelephonyManager.SIM_STATE_ABSENT);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        payFails("0001", PaymentResult.Status.NO_SIM);
        assertUploadedLog(1);
    }

    private void simState(int state) {
        // Both the application's and the activity's TelephonyManager get the same operator and
        // state, so either context gives the same answer.
        for (Context c : new Context[] {RuntimeEnvironment.getApplication(), activity}) {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(tm).setSimOperator("46001");
            shadowOf(tm).setSimState(state);
        }
    }

    private void payFails(String itemCode, PaymentResult.Status status) throws Exception {
        outcome = null;
        CocopayProxy.doPayment(activity, itemCode, "", callback);
        waitFor(() -> outcome != null);
        assertEquals("failed", outcome);
        assertEquals(-status.ordinal(), result.getErrorCode());
    }

    /** Starts a payment and returns its pay dialog once it shows. */
    private Dialog pay(String itemCode) throws Exception {
        outcome = null;
        result = null;
        // Clears the last sent SMS so sentSms stays null until this payment sends.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        CocopayProxy.doPayment(activity, itemCode, "", callback);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomPaymentDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private ShadowSmsManager.TextSmsParams clickAndSend(Dialog dialog, int id) throws Exception {
        click(dialog, id);
        waitFor(() -> sentSms() != null);
        return sentSms();
    }

    /** The carrier answers the sent intent; the result reaches the callback and the server. */
    private void settle(ShadowSmsManager.TextSmsParams sms, int code, String expected) throws Exception {
        // Counts existing logs first, so the wait is for exactly one more.
        int before = SdkServer.paymentLogs(server).size();
        sms.getSentIntent().send(activity, code, null);
        waitFor(() -> outcome != null);
        assertEquals(expected, outcome);
        assertUploadedLog(before + 1);
    }

    /**
     * The count is cumulative over the test, and >= tolerates logs arriving beyond it.
     */
    private void assertUploadedLog(int count) throws Exception {
        waitFor(() -> SdkServer.paymentLogs(server).size() >= count);
    }

    /** The last payment log the SDK server got, decrypted as the service encrypted it. */
    private JSONObject lastLog() throws Exception {
        List<StubServer.Request> logs = SdkServer.paymentLogs(server);
        String log = StubServer.form(logs.get(logs.size() - 1).bodyText()).get("log");
        return new JSONObject(PBAESUtils.decrypt("YOUR_LOG_AES_KEY", log));
    }

    private ShadowSmsManager.TextSmsParams sentSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private static String smsParam(String itemCode, String name) throws Exception {
        return ItemMapping.getElementValue(name,
                ItemMapping.getPaySDKElement(itemCode, PaymentSdkType.UNIPAY_SMS_TYPE));
    }

    /**
     * Views are looked up by plain integer ids, matching the ids the dialogs assign.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background threads and HTTP answer). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" after 15 s of polling in 10 ms steps.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
