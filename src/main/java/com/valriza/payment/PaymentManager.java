/*
 * Runs one payment for an item code. pay() starts a PayTask: in the background it looks up the
 * item and calls prePayment, which picks an SDK type, loads that plugin and builds the JSON order
 * data; back on the UI thread startPaying passes that data to the plugin through ccInc.exec.
 * Results from the SMS sender reach onAction, which closes dialogs and reports success, cancel or
 * failure through callPaySuccess, callPayCancel and callPayFail. The sdkType and plugin fields are
 * shared by these steps, so executeSendSms and getCustomOrderId act only after prePayment has set
 * plugin. payOnline posts an order over HTTP and hands the parsed reply to a listener.
 */
package com.valriza.payment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.ViewGroup.LayoutParams;

import com.valriza.ValriZaApi;
import com.valriza.Config;
import com.valriza.HttpClient;
import com.valriza.ItemMapping;
import com.valriza.LogTag;
import com.valriza.SimInfo;
import com.valriza.event.EventEntry;
import com.valriza.event.EventHandler;
import com.valriza.framework.CocosInterface;
import com.valriza.framework.CocosPlugin;
import com.valriza.framework.CocosPluginEntry;
import com.valriza.gui.CustomPaymentDialog;
import com.valriza.gui.ICustomDialog;
import com.valriza.gui.SkinManager;
import com.valriza.util.FileUtil;
import com.valriza.util.SmsUtil;
import com.valriza.util.TinyItemMapping;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.json.JSONObject;

public class PaymentManager extends IPaymentManager implements EventHandler.EventListener, SmsUtil.SmsSenderListener {

	/**
	 * Flags for the custom dialog's OK and Cancel buttons, written through the setters and cleared
	 * by prePayment before each payment so one payment's clicks never carry into the next.
	 */
	private boolean mIsButtonOkPressed;
	private boolean mIsButtonCancelPressed;

	/**
	 * Created by showDialog and set back to null on dismissal, so showDialog can build a fresh
	 * dialog next time.
	 */
	private ICustomDialog payDialog;
	private String themeVersion;
	/**
	 * SDK type reported as the origin in each switch report; it starts as UNKNOWN (256) and
	 * postSdkSwitch replaces it with the new type, so each report names the type chosen by the
	 * previous successful payment.
	 */
	private int originSdkType = PaymentSdkType.UNKNOWN;

	/**
	 * Receives the JSON reply of payOnline, and only when the HTTP call succeeds and the body
	 * parses.
	 */
	public interface PayOnlineListener {
		public void onSuccess(JSONObject json); 
	}

	public PaymentManager(CocosInterface inf) {
		super(inf);
	}

	/**
	 * Any exception from the lookup, such as an unknown item, gives false, so callers treat a
	 * failed lookup as "not empty".
	 */
	private boolean checkNullElement(String itemCode, int sdkType) {
		boolean ret = false;

		try {
			ret = ItemMapping.isAllElementEmpty(ItemMapping.getPaySDKElement(itemCode, sdkType));
		} catch (Exception e) {}

		return ret;
	}

	/**
	 * Also hides the SMS progress dialog; a payment dialog that is no longer showing keeps its
	 * reference, unlike in dismssDialog.
	 */
	private void dimissDialog() {
		ccInc.getSmsUtil().hideProgressDialog();	// force to hide SMS loading dialog

		if (payDialog != null && payDialog.isShowing()) {
			payDialog.dismiss();
			payDialog = null;
		}
	}

	/**
	 * itemPrice is a numeric string and the log treats 3000 as 30 yuan, so the price is counted in
	 * hundredths of a yuan: "2999" gives false and "3500" gives true. A missing or non-numeric
	 * price throws inside the try and gives false.
	 */
	private boolean exceedPaySum(Map<String, Object> itemInfo) {
		boolean ret = false;

		try {
			double price = Double.valueOf((String) itemInfo.get("itemPrice"));

			if (price > 3000) {
				LogTag.info("The price of the item [" + (String) itemInfo.get("itemName") + "] is more than 30 yuan.");
				ret = true;
			}
		} catch (Exception e) {}

		return ret;
	}

