/*
 * Runs the update check on its own thread. The constructor reads the installed versionCode. run
 * fetches the server answer over HTTP and parses it as JSON with an integer "version" and a string
 * "url". It posts that url to VersionHandler only when the server version is higher.
 * getVersionInstall builds the query url from ConfigParams' version url plus the url-encoded app
 * id and channel. Any failure is logged and nothing is posted.
 */
package com.cyledor.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.cyledor.constants.ConfigParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the version server for the newest version of this app and channel, off the main thread;
 * a version newer than the installed one goes to the handler with its install url.
 */
public class VersionTask extends Thread {
	private String mUrl;
	private VersionHandler mHandler;
	/**
	 * Stays 0 if the package lookup fails, so any positive server version then counts as newer.
	 */
	private int mVersionCode = 0;

	/**
	 * The version server's query url for the app id and channel.
	 */
	public static String getVersionInstall(Context context, String appId,
			String channelId, boolean isTest) {
		// With base B, appId "a b" and channel "c1", this gives B + "?appid=a%20b&channel=c1".
		return ConfigParams.getInstance().getVersionUrl() + "?appid="
				+ Uri.encode(appId) + "&channel=" + Uri.encode(channelId);
	}

	public VersionTask(String url, Activity activity, VersionHandler handler) {
		mUrl = url;
		mHandler = handler;
		try {
			mVersionCode = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Logger.e("versionCode: " + e.toString());
		}
	}

	/**
	 * Starts the thread; calling run directly would do the network work on the caller's thread.
	 */
	public void execute() {
		start();
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			// Connect and read each give up after 10 seconds and end in the catch below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Reads in 1 KB chunks until end of stream, so the whole body is collected before
			// parsing.
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			JSONObject answer = new JSONObject(bos.toString("UTF-8"));
			// getInt throws if the key is missing or not numeric; that lands in the catch and
			// nothing is posted.
			int version = answer.getInt("version");
			Logger.d("version check: server " + version + ", installed " + mVersionCode);
			// Example: server 12 and installed 11 posts the url; server 11 or lower posts nothing.
			if (version > mVersionCode) {
				mHandler.obtainMessage(VersionHandler.MSG_NEW_VERSION,
						answer.getString("url")).sendToTarget();
			}
		} catch (Exception e) {
			Logger.e("version check failed: " + e.toString());
		}
	}
}
