/*
 * Singleton that logs a message and then forwards it, as one string, to a named object and method
 * on the Unity side through UnityPlayer.UnitySendMessage.
 */
package com.cyledor.util;

import com.unity3d.player.UnityPlayer;

/**
 * Sends messages to the Unity side's objects.
 */
public class UnityMessage {
	private static UnityMessage instance = null;

	public static UnityMessage getInstance() {
		if (instance == null) {
			instance = new UnityMessage();
		}
		return instance;
	}

	public void unitySendMessage(String object, String method, String message) {
		Logger.d("unitySendMessage " + object + "." + method + "(" + message + ")");
		// Called on whatever thread invokes this method; the log line above is written first.
		UnityPlayer.UnitySendMessage(object, method, message);
	}
}