	private void execPayment(JSONObject jsonData) {
		startPaying(jsonData);
	}

	/*
	 * returns: -1: no online payment sdk found
	 */
	private int getOnlinePayment() {
		// Two passes over the registered plugins: first a default entry whose mccmnc contains
		// "000000", then any entry with it. Which entry counts as "first" follows HashMap
		// iteration order.
		HashMap<Integer, CocosPluginEntry> tmpPluginMap = pluginManager.getEntries();

		for (CocosPluginEntry e : tmpPluginMap.values()) {
			// check if any pay sdk has been configured default
			if (e.isDefault) {
				if (e.mccmnc != null && e.mccmnc.contains("000000")) {
					return e.type;
				}
			}
		}

		// if no default sdk, return the first one of registered sdks which contains '000000' in mccmnc field.
		for (CocosPluginEntry e : tmpPluginMap.values()) {
			if (e.mccmnc != null && e.mccmnc.contains("000000")) {
				return e.type;
			}
		}

		return -1;
	}

	/**
	 * Joins the values as "result-origin-old-new"; for example resultCode 1, origin 256, old 3,
	 * new 0 gives "1-256-3-0".
	 */
	private String getSDKSwitchResult(int originType, int oldSdkType, int newSdkType, int resultCode) {
		StringBuffer result = new StringBuffer();
		result.append(String.valueOf(resultCode));
		result.append("-").append(String.valueOf(originType));
		result.append("-").append(String.valueOf(oldSdkType));
		result.append("-").append(String.valueOf(newSdkType));
		return result.toString();
	}

	/**
	 * res becomes result code 1 or 0. originSdkType is replaced only after the report is posted,
	 * so the report still carries the previous origin.
	 */
	private void postSdkSwitch(int oldSdkType, int newSdkType, boolean res) {
		((ValriZaApi) ccInc).postSdkSwitchResult(getSDKSwitchResult(originSdkType, oldSdkType, newSdkType, res? 1: 0));
		originSdkType = newSdkType;
	}

