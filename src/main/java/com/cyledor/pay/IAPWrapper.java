/*
 * Base for per-channel payment wrappers. getInstance reads the op type from ConfigParams, maps it
 * through classNameMap to a subclass name, creates that subclass by reflection and caches it in
 * the static instance. setActivity must come first, because runOnUiThread silently drops work
 * while _activity is null, including the constructor's creation of payHandler. A purchase goes
 * purchaseProduct, then the isEtype check, then both buyItem overloads on the UI thread.
 * Subclasses report outcomes with sendPayCallBack, which posts to EvenvHandle, which forwards them
 * to the IReult given to setIAPResult.
 */
package com.cyledor.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyledor.constants.ConfigParams;
import com.cyledor.util.Logger;

import java.util.HashMap;

public abstract class IAPWrapper {
	
	protected static boolean isUnityDevelop = true; //default is unity
	public interface InitCallBack {
		void onInitFinished();
	}

	/**
	 * SDK返回调用状态码
	 * 
	 */
	protected interface PayCallBackEmum {

		/** 出错回调 */
		public final static int ECallBackError = 0;

		/** 支付返回 */
		public final static int ECallBcakPayed = 1;

		/** 支付成功 */
		public final static int ECallBcakSuccess = 2;

		/** 支付失败 */
		public final static int ECallBackFaild = 3;

		/** 支付超时 */
		public final static int ECallBackTimeOut = 4;

		/** 支付被手动取消 */
		public final static int ECallBackCancel = 5;
		
		/** 退出应用 */
		public final static int ECallBackExitApp = 6;
	}

	public enum EPayType {
		ETypeCMCC, ETypeCUCC, ETypeCTCC, ETypeNO, ETypeError
	}

	/** 具体子类Wrapper实现 */
	public static IAPWrapper instance = null;

	/** 主Activity */
	public static Activity _activity = null;
	

	public static Activity getActivity() {
		return _activity;
	}


	/** 初始化回调及接口 */
	protected InitCallBack mInitCallBack;

	/** 支付回调处理 */
	protected EvenvHandle payHandler = null;

