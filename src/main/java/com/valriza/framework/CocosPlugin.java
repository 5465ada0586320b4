/*
 * Serves as the base class for payment SDK plugins. Most hooks are empty, or return null or fixed
 * values, so subclasses override only what they need. The payment-related calls are forwarded to
 * the host's PaymentManager through ccInc. The setup order is CocosPluginEntry.createPlugin, then
 * initialize(CocosInterface), which sets ccInc and calls initialize(Context), which in turn looks
 * up sdkType. Calls arrive through execute(String, JSONObject), which prepares payment state and
 * then passes the arguments as CocosArgs to the subclass's execute. Payment result broadcasts go
 * through PayReceiver to onPayResult.
 */
package com.valriza.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.valriza.ValriZaApi;
import com.valriza.ValriZaExitCallback;
import com.valriza.Config;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.SubSdkPayResultCallback;
import com.valriza.payment.PaymentResult;
import com.valriza.util.SmsUtil;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class CocosPlugin {

    /**
     * Static, so it is shared by every plugin. Each registerPayReceiver call overwrites it, and it
     * holds the action of whichever plugin registered last.
     */
    public static String ACTION_PAY;

    public String actionId;
    public Context context;

    public CocosInterface ccInc;
    /**
     * Stays 0 until initialize(Context) sets it. It becomes -1 when no plugin entry matches this
     * class.
     */
    private int sdkType;
    private PayReceiver mPayReceiver;
    /**
     * Null until the first do_payment action sets it. getSdkParam and
     * generateWeakConnectionOrderId both read it.
     */
    private String itemCode;

    public String createDataBatch() {
        return null;
    }

    /*
     * 隐藏订购对话框
     */
    public void dismissPayDialog() {
        this.ccInc.getPaymentManager().dismssDialog();
    }

    public void doMonthlyPayment(String payload, String appid, String extra, SubSdkPayResultCallback callback) {

    }

    /**
     * The default returns false for every action. Subclasses override it to handle their actions.
     */
    protected boolean execute(String action, CocosArgs args, Object callbackId) throws Exception {
        return false;
    }

    protected boolean execute(String action, JSONObject message, Object callbackId) throws Exception {
        // 在子类中调用自身的execute方法
        actionId = action;

        // 开始支付动作前记录时间戳
        if (action.equals("do_payment")) {
            ccInc.setActivityResultCallback(this);
            ccInc.getPaymentManager().setBeginPaymentTime();
            // getString throws when itemCode is missing. By then the activity result callback and
            // the start time are already set, and the exception propagates to the caller.
            setItemCode(message.getString("itemCode"));
        }
        return execute(action, new CocosArgs(message), callbackId);
    }

    /*
     * 实现发送短信接口，为需要短信支付sdk提供调用接口
     */
    public void executeSendSms() {
        this.ccInc.getPaymentManager().executeSendSms();
    }

    /*
     * 实现发送短信接口，为需要短信支付sdk提供调用接口
     */
    public void executeSendSms(SmsUtil.SmsSenderListener callbackListener) {
        this.ccInc.getPaymentManager().executeSendSms(callbackListener);
    }

    public void exit(ValriZaExitCallback cb) {
        this.ccInc.endActivity(cb);
    }

    /**
     * Concatenates the app channel, the pay SDK channel and the current time in seconds as decimal
     * text, then writes that number in base 36 after a "c". If the three parts were 12, 34 and 56,
     * "123456" would become "2n9c", giving the id "c2n9c". Any non-digit character makes
     * BigInteger throw NumberFormatException, and leading zeros in the channel are dropped.
     * itemCode must already be set by do_payment.
     */
    public String generateWeakConnectionOrderId() throws Exception {
        String channel = ccInc.getAppInfo().getAppChannel();
        if (TextUtils.isEmpty(channel)) {
            throw new RuntimeException("Ck channel is null.");
        }
        String payChannel = ItemMapping.getPaySDKChannel(itemCode, ccInc.getPaymentSdkType());
        if (TextUtils.isEmpty(payChannel)) {
            throw new RuntimeException("Pay channel is null.");
        }
        String channelCode = channel + payChannel + (System.currentTimeMillis() / 1000);
        String orderId = "c" + new BigInteger(channelCode, 10).toString(36);
        if (ccInc.inTestMode()) {
            LogTag.debug("Weak connection orderId: " + orderId);
        }
        return orderId;
    }

    public Activity getActivity() {
        return ccInc.getActivity();
    }

    public String getChannelId() {
        return null;
    }

    @Deprecated
    protected Class getClazz() {
        return this.getClass();
    }

    /*
     * 自定义支付订单号
     */
    public String getCustomOrderId() {
        return null;
    }

    public String getJsonDataSafed(JSONObject data, String key) {
        return Config.getJsonDataSafed(data, key);
    }

    /*
     * 实现发送短信接口，为需要多条短信支付sdk提供调用接口，需要返回短信号码的数组，和短信body的数组
     */
    public String[] getMulitSmsAddress() {
        return null;
    }

    /*
     * 实现发送短信接口，为需要多条短信支付sdk提供调用接口,需要返回短信号码的数组，和短信body的数组
     */
    public String[] getMulitSmsBody() {
        return null;
    }

    /**
     * Finds the plugin manager entry whose pluginClass equals this object's runtime class name and
     * returns that entry's type. When several entries match, the first one the map iteration
     * yields wins. It returns -1 when nothing matches or when the lookup throws.
     */
    public int getPluginType() {
        try {
            int sdkType = -1;
            Collection<CocosPluginEntry> entries = ccInc.getPluginManager().getEntries().values();
            for (CocosPluginEntry entry : entries) {
                if (entry.pluginClass.equals(getClass().getName())) {
                    sdkType = entry.type;
                    break;
                }
            }
            return sdkType;
        } catch (Exception e) {
            LogTag.verbose("getPluginType error: " + e);
        }
        return -1;
    }

    public String getSdkConfigParam(String sdkTag, String item) throws ItemMapping.ItemException {
        return ItemMapping.getElementValue(item, ItemMapping.getRootElement(sdkTag));
    }

    /*
     * 向SDK提供各种配置参数的接口
     */
    public String getSdkParam(String name) throws ItemMapping.ItemNotFoundException {
        // Depends on both itemCode and sdkType, so it is meaningful only after initialize and a
        // do_payment action.
        return ItemMapping.getElementValue(name, ItemMapping.getPaySDKElement(itemCode, sdkType));
    }

    /*
    * 实现发送短信接口，为需要短信支付sdk提供调用接口
    */
    public String getSmsAddress() {
        return null;
    }

    /*
     * 实现发送短信接口，为需要短信支付sdk提供调用接口
     */
    public String getSmsBody() {
        return null;
    }

    /*
     * 实现发送短信接口，为需要短信支付sdk提供调用接口
     */
    public SmsUtil getSmsUtil() {
        return ccInc.getSmsUtil();
    }

    public String getVersion() {
        return null;
    }

    /**
     * Casts ccInc to ValriZaApi, so any other CocosInterface implementation throws
     * ClassCastException here.
     */
    public boolean inReporting() {
        return ((ValriZaApi) ccInc).getReportSdkType() == sdkType;
    }

    /**
     * Needs ccInc set already, since the test-mode check dereferences it.
     * initialize(CocosInterface) guarantees this by setting ccInc before calling here.
     */
    protected void initialize(Context context) {
        this.context = context;
        sdkType = getPluginType();
        if (this.ccInc.inTestMode()) {
            LogTag.debug("Initialize sdk plugin[%d]", sdkType);
        }
    }

    /**
     * A null interface is rejected at once, so every later ccInc call can rely on it being set.
     */
    protected void initialize(CocosInterface ccInc) {
        if (ccInc == null) {
            throw new RuntimeException("CocosInterface is null!");
        }
        this.ccInc = ccInc;

        // 调用子类的初始化方法
        initialize(ccInc.getActivity());
    }

    /*
     * 调用多条短信sdk的接口
     */
    public boolean isMulitSmsSend() {
        return false;
    }

    public boolean isSoundOn() {
        return true;
    }

    public void moreApps() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public void onDestroy() {

    }

    public Object onMessage(String id, Object data) {
        return null;
    }

    public void onNewIntent(Intent intent) {

    }

    public void onPause(boolean multitasking) {

    }

    protected void onPayResult(Context context, Intent intent) {

    }

    public void onResume(boolean multitasking) {

    }

    public void putJsonDataSafed(JSONObject data, String key, Object value) {
        Config.putJsonDataSafed(data, key, value);
    }

    public int queryMonthly(String channel) {
        return 1;
    }

    /**
     * The action is the package name, then "/com.valriza.pay/", then sdkType, so the receiver
     * gets only broadcasts for this plugin's type. Call this after initialize. Each call replaces
     * mPayReceiver, and only the newest receiver can be unregistered.
     */
    public void registerPayReceiver(Context context) {
        ACTION_PAY = context.getPackageName() + "/com.valriza.pay/" + sdkType;
        mPayReceiver = new PayReceiver();
        IntentFilter filter = new IntentFilter(ACTION_PAY);
        context.registerReceiver(mPayReceiver, filter);
    }

    protected void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setPayCancel() {
        this.ccInc.getPaymentManager().callPayCancel();
    }

    public void setPayFail() {
        setPayFail(PaymentResult.Status.NO_RESULT, null);
    }

    public void setPayFail(PaymentResult.Status status) {
        // The message is looked up by the enum ordinal, so PaymentResult.StatusMessages must stay
        // in the same order as PaymentResult.Status.
        setPayFail(status, PaymentResult.StatusMessages[status.ordinal()]);
    }

    /**
     * Every setPayFail overload ends here. The no-argument form sends NO_RESULT with a null
     * message.
     */
    public void setPayFail(PaymentResult.Status status, String message) {
        this.ccInc.getPaymentManager().callPayFail(status, message);
    }

    public void setPayFail(String errorMessage) {
        setPayFail(PaymentResult.Status.NO_RESULT, errorMessage);
    }

    public void setPaySuccess() {
        setPaySuccess(null);
    }

    /**
     * setPaySuccess() passes a null channel here.
     */
    public void setPaySuccess(String channel) {
        this.ccInc.getPaymentManager().callPaySuccess(channel);
    }

    public void showAbout() {

    }

    /*
     * 显示订购对话框
     */
    public void showPayDialog(CocosPlugin plugin, Map<String, String> params) {
        ccInc.getPaymentManager().showDialog(plugin, params);
    }

    @Override
    public String toString() {
        return "sdkType: " + sdkType;
    }

    /**
     * The field is cleared only after a successful unregister. If Android throws, for example
     * because the receiver was never registered with this context, the receiver stays set and the
     * error is only logged.
     */
    public void unregisterPayReceiver(Context context) {
        if (mPayReceiver != null) {
            try {
                context.unregisterReceiver(mPayReceiver);
                mPayReceiver = null;
            } catch (Exception e) {
                LogTag.verbose("unregisterPayReceiver error: " + e);
            }
        }
    }

    /**
     * Being an inner class, it calls onPayResult on the plugin that registered it, so each plugin
     * subclass handles its own broadcasts.
     */
    class PayReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogTag.debug("call PayReceiver onReceive: " + intent);
            onPayResult(context, intent);
        }
    }
}
