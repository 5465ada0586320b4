/*
 * Sends game analytics to the CCAnalyse SDK: payments go to CCPayment, level progress to
 * CCMission, item purchases and uses to CCPurchase, rewards to CCVirtualCurrency and logins to
 * CCAccount. Methods taking JSON read fixed keys with getString and catch every exception. A
 * missing key or a non-numeric value therefore only prints a stack trace, and nothing is reported.
 * init, startSession, stopSession and setAccount rely on the static activity set through
 * AnalyticsWrapper.setActivity.
 */
package com.cyledor.analytics;

import com.cyledor.util.Logger;
import com.coco.CCAnalyse;
import com.coco.analyse.game.CCAccount;
import com.coco.analyse.game.CCMission;
import com.coco.analyse.game.CCPayment;
import com.coco.analyse.game.CCPurchase;
import com.coco.analyse.game.CCVirtualCurrency;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AnalyticsBI extends AnalyticsWrapper {
	/**
	 * Mirrors the last setDebugMode value; the SDK flag is set in the same call.
	 */
	public boolean isDebug=false;

	@Override
	public void charge(JSONObject payinfo, boolean status) {
		// getString throws for a missing key and Double.valueOf throws for a non-numeric amount.
		// Both land in the catch, so no request is recorded.
		try {
			String orderid = payinfo.getString("Order_Id");
			String product_name = payinfo.getString("Product_Name");
			String currency_amount = payinfo.getString("Currency_Amount");
			String currency_type = payinfo
					.getString("Currency_Type");
			String payment_type = payinfo.getString("Payment_Type");
			String virtual_currency_amount = payinfo
					.getString("Virtual_Currency_Amount");

			if (orderid == null || product_name == null
					|| currency_amount == null
					|| virtual_currency_amount == null
					|| currency_type == null || payment_type == null) {
				Logger.e("something is null ");
			} else {
				// The amount is multiplied by 100, so "12.5" is sent as 1250.0. A true status
				// also records the charge as a success.
				CCPayment.onChargeRequest(orderid, product_name,
						Double.valueOf(currency_amount) * 100, currency_type,
						Double.valueOf(virtual_currency_amount), payment_type);
				if (status) {
					CCPayment.onChargeSuccess(orderid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void failLevel(Map<String, String> params) {
		Logger.d("failLevel Level_Id=>" + params.get("Level_Id")
				+ "|Fail_Reason=>" + params.get("Fail_Reason") + " invoked!");
		CCMission.onMissionFailed(params.get("Level_Id"),
				params.get("Fail_Reason"));
	}

	@Override
	public void finishLevel(String levelid) {
		Logger.d("finishLevel  " + levelid + "invoked!");
		CCMission.onMissionCompleted(levelid);

	}

	@Override
	public void init(String channelId, String appid) {
		// Uses the static activity, so setActivity must have run first.
		CCAnalyse.init(mActivity, appid, channelId);
	}

	@Override
	public void logError(String errorid, String errormsg) {
		Logger.d("logError(" + errorid.toString() + "," + errormsg.toString()
				+ ")invoked!");
	}

	@Override
	public void logEvent(String eventid) {
		Logger.d("logEvent(" + eventid.toString() + ") invoked!");
		CCAnalyse.onEvent(eventid, false);
	}

	@Override
	public void logEvent(String eventid, Hashtable<String, String> paramters) {
		Logger.d("logEvent(" + eventid.toString() + paramters.toString()
				+ " )invoked!");

		// Copies every Hashtable entry into a HashMap before passing it to onEvent.
		Map<String, String> map = new HashMap<String, String>();
		Set<String> keys = paramters.keySet();
		for (String key : keys) {
			map.put(key, paramters.get(key));
		}

		CCAnalyse.onEvent(eventid, map, false);
	}

	@Override
	public void logTimedEventBegin(String eventid) {
		Logger.d("logTimedEventBegin " + eventid.toString() + "invoked!");
		CCAnalyse.onEventBegin(eventid, false);
	}

	@Override
	public void logTimedEventEnd(String eventid) {
		Logger.d("logTimedEventEnd  " + eventid.toString() + "invoked!");
		CCAnalyse.onEventEnd(eventid);
	}

	@Override
	public void onChargeFail(Map<String, String> failmsg) {
		Logger.d("onChargeFail(Order_Id=>" + failmsg.get("Order_Id")
				+ "|Fail_Reason=>" + failmsg.get("Fail_Reason") + ")invoked!");
		CCPayment.onChargeFailed(failmsg.get("Order_Id"),
				failmsg.get("Fail_Reason"));
	}

	@Override
	public void onChargeOnlySuccess(JSONObject payinfo) {
		Logger.d("pay  " + payinfo.toString() + "invoked!");
		charge(payinfo, true);
	}

	@Override
	public void onChargeRequest(JSONObject payinfo) {
		Logger.d("onChargeRequest  " + payinfo.toString() + "invoked!");
		charge(payinfo, false);
	}

	@Override
	public void onChargeSuccess(String orderid) {
		Logger.d("onChargeSuccess(" + orderid.toString() + ")invoked!");
		CCPayment.onChargeSuccess(orderid);
	}

	@Override
	public void onPurchase(JSONObject purchaseinfo) {
		Logger.d("onPurchase(" + purchaseinfo.toString() + ")invoked!");
		try {
			String item_id = purchaseinfo.getString("Item_Id");
			String item_type = purchaseinfo.getString("Item_Type");
			String item_count = purchaseinfo.getString("Item_Count");
			String currency_amount = purchaseinfo.getString("Vitural_Currency");
			String currency_type = purchaseinfo.getString("Currency_Type");

			if (item_id == null || item_id == null || item_id == null
					|| currency_amount == null || currency_type == null) {
				Logger.e("something is null ");
			} else {
				int ppus = (int)(Integer
						.valueOf(item_count) * Double.valueOf(currency_amount));
				CCPurchase.onPurchase(item_id, Integer.valueOf(item_count),
						Double.valueOf(currency_amount));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReward(JSONObject rewardinfo) {
		Logger.d("onReward(" + rewardinfo.toString() + ")invoked!");
		try {
			String item_id = rewardinfo.getString("Item_Id");
			String item_type = rewardinfo.getString("Item_Type");
			String item_count = rewardinfo.getString("Item_Count");
			String use_reason = rewardinfo.getString("Use_Reason");

			if (item_id == null || item_type == null || item_count == null
					|| item_count == null || use_reason == null) {
				Logger.e("something is null ");
			} else {
				CCVirtualCurrency.onReward(Double.valueOf(item_count),
						use_reason, item_type);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUse(JSONObject purchaseinfo) {
		Logger.d("onUse(" + purchaseinfo.toString() + ")invoked!");
		try {
			String item_id = purchaseinfo.getString("Item_Id");
			String item_type = purchaseinfo.getString("Item_Type");
			String item_count = purchaseinfo.getString("Item_Count");
			String use_reason = purchaseinfo.getString("Use_Reason");

			if (item_id == null || item_type == null || item_count == null
					|| use_reason == null) {
				Logger.e("something is null ");
			} else {
				CCPurchase.onUse(item_id,
						Integer.valueOf(item_count));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setAccount(final String account) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String paramStringArray[] = account.split("&");
				HashMap<String, String> hashMap = new HashMap<String, String>();
				for (String kv : paramStringArray) {
					// A pair is kept only when splitting on '=' gives exactly two parts.
					// "Server_Id=s1" is kept. "a=b=c" gives three parts and "Account_Name=" gives
					// one (the trailing empty part is removed), so both are dropped.
					String kv_array[] = kv.split("=");
					if (kv_array.length == 2) {
						hashMap.put(kv_array[0], kv_array[1]);
					}
				}

				final JSONObject params = new JSONObject(
						hashMap);
				// With these defaults, input lacking Account_Operate logs in.
				// "Account_Id=42&Account_Level=5" creates account 42 at level 5 with an empty name
				// and server, then calls accountLogin.
				String id = "1";
				String name = "";
				String level = "1";
				String operate = "0";
				String strServer_id = "";

				try {
					// id = "1",name = "",level = "1",operate = "0"
					if (params.has("Account_Id")) {
						id = params.getString("Account_Id");
					}

					if (params.has("Account_Name")) {
						name = params.getString("Account_Name");
					}

					if (params.has("Account_Level")) {
						level = params.getString("Account_Level");
					}

					if (params.has("Account_Operate")) {
						operate = params.getString("Account_Operate");
					}

					if (params.has("Server_Id")) {
						strServer_id = params.getString("Server_Id");
					}

					if (id == null || name == null || level == null
							|| operate == null || strServer_id == null) {
						Logger.e("something is null ");
					}

					Logger.d("setAccount  " + params.toString() + "invoked!");
					Logger.d("BI  id:" + id + "name:" + name + "level:"
							+ level + "strServer_id:" + strServer_id
							+ "operate:" + operate);
					CCAccount account = CCAccount.createAccount(id);
					account.setName(name);
					// A non-numeric level throws here, before login or logout, and the catch drops
					// the whole update.
					account.setLevel(Integer.valueOf(level));
					account.setGameServer(strServer_id);
					account.setAccountType("");

					// Operate 0 logs the account in and 1 logs out, falling through to the default
					// break. Any other number makes no login or logout call.
					switch (Integer.valueOf(operate)) {
					case ACCOUNT_OPERATE_LOGIN: {
						CCAccount.accountLogin(account);
						break;
					}

					case ACCOUNT_OPERATE_LOGOUT:
						CCAccount.accountLogout();

					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
	}

	@Override
	public void setCaptureUncaughtException(boolean isCatch) {
		Logger.d("BI no support setCaptureUncaughtException");
	}

	@Override
	public void setDebugMode(boolean debugEnabled) {
		isDebug=debugEnabled;
		CCAnalyse.setDebugMode(debugEnabled);
	}

	@Override
	public void setSessionContinueMillis(int miliseocnds) {
		Logger.d("BI no support setSessionContinueMillis");
	}

	@Override
	public void startLevel(Map<String, String> matchstarinfo) {
		Logger.d("startLevel  " + matchstarinfo.get("Level_Id") + "invoked!");
		CCMission.onMissionBegin(matchstarinfo.get("Level_Id"));
	}

	@Override
	public void startSession() {
		Logger.d("startSession invoked!");
		CCAnalyse.onResume(mActivity);

	}

	@Override
	public void stopSession() {
		Logger.d("stopSession invoked!");
		CCAnalyse.onPause(mActivity);
	}

}
