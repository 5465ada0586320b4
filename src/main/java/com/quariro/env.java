/*
 * Loads the two native libraries when the class initializes and passes an AssetManager to native
 * code, keeping a static reference to it from loadAssetManager until unloadAssetManager.
 */
package com.quariro;

import android.content.res.AssetManager;

public class env {
	public static final boolean mDebug = false;
	static {
		System.loadLibrary("vpx");
		System.loadLibrary("quariro");
	}
	
    // Strong reference so the AssetManager handed to native code is not collected
    private static AssetManager NO_GC = null;
	
	public static AssetManager getAssetManager() {
		return NO_GC;
	}

	public static void loadAssetManager(AssetManager assets) {
		NO_GC = assets;
		onLoadAssetManager(NO_GC);
	}
	
    private static native void onLoadAssetManager(AssetManager assets);

	private static native void onUnloadAssetManager();

	public static void unloadAssetManager() {
		// Native code is notified before the static reference is cleared.
		onUnloadAssetManager();
		NO_GC = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
}
