/*
 * Loads the framework's plugins the way game start does and drives the TXMSDK user and pay
 * plugins. It covers login, the login chooser, the server token check, balance payment and Unipay
 * payment. Results arrive as strings in UserWrapper.results and IAPWrapper.results, each a numeric
 * code, a space and a message. Earlier results may remain in these lists, so tests record the size
 * first and then wait for the entry at that index. HTTP answers come from other threads, so every
 * wait drains the main looper in a loop.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.elravik.framework.unity.ElraVikActivity;
import com.tencent.msdk.api.LoginRet;
import com.tencent.msdk.api.TokenRet;
import com.tencent.msdk.api.WGPlatform;
import com.tencent.msdk.consts.EPlatform;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;
import com.tencent.unipay.request.UnipayGameRequest;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.FrameworkServer;
import stubs.server.StubServer;

/** Channel login and pay through the TXMSDK plugin, as the framework creates it at game start. */
@RunWith(RobolectricTestRunner.class)
public class TXMSDKPluginTest {

    private StubServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // Clears the private static mInstance by reflection, so loading creates a fresh
        // TXMSDKWrapper instead of reusing one with an earlier test's state.
        Field instance = TXMSDKWrapper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Logs out and removes the observer so that no login or callback from an earlier test
        // carries over.
        WGPlatform.WGLogout();
        WGPlatform.WGSetObserver(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // PluginWrapper gets the activity before any plugin is loaded.
        PluginWrapper.init(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The game start's plugin loading; returns the loaded plugin of the class. */
    private static <T> T loadPlugins(Class<T> cls) {
        // Creates the plugins; draining the looper lets the work they post run before the lookup.
        ElraVikActivity.nativeLoadPlugins();
        shadowOf(Looper.getMainLooper()).idle();
        return plugin(cls);
    }

    /**
     * Returns the first loaded plugin that is an instance of cls, and fails the test with an
     * AssertionError instead of returning null when none is.
     */
    private static <T> T plugin(Class<T> cls) {
        for (Object plugin : ElraVikActivity.getPlugins()) {
            if (cls.isInstance(plugin)) {
                return cls.cast(plugin);
            }
        }
        throw new AssertionError(cls + " not loaded");
    }

    /** Idles the main looper until the condition holds (the HTTP answers come from other threads). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The limit is 15 seconds; sleeping 5 ms between drains gives other threads time to post
        // their results.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a condition met right at the deadline still passes
        // and a real timeout fails with a message.
        assertTrue("timed out", condition.call());
    }

    /** The user plugin's result number `from` (0-based), once it came. */
    private static String awaitUser(int from) throws Exception {
        // Waiting for size above from means index from now exists; for example, from 3 waits for a
        // fourth result.
        await(() -> UserWrapper.results().size() > from);
        return UserWrapper.results().get(from);
    }

    private static String awaitPay(int from) throws Exception {
        await(() -> IAPWrapper.results().size() > from);
        return IAPWrapper.results().get(from);
    }

    /**
     * Product_Price is given in yuan as a string; the pay tests count 10 coins per yuan, so a
     * price of 6 means 60 coins.
     */
    private static Hashtable<String, String> product(String price) {
        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("Product_Id", "coin60");
        product.put("Product_Name", "60 coins");
        product.put("Product_Price", price);
        product.put("Product_Count", "1");
        return product;
    }

    /** A login with no local login and a WeChat app id opens the chooser; returns it, started. */
    private LoginChangeActivity openChooser(UserTXMSDK user) {
        user.login();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginChangeActivity.class.getName(), chooser.getComponent().getClassName());
        // Builds the chooser from the intent the plugin started, so it gets the same extras.
        return Robolectric.buildActivity(LoginChangeActivity.class, chooser).setup().get();
    }

    @Test
    public void loginWithoutLocalLoginShowsChooserAndServerChecksThePick() throws Exception {
        UserTXMSDK user = loadPlugins(UserTXMSDK.class);
        int from = UserWrapper.results().size();
        LoginChangeActivity change = openChooser(user);
        ViewGroup content = (ViewGroup) change.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick(); // WeChat
        // Picking an option finishes the chooser at once, while the login result comes later from
        // the server check.
        assertTrue(change.isFinishing());

        String result = awaitUser(from);
        // Code 2 means a successful login; the rest of the string is JSON whose uid joins a
        // platform prefix and the open id.
        assertTrue(result, result.startsWith("2 "));
        assertEquals("TXMSDK_WX_wx00000000000001", new JSONObject(result.substring(2)).getString("uid"));
        // The token request carries the platform that was picked in the chooser.
        assertTrue(server.received("/user/access_token").get(0).bodyText().contains("type=ePlatform_Weixin"));
        assertTrue(user.isLogined());
    }

    @Test
    public void loginChooserLeftWithBackReportsACancel() throws Exception {
        UserTXMSDK user = loadPlugins(UserTXMSDK.class);
        int from = UserWrapper.results().size();
        LoginChangeActivity change = openChooser(user);
        // Both a down and an up event are sent, because back is handled on key up after a matching
        // down.
        change.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        change.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(change.isFinishing());
        assertEquals("6 login canceled", awaitUser(from));
        assertFalse(user.isLogined());
    }

    @Test
    public void loginWithoutWeChatAppIdGoesToQQ() throws Exception {
        // Without the WeChat app id no chooser is started and login goes straight to QQ, which the
        // null next activity below confirms.
        PluginHelper.getParamsInfo().remove("TCMSDKwxAppId");
        UserTXMSDK user = loadPlugins(UserTXMSDK.class);
        int from = UserWrapper.results().size();
        user.login();

        String result = awaitUser(from);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("TXMSDK_QQ_1100000001", new JSONObject(result.substring(2)).getString("uid"));
    }

    @Test
    public void loginFlagsMapAsOnLoginNotify() throws Exception {
        UserTXMSDK user = loadPlugins(UserTXMSDK.class);
        int from = UserWrapper.results().size();
        // a login the server cannot check: no access token
        LoginRet noToken = new LoginRet();
        // Flag 0 goes on to the server check, but with no token the reported message carries
        // error_no=2 and the code is 5.
        noToken.flag = 0;
        noToken.open_id = "QQ_1";
        noToken.platform = EPlatform.ePlatform_QQ.val();
        WGPlatform.setNextLogin(noToken);
        user.login();
        assertEquals("5 error_no=2error=openkey missing", awaitUser(from));
        assertFalse(user.isLogined());

        // 2005 goes to the server check like 0
        LoginRet relogin = new LoginRet();
        relogin.flag = 2005;
        relogin.open_id = "QQ_2";
        relogin.platform = EPlatform.ePlatform_QQ.val();
        relogin.token.add(new TokenRet(1, "TOKEN2"));
        WGPlatform.setNextLogin(relogin);
        user.login();
        assertTrue(awaitUser(from + 1).startsWith("2 "));

        // Each pair is a login flag and its expected code: 1001 maps to 6, as a chooser cancel
        // does, while 1000 and an unknown flag such as 4711 both map to 5, with the desc as the
        // message.
        int[][] flagToCode = { { 1001, 6 }, { 1000, 5 }, { 4711, 5 } };
        for (int[] pair : flagToCode) {
            LoginRet failed = new LoginRet();
            failed.flag = pair[0];
            failed.desc = "flag " + pair[0];
            WGPlatform.setNextLogin(failed);
            // Read before each login, so the wait looks at that login's own result.
            int next = UserWrapper.results().size();
            user.login();
            assertEquals(pair[1] + " flag " + pair[0], awaitUser(next));
        }
    }

    @Test
    public void payLogsInFirstThenUnipayLeftUnpaid() throws Exception {
        // Without the WeChat app id, the login that pay starts goes to QQ with no chooser to
        // click.
        PluginHelper.getParamsInfo().remove("TCMSDKwxAppId");
        IAPOnlineTXMSDK iap = loadPlugins(IAPOnlineTXMSDK.class);
        int from = IAPWrapper.results().size();
        iap.payForProduct(product("6"));

        // Pay first logs in (one token request) and places one order, then hands the remainder to
        // Unipay; no payNext was set here, so Unipay reports not paid and the result is code 2.
        assertEquals("2 resultCode:2 Msg:not paid", awaitPay(from));
        assertEquals(1, server.received("/user/access_token").size());
        assertEquals(1, server.received("/pay/order").size());
        // rate 10: 6 yuan are 60 coins, the balance 0 leaves all 60 to Unipay
        assertEquals("60", UnipayPlugAPI.lastRequest().saveValue);
        // An order id is kept on the plugin after the pay attempt.
        assertFalse(iap.getOrderId().isEmpty());
    }

    @Test
    public void balanceCoversOrderOrUnipayPaysTheRest() throws Exception {
        UserTXMSDK user = loadPlugins(UserTXMSDK.class);
        IAPOnlineTXMSDK iap = plugin(IAPOnlineTXMSDK.class);
        int from = UserWrapper.results().size();
        // Logs in straight through WGPlatform; the plugin's observer turns this into a user
        // result, after which getUserID gives the open id.
        WGPlatform.WGLogin(EPlatform.ePlatform_QQ);
        awaitUser(from);
        String openid = user.getUserID();

        // 60 coins from a balance of 100: no Unipay, the server settles the notice
        FrameworkServer.setBalance(openid, 100);
        // Kept so that the same-object check below proves no new Unipay request was made.
        UnipayGameRequest before = UnipayPlugAPI.lastRequest();
        from = IAPWrapper.results().size();
        iap.payForProduct(product("6"));
        assertEquals("0 SUCCESS", awaitPay(from));
        assertSame(before, UnipayPlugAPI.lastRequest());
        // 100 minus the 60-coin order leaves 40.
        assertEquals(40, FrameworkServer.getBalance(openid));

        // 100 coins from 40: Unipay pays the other 60, its notice credits the order

        UnipayPlugAPI.payNext();
        from = IAPWrapper.results().size();
        iap.payForProduct(product("10"));
        assertEquals("0 payState:0 Msg:paid", awaitPay(from));
        // A 100-coin order against a balance of 40 sends the other 60 to Unipay.
        assertEquals("60", UnipayPlugAPI.lastRequest().saveValue);
        // The credit lands later: 40 plus the 60 paid cover the 100-coin order, so the balance
        // ends at 0.
        await(() -> FrameworkServer.getBalance(openid) == 0);
    }

    @Test
    public void payErrorPaths() throws Exception {
        PluginHelper.getParamsInfo().remove("TCMSDKwxAppId");
        IAPOnlineTXMSDK iap = loadPlugins(IAPOnlineTXMSDK.class);

        int from = IAPWrapper.results().size();
        LoginRet cancelled = new LoginRet();
        cancelled.flag = 1001;
        cancelled.desc = "cancelled";
        WGPlatform.setNextLogin(cancelled);
        iap.payForProduct(product("6"));
        // from++ reads this result and then moves on, so the next check reads the following index.
        assertEquals("1 login fail,msg:cancelled", awaitPay(from++));


        Hashtable<String, String> noName = product("6");
        noName.remove("Product_Name");
        iap.payForProduct(noName);
        // A missing product field is reported as code 4.
        assertEquals("4 something is null", awaitPay(from));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, pay stops with code 3.
        shadowOf(cm).setActiveNetworkInfo(null);
        iap.payForProduct(product("6"));
        assertEquals("3 Network not available!", awaitPay(from + 1));
        // None of the three attempts in this test placed an order.
        assertEquals(0, server.received("/pay/order").size());
    }

    @Test
    public void withoutAppKeyInitFailsAndPayReportsIt() throws Exception {
        // Without the app key, SDK init fails during loading, and both plugins report it: the user
        // plugin as code 1 and the pay plugin as code 6.
        PluginHelper.getParamsInfo().remove("TCMSDKAppKey");
        int userFrom = UserWrapper.results().size();
        int from = IAPWrapper.results().size();
        IAPOnlineTXMSDK iap = loadPlugins(IAPOnlineTXMSDK.class);
        assertEquals("1 initSDK false", awaitUser(userFrom));
        assertEquals("6 initSDK false", awaitPay(from));

        // Once init has failed, any later pay ends at once with code 1.
        iap.payForProduct(product("6"));
        assertEquals("1 init fail", awaitPay(from + 1));
    }
}