	/*
	 * payMode: payMode mode of Pay API.
	 * itemCode: item code.
	 * cpParam: CP parameter.
	 * itemInfo: item information.
	 */
	private JSONObject prePayment(int payMode, String itemCode, String cpParam, Map<String, Object> itemInfo) {
		// Every null return follows a callPayFail, so callers only need to skip payment on null.
		// Otherwise the result is the item info as JSON plus payMode and cpParam.
		LogTag.info("call prePayment(): " + itemInfo);

		// -1 means no type has been chosen yet; a type chosen in an earlier payment stays in
		// sdkType and is reused.
		if (sdkType == -1) sdkType = ccInc.getPaymentSdkType();
		LogTag.info("get original payment sdk type: %d", sdkType);
		// The type is chosen again when reporting is off or no type is known yet; otherwise the
		// current sdkType is used unchanged.
		if (!((ValriZaApi) ccInc).isReporting() || sdkType == -1) {
			// -2 is EXT_TYPE in PaymentSdkType and always ends the payment with NO_SDK_TYPE.
			if (sdkType == -2) {
				callPayFail(PaymentResult.Status.NO_SDK_TYPE);
				return null;
			}

			// A price over 3000 or a SIM that is not ready moves to an online SDK when there is a
			// network, and getOnlinePayment can return -1 there. Without a network, a SIM that is
			// not ready is reported as NO_SIM before NO_CONNECTIVITY is considered.
			if (exceedPaySum(itemInfo) || !ccInc.getTelephonyUtility().getTelephonyInfo().isSimReady()) {
				if (ccInc.isActiveNetwork())
					sdkType = getOnlinePayment();
				else {
					// UNKNOWN (256) is not -1, so the next payment does not fetch the type from
					// ccInc again.
					sdkType = PaymentSdkType.UNKNOWN;

					if (!ccInc.getTelephonyUtility().getTelephonyInfo().isSimReady())
						callPayFail(PaymentResult.Status.NO_SIM);
					else
						callPayFail(PaymentResult.Status.NO_CONNECTIVITY);
					return null;
				}
			} else if (sdkType == PaymentSdkType.MDO_TYPE && checkNullElement(itemCode, sdkType)) {
				try {
					String provinceName = ccInc.getSharedPreferences("valriza_sdk_type", "province");
					SimInfo si = new SimInfo(ccInc.getActivity());

					if (TextUtils.isEmpty(provinceName) || !provinceName.equals(si.getProvinceCode()))
						sdkType = PaymentSdkType.GB_TYPE;
					else
						sdkType = Integer.valueOf(ccInc.getSharedPreferences("valriza_sdk_type", "sdkType"));
				} catch(Exception e) {
					callPayFail(PaymentResult.Status.EXCEPTION, e.toString());
					return null;
				}
			}

			// check restrictions
			String mccmnc = pluginManager.getMccmnc(sdkType);
			String trueMnc = ((ValriZaApi) ccInc).getRestrictMccmnc(mccmnc);
			if (trueMnc != null) {
				if (!TextUtils.isEmpty(trueMnc))
					// return restricted payment sdk type
					sdkType = ((ValriZaApi) ccInc).getDefaultPaymentSdk(trueMnc);
				else
					// return default payment sdk type
					sdkType = ((ValriZaApi) ccInc).getDefaultPaymentSdk();
			}
		}

		JSONObject jsonData = null;

		// check item map error
		if (checkNullElement(itemCode, sdkType))
			callPayFail(PaymentResult.Status.NO_ITEM);
		else {
			// get plugin instance
			plugin = pluginManager.getPlugin(sdkType);

			if (plugin == null)
				callPayFail(PaymentResult.Status.NO_SDK_CLASS);
			else {
				// The receiver is registered before the network and cpParam checks, so it stays
				// registered even when those checks end the payment.
				plugin.registerPayReceiver(ccInc.getActivity());

				// pay mode 1 needs network and a CP parameter
				if (payMode == 1) {
					if (!ccInc.isActiveNetwork()) {
						callPayFail(PaymentResult.Status.NO_CONNECTIVITY);
						return null;
					}

					if (TextUtils.isEmpty(cpParam)) {
						callPayFail(PaymentResult.Status.NO_CPPARAM);
						return null;
					}
				}

				// Creates an empty ".lock" file in the cache directory if it is absent; a creation
				// error is only logged and the payment goes on.
				File dir = FileUtil.getCacheDir(ccInc.getActivity());
				File file = new File(dir, ".lock");

				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (Exception e) {
						LogTag.verbose("createNewFile error: " + e);
					}
				}

				// reset custom dialog button states and build the payment data
				mIsButtonOkPressed = false;
				mIsButtonCancelPressed = false;
				jsonData = convertMapToJson(itemInfo);
				Config.putJsonDataSafed(jsonData, "payMode", payMode);
				Config.putJsonDataSafed(jsonData, "cpParam", cpParam);
			}
		}

