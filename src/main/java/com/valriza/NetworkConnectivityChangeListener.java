/*
 * Fans each connectivity-change broadcast out to every registered Handler. startListening
 * registers one receiver on the given Context. Each CONNECTIVITY_ACTION broadcast then sends a
 * Message to every handler in the map, carrying that handler's own what code. Handlers can be
 * added or removed at any time, whether or not the receiver is registered. The handler map is
 * guarded by its own lock, and start/stop use the object's lock.
 */
package com.valriza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Listens to connectivity changes and sends each registered handler a message with its what.
 */
public class NetworkConnectivityChangeListener {
	/**
	 * Keyed by handler, so registering a handler again replaces its what code instead of adding a
	 * second delivery.
	 */
	private final HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private Context mContext;
	private boolean mListening;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			// Holds the same lock as registerHandler and unregisterHandler, so the map cannot
			// change during the loop.
			synchronized (mHandlers) {
				for (Handler target : mHandlers.keySet()) {
					target.sendMessage(Message.obtain(target, mHandlers.get(target)));
				}
			}
		}
	};

	public synchronized void startListening(Context context) {
		// Calls made while already listening do nothing, so the receiver is never registered
		// twice.
		if (!mListening) {
			// Kept because the receiver must be unregistered on the same Context; stopListening
			// clears it.
			mContext = context;
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mReceiver, filter);
			mListening = true;
		}
	}

	public synchronized void stopListening() {
		if (mListening) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mListening = false;
		}
	}

	public void registerHandler(Handler h, int what) {
		synchronized (mHandlers) {
			mHandlers.put(h, what);
		}
	}

	public void unregisterHandler(Handler h) {
		synchronized (mHandlers) {
			mHandlers.remove(h);
		}
	}
}
