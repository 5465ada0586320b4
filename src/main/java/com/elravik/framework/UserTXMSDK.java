/*
 * User plugin adapter that forwards plugin info, login state and the user id to the TXMSDKWrapper
 * singleton. The constructor at once schedules SDK init with PluginHelper's developer params. Init
 * and login both run on the main thread through PluginWrapper.runOnMainThread, so their results
 * arrive asynchronously. Both report through actionResult, which hands the code and message to
 * UserWrapper.onActionResult with this adapter as the source.
 */
package com.elravik.framework;

import android.content.Context;

import java.util.Hashtable;

public class UserTXMSDK implements InterfaceUser{
	private static final String LOG_TAG = "UserTXMSDK";
	private Context mContext = null;
	/**
	 * Set to this in the constructor; passed to initSDK and UserWrapper as the reporting source.
	 */
	private InterfaceUser mAdapter = null;

	public UserTXMSDK(Context context) {
		mContext = context;
		mAdapter = this;
		// Runs from the constructor, so init is queued as soon as the adapter exists.
		configDeveloperInfo(PluginHelper.getParamsInfo());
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
	public void login() {
		LogD("login() invoked!");
		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// Success and failure both go to actionResult unchanged, so only the code tells
				// UserWrapper which one it was.
				TXMSDKWrapper.getInstance().userLogin(new ILoginCallback() {

					@Override
					public void onSuccessed(int result, String info) {
						actionResult(result, info);
					}

					@Override
					public void onFailed(int result, String info) {
						actionResult(result, info);
					}
				});
			}
		});
	}

	@Override
	public boolean isLogined() {
		return TXMSDKWrapper.getInstance().isLogined();
	}

	@Override
	public String getUserID() {
		return TXMSDKWrapper.getInstance().getUserID();
	}

	@Override
	public void setDebugMode(boolean bDebug) {
		LogD("setDebugMode(" + bDebug + ") invoked! it is not used.");
	}

	private void configDeveloperInfo(final Hashtable<String, String> cpInfo) {
		LogD("configDeveloperInfo(" + cpInfo.toString() + ")invoked!");

		PluginWrapper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// initSDK's boolean becomes code 0 when true and 1 when false.
				if(TXMSDKWrapper.getInstance().initSDK(mContext, cpInfo, mAdapter)){
					actionResult(0, "initSDK true");
				}else{
					actionResult(1, "initSDK false");
				}
			}
		});
	}

	public void actionResult(int code, String msg) {
		LogD("actionResult( " + code + ", " + msg + ") invoked!");
		UserWrapper.onActionResult(mAdapter, code, msg);
	}

	protected void LogE(String msg, Exception e) {
		if (null == e) {
			PluginHelper.LogE(LOG_TAG, msg);
		} else {
			PluginHelper.LogE(LOG_TAG, msg, e);
		}
	}

	protected void LogD(String msg) {
		// A failure inside logging is caught and routed to LogE, so it never reaches the caller.
		try {
			PluginHelper.LogD(LOG_TAG, msg);
		} catch (Exception e) {
			LogE("LogD error", e);
		}
	}
}