	/**
	 * unity 回调处理类
	 */
	class EvenvHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Object object = msg.obj;
			switch (msg.what) {
			case PayCallBackEmum.ECallBackError:
			case PayCallBackEmum.ECallBackFaild:
			case PayCallBackEmum.ECallBackTimeOut:{
				mIPayReult.purchaseFailed(object);
				Logger.i("ECallBackCancel");
				break;
			}
			case PayCallBackEmum.ECallBcakPayed:{
				Logger.i("已支付");
				break;
			}
			case PayCallBackEmum.ECallBcakSuccess:{
				Logger.i("ECallBcakSuccess");
				mIPayReult.purchaseSuccessful(object);
				break;
			}
			case PayCallBackEmum.ECallBackCancel:{
				Logger.i("ECallBackCancel");
				mIPayReult.purchaseCancel(object);
				break;
			}
			case PayCallBackEmum.ECallBackExitApp:{
				Logger.i("ECallBackExitApp");
				mIPayReult.exitApp(object);
				break;
			}
				
			}
		}

	};

	/**
	 * The Handler is built on the UI thread, so it binds to that thread's Looper, and
	 * handleMessage runs there whichever SDK thread calls sendPayCallBack.
	 */
	protected IAPWrapper() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (payHandler == null) {
					payHandler = new EvenvHandle();
				}
			}
		});
	}

	/**
	 * 发送回调
	 * 
	 * @param code
	 * @param object
	 */
	protected void sendPayCallBack(int code, Object object) {
		Message msg = new Message();
		msg.what = code;
		msg.obj = object;
		// Delivery is asynchronous: the IReult method runs later, on the UI thread. It needs
		// payHandler, which exists only after the constructor's posted Runnable has run.
		payHandler.sendMessage(msg);
	}

	/**
	 * 获取初始化所需要的opType
	 * 
	 * @return
	 */
	public String getOpType() {
		return ConfigParams.getInstance().getOpType();
	}

	/**
	 * 获取初始化所需要的指定平台得渠道Id
	 * 
	 * @return
	 */
	public String getChannelId() {
		// Fixed default; IAPValriZaWrapper returns the SDK's channel id instead.
		return "999999";
	}

	/**
	 * 指定平台的类型
	 * 
	 * @return
	 */
	public abstract int getPayType();

	/**
	 * Not synchronized. An op type with no mapping gives Class.forName a null name; the exception
	 * is caught and logged, null is returned, and the next call tries again. For example,
	 * "EDITON_MM" resolves to IAPValriZaWrapper.
	 */
	public static IAPWrapper getInstance() {
		if (instance == null) {
			// Rebuilt on every call until instance is set.
			initHashMap();
			String opType = ConfigParams.getInstance().getOpType();
			try {
				// newInstance needs a public no-argument constructor, and that constructor runs
				// IAPWrapper's constructor.
				instance = (IAPWrapper) Class.forName(
						classNameMap.get(opType)).newInstance();
			} catch (Exception e) {
				Logger.i("exception occur in getInstance()" + e.toString());
			}
		}

		return instance;
	}
	private static HashMap<String, String> classNameMap = null;

	/**
	 * Several op types share IAPValriZaWrapper. EDITON_NONE selects IAPEmptyWrapper, which fails
	 * every purchase.
	 */
	private static void initHashMap() {
		classNameMap = new HashMap<String, String>();
		classNameMap.put("EDITON_CMGC",
				"com.cyledor.pay.wrapper.IAPCMWrapper");
		classNameMap.put("EDITON_EGAME",
				"com.cyledor.pay.wrapper.IAPDXWrapper");
		classNameMap.put("EDITON_CU",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_MM",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_NONE",
				"com.cyledor.pay.wrapper.IAPEmptyWrapper");
		classNameMap.put("EDITON_ELRAVIK",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_COCO",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_BAIDU",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_UC",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_TUDOU",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_UCPAY",
				"com.cyledor.pay.wrapper.IAPUCPayWrapper");
		classNameMap.put("EDITON_WIFI",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
		classNameMap.put("EDITON_SOHU",
				"com.cyledor.pay.wrapper.IAPValriZaWrapper");
	}

	public static void setActivity(Activity activity) {
		_activity = activity;
	}

	/**
	 * 初始化
	 */
	public void payInit() {
		Logger.i("payInit");
		runOnUiThread(new Runnable() {
			public void run() {
				init();
			}
		});
	}

	/**
	 * SDK 初始化操作
	 */
	public abstract void init();

	/**
	 * 支付
	 * 
	 * @param orderID
	 *            订单号
	 * @param itemId
	 *            商品Id
	 * @param proudctName
	 *            商品名字
	 * @param productPrice
	 *            商品价钱
	 */
	public void purchaseProduct(final String orderID,
			final String itemId, final String proudctName,
			final String productPrice) {
		// getCyledorChargeID throws for an item id missing from the IAP table, so an unknown item
		// fails here, before the isEtype check.
		Logger.i("orderID:"+orderID+"itemId:"+itemId+"cyledorPayId:"+IAP.getCyledorChargeID(itemId));
		if (!isEtype()) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// Both overloads run for one purchase, and the base versions are empty.
				// IAPEmptyWrapper and IAPValriZaWrapper override only the two-argument form; a
				// subclass that overrode both would charge twice.
				buyItem(orderID, itemId);
				buyItem(orderID, itemId, proudctName, productPrice);
			}
		});
	}

	/**
	 * 处理时候支持暂停音乐
	 * @return
	 */
	public boolean isSound(){
		return true;
	}
	/**
	 * 是否是计费
	 * 
	 * @return
	 */
	public abstract boolean isEtype();

	/**
	 * 计费实现方法
	 * 
	 * @param orderID
	 * @param itemId
	 * @param proudctName
	 * @param productPrice
	 */
	public void buyItem(String orderID, String itemId, String proudctName,
			String productPrice) {

	}

	/**
	 * 计费实现方法
	 * 
	 * @param orderID
	 * @param itemId
	 */
	public void buyItem(String orderID, String itemId) {

	}
	public void buyItem(String orderID) {

	}
	public void getMoreGame(){
		Log.e("moregame", "moregame4");
	}

	/**
	 * 执行在UI线程
	 */
	protected void runOnUiThread(Runnable run) {
		// With no activity set, the Runnable is discarded and no error is raised.
		if (_activity != null) {
			_activity.runOnUiThread(run);
		}
	}

	/**
	 * Activity中的onActivityResult 回调进来处理一些东西
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * 退出游戏，给计费做一个游戏退出的处理
	 */
	public void exitGame() {

	}
	public void setInitCallBack(InitCallBack initcallBack) {
		this.mInitCallBack = initcallBack;
	}

	/**
	 * Static, so the result target is shared by every wrapper instance.
	 */
	private static IReult mIPayReult = null;

	/**
	 * 设置支付回调的对象
	 */
	public static void setIAPResult(IReult result) {
		mIPayReult = result;
	}

}
