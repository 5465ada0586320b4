/*
 * Gathers app, device, SIM, global and payment details into JSON for upload. The constructor
 * builds one info object of each kind. getBody nests the global, app, device and sim objects under
 * those keys, and getUpLoadInfo adds a log array holding one payment record. Each value passes
 * through getSafedValue and is stored under a fixed numeric key, with keys grouped by section. The
 * JSON is rebuilt from the info objects on every call, and the *Impl getters return those same
 * instances.
 */
package com.valriza;

import android.text.TextUtils;

import com.valriza.framework.CocosInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogCollector {
	private AppInfo appInfo;
	private DeviceInfo deviceInfo;
	private GlobalInfo globalInfo;
	private SimInfo simInfo;
	private PayInfo payInfo;

	/**
	 * Device and SIM info are built from the activity; global, app and pay info are built from the
	 * interface itself.
	 */
	public LogCollector(CocosInterface cocosInterface) {
		LogTag.info("create LogCollector");
		globalInfo = new GlobalInfo(cocosInterface);
		deviceInfo = new DeviceInfo(cocosInterface.getActivity());
		appInfo = new AppInfo(cocosInterface);
		simInfo = new SimInfo(cocosInterface.getActivity());
		payInfo = new PayInfo(cocosInterface);
	}

	/**
	 * Keys 20 to 25, each value read from appInfo on every call.
	 */
	private JSONObject getAppInfo() throws JSONException {
		JSONObject appObject = new JSONObject();
		Config.putJsonDataSafed(appObject, "20", getSafedValue(appInfo.getAppID()));
		Config.putJsonDataSafed(appObject, "21", getSafedValue(appInfo.getSDKVer()));
		Config.putJsonDataSafed(appObject, "22", getSafedValue(appInfo.getAppName()));
		Config.putJsonDataSafed(appObject, "23", getSafedValue(appInfo.getAppVer()));
		Config.putJsonDataSafed(appObject, "24", getSafedValue(appInfo.getPackgeName()));
		Config.putJsonDataSafed(appObject, "25", getSafedValue(appInfo.getAppChannel()));
		return appObject;
	}

	/**
	 * Keys 40 to 47, read from deviceInfo.
	 */
	private JSONObject getDeviceInfo() throws JSONException {
		JSONObject deviceObject = new JSONObject();
		Config.putJsonDataSafed(deviceObject, "40", getSafedValue(deviceInfo.getAndroidID()));
		Config.putJsonDataSafed(deviceObject, "41", getSafedValue(deviceInfo.getOSVer()));
		Config.putJsonDataSafed(deviceObject, "42", getSafedValue(deviceInfo.getDeviceName()));
		Config.putJsonDataSafed(deviceObject, "43", getSafedValue(deviceInfo.getImei()));
		Config.putJsonDataSafed(deviceObject, "44", getSafedValue(deviceInfo.getMac()));
		Config.putJsonDataSafed(deviceObject, "45", getSafedValue(deviceInfo.getRootStatus()));
		Config.putJsonDataSafed(deviceObject, "46", getSafedValue(deviceInfo.getManufacturer()));
		Config.putJsonDataSafed(deviceObject, "47", getSafedValue(deviceInfo.getModel()));
		return deviceObject;
	}

	/**
	 * Keys 2 to 4, read from globalInfo.
	 */
	private JSONObject getGlobalInfo() throws JSONException {
		JSONObject globalObject = new JSONObject();
		Config.putJsonDataSafed(globalObject, "2", getSafedValue(globalInfo.getUID()));
		Config.putJsonDataSafed(globalObject, "3", getSafedValue(globalInfo.getSDKSig()));
		Config.putJsonDataSafed(globalObject, "4", getSafedValue(globalInfo.getUIDGenTime()));
		return globalObject;
	}

	/**
	 * Wraps a single record in an array; the keys run from 80 to 97, with 85 and 89 unused.
	 */
	private JSONArray getPayInfo() throws JSONException {
		JSONArray logArr = new JSONArray();
		JSONObject logObject = new JSONObject();
		Config.putJsonDataSafed(logObject, "80", getSafedValue(payInfo.getRecordTime()));
		Config.putJsonDataSafed(logObject, "81", getSafedValue(payInfo.getRecordNetStatus()));
		Config.putJsonDataSafed(logObject, "82", getSafedValue(payInfo.getPayTime()));
		Config.putJsonDataSafed(logObject, "83", getSafedValue(payInfo.getOrderId()));
		Config.putJsonDataSafed(logObject, "84", getSafedValue(payInfo.getItemCode()));
		Config.putJsonDataSafed(logObject, "86", getSafedValue(payInfo.getPayResult()));
		Config.putJsonDataSafed(logObject, "87", getSafedValue(payInfo.getPayResultParam()));
		Config.putJsonDataSafed(logObject, "88", getSafedValue(payInfo.getPayResultTime()));
		Config.putJsonDataSafed(logObject, "90", getSafedValue(payInfo.getMonthly()));
		Config.putJsonDataSafed(logObject, "91", getSafedValue(payInfo.getPayType()));
		Config.putJsonDataSafed(logObject, "92", getSafedValue(payInfo.getChannel()));
		Config.putJsonDataSafed(logObject, "93", getSafedValue(payInfo.getPayChannel()));
		Config.putJsonDataSafed(logObject, "94", getSafedValue(payInfo.getPayOkButtonStatus()));
		Config.putJsonDataSafed(logObject, "95", getSafedValue(payInfo.getPayCancelButtonStatus()));
		Config.putJsonDataSafed(logObject, "96", getSafedValue(payInfo.getCustomThemeVersion()));
		Config.putJsonDataSafed(logObject, "97", getSafedValue(payInfo.getCustomOrderId()));
		logArr.put(logObject);
		return logArr;
	}

	/**
	 * Maps null and empty strings to "", so every value handed to putJsonDataSafed is non-null.
	 */
	private String getSafedValue(String value) {
		String safedValue = "";
		if (!TextUtils.isEmpty(value)) {
			safedValue = value;
		}
		return safedValue;
	}

	/**
	 * Keys 60 to 72, read from simInfo.
	 */
	private JSONObject getSimInfo() throws JSONException {
		JSONObject simObject = new JSONObject();
		Config.putJsonDataSafed(simObject, "60", getSafedValue(simInfo.getSimType()));
		Config.putJsonDataSafed(simObject, "61", getSafedValue(simInfo.getNetType()));
		Config.putJsonDataSafed(simObject, "62", getSafedValue(simInfo.getIccId()));
		Config.putJsonDataSafed(simObject, "63", getSafedValue(simInfo.getImsi()));
		Config.putJsonDataSafed(simObject, "64", getSafedValue(simInfo.getRoam()));
		Config.putJsonDataSafed(simObject, "65", getSafedValue(simInfo.getCountryCode()));
		Config.putJsonDataSafed(simObject, "66", getSafedValue(simInfo.getProvinceCode()));
		Config.putJsonDataSafed(simObject, "67", getSafedValue(simInfo.getCid()));
		Config.putJsonDataSafed(simObject, "68", getSafedValue(simInfo.getLac()));
		Config.putJsonDataSafed(simObject, "69", getSafedValue(simInfo.getMcc()));
		Config.putJsonDataSafed(simObject, "70", getSafedValue(simInfo.getMnc()));
		Config.putJsonDataSafed(simObject, "71", getSafedValue(simInfo.getLat()));
		Config.putJsonDataSafed(simObject, "72", getSafedValue(simInfo.getLon()));
		return simObject;
	}

	public AppInfo getAppInfoImpl() {
		return appInfo;
	}

	/**
	 * putOpt skips null values, though each section passed here is a newly built object.
	 */
	public JSONObject getBody() throws JSONException {
		JSONObject body = new JSONObject();
		body.putOpt("global", getGlobalInfo());
		body.putOpt("app", getAppInfo());
		body.putOpt("device", getDeviceInfo());
		body.putOpt("sim", getSimInfo());
		return body;
	}

	public DeviceInfo getDeviceInfoImpl() {
		return deviceInfo;
	}

	public GlobalInfo getGlobalInfoImpl() {
		return globalInfo;
	}

	public PayInfo getPayInfoImpl() {
		return payInfo;
	}

	public SimInfo getSimInfoImpl() {
		return simInfo;
	}

	/**
	 * Calls getBody afresh and then adds the pay log, so the payload reflects the info objects'
	 * current values.
	 */
	public JSONObject getUpLoadInfo() throws JSONException {
		JSONObject body = getBody();
		body.putOpt("log", getPayInfo());
		return body;
	}
}
