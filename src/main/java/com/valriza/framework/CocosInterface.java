/*
 * Lists the host services that plugins and the event handler call. They get the activity, uid,
 * operator, app info, payment manager, plugin manager and SMS helper from it. The code in these
 * files uses inTestMode only to decide whether to write debug logs. CocosPlugin.inReporting casts
 * an implementation to ValriZaApi, so that one method works only with that implementation.
 */
package com.valriza.framework;

import android.app.Activity;
import android.content.Intent;

import com.valriza.ValriZaExitCallback;
import com.valriza.IAppInfo;
import com.valriza.LogCollector;
import com.valriza.TelephonyUtility;
import com.valriza.payment.PaymentManager;
import com.valriza.util.SmsUtil;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public interface CocosInterface {

    /**
     * CocosPlugin.execute registers itself through this before a do_payment action, so it can
     * receive activity results.
     */
    public void setActivityResultCallback(CocosPlugin plugin);

    public void startActivityForResult(CocosPlugin command, Intent intent,
                                       int requestCode);

    public Activity getActivity();

    public String getUid();

    public String getOperator();

    public LogCollector getLogCollector();

    public TelephonyUtility getTelephonyUtility();

    public PaymentManager getPaymentManager();

    public CocosPluginManager getPluginManager();

    public IAppInfo getAppInfo();

    public boolean inTestMode();

    public boolean isEmuPay();

    public ExecutorService getThreadPool();

    /**
     * Combined with a plugin's itemCode in ItemMapping.getPaySDKChannel when a weak-connection
     * order id is built.
     */
    public int getPaymentSdkType();

    public SmsUtil getSmsUtil();

    public boolean isPhoneNumberExisted();

    public boolean isActiveNetwork();

    public long getNetworkTS();

    public void saveSharedPreferences(String name, Map<String, String> values);

    public String getSharedPreferences(String name, String key);

    public Object onMessage(String id, Object data);

    public void postMessage(Runnable runnable, boolean isWait, long delay);

    public boolean exec(int type, String action, Object callbackId, JSONObject message) throws Exception;

    public void postIdle(Runnable runnable);

    public void removeMessage(Runnable runnable, boolean force);

    public void postMessage(String id, Object data);

    public void postLog();

    public boolean inServiceState();

    public void endActivity(ValriZaExitCallback callback);

    public boolean isSecurityServiceRunning();
}
