/*
 * Process-wide account-layer singleton that the game activity drives. setActivity stores the main
 * Activity in a static field, and the other methods receive init, lifecycle and activity-result
 * calls. Every method here only writes a debug log line, so the calls may come in any order with
 * no effect beyond logging.
 */
package com.cyledor.user;

import android.app.Activity;
import android.content.Intent;

import com.cyledor.util.Logger;

/**
 * The game's user (account) layer; the game activity hands it its lifecycle and activity results.
 */
public class GameUserWrapper {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static GameUserWrapper instance = null;

	/** 主Activity */
	protected static Activity _activity = null;

	/**
	 * Static, so the last activity set is kept for all instances until it is replaced.
	 */
	public static void setActivity(Activity activity) {
		_activity = activity;
	}

	public static GameUserWrapper getInstance() {
		if (instance == null) {
			instance = new GameUserWrapper();
		}
		return instance;
	}

	public void SDKinit(Activity activity) {
		Logger.d("GameUserWrapper SDKinit");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d("GameUserWrapper onActivityResult " + requestCode);
	}

	public void onDestroy() {
		Logger.d("GameUserWrapper onDestroy");
	}

	public void onNewIntent() {
		Logger.d("GameUserWrapper onNewIntent");
	}

	public void onPause() {
		Logger.d("GameUserWrapper onPause");
	}

	public void onRestart() {
		Logger.d("GameUserWrapper onRestart");
	}

	public void onResume() {
		Logger.d("GameUserWrapper onResume");
	}

	public void onStart() {
		Logger.d("GameUserWrapper onStart");
	}

	public void onStop() {
		Logger.d("GameUserWrapper onStop");
	}
}
