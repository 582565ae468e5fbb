package com.obvivik.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a JSON object member by member, in the order they are added.
 */
public class Json {
	private JSONObject obj = new JSONObject();

	public void add(String name, String value) {
		put(name, value == null ? JSONObject.NULL : value);
	}

	public void add(String name, int value) {
		put(name, value);
	}

	public void add(String name, Json value) {
		put(name, value.obj);
	}

	private void put(String name, Object value) {
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return obj.toString();
	}
}
