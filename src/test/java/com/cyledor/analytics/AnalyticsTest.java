/*
 * Drives the default analytics backend through every reporting call and checks the exact ordered
 * list of SDK calls recorded in CallLog. It then checks that the empty backend records nothing.
 * Each test starts from GameState.reset and hands AnalyticsWrapper an activity. getInstance
 * returns AnalyticsBI after a reset, and AnalyticsEmpty once analyticType names that class, so the
 * second test sets the config before asking for the instance.
 */
package com.cyledor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cyledor.GameState;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.CallLog;

/**
 * Analytics as Unity calls them: the configured backend, what AnalyticsBI hands the SDK and what
 * it drops, and AnalyticsEmpty sending nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() throws Exception {
        // Resets shared game state before each test; the exact-list assertions below rely on no
        // SDK calls being recorded before the test's own calls.
        GameState.reset();
        // The backend is given a running activity; the session calls at the end log onResume and
        // onPause with it.
        AnalyticsWrapper.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Builds a JSONObject from alternating key and value strings, so every field, numeric ones
     * included, reaches the backend as text; an odd count makes kv[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject json(String... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.put(kv[i], kv[i + 1]);
        }
        return o;
    }

    @Test
    public void biHandsTheSdkWhatItComputes() throws Exception {
        AnalyticsWrapper bi = AnalyticsWrapper.getInstance();
        assertTrue(bi instanceof AnalyticsBI);

        // Currency_Amount 12.5 shows up in the log as 1250.0, so the amount is multiplied by 100
        // on its way to CCPayment, while the virtual amount 100 becomes 100.0.
        JSONObject charge = json("Order_Id", "o1", "Product_Name", "Gold", "Currency_Amount", "12.5",
                "Currency_Type", "CNY", "Virtual_Currency_Amount", "100", "Payment_Type", "sms");
        bi.onChargeRequest(charge);
        // These four calls on o1 leave two request entries and two success entries in the list
        // below; the only difference between the two onChargeOnlySuccess calls is the removed
        // Payment_Type.
        bi.onChargeOnlySuccess(charge);
        charge.remove("Payment_Type");
        bi.onChargeOnlySuccess(charge);
        bi.onChargeSuccess("o1");
        bi.onChargeFail(Map.of("Order_Id", "o2", "Fail_Reason", "no sim"));

        // Parsed as &-separated key=value pairs; Note=a=b has an '=' inside its value, and the
        // logged login ends with an empty fifth argument. Of the three setAccount calls, only the
        // first gives a login and the second a logout; the third, with a non-numeric
        // Account_Level, adds no entry.
        bi.setAccount("Account_Id=42&Account_Name=bob&Account_Level=3&Server_Id=s1&Note=a=b");
        bi.setAccount("Account_Operate=1");
        bi.setAccount("Account_Id=43&Account_Level=high");
        // Runs what the account calls posted to the main looper, so their entries come before the
        // purchase entries in the expected list.
        shadowOf(Looper.getMainLooper()).idle();

        // Item_Count 2 is logged as the integer 2 and Vitural_Currency 5 as 5.0; the next call,
        // whose count is 2.0, adds no entry.
        bi.onPurchase(json("Item_Id", "gold", "Item_Type", "coin", "Item_Count", "2",
                "Vitural_Currency", "5", "Currency_Type", "diamond"));
        bi.onPurchase(json("Item_Id", "gold", "Item_Type", "coin", "Item_Count", "2.0",
                "Vitural_Currency", "5", "Currency_Type", "diamond"));
        bi.onUse(json("Item_Id", "gold", "Item_Type", "coin", "Item_Count", "3", "Use_Reason", "shop"));
        // Logged on CCVirtualCurrency as amount 4.0, the Use_Reason and the Item_Type, with no
        // Item_Id.
        bi.onReward(json("Item_Id", "gold", "Item_Type", "coin", "Item_Count", "4", "Use_Reason", "login"));

        bi.startLevel(Map.of("Level_Id", "L1"));
        bi.failLevel(Map.of("Level_Id", "L1", "Fail_Reason", "time"));
        bi.finishLevel("L2");
        bi.logEvent("e1");
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("k", "v");
        bi.logEvent("e2", params);
        bi.logTimedEventBegin("e3");
        bi.logTimedEventEnd("e3");
        // Logged as onResume and onPause with the activity set in setUp.
        bi.startSession();
        bi.stopSession();

        // Compares the whole ordered log, so any extra, missing or reordered SDK call fails the
        // test.
        assertEquals(List.of(
                "CCPayment.onChargeRequest(o1, Gold, 1250.0, CNY, 100.0, sms)",
                "CCPayment.onChargeRequest(o1, Gold, 1250.0, CNY, 100.0, sms)",
                "CCPayment.onChargeSuccess(o1)",
                "CCPayment.onChargeSuccess(o1)",
                "CCPayment.onChargeFailed(o2, no sim)",
                "CCAccount.accountLogin(42, bob, 3, s1, )",
                "CCAccount.accountLogout()",
                "CCPurchase.onPurchase(gold, 2, 5.0)",
                "CCPurchase.onUse(gold, 3)",
                "CCVirtualCurrency.onReward(4.0, login, coin)",
                "CCMission.onMissionBegin(L1)",
                "CCMission.onMissionFailed(L1, time)",
                "CCMission.onMissionCompleted(L2)",
                "CCAnalyse.onEvent(e1, false)",
                "CCAnalyse.onEvent(e2, {k=v}, false)",
                "CCAnalyse.onEventBegin(e3, false)",
                "CCAnalyse.onEventEnd(e3)",
                "CCAnalyse.onResume(Activity)",
                "CCAnalyse.onPause(Activity)"), CallLog.all());
    }

    @Test
    public void emptyBackendSendsNothing() throws Exception {
        // The backend is named in config by its fully qualified class name.
        GameState.setConfig("analyticType", AnalyticsEmpty.class.getName());
        AnalyticsWrapper empty = AnalyticsWrapper.getInstance();
        assertTrue(empty instanceof AnalyticsEmpty);
        empty.init("10000", "BI");
        empty.setAccount("Account_Id=42");
        empty.onChargeRequest(json("Order_Id", "o1"));
        empty.onPurchase(json("Item_Id", "gold"));
        empty.logEvent("e1");
        empty.startLevel(Map.of("Level_Id", "L1"));
        empty.startSession();
        // Drains the main looper so that anything these calls posted would also have reached the
        // log before it is checked for emptiness.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), CallLog.all());
    }
}
