/*
 * Runs an in-app purchase through a third-party payment SDK whose state lives in the TXMSDKWrapper
 * singleton. Construction starts SDK setup with the shared parameters. payForProduct makes sure a
 * user is logged in, then asks the order service for an order id and the user's current balance.
 * payInSDK charges only the shortfall through the SDK, or reports success straight away when the
 * balance already covers the order. Results reach the caller through payResult, and signed
 * notifications go to the payment server built by getNotifyInfo.
 */
package com.elravik.framework;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.elravik.Util.SdkHttpListener;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBackPro;
import com.tencent.unipay.plugsdk.UnipayResponse;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineTXMSDK implements InterfaceIAP{
	private static final String LOG_TAG = "IAPTXMSDK";
	/**
	 * Sent as order_type with every order request from getPayOrderId.
	 */
	private static final String ORDER_TYPE = "165";
	/**
	 * Not used directly; getNotifyInfo passes it through IAPWrapper.replaceNotifyURL and stores
	 * the result as server_url.
	 */
	private String notifyUrl = "http://pay.payservice.example/v5/TXMSDKPayNotice/payNotice/";
	private Context mContext = null;
	private InterfaceIAP mAdapter = null;
	/**
	 * Set from the order response in getPayOrderId and read later by getNotifyInfo, so a
	 * notification carries the id of the latest order.
	 */
	private String mOrderId = "";
	/**
	 * Balance the order service reported; payInSDK subtracts it from the order amount, and the
	 * callback path adds it to the SDK's saved amount.
	 */
	private int mBalance = 0;
	private float mMoney = 0;

	public IAPOnlineTXMSDK(Context context) {
		mContext = context;
		// Assigned before configDeveloperInfo, because the init runnable passes mAdapter to
		// initSDK and payResult reports through it.
		mAdapter = this;
		configDeveloperInfo(PluginHelper.getParamsInfo());
	}
	
	@Override
	public String getOrderId(){
		return mOrderId;
	}
	
	@Override
	public String getPluginId(){
		LogD("getPluginId() invoked!");
		return TXMSDKWrapper.getInstance().getPluginId();
	}
	
	@Override
	public String getPluginVersion(){
		LogD("getPluginVersion() invoked!");
		return TXMSDKWrapper.getInstance().getPluginVersion();
	}
	
	@Override
	public String getSDKVersion(){
		LogD("getSDKVersion() invoked!");
		return TXMSDKWrapper.getInstance().getSDKVersion();
	}
	
	@Override
	public void payForProduct(final Hashtable<String, String> productInfo) {
		LogD("payForProduct(" + productInfo.toString() + ")invoked!");

		// The checks and the login run on the main thread; payment continues only once
		// getPayOrderId is reached, either directly or from the login callback.
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(!TXMSDKWrapper.getInstance().isInited()){
					payResult(1,"init fail");
				}
				if(!PluginHelper.networkReachable(mContext)){
					payResult(3, "Network not available!");
				}else{
					if(TXMSDKWrapper.getInstance().isLogined()){
						//已经登录
						getPayOrderId(productInfo);
					}else{
						//未登录
						TXMSDKWrapper.getInstance().userLogin(new ILoginCallback() {
							
							@Override
							public void onSuccessed(int result, String info) {
								getPayOrderId(productInfo);
							}
							
							@Override
							public void onFailed(int result, String msg) {
								payResult(1,"login fail,msg:"+msg);
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
	}

	/**
	 * Init is queued on the main thread, so its outcome arrives later as payResult 5 on success or
	 * 6 on failure, not as a return value.
	 */
	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");
		
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(TXMSDKWrapper.getInstance().initSDK(mContext, cpInfo, mAdapter)){
					payResult(5, "initSDK true");
				}else{
					payResult(6, "initSDK false");
				}
			}
		});
	}
	
	//获取计费点对应的商户订单号
	private void getPayOrderId(final Hashtable<String, String> productInfo){  
		// Builds the order request from the product info and the SDK user id; a null result is
		// reported as code 4 and nothing is sent.
		final Hashtable<String, String> orderInfo = IAPWrapper.getOrderInfo(productInfo,TXMSDKWrapper.getInstance().getUserID());
		if(orderInfo == null){
			payResult(4,"something is null");
		}else{
			orderInfo.put("order_type",ORDER_TYPE);
			orderInfo.put("plugin_id", getPluginId());
			if(!TXMSDKWrapper.getInstance().getExtParams(orderInfo)){
				payResult(1,"getExtParams is false");
			}
			LogD("orderInfo:"+orderInfo.toString());
			// On an ok status with ext "0", this stores the order id and balance, then calls
			// payInSDK. Any other status or ext, a JSON error or an HTTP error is reported as code
			// 1.
			IAPWrapper.getPayOrderId(mContext, orderInfo, new SdkHttpListener() {

				@Override
				public void onResponse(String response) {
					LogD("getPayOrderId onResponse:"+response);
					try{
						JSONObject jsonObject = new JSONObject(response);
						String status = jsonObject.getString("status");
						if(status!=null && status.equals("ok")){
							JSONObject data = jsonObject.getJSONObject("data");
							mOrderId = data.getString("order_id");
							JSONObject expand = data.getJSONObject("order_expand");
							if(expand.getString("ext").equals("0")){
								mBalance = Integer.parseInt(expand.getString("balance"));
								payInSDK(productInfo);
							}else{
								payResult(1,"getPayOrderId: get balance fail");
							}
						}else{
							payResult(1,"status error");
						}
					}catch(JSONException e){
						LogE("getPayOrderId response error", e);
						payResult(1,"getPayOrderId response error");
					}
				}

				@Override
				public void onError() {
					payResult(1,"getPayOrderId onError");
				}
			});
		}
	}
	
	//在SDK中计费，由官方计费面板自己处理
	private void payInSDK(final Hashtable<String, String> productInfo){
		try{
			String strPrice = productInfo.get("Product_Price");//获取计费点的价格
			String strCount = productInfo.get("Product_Count");
			float price = Float.parseFloat(strPrice);
			float count = Float.parseFloat(strCount);
			mMoney = price * count;
			
			// The order amount in SDK units is the rate times the money, truncated by the int cast
			// and raised to at least 1. For example, a price of 6, a count of 2 and a rate of 10
			// give 120, while a product of 0.05 gives 0, which becomes 1.
			int orderNum = (int)(TXMSDKWrapper.getInstance().getmRate()*mMoney);
			if(orderNum<1){
				orderNum = 1;
			}
			// With orderNum 120 and a balance of 50, num is 70 and the SDK is asked for 70. With a
			// balance of 200, num is -80, so no SDK charge is made.
			final int num = orderNum-mBalance;//剩余需要充值的元宝
			LogD("payment num="+num);
			if(num>0){
				PluginWrapper.runOnMainThread(new Runnable() {
					
					@Override
					public void run() {
						TXMSDKWrapper.getInstance().payInSDK(num);//在SDK中计费
					}
				});
			}else{
				// The balance already covers the order, so the server is told directly with
				// txmsdk_is_payment false, and its reply decides the result.
				notifyElraVikServer(orderNum);//直接通知计费成功
			}
			
		}catch(Exception e){
			LogE("payInSDK error",e);
			payResult(1,"payInSDK error");
		}
	}
	
	protected void LogE(String msg, Exception e) {
		if (null == e) {
			PluginHelper.LogE(LOG_TAG, msg);
		} else {
			PluginHelper.LogE(LOG_TAG, msg, e);
		}
	}

	protected void LogD(String msg) {
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}
	
	/**
	 * Every outcome passes through here to IAPWrapper.onPayResult. Code 0 marks success, 1
	 * failure, 3 no network, 4 missing order info, and 5 or 6 the init result.
	 */
	public void payResult(int ret, String msg) {
		LogD("payResult( " + ret + ", " + msg + ") invoked!");
		IAPWrapper.onPayResult(mAdapter, ret,msg);
	}
	
	//支付回调
	public IUnipayServiceCallBackPro getSDKIAPCallback(){
		// Returns a new callback object on each call; the caller hands it to the SDK to receive
		// payment results.
		IUnipayServiceCallBackPro callback = new IUnipayServiceCallBackPro() {
			@Override
			public IBinder asBinder() {
				LogD("asBinder()");
				return null;
			}

			@Override
			public void UnipayCallBack(UnipayResponse response)
					throws RemoteException {
				int resultCode = response.resultCode;
				int payChannel = response.payChannel;
				int payState = response.payState;
				int provideState = response.provideState;
				int saveNum = response.realSaveNum;
				String resultMsg = response.resultMsg;
				String extendInfo = response.extendInfo;
				LogD("UnipayCallBack:resultCode="+resultCode+",payChannel="+payChannel+",payState="+payState
						+",provideState="+provideState+",saveNum="+saveNum+",resultMsg="+resultMsg
						+",extendInfo="+extendInfo);
				// The server is notified of every SDK response before the result code is mapped,
				// whether the payment succeeded or not.
				notifyElraVikServer(resultCode,payChannel,payState,provideState,saveNum,resultMsg,extendInfo);
				// resultCode -1 or -2 maps to 1 and resultCode 2 maps to 2. resultCode 0 depends
				// on payState: 0 or -1 maps to 0, 1 maps to 2, and any other value maps to 1.
				// Every other resultCode maps to 1.
				switch (resultCode) {
				case -1:
				case -2:
					payResult(1,"resultCode:"+resultCode+" Msg:"+resultMsg);
					break;
				case 0:
					switch (payState) {
					case 0:
					case -1:
						payResult(0,"payState:"+payState+" Msg:"+resultMsg);
						break;
					case 1:
						payResult(2,"payState:"+payState+" Msg:"+resultMsg);
						break;
					case 2:
						payResult(1,"payState:"+payState+" Msg:"+resultMsg);
						break;
					default:
						payResult(1,"payState:"+payState+" Msg:"+resultMsg);
						break;
					}
					break;
				case 2:
					payResult(2,"resultCode:"+resultCode+" Msg:"+resultMsg);
					break;
				default:
					payResult(1,"resultCode:"+resultCode+" Msg:"+resultMsg);
					break;
				}
			}

			@Override
			public void UnipayNeedLogin() throws RemoteException {
				payResult(1,"UnipayNeedLogin");
			}
		};
		return callback;
	}
	
	//整合需要返回到cp的参数，并通知anysdk server支付结果
	protected void notifyElraVikServer(int resultCode,int payChannel,int payState,
			int provideState,int saveNum,String resultMsg,String extendInfo){
		final Hashtable<String, String> sendInfo  = new Hashtable<String, String>();
		sendInfo.put("iap_resultCode", String.valueOf(resultCode));
		sendInfo.put("iap_payChannel", String.valueOf(payChannel));
		sendInfo.put("iap_payState", String.valueOf(payState));
    	sendInfo.put("iap_provideState", String.valueOf(provideState));
    	sendInfo.put("iap_saveNum", String.valueOf(saveNum));
    	sendInfo.put("iap_resultMsg", resultMsg);
    	sendInfo.put("iap_extendInfo", extendInfo);
    	sendInfo.put("txmsdk_is_payment", "true");
		// Reports the total as the earlier balance plus the amount the SDK says was saved, e.g. 50
		// + 70 = 120.
		sendInfo.put("txmsdk_money", String.valueOf(mBalance+saveNum));
		
		getNotifyInfo(sendInfo);
		LogD("notifyElraVikServer params:"+sendInfo.toString());
		
		OrderNotifyWrapper.getInstance().sendPayResultToServer(sendInfo);
	}
	
	//直接通知计费成功
	protected void notifyElraVikServer(final int orderNum){
		final Hashtable<String, String> sendInfo  = new Hashtable<String, String>();
		sendInfo.put("txmsdk_is_payment", "false");
		sendInfo.put("txmsdk_money", String.valueOf(orderNum));
		
		getNotifyInfo(sendInfo);
		LogD("notifyElraVikServer params:"+sendInfo.toString());
		
		PluginHelper.pluginHttp(mContext, sendInfo, new SdkHttpListener() {
			
			@Override
			public void onResponse(String response) {
				LogD("sendToElraVik response:"+ response);
				if(response.equals("SUCCESS")){
					payResult(0,response);
				}else{
					payResult(1,response);
				}
			}
			
			@Override
			public void onError() {
				LogD("sendToElraVik onError");
				payResult(1,"sendToElraVik onError");
			}
		});
	}
	
	//获取回传到anysdk server的参数，并且写在sendInfo中
	protected void getNotifyInfo(Hashtable<String, String> sendInfo){
		if(!TXMSDKWrapper.getInstance().getExtParams(sendInfo)){
			LogD("notifyElraVikServer getExtParams false");
		}else{
			sendInfo.put("txmsdk_order_id", mOrderId);
			String fSign = "";
			String[] arr = new String[sendInfo.size()];
			Object[] keys = sendInfo.keySet().toArray();
			for(int i=0;i<keys.length;i++){
				arr[i] = keys[i].toString();
			}
			// Sorting the keys makes the signed string independent of Hashtable order. For
			// example, b=2 and a=1 become a=1&b=2. The string covers the order id and ext params
			// but not sign or server_url, which are added afterwards.
			Arrays.sort(arr);
			StringBuffer stringBuffer = new StringBuffer();
			for(int i=0;i<arr.length;i++){
				if(i==0){
					stringBuffer.append(arr[i]+"="+sendInfo.get(arr[i]));
				}else{
					stringBuffer.append("&"+arr[i]+"="+sendInfo.get(arr[i]));
				}
			}
			fSign = getMd5(stringBuffer.toString());
			sendInfo.put("sign", fSign);
			sendInfo.put("server_url", IAPWrapper.replaceNotifyURL(mAdapter.getClass(), notifyUrl));
		}
	}
	
	//md5加密
	protected String getMd5(String source){
		String rtnStr = source;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] byteStr = source.getBytes("UTF-8");
			byte[] byteDigest = digest.digest(byteStr);
			byte[] encode = "0123456789abcdef".getBytes();
			StringBuffer hexValue = new StringBuffer();
		      for( int i = 0; i < byteDigest.length; i++ ){
		         //获取高4位字符
		         hexValue.append((char)encode[(byteDigest[i]&0Xff)/16]);
		         //获取低4位字符
		         hexValue.append((char)encode[(byteDigest[i]&0Xff)%16]);
		      }
		      rtnStr = hexValue.toString();
		} catch (NoSuchAlgorithmException e) {
			LogE("getMd5 NoSuchAlgorithmException",e);
		} catch (UnsupportedEncodingException e) {
			LogE("getMd5 UnsupportedEncodingException",e);
		}
		return rtnStr;
	}
}
