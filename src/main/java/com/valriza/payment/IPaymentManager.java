/*
 * Runs one in-app payment at a time. pay(...) records the item, the SDK type and the caller, then
 * initPay picks a pay mode, posts a two-minute timeout task and hands off to the subclass's
 * abstract pay. The subclass reports back through callPaySuccess, callPayFail or callPayCancel,
 * and all of them end in setPayResult. setPayResult cancels the timeout, hides the loading dialog,
 * notifies the registered PaymentCallback or PaymentListener, and stamps the end time. Once a
 * result sets payDone, later results are ignored until setBeginPaymentTime clears it, so a
 * subclass must call that before each payment after the first.
 */
package com.valriza.payment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.valriza.Config;
import com.valriza.ConfigXmlParser;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.framework.CocosCallbackCtx;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginManager;
import com.valriza.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class IPaymentManager {

	/**
	 * Delay before PayingTask reports PAY_TIME_OUT: 120000 ms is two minutes.
	 */
	private final static int PAY_WAITING = 120000; // ms for paying

	public static final int INTENT_ACTION_PAY = 8081;

	private PayingTask mPayingTask;

	private ProgressDialog mPayLoadingDialog;

	/**
	 * Holds the value of ccInc.getNetworkTS() taken in setBeginPaymentTime; endPayment is taken
	 * the same way in setEndPaymentTime.
	 */
	private long beginPayment;

	private long endPayment;

	/**
	 * True once a result has been handled; setPayResult drops every later result while it stays
	 * true.
	 */
	private boolean payDone;

	private PaymentCallback payCallback;
	
	private PaymentListener payListener;
	
	private PaymentResult paymentResult;

	private String itemCode;

	private CocosCallbackCtx cbCtx;

	protected CocosInterface ccInc;

	protected CocosPluginManager pluginManager;

	protected int sdkType;

	protected CocosPlugin plugin;

	private int payMode;

	/**
	 * Fails at once if the interface has no plugin manager, then posts getRunningProcess to run
	 * with no delay.
	 */
	public IPaymentManager(final CocosInterface pci) {
		this.ccInc = pci;
		pluginManager = pci.getPluginManager();
		if (pluginManager == null)
			throw new RuntimeException("PluginManager is null!");
		
		pci.postMessage(new Runnable() {
			
			@Override
			public void run() {
				getRunningProcess(pci.getActivity());
			}
		}, true, 0);
	}

	/**
	 * Matches each running process name against the processName of installed apps, skipping
	 * "system" and "com.android.phone"; returns null for a null context and an empty list when
	 * nothing matches.
	 */
	private List<ApplicationInfo> getRunningProcess(Context context) {
		if (context == null) {
			return null;
		}
		PackagesInfo packageInfo = new PackagesInfo(context);
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = mActivityManager.getRunningAppProcesses();
		List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();

		for (ActivityManager.RunningAppProcessInfo appProcessInfo : runningProcesses) {
			if (appProcessInfo.processName.equals("system") || appProcessInfo.processName.equals("com.android.phone")) {
				continue;
			}
			ApplicationInfo appInfo = packageInfo.getInfo(appProcessInfo.processName);
			if (appInfo != null) {
				appList.add(appInfo);
			}
		}

		return appList;
	}

	/**
	 * The pay mode comes from ItemMapping unless test mode supplies a parseable override.
	 */
	private void initPay(String itemCode, String payExtra) {
		payMode = ItemMapping.getPayMode();
		ConfigXmlParser configParser;
		// override pay mode for test
		if (ccInc.inTestMode()) {
			try {
				InputStream testInput = ccInc.getActivity().getResources().getAssets().open("test_config.xml");
				configParser = new ConfigXmlParser(ccInc.getActivity(), testInput);
			} catch (Exception e) {
				configParser = new ConfigXmlParser(ccInc.getActivity());
			}
			try {
				// A non-numeric value throws NumberFormatException here.
				Integer testPayMode = Integer.valueOf(configParser.getPayMode());
				payMode = testPayMode.intValue();
			} catch (Exception e) {
				// keep the mapped pay mode
			}
		}

		if (mPayingTask != null) {
			// in order to avoider multi PayingTask exists
			ccInc.removeMessage(mPayingTask, true);
			mPayingTask = null;
		}

		if (mPayingTask == null) {
			mPayingTask = new PayingTask();
		}

		// If no result arrives within PAY_WAITING, PayingTask fails the payment with PAY_TIME_OUT.
		ccInc.postMessage(mPayingTask, true, PAY_WAITING/* ms */); // 2min

		try {
			// Any exception from the subclass becomes an EXCEPTION failure, which also cancels the
			// timeout task.
			pay(payMode, itemCode, payExtra);
		} catch (Exception e) {
			callPayFail(PaymentResult.Status.EXCEPTION, "pay error: " + e);
		}
	}
	
	/**
	 * Cleanup runs before the payDone check, so even an ignored result removes the timeout and the
	 * dialog.
	 */
	private void setPayResult(PaymentResult pr) {
		hidePayLoadingDialog();
		if (mPayingTask != null) {
			ccInc.removeMessage(mPayingTask, true);
			mPayingTask = null;
		}
		
		if (payDone || pr == null) {
			return;
		}

		int payResult = pr.getPayResult();
		String payReason = pr.getReason();
		// A result created with -1 takes the manager's current SDK type.
		if (pr.getSdkType() == -1) {
			pr.setSdkType(this.sdkType);
		}
		
		LogTag.info("Pay result ---> " + pr);
		paymentResult = pr;
		
		switch (payResult) {
		case 0: // success
			// For one specific package, success is reported only after the user dismisses a notice
			// dialog.
			if (ccInc.getActivity().getPackageName().contains("org.cocos2d.fishingjoy3")) {
				final String reason = payReason;
				new AlertDialog.Builder(ccInc.getActivity()).setCancelable(false).setTitle("提示")
						.setMessage("如有任何问题，请拨打官方指定免费客服电话：400-555-0100\n或咨询官方QQ群：10000000")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (payCallback != null) {
									pr.setReason(TextUtils.isEmpty(reason) ? "" : reason);
									payCallback.paySuccess(pr);
								}
							}
						}).show();
			} else {
				if (payCallback != null) {
					pr.setReason(TextUtils.isEmpty(payReason) ? "" : payReason);
					payCallback.paySuccess(pr);
				}
			}
			break;
		case 1: // failed
			if (payCallback != null) {
				// a failure without reason and result code is reported as a cancel
				if (TextUtils.isEmpty(payReason) && pr.getErrorCode() == PaymentResult.Status.NO_RESULT.ordinal()) {
					// Status is rewritten to 2 so the callback sees the same value as an explicit
					// cancel.
					pr.setPayResult(2);
					payCallback.payCanceled(pr);
				} else {
					pr.setReason(TextUtils.isEmpty(payReason) ? "" : payReason);
					payCallback.payFailed(pr);
				}
			}
			break;
		case 2: // canceled
			if (payCallback != null) {
				payCallback.payCanceled(pr);
			}
			break;
		default:
			break;
		}
		
		// The listener gets every result, whatever its status, including unknown codes.
		if (payListener != null) {
			payListener.onResult(pr);
		}
		
		if (plugin != null) {
			plugin.unregisterPayReceiver(ccInc.getActivity());
		}
		setEndPaymentTime();
	}
	
	public void callPayCancel() {
		// Status 2 with NO_RESULT, the same pair that setPayResult treats as a cancel.
		setPayResult(new PaymentResult(sdkType, 2, PaymentResult.Status.NO_RESULT, "支付取消"));
	}
	
	public void callPayFail(PaymentResult.Status errorCode) {
		callPayFail(errorCode, null);
	}
	
	/**
	 * With an empty message, the text is looked up by enum ordinal; for example, PAY_TIME_OUT uses
	 * StatusMessages[PAY_TIME_OUT.ordinal()]. cbCtx.error is called even when setPayResult later
	 * ignores the result.
	 */
	public void callPayFail(PaymentResult.Status errorCode, String errorMsg) {
		if (this.cbCtx != null) {
			if (TextUtils.isEmpty(errorMsg)) {
				errorMsg = PaymentResult.StatusMessages[errorCode.ordinal()];
			}
			this.cbCtx.error(errorMsg);
		}
		setPayResult(new PaymentResult(this.sdkType, 1, errorCode, errorMsg));
	}

	public void callPaySuccess() {
		this.callPaySuccess("支付成功");
	}
	
	public void callPaySuccess(String payResultStr) {
		setPayResult(new PaymentResult(this.sdkType, 0, PaymentResult.Status.NO_RESULT, payResultStr));
	}

	/**
	 * A key whose lookup throws is still kept, with a null value.
	 */
	public Map<String, Object> convertJsonToMap(JSONObject jsonData) {
		Map<String, Object> parseData = new HashMap<String, Object>();
		for (Iterator<String> iter = jsonData.keys(); iter.hasNext();) {
			String key = iter.next();
			Object value = null;
			try {
				value = jsonData.get(key);
			} catch (JSONException e) {
				// drop exception, maybe this item is not exists.
			}
			parseData.put(key, value);
		}
		return parseData;
	}

	/**
	 * Each entry is written through Config.putJsonDataSafed rather than JSONObject.put.
	 */
	public JSONObject convertMapToJson(Map<String, Object> mapData) {
		JSONObject json = new JSONObject();
		for (String key : mapData.keySet()) {
			Config.putJsonDataSafed(json, key, mapData.get(key));
		}
		return json;
	}

	public long getBeginPaymentTime() {
		return beginPayment;
	}

	public long getEndPaymentTime() {
		return endPayment;
	}

	public String getItemCode() {
		return itemCode;
	}

	public int getPayMode() {
		return payMode;
	}

	public PaymentResult getPayResult() {
		return paymentResult;
	}

	/**
	 * The reference is cleared only when the dialog was showing, so a dialog that was never shown
	 * blocks showPayLoadingDialog from creating a new one.
	 */
	public void hidePayLoadingDialog() {
		if (mPayLoadingDialog != null && mPayLoadingDialog.isShowing()) {
			mPayLoadingDialog.dismiss();
			mPayLoadingDialog = null;
		}
	}

	public boolean isPayDone() {
		return payDone;
	}
	
	abstract protected void pay(int payMode, String itemCode, String payExtra) throws Exception;

	/**
	 * A null item code or a callback of any other type throws before any state is touched except
	 * ccInc, itemCode and sdkType.
	 */
	public void pay(CocosInterface pcc, String itemCode, int paySdkType, String payExtra, Object callback) {
		if (itemCode == null)
			throw new RuntimeException("Item code is null!");
		this.ccInc = pcc;
		this.itemCode = itemCode;
		this.sdkType = paySdkType;
		
		// The matching field is assigned and the other cleared, so only this payment's caller hears.
		if (callback instanceof PaymentCallback) {
			this.payCallback = (PaymentCallback) callback;
			this.payListener = null;
		} else if (callback instanceof PaymentListener) {
			this.payListener = (PaymentListener) callback;
			this.payCallback = null;
		} else {
			throw new RuntimeException("The callback must be instanceof PaymentCallback or PaymentListener!");
		}
		
		// Wraps the caller's callback so callPayFail can report an error message to it directly.
		this.cbCtx = new CocosCallbackCtx(callback);
		initPay(itemCode, payExtra);
	}

	/**
	 * Passes -1 as the SDK type.
	 */
	public void pay(CocosInterface pcc, String itemCode, String payExtra, Object callback) {
		pay(pcc, itemCode, -1, payExtra, callback);
	}

	/**
	 * Must run before results of a new payment can be accepted, since a previous result leaves
	 * payDone true.
	 */
	public void setBeginPaymentTime() {
		this.payDone = false;
		this.beginPayment = ccInc.getNetworkTS();
	}

	/**
	 * Also sends the log and deletes any ".lock" file in the cache directory.
	 */
	public void setEndPaymentTime() {
		this.payDone = true;
		this.endPayment = ccInc.getNetworkTS();
		ccInc.postLog();
		File cacheDir = FileUtil.getCacheDir(ccInc.getActivity());
		File lockFile = new File(cacheDir, ".lock");
		if (lockFile.exists()) {
			lockFile.delete();
		}
	}

	/**
	 * Creates the dialog only once; a second call while one exists does nothing.
	 */
	public void showPayLoadingDialog() {
		if (mPayLoadingDialog == null) {
			mPayLoadingDialog = ProgressDialog.show(ccInc.getActivity(), null, "支付执行中...");
		}
	}

	/**
	 * Snapshot of installed applications, sorted by display name. getInfo searches it linearly and
	 * returns the first entry whose processName equals the given name, or null.
	 */
	private class PackagesInfo {
		private List<ApplicationInfo> appList = null;

		PackagesInfo(Context context) {
			Context mContext = context.getApplicationContext();
			PackageManager mPackageManager = mContext.getPackageManager();
			appList = mPackageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			Collections.sort(appList, new ApplicationInfo.DisplayNameComparator(mPackageManager));
		}

		ApplicationInfo getInfo(String pname) {
			if (pname == null)
				return null;
			for (ApplicationInfo appInfo : appList) {
				if (pname.equals(appInfo.processName)) {
					return appInfo;
				}
			}
			return null;
		}
	}

	/**
	 * Posted by initPay with a delay; running means the timeout passed with no result, so it fails
	 * the payment.
	 */
	class PayingTask implements Runnable {

		@Override
		public void run() {
			LogTag.debug("call PayingTask ...");
			callPayFail(PaymentResult.Status.PAY_TIME_OUT);
		}
	}
}
