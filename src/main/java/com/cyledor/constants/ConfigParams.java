/*
 * Holds the game's key/value settings from a properties asset: init loads them once from a
 * Context, and the typed getters read them. The single instance from getInstance is shared by the
 * whole process. Until init has run, every getter returns null. A failed read still leaves an
 * empty table, so later init calls do not retry and every key reads as null. Keys are matched
 * exactly, and the WeChat id getter tries a channel-suffixed key before the plain one.
 */
package com.cyledor.constants;

import android.content.Context;

import com.cyledor.util.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * The game's settings, read once from the config asset shipped with the app.
 */
public class ConfigParams {
	/**
	 * Asset name opened from the app's assets and decoded as UTF-8.
	 */
	private static final String CONFIG_FILE = "superstar_config.properties";

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ConfigParams instance = null;

	private Properties params = null;

	public static ConfigParams getInstance() {
		if (instance == null) {
			instance = new ConfigParams();
		}
		return instance;
	}

	/**
	 * Loads the config asset; later calls keep what the first one loaded.
	 */
	public void init(Context context) {
		// Any non-null table, even an empty one left by a failed read, stops a reload.
		if (params != null) {
			return;
		}
		Properties loaded = new Properties();
		try {
			InputStream is = context.getAssets().open(CONFIG_FILE);
			loaded.load(new InputStreamReader(is, "UTF-8"));
			is.close();
		} catch (Exception e) {
			Logger.e("read " + CONFIG_FILE + " failed: " + e.toString());
		}
		// Assigned after the try, so a read error still yields an empty table rather than null.
		params = loaded;
	}

	private String get(String key) {
		// Null before init; after init, null for any key the asset does not define.
		return params == null ? null : params.getProperty(key);
	}

	public String getOpType() {
		return get("opType");
	}

	public String getAppId() {
		return get("appId");
	}

	public String getBIAppid() {
		return get("BIAppid");
	}

	public String getCocoPushID() {
		return get("cocoPushID");
	}

	public String getFlurryKey() {
		return get("flurryKey");
	}

	public String getAnalyticType() {
		return get("analyticType");
	}

	/**
	 * The WeChat app id of the channel, or the default one when the channel has none of its own.
	 */
	public String getWeixinShareAppID(String channel) {
		// For channel "ch01", key "weixinShareAppID.ch01" is tried first; if it is absent, the
		// unsuffixed key is used.
		String appid = get("weixinShareAppID." + channel);
		return appid != null ? appid : get("weixinShareAppID");
	}

	/**
	 * The version server's address.
	 */
	public String getVersionUrl() {
		return get("versionUrl");
	}
}