		return jsonData;
	}

	/**
	 * Only a true return from exec is reported as an SDK switch, with ccInc.getPaymentSdkType() as
	 * the old type and sdkType as the new one; a false return or a caught exception posts no
	 * report.
	 */
	private void startPaying(JSONObject jsonData) {
		boolean ret = false;

		try {
			// run payment process
			ret = ccInc.exec(sdkType, "do_payment", null, jsonData);
		} catch (ItemMapping.ItemNotFoundException e) {
			callPayFail(PaymentResult.Status.NO_ITEM);
		} catch (ItemMapping.ItemException e) {
			callPayFail(PaymentResult.Status.ITEM_INVALID);
		} catch (Exception e) {
			LogTag.error("startPaying error: ", e);
			callPayFail(PaymentResult.Status.EXCEPTION, e.toString());
		}

		if (ret)
			postSdkSwitch(ccInc.getPaymentSdkType(), sdkType, true);
	}

	/**
	 * Dismisses whenever a dialog exists, even one that is not showing, and leaves the SMS
	 * progress dialog alone.
	 */
	public void dismssDialog() {
		if (payDialog != null) {
			payDialog.dismiss();
			payDialog = null;
		}
	}

	/**
	 * If customtheme.co exists under layout/<package name>/, its MD5 must pass or the payment
	 * fails with EXCEPTION. The file is read as a zip, and tiny_itemmapper.xml inside it lists
	 * address/body pairs for the current item code and operator. A non-empty list is sent instead
	 * of the plugin's own messages. A read or parse error is only logged, and the plugin's
	 * messages are used. Results come back to this object as SmsSenderListener.
	 */
	public void executeSendSms() {
		if (ccInc.inTestMode())
			LogTag.debug("executeSendSms(): " + plugin);

		if (plugin != null) {
			int length = 0;
			FileUtil fu = new FileUtil(ccInc.getActivity(), "layout/" +
		            ccInc.getActivity().getPackageName() + File.separator);
		    File file = fu.getFile("customtheme.co");
			ArrayList<Map<String, String>>itemList = new ArrayList<Map<String, String>>();
			ZipFile zipFile = null;
			InputStream iStream = null;

			// get the tiny customized pay sms list.
			if (file.exists()) {
				if (!Config.checkMd5(ccInc.getActivity(), file)) {
					// ensure the file is correct
					callPayFail(PaymentResult.Status.EXCEPTION, "custom theme file md5 error");
					return;
				}

				try {
					zipFile = new ZipFile(file.getPath());
					iStream = zipFile.getInputStream(zipFile.getEntry("tiny_itemmapper.xml"));
					TinyItemMapping tiParser = new TinyItemMapping(iStream);
					itemList = tiParser.getPayInfo(getItemCode(), ccInc.getOperator());
					length = itemList.size();
					iStream.close();
					zipFile.close();
				} catch (Exception e) {
					LogTag.verbose("get tiny item ItemMapping file error.");
					try {
						if (iStream != null) iStream.close();
					} catch (Exception ex) {}

					try {
						if (zipFile != null) zipFile.close();
					} catch (Exception ex) {}
				}
				
				// The i-th address is paired with the i-th body, so both arrays have the list's
				// length.
				if (length > 0) {
					String[] address = new String[length];
					String[] body = new String[length];

					for (int i=0; i<length; i++) {
						address[i] = itemList.get(i).get("address");
						body[i] = itemList.get(i).get("body");
					}

					ccInc.getSmsUtil().executeSendSms(address, body, this);
					return;
				}
			}

			// For multi-SMS plugins a non-empty address from createDataBatch is passed as an extra
			// argument; otherwise only the plugin's address and body lists are sent. Single-SMS
			// plugins send one address and one body.
			if (plugin.isMulitSmsSend()) {
				String address = plugin.createDataBatch();

				if (!TextUtils.isEmpty(address))
					ccInc.getSmsUtil().executeSendSms(plugin.getMulitSmsAddress(), plugin.getMulitSmsBody(), address, this);
				else
					ccInc.getSmsUtil().executeSendSms(plugin.getMulitSmsAddress(), plugin.getMulitSmsBody(), this);
			} else
				ccInc.getSmsUtil().executeSendSms(new String[] {plugin.getSmsAddress()}, new String[] {plugin.getSmsBody()}, this);
		}
	}

	/**
	 * Same selection of messages as executeSendSms(), but the send results go to the given
	 * listener; an MD5 failure is still reported through callPayFail.
	 */
	public void executeSendSms(SmsUtil.SmsSenderListener listener) {
		if (ccInc.inTestMode())
			LogTag.debug("executeSendSms(): " + plugin);

		if (plugin != null) {
			int length = 0;
			FileUtil fu = new FileUtil(ccInc.getActivity(), "layout/" +
		            ccInc.getActivity().getPackageName() + File.separator);
		    File file = fu.getFile("customtheme.co");
			ArrayList<Map<String, String>>itemList = new ArrayList<Map<String, String>>();
			ZipFile zipFile = null;
			InputStream iStream = null;

			// get the tiny customized pay sms list.
			if (file.exists()) {
				if (!Config.checkMd5(ccInc.getActivity(), file)) {
					// ensure the file is correct
					callPayFail(PaymentResult.Status.EXCEPTION, "custom theme file md5 error");
					return;
				}

				try {
					zipFile = new ZipFile(file.getPath());
					iStream = zipFile.getInputStream(zipFile.getEntry("tiny_itemmapper.xml"));
					TinyItemMapping tiParser = new TinyItemMapping(iStream);
					itemList = tiParser.getPayInfo(getItemCode(), ccInc.getOperator());
					length = itemList.size();
					iStream.close();
					zipFile.close();
				} catch (Exception e) {
					LogTag.verbose("get tiny item ItemMapping file error.");
					try {
						if (iStream != null) iStream.close();
					} catch (Exception ex) {}

					try {
						if (zipFile != null) zipFile.close();
					} catch (Exception ex) {}
				}

				if (length > 0) {
					String[] address = new String[length];
					String[] body = new String[length];

					for (int i=0; i<length; i++) {
						address[i] = itemList.get(i).get("address");
						body[i] = itemList.get(i).get("body");
					}

					ccInc.getSmsUtil().executeSendSms(address, body, listener);
					return;
				}
			}

			if (plugin.isMulitSmsSend()) {
				String address = plugin.createDataBatch();

				if (!TextUtils.isEmpty(address))
					ccInc.getSmsUtil().executeSendSms(plugin.getMulitSmsAddress(), plugin.getMulitSmsBody(), address, listener);
				else
					ccInc.getSmsUtil().executeSendSms(plugin.getMulitSmsAddress(), plugin.getMulitSmsBody(), listener);
			} else
				ccInc.getSmsUtil().executeSendSms(new String[] {plugin.getSmsAddress()}, new String[] {plugin.getSmsBody()}, listener);
		}
	}

	public boolean getCustomButtonCancelPressed() {
		return mIsButtonCancelPressed;
	}

	public boolean getCustomButtonOkPressed() {
		return mIsButtonOkPressed;
	}

	/**
	 * Returns null until prePayment has loaded a plugin.
	 */
	public String getCustomOrderId() {
		String id = null;

		if (plugin != null) {
			if (ccInc.inTestMode())
				LogTag.debug("custom order id: %s", plugin.getCustomOrderId());

			id = plugin.getCustomOrderId();
		}

		return id;
	}

	public String getThemeVersion() {
		return themeVersion;
	}

	@Override
	public void onAction(int actionCode, int resultCode) {
		if (ccInc.inTestMode())
			LogTag.debug("onAction(): actionCode=%d, resultCode=%d", actionCode, resultCode);

		switch (actionCode) {
		case 4:	// exception
			dimissDialog();
			callPayFail(PaymentResult.Status.EXCEPTION);
			break;
		case 3:	// send failed
			dimissDialog();
			callPayFail(PaymentResult.Status.SEND_FAIL, String.valueOf(resultCode));
			break;
		case 1:	// success
			dimissDialog();
			callPaySuccess();
			break;
		case 2:	// canceled
			dimissDialog();
			callPayCancel();
			break;
		case 6:	// sending begins
			ccInc.getSmsUtil().showProgressDialog();
			break;
		case 0:	// timeout
			dimissDialog();
			callPayFail(PaymentResult.Status.SEND_TIME_OUT);
			break;
		case 5:	// hide dialogs
			dimissDialog();
			break;
		}
	}

	@Override
	public void onEventSuccess(EventEntry e) {
		if (ccInc.inTestMode())
			LogTag.debug("onEventSuccess(): " + e);

		try {
			if (e.getEventId().equals("0001")) {
				String url = e.getEvents().get("url");
				String md5 = e.getEvents().get("md5");
				String needTwoConfirmationPay = e.getEvents().get("needTwoConfirmationPay");
				String needTwoConfirmationBack = e.getEvents().get("needTwoConfirmationBack");
				SkinManager.getInstance().getCustomTheme(url, md5);

				// save to shared preferences
				Map<String, String> map = new HashMap<String, String> ();
				map.put("url", url);
				map.put("md5", md5);
				map.put("two_confirmation_pay", needTwoConfirmationPay);
				map.put("two_confirmation_back", needTwoConfirmationBack);
				ccInc.saveSharedPreferences("two_confirmation_config", map);
			}
		} catch(Exception ex) {
			LogTag.verbose("onEventSuccess error: " + ex);
		}
	}

	@Override
	protected void pay(int mode, String itemCode, String cpParam) throws Exception {
		new PayTask().execute(mode, itemCode, cpParam);
	}


	/**
	 * Posts a payment request to the built-in payment host and shows a loading dialog.
	 *
	 * @param host Not used; requests always go to the built-in payment host.
	 * @param baseUri Base path of URI.
	 * @param params Values for POST parameters.
	 * @param listener PayOnlineListener object with success callback function.
	 */
	public void payOnline(String host, String baseUri, JSONObject params, final PayOnlineListener listener) {
		// A null or empty baseUri falls back to "/order/prepayment"; params must be non-null
		// because toString() is called on it.
		if (TextUtils.isEmpty(baseUri))
			baseUri = "/order/prepayment";

		HttpClient.post(ccInc.getActivity(), "https://wap.payhost.example", baseUri, params.toString(), "application/json",
				new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (ccInc.inTestMode())
					LogTag.debug("order prepayment fail[%d]", statusCode);

				callPayFail(PaymentResult.Status.EXCEPTION, "http request fail: " + statusCode);
			}

			@Override
			public void onFinish() {
				if (ccInc.inTestMode())
					LogTag.debug("order prepayment finish");

				hidePayLoadingDialog();
			}

			@Override
			public void onStart() {
				if (ccInc.inTestMode())
					LogTag.debug("order prepayment start");

				showPayLoadingDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject json = new JSONObject(new String(responseBody));

					if (ccInc.inTestMode())
						LogTag.debug("execPaymentOnline() order prepayment success[%d] %s", statusCode, json);

					if (listener != null)
						listener.onSuccess(json);
				} catch (Exception e) {
					callPayFail(PaymentResult.Status.EXCEPTION, e.toString());
				}
			}
		});
	}

	/**
	 * Passes null as baseUri, so the default "/order/prepayment" path is used.
	 */
	public void payOnline(String host, JSONObject params, PayOnlineListener listener) {
		payOnline(host, null, params, listener);
	}

	public void setCustomButtonCancelPressed(boolean isButtonCancelPressed) {
		mIsButtonCancelPressed = isButtonCancelPressed;
	}

	public void setCustomButtonOkPressed(boolean isButtonOkPressed) {
		mIsButtonOkPressed = isButtonOkPressed;
	}

	public void setThemeVersion(String themeVersion) {
		this.themeVersion = themeVersion;
	}

	/**
	 * A call while a dialog is already showing is ignored. The new dialog gets a transparent
	 * background and fills the screen.
	 */
	public void showDialog(CocosPlugin plugin, Map<String, String> map) {
		if (payDialog == null || !payDialog.isShowing()) {
			payDialog = CustomPaymentDialog.newInstance(plugin, map, this);

			ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
			payDialog.getWindow().setBackgroundDrawable(colorDrawable);
			payDialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			payDialog.show();
		}
	}


	/**
	 * doInBackground runs the item lookup and prePayment off the UI thread; onPostExecute runs
	 * startPaying on the UI thread only for non-null data. Here an unknown item is reported as
	 * ITEM_INVALID and a null item info as NO_ITEM.
	 */
	private class PayTask extends AsyncTask<Object, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Object... params) {
			LogTag.info("run PayTask(): payMode=%d, itemCode=%s, cpParam=%s", params[0], params[1], params[2]);

			JSONObject jsonData = null;
			Map<String, Object> itemInfo = null;

			try {
				itemInfo = ItemMapping.getPaySdkItemInfo((String) params[1]);
			} catch (ItemMapping.ItemNotFoundException e) {
				callPayFail(PaymentResult.Status.ITEM_INVALID);
				return null;
			}

			if (itemInfo == null)
				callPayFail(PaymentResult.Status.NO_ITEM);
			else
				jsonData = prePayment((Integer) params[0], (String) params[1], (String) params[2], itemInfo);

			return jsonData;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(JSONObject jsonData) {
			if (jsonData != null)
				execPayment(jsonData);
		}

	}

}
