/*
 * Supplies a no-op AnalyticsWrapper in which every method body is empty, so analytics calls from
 * the game are accepted and dropped.
 */
package com.cyledor.analytics;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * AnalyticsWrapper.getInstance creates the class named by ConfigParams' analytic type through
 * reflection, so this class needs the public no-argument constructor Java gives it by default.
 * Naming it in the config turns analytics off without touching callers.
 */
public class AnalyticsEmpty extends AnalyticsWrapper {

	@Override
	public void charge(JSONObject payinfo, boolean status) {

	}

	@Override
	public void failLevel(Map<String, String> matchoverinfo) {

	}

	@Override
	public void finishLevel(String levelid) {

	}

	@Override
	public void init(String channelId,String appid) {

	}

	@Override
	public void logError(String errorid, String errormsg) {

	}

	@Override
	public void logEvent(String eventid) {

	}

	@Override
	public void logEvent(String eventid, Hashtable<String, String> paramters) {

	}

	@Override
	public void logTimedEventBegin(String eventid) {

	}

	@Override
	public void logTimedEventEnd(String eventid) {

	}

	@Override
	public void onChargeFail(Map<String, String> failmsg) {

	}

	@Override
	public void onChargeOnlySuccess(JSONObject payinfo) {

	}

	@Override
	public void onChargeRequest(JSONObject payinfo) {

	}

	@Override
	public void onChargeSuccess(String orderid) {

	}

	@Override
	public void onPurchase(JSONObject purchaseinfo) {

	}

	@Override
	public void onReward(JSONObject rewardinfo) {

	}

	@Override
	public void onUse(JSONObject purchaseinfo) {

	}

	@Override
	public void setAccount(String account) {

	}

	@Override
	public void setCaptureUncaughtException(boolean isCatch) {

	}

	@Override
	public void setDebugMode(boolean isDebug) {

	}

	@Override
	public void setSessionContinueMillis(int miliseocnds) {

	}

	@Override
	public void startLevel(Map<String, String> matchstarinfo) {

	}

	@Override
	public void startSession() {

	}

	@Override
	public void stopSession() {

	}

}
