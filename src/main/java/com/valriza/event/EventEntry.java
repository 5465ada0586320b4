/*
 * Holds one server event as an id plus its raw body string. The constructor also parses that body
 * as a flat JSON object into a key-to-string map. The raw body is kept next to the map so it can
 * be sent back unchanged, which is what EventHandler.uploadEvent does.
 */
package com.valriza.event;

import com.valriza.LogTag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventEntry {

	private String mEventId;
	private String mBody;
	/**
	 * Starts empty, so getEvents returns an empty map rather than null when the body cannot be
	 * parsed.
	 */
	private Map<String, String> events = new HashMap<String, String>();

	public EventEntry(String eventId, String body) {
		this.mEventId = eventId;
		this.mBody = body;
		parseEvents(body);
	}

	private Map<String, String> convertJsonToMap(String jsonStr) throws Exception {
		JSONObject root = new JSONObject(jsonStr);
		Iterator<String> iter = root.keys();
		Map<String, String> map = new HashMap<String, String>();
		while (iter.hasNext()) {
			String key = iter.next();
			if (root.has(key)) {
				String value = root.getString(key);
				map.put(key, value);
			}
		}
		return map;
	}

	/**
	 * Runs from the constructor. A malformed or missing body makes convertJsonToMap throw, and
	 * that is only logged, so events keeps its empty initial map.
	 */
	private void parseEvents(String body) {
		try {
			events = convertJsonToMap(body);
		} catch (Exception e) {
			LogTag.verbose("parseEvents error: " + e);
		}
	}

	public String getBody() {
		return mBody;
	}

	public String getEventId() {
		return mEventId;
	}

	public Map<String, String> getEvents() {
		return events;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("eventId: " + mEventId)
		.append(", body: " + mBody);
		return b.toString();

	}
}
