/*
 * Stand-in for the device and for Unity, the hosts of the app: under Robolectric it starts the app as
 * Android would (the manifest's Application, then its MAIN/LAUNCHER activity, following each activity
 * the app starts until the game activity runs), with the stand-in servers on 127.0.0.1, then makes the
 * calls Unity's scripts make, as listed in -Dcalls (comma-separated):
 *   buy:ITEM_ID[:PRICE]  IAPWrapper.getInstance().purchaseProduct(...); the player presses the
 *                   pay dialog's OK, and the SMS carrier answers unpaid
 *   event:EVENT_ID  AnalyticsWrapper.getInstance().logEvent(EVENT_ID)
 *   channel         IAPWrapper.getInstance().getChannelId()
 *   exit            IAPWrapper.getInstance().exitGame()
 * It prints the app's log, what Unity's objects received and what the servers received. It asserts
 * nothing.
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.cyledor.analytics.AnalyticsWrapper;
import com.cyledor.pay.IAPWrapper;
import com.unity3d.player.UnityPlayer;
import com.valriza.ValriZaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

import stubs.CallLog;
import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    private static final String GAME_ACTIVITY = "com.cyledor.activity.SuperStarActivity";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        StubServer server = StubServer.start();
        device();
        try {
            Activity game = start();
            System.out.println("== running: " + (game == null ? "no game activity" : game.getClass().getName()));
            String calls = System.getProperty("calls", "");
            for (String call : calls.split(",")) {
                if (!call.trim().isEmpty()) {
                    call(call.trim());
                }
            }
            System.out.println("== Unity received:");
            for (UnityPlayer.Message message : UnityPlayer.received()) {
                System.out.println("   " + message);
            }
            System.out.println("== analytics and push received:");
            for (String call : CallLog.all()) {
                System.out.println("   " + call);
            }
            System.out.println("== servers received:");
            for (StubServer.Request request : server.received()) {
                System.out.println("   " + request);
            }
        } finally {
            server.stop();
        }
    }

    /**
     * The device's part: a mounted SD card, a Unicom SIM that is ready, and the app's service bound
     * when the app binds it.
     */
    private void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ValriZaService service = Robolectric.buildService(ValriZaService.class).create().get();
        // The app's bind reaches this one service instance through Robolectric's shadow, which
        // hands back its binder, so no system lookup or service process start happens as it would
        // on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ValriZaService.class), service.onBind(new Intent()));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46001");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** Launches the manifest's launcher activity and follows the activities it starts. */
    private Activity start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        // A device has no such limit, but here at most 10 activities are started, and each gets at
        // most 30 simulated seconds to start the next before the chain stops and the last activity
        // is returned.
        for (int i = 0; i < 10 && intent != null; i++) {
            String name = intent.getComponent().getClassName();
            System.out.println("== starting " + name);
            activity = (Activity) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                    .setup().get();
            if (name.equals(GAME_ACTIVITY)) {
                settle(Duration.ofSeconds(5));
                return activity;
            }
            intent = null;
            for (int s = 0; s < 30 && intent == null; s++) {
                settle(Duration.ofSeconds(1));
                intent = shadowOf(activity).getNextStartedActivity();
            }
        }
        return activity;
    }

    private void call(String call) throws Exception {
        System.out.println("== call " + call);
        if (call.startsWith("buy:")) {
            String[] args = call.substring(4).split(":");
            IAPWrapper.getInstance().purchaseProduct("order-" + System.currentTimeMillis(), args[0], args[0],
                    args.length > 1 ? args[1] : "0");
            settle(Duration.ofSeconds(3));
            Dialog dialog = ShadowDialog.getLatestDialog();
            View ok = dialog == null ? null : dialog.findViewById(3);
            if (ok != null && dialog.isShowing()) {
                ok.performClick();
                settle(Duration.ofSeconds(1));
            }
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            if (sms != null && sms.getSentIntent() != null) {
                System.out.println("== SMS to " + sms.getDestinationAddress() + ": " + sms.getText() + " (carrier: unpaid)");
                sms.getSentIntent().send(RuntimeEnvironment.getApplication(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
            }
            settle(Duration.ofSeconds(3));
        } else if (call.startsWith("event:")) {
            AnalyticsWrapper.getInstance().logEvent(call.substring(6));
        } else if (call.equals("channel")) {
            System.out.println("== channel id: " + IAPWrapper.getInstance().getChannelId());
        } else if (call.equals("exit")) {
            IAPWrapper.getInstance().exitGame();
            settle(Duration.ofSeconds(3));
        } else {
            Log.w("AndroidHost", "unknown call " + call);
        }
    }

    /** Lets the app run for the given time: the main looper's clock moves on, other threads answer. */
    private static void settle(Duration time) throws InterruptedException {
        // Each step moves the main looper's clock 100 ms but lets other threads run only 20 ms of
        // real time, where on a device both move together: settle(5 s) is 50 steps, about 1 s of
        // real time for the HTTP threads.
        long steps = time.toMillis() / 100;
        for (long i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
