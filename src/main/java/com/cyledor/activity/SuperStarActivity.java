/*
 * Hosts the Unity player and wires the game's SDK wrappers around it. onCreate loads plugins and
 * config, registers the payment init callback, and starts payment, Flurry and user SDK setup.
 * WeChat, push, BI analytics and the version check start only when IAPWrapper calls
 * onInitFinished. Each lifecycle and result callback is forwarded to the wrappers before the Unity
 * superclass handles it.
 */
package com.cyledor.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elravik.framework.PluginWrapper;
import com.elravik.framework.unity.ElraVikActivity;
import com.cyledor.analytics.AnalyticsWrapper;
import com.cyledor.constants.ConfigParams;
import com.cyledor.pay.IAPWrapper;
import com.cyledor.pay.wrapper.IAPSuperStarReult;
import com.cyledor.user.GameUserWrapper;
import com.cyledor.util.Logger;
import com.cyledor.util.ToolUtils;
import com.cyledor.util.VersionHandler;
import com.cyledor.util.VersionTask;
import com.coco.CCAnalyse;
import com.cocos.CCPush;
import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayerNativeActivity;

public class SuperStarActivity extends UnityPlayerNativeActivity {
	static Boolean isFinished=false;
	static {
		// The static block loads the native PluginProtocol library when the class is first loaded,
		// before onCreate calls into native plugin code.
		System.loadLibrary("PluginProtocol");
	}
	
	static void setIsFinished(){
		isFinished=true;
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		PluginWrapper.onActivityResult(requestCode, resultCode, data);
		IAPWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
		GameUserWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PluginWrapper gets the activity before native plugins load, and ConfigParams is
		// initialized before any of its keys are read below.
		PluginWrapper.init(this);
		ElraVikActivity.nativeLoadPlugins();
		ConfigParams.getInstance().init(this);
		IAPWrapper.setActivity(SuperStarActivity.this);
		// This must come before the callback's AnalyticsWrapper init, which passes this static
		// activity to the analytics SDK.
		AnalyticsWrapper.setActivity(this);
		// The callback is registered before payInit starts payment init, whose finish triggers it.
		IAPWrapper.getInstance().setInitCallBack(new IAPWrapper.InitCallBack() {
			@Override
			public void onInitFinished() {
				Logger.d("setInitCallBack onInitFinished");
				isFinished=true;
				ToolUtils.initWeiXinSDK();
				
				//cocopush
				String channelId = ToolUtils.getChannelId();
				if (Logger.isDebuggable()) {
					CCPush.setDebugMode(true);
				}
				Logger.d("cocopush appid："+ConfigParams.getInstance().getCocoPushID());
				CCPush.init(getApplicationContext(), ConfigParams.getInstance().getCocoPushID(), channelId);
				CCPush.startPush(SuperStarActivity.this);
				
				/*
				 *  初始化BI
				 */
				AnalyticsWrapper.getInstance().init(channelId, ConfigParams.getInstance().getBIAppid());				
				VersionHandler versionHandler = new VersionHandler(
						SuperStarActivity.this);
				String version_install_url = VersionTask.getVersionInstall(
						SuperStarActivity.this,
						ConfigParams.getInstance().getAppId(), channelId,
						false);
				new VersionTask(version_install_url, SuperStarActivity.this, versionHandler).execute();
			}
		});
		
		IAPWrapper.getInstance().payInit();
        IAPWrapper.setIAPResult(new IAPSuperStarReult());
        FlurryAgent.setLogEnabled(false); 
		FlurryAgent.init(this,ConfigParams.getInstance().getFlurryKey());  
		FlurryAgent.onStartSession(this);
		
		// 初始化 GameUserWrapper
		GameUserWrapper.setActivity(SuperStarActivity.this);
		GameUserWrapper.getInstance().SDKinit(SuperStarActivity.this);
	}

	@Override
	protected void onDestroy() {
		PluginWrapper.onDestroy();
		GameUserWrapper.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		PluginWrapper.onNewIntent(intent);
		GameUserWrapper.getInstance().onNewIntent();
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		PluginWrapper.onPause();
		GameUserWrapper.getInstance().onPause();
	    // CCAnalyse pause and resume are called directly here, alongside the wrappers.
	    CCAnalyse.onPause(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		PluginWrapper.onRestart();
		GameUserWrapper.getInstance().onRestart();
		super.onRestart();
	}

	@Override
	protected void onResume() {
		PluginWrapper.onResume();
		GameUserWrapper.getInstance().onResume();
	    CCAnalyse.onResume(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		GameUserWrapper.getInstance().onStart();
		super.onStart();
	}

	@Override
	protected void onStop() {
		PluginWrapper.onStop();
		GameUserWrapper.getInstance().onStop();
		super.onStop();
		// This ends the Flurry session after super.onStop, pairing with the session started in
		// onCreate.
		FlurryAgent.onEndSession(this); 
	}
	
}
