/*
 * Defines the analytics interface the game calls and picks its one implementation at run time.
 * getInstance reads a class name from ConfigParams, creates that class by reflection on first use
 * and caches it in a static field. Every later call returns the same object. Implementations share
 * a static activity, which setActivity must supply before any method that needs it.
 */
package com.cyledor.analytics;

import android.app.Activity;

import com.cyledor.constants.ConfigParams;
import com.cyledor.util.Logger;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class AnalyticsWrapper {	
	/**
	 * These are the Account_Operate values in setAccount: 0 logs in and 1 logs out.
	 */
	public static final int ACCOUNT_OPERATE_LOGIN = 0;
	public static final int ACCOUNT_OPERATE_LOGOUT = 1;
	
	/**
	 * Stays null if class lookup or construction fails. getInstance then returns null and tries
	 * again on the next call.
	 */
	public static AnalyticsWrapper instance = null;
	protected static Activity mActivity = null;

	public static AnalyticsWrapper getInstance() {
		if (instance == null) {
			ConfigParams params = ConfigParams.getInstance();
			String analytics = params.getAnalyticType();
			try {
				// The configured name must be a fully qualified AnalyticsWrapper subclass with a
				// public no-argument constructor. Otherwise the exception is logged, and a
				// ClassCastException from the cast is caught the same way.
				Class clazz = Class.forName(analytics);
				instance = (AnalyticsWrapper)clazz.newInstance();
			} catch (Exception e) {
				Logger.i("exception occur in getInstance()"+e.toString());
			}
		}
		return instance;
	}
	
	//set current activity before call AnalyticsWrapper method
	public static void setActivity(Activity act) {
		mActivity = act;
	}
	
	public abstract void init(String channelId, String appid);
	
	/**
	 * set profile
	 * @param accountInfo "key=value" pairs joined by '&', with the keys
	 * Account_Id, Account_Name, Account_Level, Account_Operate and Server_Id
	 */
	public abstract void setAccount(String accountInfo);
	
	public abstract void onPurchase(JSONObject purchaseInfo);
	
	public abstract void onUse(JSONObject purchaseInfo);
	
	public abstract void onReward(JSONObject rewardInfo);
	
	/**
	 * customer event tracker
	 * @param eventid
	 */
	public abstract void logEvent(String eventid);
	
	/**
	 * customer event tracker
	 * @param eventId
	 */
	public abstract void logEvent(String eventId, Hashtable<String, String> kvParams);
	
	public abstract void startSession();
		
	public abstract void stopSession();
	
	/**
	 * Optional.
	 */
	public abstract void setSessionContinueMillis(int miliseocnds);
	
	public abstract void setCaptureUncaughtException(boolean enabled);
	
	public abstract void setDebugMode(boolean debugEnabled);
	
	/**
	 * trace Error
	 * @param errorId explain the error scene
	 * @param message explain the error message
	 */
	public abstract void logError(String errorId, String message);
	
	public abstract void startLevel(Map<String, String> levelInfo);
	
	public abstract void failLevel(Map<String, String> levelInfo);
	
	public abstract void finishLevel(String levelId);
	
	public abstract void logTimedEventBegin(String eventId);
	
	public abstract void logTimedEventEnd(String eventId);
	
	public abstract void onChargeRequest(JSONObject chargeRequest);
	
	public abstract void onChargeOnlySuccess(JSONObject chargeRequest);
	
	public abstract void onChargeSuccess(String orderId);
	
	public abstract void onChargeFail(Map<String, String> reason);

	public abstract void charge(JSONObject purchaseInfo, boolean isInApp);

}
