/*
 * Fetches server events for a list of event ids and sends single events back. It runs through one
 * shared instance that is created when the class loads. initialize must supply the CocosInterface
 * before requestEvents or uploadEvent, because both read the app info, uid, operator and activity
 * from it. requestEvents posts the request and parses the reply as a JSON array of objects with
 * eid and body fields. Each parsed entry is appended to mEventEntryList and passed through the
 * Handler to the most recently registered listener.
 */
package com.valriza.event;

import android.os.Handler;
import android.os.Message;

import com.valriza.Config;
import com.valriza.HttpClient;
import com.valriza.IAppInfo;
import com.valriza.LogTag;
import com.valriza.NetConstants;
import com.valriza.framework.CocosInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class EventHandler {

	public interface EventListener {
		void onEventSuccess(EventEntry eventEntry);
	}

	/**
	 * Built eagerly during class initialization, which also creates the Handler field. The
	 * no-argument Handler binds to the Looper of the creating thread, so the class must first be
	 * touched on a thread that has a Looper, such as the main thread.
	 */
	private static EventHandler sInstance = new EventHandler();
	private CocosInterface ccInc;
	private List<EventEntry> mEventEntryList = new ArrayList<EventEntry>();
	private EventListener mEventListener;

	private EventHandler() {
	}

	public static EventHandler getInstance() {
		if (sInstance == null) {
			throw new RuntimeException("Create EventHandler instance error.");
		}
		return sInstance;
	}

	/**
	 * Delivers entries to the listener on the Handler's thread, one message per entry, after
	 * onSuccess has returned.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// obtainMessage(0, entry) sets what, not arg1. arg1 stays at its default of 0, so
			// every posted entry passes this check.
			if (msg.arg1 == 0) {
				EventEntry eventEntry = (EventEntry) msg.obj;
				if (mEventListener != null) {
					mEventListener.onEventSuccess(eventEntry);
				}
			}
		}
	};

	public List<EventEntry> getEventEntryList() {
		return mEventEntryList;
	}

	public void initialize(CocosInterface inc) {
		ccInc = inc;
	}

	/**
	 * Each call replaces the listener, so replies to earlier requests still in flight go to the
	 * newest listener. The list is cleared here, but such late replies can still append to it
	 * after the clear. The lock covers only building the request; the callbacks run later, outside
	 * it.
	 */
	public synchronized void requestEvents(List<String> eventIdList, EventListener listener) {
		mEventListener = listener;

		if (mEventEntryList != null) {
			mEventEntryList.clear();
		}

		JSONObject appinfo = new JSONObject();
		// If getAppInfo or a put fails, the error is logged and the keys added before the failure
		// are still sent.
		try {
			IAppInfo ai = ccInc.getAppInfo();
			appinfo.put("app_id", ai.getAppId());
			appinfo.put("app_channel", ai.getAppChannel());
			appinfo.put("app_version", ai.getAppVersion());
			appinfo.put("province", ai.getProvince());
		} catch (Exception e) {
			LogTag.verbose("json error: " + e);
		}
		String appinfoStr = appinfo.toString();

		RequestParams params = new RequestParams();
		params.put("appinfo", (appinfoStr == null ? "" : appinfoStr));
		params.put("uid", ccInc.getUid());
		params.put("mccmnc", ccInc.getOperator());
		// Sent in List.toString form, so the ids "0001" and "0002" become the single string
		// "[0001, 0002]".
		params.put("eid", eventIdList.toString());

		HttpClient.post(ccInc.getActivity(), NetConstants.COMMAND_REQUEST_EVENT, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				try {
					JSONArray arr = new JSONArray(new String(body));
					if (ccInc.inTestMode()) {
						LogTag.debug("request events success[%d] %s", statusCode, arr);
					}

					// Any exception stops the loop, and it is only logged. Entries added and
					// messages posted before the failing element still stand.
					for (int i = 0; i < arr.length(); i++) {
						JSONObject eventJson = arr.getJSONObject(i);
						EventEntry entry = new EventEntry(Config.getJsonDataSafed(eventJson, "eid"), Config.getJsonDataSafed(eventJson, "body"));
						mEventEntryList.add(entry);
						handler.sendMessageDelayed(handler.obtainMessage(0, entry), 0);
					}
				} catch (Exception e) {
					LogTag.verbose(e.toString());
				}
			}

			// Failures are logged only in test mode and never reach the listener, so callers get
			// no failure notification.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				if (ccInc.inTestMode()) {
					LogTag.debug("request events fail[%d]", statusCode);
				}
			}

		});

	}

	/**
	 * A null entry is ignored. Otherwise the entry's id and its raw, unparsed body are posted, and
	 * the result is only logged.
	 */
	public synchronized void uploadEvent(EventEntry eventEntry) {
		if (eventEntry != null) {
			JSONObject appinfo = new JSONObject();
			try {
				IAppInfo ai = ccInc.getAppInfo();
				appinfo.put("app_id", ai.getAppId());
				appinfo.put("app_channel", ai.getAppChannel());
				appinfo.put("app_version", ai.getAppVersion());
				appinfo.put("province", ai.getProvince());
			} catch (Exception e) {
				LogTag.verbose("json error: " + e);
			}
			String appinfoStr = appinfo.toString();

			RequestParams params = new RequestParams();
			params.put("appinfo", (appinfoStr == null ? "" : appinfoStr));
			params.put("uid", ccInc.getUid());
			params.put("mccmnc", ccInc.getOperator());
			params.put("eid", eventEntry.getEventId());
			params.put("body", eventEntry.getBody());
			HttpClient.post(ccInc.getActivity(), NetConstants.COMMAND_UPLOAD_EVENT, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] body) {
					if (ccInc.inTestMode()) {
						LogTag.debug("upload event success[%d]", statusCode);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
					if (ccInc.inTestMode()) {
						LogTag.debug("upload event fail[%d]", statusCode);
					}
				}

			});
		}
	}

}
