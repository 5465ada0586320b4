/*
 * Counts connection attempts for each URL and refuses a URL once its count exceeds 100. A
 * repeating alarm broadcasts at each local midnight, and the receiver then clears every count. The
 * constructor registers the receiver on the given context before it schedules the alarm.
 */
package com.valriza;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class UrlFilter {
	/**
	 * Keyed by the exact URL string, so URLs that differ only in form are counted separately.
	 */
	private Map<String,Integer> connectionBuffer = new HashMap<String,Integer>();
	private ClearConnectionBufferTaskReceiver clearConnectionBufferTaskReceiver;
	private static final String CLEAR_CONNECTION_BUFFER_ACTION = "CLEAR_CONNECTION_BUFFER_ACTION";

	public UrlFilter(Context context) {
		registeFilter(context);
		deployClearConnectionBufferTask(context);
	}

	/**
	 * The attempt is counted even when refused. Calls 1 to 100 give counts 1 to 100 and return
	 * true; call 101 gives 101 > 100 and returns false until the next clear.
	 */
	public boolean canConnect(Context context, String url) {
		addFilter(url);
		if(connectionBuffer.get(url) > 100) {
			return false;
		}
		return true;
	}

	private void addFilter(String url) {
		if(!connectionBuffer.containsKey(url)) {
			connectionBuffer.put(url, 1);
		} else {
			int num = connectionBuffer.get(url);
			connectionBuffer.put(url, num + 1);
		}

		LogTag.debug("addFilter(): " + connectionBuffer);
	}

	public void registeFilter(Context context) {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CLEAR_CONNECTION_BUFFER_ACTION);

		clearConnectionBufferTaskReceiver = new ClearConnectionBufferTaskReceiver();

		// The receiver is registered with the given context, which is needed to receive the
		// alarm's broadcast.
		context.registerReceiver(clearConnectionBufferTaskReceiver, intentFilter);  
	}

	class ClearConnectionBufferTaskReceiver extends BroadcastReceiver {  

		@Override  
		public void onReceive(Context context, Intent intent) { 
			LogTag.debug("call ClearConnectionBufferTaskReceiver onReceive: " + intent);

			if(CLEAR_CONNECTION_BUFFER_ACTION.equals(intent.getAction())) {
				if(connectionBuffer != null) {
					connectionBuffer.clear();
				}        					
			}
		}  
	} 

	private void deployClearConnectionBufferTask(Context context) {
		Intent intent = new Intent(CLEAR_CONNECTION_BUFFER_ACTION);
		int requestCode = 0;
		// Request code 0 and the same intent give the same PendingIntent, and AlarmManager
		// replaces an alarm set with an equal PendingIntent.
		PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent, 0);

		Calendar calendar = Calendar.getInstance();
		// Moves to the start of the next day. For example, a call at 15:30 first fires at the
		// coming midnight; milliseconds are not reset, so the time may be a fraction of a second
		// past midnight.
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires in wall-clock time even while the device sleeps, then repeats every
		// INTERVAL_DAY.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
	}
}
